/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev628627.app685498;

import android.widget.Toast;

final class Podcast26911$18 implements Runnable {
  Podcast26911$18(Podcast26911 podcast) { super(); this.podcast = podcast; }
  @Override
  public final void run() {
      podcast.removeDialog(3);
      Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
  private final Podcast26911 podcast;
}
