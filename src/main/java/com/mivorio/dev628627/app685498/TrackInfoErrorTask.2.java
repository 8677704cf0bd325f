package com.mivorio.dev628627.app685498;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast; the track info fields are left untouched.
 */
final class TrackInfoErrorTask implements Runnable {
   final Podcast26918 podcast;
   
   TrackInfoErrorTask(Podcast26918 podcast) {
      this.podcast = podcast;
   }

   @Override
   public final void run() {
      podcast.removeDialog(3);
      Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
