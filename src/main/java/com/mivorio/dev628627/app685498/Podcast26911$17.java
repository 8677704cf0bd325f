/*
 * Shows dialog 2 when metadata can't be read. Only the item's title and description are filled in,
 * and an AssetFileDescriptor error label is logged.
 */
package com.mivorio.dev628627.app685498;

final class Podcast26911$17 implements Runnable {
  Podcast26911$17(Podcast26911 podcast, AudioItem str) { super(); this.podcast = podcast; this.str = str; }
  @Override
  public final void run() {
      podcast.removeDialog(3);
      podcast.clearTrackInfoState();
      // On this path the dialog is prepared before the fields are set, which is the reverse of the
      // metadata callback's order.
      podcast.prepareTrackInfoDialog();
      podcast.trackInfoTitle = str.title;
      podcast.trackInfoArtist = "";
      podcast.trackInfoAlbum = "";
      podcast.trackInfoYear = "";
      podcast.trackInfoShoutcast = "";
      podcast.trackInfoDescription = str.description;
      podcast.applyTrackInfoFields();
      podcast.showingTrackInfo = true;
      podcast.showDialog(2);
      Analytics.sendGoogleEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
  }
  private final Podcast26911 podcast;
  private final AudioItem str;
}
