/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, without opening
 * any track-info dialog.
 */
package com.mivorio.dev628627.app685498;

import android.widget.Toast;

final class Podcast26916$18 implements Runnable {
    final Podcast26916 podcast;
    
    Podcast26916$18(Podcast26916 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast t = Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        t.show();
    }
}
