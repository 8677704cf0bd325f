/*
 * Turns the result of a metadata lookup for one audio item into the track info dialog on a
 * Podcast26912 screen. It removes dialog 3, calls clearTrackInfoState, refills the info fields
 * from the item and the metadata, applies them, and then shows dialog 2.
 */
package com.mivorio.dev628627.app685498;

final class MetadataLoadCallback implements MetadataCallback {
    final Podcast26912 podcast;
	final AudioItem item;

	MetadataLoadCallback(Podcast26912 podcast, AudioItem item) {
        this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(MediaMetadata metadata) {
        this.podcast.removeDialog(3);
        this.podcast.clearTrackInfoState();
        this.podcast.infoTitle = this.item.title;

        // A null result still shows the dialog, with artist, album and year blank; the title and
        // description always come from the item.
        if (metadata != null) {
            this.podcast.infoArtist = metadata.artist;
            this.podcast.infoAlbum = metadata.album;
            this.podcast.infoYear = metadata.year;
        } else {
            this.podcast.infoArtist = "";
            this.podcast.infoAlbum = "";
            this.podcast.infoYear = "";
        }

        this.podcast.infoShoutcast = "";
        this.podcast.infoDescription = this.item.description;

        this.podcast.applyTrackInfoFields();

        this.podcast.showingTrackInfo = true;
        this.podcast.prepareTrackInfoDialog();

        this.podcast.showDialog(2);
		Analytics.sendGoogleEvent("Podcast", "Show Track Info", "MediaMetadata");
	}
}
