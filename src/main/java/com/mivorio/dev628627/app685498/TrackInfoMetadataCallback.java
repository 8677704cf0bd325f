package com.mivorio.dev628627.app685498;

/**
 * Runs when a metadata request finishes and keeps the reference to the AudioItem being queried.
 * Fills the track info from the metadata (or blanks when there is none), applies it,
 * shows the track info dialog and sends an analytics event.
 */
final class TrackInfoMetadataCallback implements MetadataCallback {
    final Podcast26913 owner;
    final AudioItem targetItem;

    TrackInfoMetadataCallback(Podcast26913 in_owner, AudioItem in_targetItem) {
        owner = in_owner;
        targetItem = in_targetItem;
    }

    @Override
    public final void onMetadata(MediaMetadata result) {
        // Dialog 3 is removed before the track info is filled and dialog 2 is shown.
        owner.removeDialog(3);
        // Reset first so no values from a previously shown track remain.
        owner.resetTrackInfo();
        owner.trackInfoTitle = targetItem.title;

        if (result != null) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        }
        else {
            // Blanks rather than nulls when no metadata came back.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // The Shoutcast field is always blank on this path.
        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = targetItem.description;
        owner.applyTrackInfo();

        owner.showingTrackInfo = true;
        // Here the fields are applied before the view is prepared and the dialog shown.
        owner.prepareTrackInfoView();
        owner.showDialog(2);
        Analytics.sendGoogleEvent("Podcast", "Show Track Info",
                "MediaMetadata");
    }
}
