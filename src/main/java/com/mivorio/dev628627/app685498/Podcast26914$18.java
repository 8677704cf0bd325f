/*
 * Removes dialog 3 and shows a long toast, using the owner as its context, saying that track info
 * could not be obtained.
 */
package com.mivorio.dev628627.app685498;

import android.widget.Toast;

final class Podcast26914$18 implements Runnable {
	
	final Podcast26914 podcast;
	
	Podcast26914$18(Podcast26914 podcastRef) {
		podcast = podcastRef;
	}
	
	@Override
	public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
