/*
 * Shows a basic track-info dialog when no metadata could be read. It fills the title and
 * description from the audio item, blanks the artist, album, year and stream fields, marks track
 * info as showing, and logs an analytics event.
 */
package com.mivorio.dev628627.app685498;

final class TrackInfoFallbackRunnable implements Runnable {

	// ---------------------------------------------------------------------------

	private final Podcast26917 owner;
	private final AudioItem item;

	// constructor
	TrackInfoFallbackRunnable(Podcast26917 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	// show the basic track info when no metadata could be read
	@Override
	public final void run() {
		// don't need this anymore
		owner.removeDialog(3);
		// Info is reset and the view prepared before the fields are filled, and applyTrackInfo
		// runs only after all of them are set.
		owner.resetTrackInfo();

		owner.prepareTrackInfoView();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.sendGoogleEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
