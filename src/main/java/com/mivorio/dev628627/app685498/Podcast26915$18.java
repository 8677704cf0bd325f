/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string in place of any
 * track info.
 */
package com.mivorio.dev628627.app685498;

import android.widget.Toast;

final class ForceToastShow implements Runnable {
		private final Podcast26915 activity ;

		ForceToastShow(Podcast26915 activity) {
			this.activity = activity ;
		}
	
    	@Override
		public final void run() {
    		activity.removeDialog(3) ;
    		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show() ;
    	}
    }
