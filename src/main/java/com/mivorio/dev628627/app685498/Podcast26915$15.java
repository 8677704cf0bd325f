package com.mivorio.dev628627.app685498;

/**
 * Sends successful results on to the activity.
 */
final class McResultListener implements StreamInfoTask.ResultListener {
		private final Podcast26915 activity ;
		private final AudioItem item ;

		McResultListener(Podcast26915 activity, AudioItem item) {
			this.activity = activity ;
			this.item = item ;
		}
    	
    	// Called with the retrieved track metadata
    	@Override
		public final void onResult(TrackMetadata metadata) {
			activity.showTrackInfo(item, metadata) ;
      	}
    	
    	// Keeps the returned text for error codes -3 and -1
    	@Override
		public final void onError(String title, int code) {
    		switch (code) {
    		// Any other error code leaves the activity unchanged.
    		case -3 :
    		case -1 :
    			activity.lastBadHtml = title ;
    			break ;
    		}
    	}
    }
