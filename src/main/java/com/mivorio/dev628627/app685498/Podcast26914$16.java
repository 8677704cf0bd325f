/*
 * When metadata finishes loading, removes dialog 3 and fills the owner's track fields: title and
 * description come from the item, and artist, album and year come from the metadata, or are blank
 * when it is null.
 */
package com.mivorio.dev628627.app685498;

final class Podcast26914$16 implements MetadataCallback {

	final Podcast26914 podcast;
	final AudioItem item;
	
	Podcast26914$16(final Podcast26914 podcastRef, final AudioItem audioItem) {
		podcast = podcastRef;
		item = audioItem;
	}
	
	@Override
	public final void onMetadataLoaded(final MediaMetadata metadataFromFile) {
			    podcast.removeDialog(3);
                podcast.clearTrackInfoDialog();
                podcast.trackTitle = item.title;
                if (metadataFromFile != null) {
                    podcast.trackArtist = metadataFromFile.artist;
                    podcast.trackAlbum = metadataFromFile.album;
                    podcast.trackYear = metadataFromFile.year;
                } else {
                    podcast.trackArtist = "";
                    podcast.trackAlbum = "";
                    podcast.trackYear = "";
                }
                podcast.trackShoutcast = "";
                podcast.trackDescription = item.description;
                // The fields are set and the dialog is prepared before showDialog(2), so the
                // dialog shows the new values. An analytics event then records MediaMetadata as
                // the source.
                podcast.prepareTrackInfoDialog();
                podcast.showingTrackInfo = true;
                podcast.hideTrackInfoLoading();
                podcast.showDialog(2);
                Analytics.sendGoogleEvent("Podcast", "Show Track Info", "MediaMetadata");
	}

}
