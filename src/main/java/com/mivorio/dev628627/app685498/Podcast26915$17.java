/*
 * Error path of metadata retrieval for one item: it removes dialog 3, stops retrieval and
 * dismisses any popup. It then sets the track-info fields to the item's title and description with
 * the other fields blank, shows dialog 2 and logs the error source to analytics.
 */
package com.mivorio.dev628627.app685498;

final class MdError implements Runnable {
		private final Podcast26915 activity ;
		private final AudioItem item ;
	
		MdError(Podcast26915 activity, AudioItem item) {
			this.activity = activity ;
			this.item = item ;
		}

    	@Override
		public final void run() {
    		activity.removeDialog(3) ;
    		activity.stopRetrieveTrackMetadata() ;
    		activity.dismissCurrentPopup() ;
    		activity.trackInfoTitle = item.title ;
    		activity.trackInfoArtist = "" ;
    		activity.trackInfoAlbum = "" ;
    		activity.trackInfoYear = "" ;
    		activity.trackInfoShoutcast = "" ;
    		activity.trackInfoDescription = item.description ;
    		activity.resolveTrackInfoArt() ;
    		activity.showingTrackInfo = true ;
   			activity.showDialog(2) ;
            Analytics.sendGoogleEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)") ;
        }
    }
