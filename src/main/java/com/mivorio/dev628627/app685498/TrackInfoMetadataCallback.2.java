package com.mivorio.dev628627.app685498;

/**
 * Fills the owner's track info fields from the retrieved metadata, then shows the info dialog.
 */
final class TrackInfoMetadataCallback implements MetadataCallback {

	// ---------------------------------------------------------------------------

	private final Podcast26917	owner;
	private final AudioItem     item;

	// constructor
	TrackInfoMetadataCallback(Podcast26917 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	// metadata callback
	@Override
	public final void onMetadata(MediaMetadata mediaMetadata) {

		// don't need this anymore
		owner.removeDialog(3);
		owner.clearPendingTrackInfo();

		// set up values to update the track info dialog
		owner.trackInfoTitle = item.title;
		// With no metadata, artist, album and year are blanked so values from an earlier track
		// don't remain.
		if (mediaMetadata != null) {
			owner.trackInfoArtist = mediaMetadata.artist;
			owner.trackInfoAlbum = mediaMetadata.album;
			owner.trackInfoYear = mediaMetadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoView();
		// All fields are set before the dialog is shown so it displays the new values.
		owner.showDialog(2);
		Analytics.sendGoogleEvent("Podcast", "Show Track Info", "MediaMetadata");
	}
}
