/*
 * Fills the activity's track-info fields for one item when metadata arrives, then shows dialog 2.
 * A null MediaMetadata blanks artist, album and year instead of failing, and the title and
 * description always come from the item. Dialog 3 is removed and retrieval is stopped first, and
 * an analytics event records MediaMetadata as the source.
 */
package com.mivorio.dev628627.app685498;

final class MdCallback implements MetadataCallback {
		private final Podcast26915 activity ;
		private final AudioItem item ;
		
		MdCallback(Podcast26915 activity, AudioItem item) {
			this.activity = activity ;
			this.item = item ;
		}
		
    	@Override
		public final void onMetadataLoaded(MediaMetadata md) {
	   		activity.removeDialog(3) ;
	   		activity.stopRetrieveTrackMetadata() ;
    		activity.trackInfoTitle = item.title ;
    		if (md != null) {
	   			activity.trackInfoArtist = md.artist ;
	    		activity.trackInfoAlbum = md.album ;
	    		activity.trackInfoYear = md.year ;
    		}
    		else {
    			activity.trackInfoArtist = "" ;
    			activity.trackInfoAlbum = "" ;
    			activity.trackInfoYear = "" ;
    		}
    		
    		activity.trackInfoShoutcast = "" ;
    		activity.trackInfoDescription = item.description ;
	   		activity.resolveTrackInfoArt() ;
   			activity.showingTrackInfo = true ;
   			activity.dismissCurrentPopup() ;
   			activity.showDialog(2) ;
            Analytics.sendGoogleEvent("Podcast", "Show Track Info", "MediaMetadata") ;
        }
    }
