package com.mivorio.dev628627.app685498;

/**
 * Runs when a metadata request finishes and keeps the reference to the AudioItem being queried.
 * Fills the owner's track info fields from the metadata (or blanks when there is none), applies
 * them, shows the track info dialog and sends an analytics event. Podcast26913 and Podcast26917
 * are its owners.
 */
final class TrackInfoMetadataCallback implements MetadataCallback {

    /**
     * What the callback needs of its screen. removeDialog and showDialog are the Activity's own; the
     * screen's six track info fields and its showingTrackInfo flag are written through the setters.
     */
    interface Owner {
        void removeDialog(int id);

        void showDialog(int id);

        /** Clears the pending fetch. */
        void resetTrackInfo();

        void setTrackInfoFields(String title, String artist, String album, String year, String shoutcast, String description);

        /** Pushes the fields to the track info dialog if it is already open. */
        void applyTrackInfo();

        void setShowingTrackInfo(boolean showing);

        /** Readies the track info view before the dialog is shown. */
        void prepareTrackInfoView();
    }

    final Owner owner;
    final AudioItem targetItem;

    TrackInfoMetadataCallback(Owner in_owner, AudioItem in_targetItem) {
        owner = in_owner;
        targetItem = in_targetItem;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata result) {
        // Dialog 3 is removed before the track info is filled and dialog 2 is shown.
        owner.removeDialog(3);
        // Reset first so no values from a previously shown track remain.
        owner.resetTrackInfo();

        String artist, album, year;
        if (result != null) {
            artist = result.artist;
            album = result.album;
            year = result.year;
        }
        else {
            // Blanks rather than nulls when no metadata came back, so values from an earlier
            // track don't remain.
            artist = "";
            album = "";
            year = "";
        }

        // The Shoutcast field is always blank on this path.
        owner.setTrackInfoFields(targetItem.title, artist, album, year, "", targetItem.description);
        owner.applyTrackInfo();

        owner.setShowingTrackInfo(true);
        // Here the fields are applied before the view is prepared and the dialog shown, so the
        // dialog displays the new values.
        owner.prepareTrackInfoView();
        owner.showDialog(2);
        Analytics.sendGoogleEvent("Podcast", "Show Track Info",
                "MediaMetadata");
    }
}
