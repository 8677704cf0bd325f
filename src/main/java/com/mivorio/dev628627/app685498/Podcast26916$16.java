/*
 * Handles a metadata result for a track. It closes dialog 3 and the loading state, fills the
 * host's shared trackInfo fields, takes title and description from the item and artist, album and
 * year from the metadata, and shows dialog 2. It also logs an analytics event.
 */
package com.mivorio.dev628627.app685498;

final class Podcast26916$16 implements MetadataCallback {
    final Podcast26916 podcast;
    final AudioItem item;
    
    Podcast26916$16(Podcast26916 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata metadata) {
        podcast.removeDialog(3);
        
        podcast.dismissLoadingState();
        
        podcast.trackInfoTitle = item.title;
        if (metadata != null) {
            podcast.trackInfoArtist = metadata.artist;
            podcast.trackInfoAlbum = metadata.album;
            podcast.trackInfoYear = metadata.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        
        // The views are refreshed before dialog 2 is prepared and shown, so the dialog opens with
        // the new values.
        podcast.refreshTrackInfoViews();

        podcast.showingTrackInfo = true;
        podcast.prepareTrackInfoDialog();
        podcast.showDialog(2);
        Analytics.sendGoogleEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}
