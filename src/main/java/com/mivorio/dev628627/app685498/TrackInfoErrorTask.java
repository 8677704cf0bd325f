package com.mivorio.dev628627.app685498;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast when no track info is available; the track info fields are
 * left untouched. Podcast26912 and Podcast26918 run it.
 */
final class TrackInfoErrorTask implements Runnable {
    final MivorioActivity podcast;

	TrackInfoErrorTask(MivorioActivity podcast) {
        this.podcast = podcast;
	}

	@Override
	public final void run() {
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
