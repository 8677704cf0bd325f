/*
 * Fallback for when file metadata could not be read: shows the same track-info dialog 2 with only
 * the item's title and description and blank other fields, then sends an analytics event naming
 * the AssetFileDescriptor error.
 */
package com.mivorio.dev628627.app685498;

final class Podcast26914$17 implements Runnable {
	
	final Podcast26914 podcast;
	final AudioItem item;

	Podcast26914$17(final Podcast26914 podcastRef, final AudioItem audioItem) {
		podcast = podcastRef;
		item = audioItem;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.clearTrackInfoDialog();
		podcast.hideTrackInfoLoading();
		podcast.trackTitle = item.title;
		podcast.trackArtist = "";
		podcast.trackAlbum = "";
		podcast.trackYear = "";
		podcast.trackShoutcast = "";
		podcast.trackDescription = item.description;
		podcast.prepareTrackInfoDialog();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
		Analytics.sendGoogleEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}
	
}
