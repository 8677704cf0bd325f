/*
 * Fills the host's track-info fields once media metadata arrives, then shows dialog 2. It removes
 * dialog 3, resets the track-info state, takes the title and description from the audio item and
 * logs the view to analytics.
 */
package com.mivorio.dev628627.app685498;

final class Podcast26911$16 implements MetadataCallback {
  Podcast26911$16(Podcast26911 podcast, AudioItem str) { super(); this.podcast = podcast; this.str = str; }
  @Override
  public final void onMetadataLoaded(MediaMetadata md) {
    podcast.removeDialog(3);
    podcast.clearTrackInfoState();
    podcast.trackInfoTitle = str.title;
    // A null metadata result still shows the dialog, with blank artist, album and year.
    if (md != null) {
      podcast.trackInfoArtist = md.artist;
      podcast.trackInfoAlbum = md.album;
      podcast.trackInfoYear = md.year;
    } else {
      podcast.trackInfoArtist = "";
      podcast.trackInfoAlbum = "";
      podcast.trackInfoYear = "";
    }
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = str.description;
    podcast.applyTrackInfoFields();
    podcast.showingTrackInfo = true;
    podcast.prepareTrackInfoDialog();
    podcast.showDialog(2);
    Analytics.sendGoogleEvent("Podcast", "Show Track Info", "MediaMetadata");
  }
  private final Podcast26911 podcast;
  private final AudioItem str;
}
