/*
 * The error-path variant of the metadata callback. It shows the same track-info dialog 2 with only
 * title and description and every other field blank, and it logs an analytics event with an error
 * label.
 */
package com.mivorio.dev628627.app685498;

final class Podcast26916$17 implements Runnable {
    final Podcast26916 podcast;
    final AudioItem item;
    
    Podcast26916$17(Podcast26916 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.dismissLoadingState();
        
        // Unlike the metadata callback, this one prepares the dialog before the fields are set.
        // The refresh below then fills in the new values.
        podcast.prepareTrackInfoDialog();
        
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;

        podcast.refreshTrackInfoViews();
        
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
        Analytics.sendGoogleEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
