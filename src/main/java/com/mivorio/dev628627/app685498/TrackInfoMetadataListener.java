/*
 * Callback that fills the podcast's track info fields from loaded metadata plus the item's title
 * and description. It then marks the info as showing, removes dialog 3, shows dialog 2 and sends
 * an analytics event.
 */
package com.mivorio.dev628627.app685498;

final class TrackInfoMetadataListener implements MetadataCallback {
   final Podcast26918 podcast;
   final AudioItem item;
   
   TrackInfoMetadataListener(Podcast26918 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
   }
   
   @Override
   public final void onMetadataLoaded(final MediaMetadata metadata) {
      podcast.removeDialog(3);
      podcast.clearPendingTrack();
      podcast.trackInfoTitle = item.title;
      // With null metadata, artist, album and year become empty strings, as in the fallback task.
      if (metadata != null) {
         podcast.trackInfoArtist = metadata.artist;
         podcast.trackInfoAlbum = metadata.album;
         podcast.trackInfoYear = metadata.year;
      }
      else {
         podcast.trackInfoArtist = "";
         podcast.trackInfoAlbum = "";
         podcast.trackInfoYear = "";
      }
      podcast.trackInfoShoutcast = "";
      podcast.trackInfoDescription = item.description;
      podcast.refreshTrackInfoFields();
      podcast.showingTrackInfo = true;
      podcast.prepareTrackInfo();
      podcast.showDialog(2);
      Analytics.sendGoogleEvent("Podcast", "Show Track Info", "MediaMetadata");
   }
}
