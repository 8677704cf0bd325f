/*
 * Shows the track info dialog for an item without metadata, filling only the title and description
 * from the item and blanking the other fields. In this path prepareTrackInfoDialog runs before the
 * fields are set and applied, the reverse of the order in MetadataLoadCallback.
 */
package com.mivorio.dev628627.app685498;

final class TrackInfoFallback implements Runnable {

    final Podcast26912 podcast;
	final AudioItem item;

	TrackInfoFallback(Podcast26912 podcast, AudioItem item) {
        this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
        this.podcast.removeDialog(3);
        this.podcast.clearTrackInfoState();
        this.podcast.prepareTrackInfoDialog();

        this.podcast.infoTitle = this.item.title;
        this.podcast.infoArtist = "";
        this.podcast.infoAlbum = "";
        this.podcast.infoYear = "";
        this.podcast.infoShoutcast = "";
        this.podcast.infoDescription = this.item.description;

        this.podcast.applyTrackInfoFields();

        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
        Analytics.sendGoogleEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
