/*
 * Shows the track info dialog using only the item's own title and description: it removes dialog
 * 3, clears the pending track and blanks the artist, album, year and shoutcast fields. It then
 * shows dialog 2 and sends an analytics event.
 */
package com.mivorio.dev628627.app685498;

final class TrackInfoFallbackTask implements Runnable {
   final Podcast26918 podcast;
   final AudioItem item;
   
   TrackInfoFallbackTask(Podcast26918 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
   }
   
   @Override
   public final void run() {
      podcast.removeDialog(3);
      podcast.clearPendingTrack();
      // prepareTrackInfo runs here before the fields are filled, while the metadata listener calls
      // it after.
      podcast.prepareTrackInfo();
      podcast.trackInfoTitle = item.title;
      podcast.trackInfoArtist = "";
      podcast.trackInfoAlbum = "";
      podcast.trackInfoYear = "";
      podcast.trackInfoShoutcast = "";
      podcast.trackInfoDescription = item.description;
      podcast.refreshTrackInfoFields();
      podcast.showingTrackInfo = true;
      podcast.showDialog(2);
      Analytics.sendGoogleEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
