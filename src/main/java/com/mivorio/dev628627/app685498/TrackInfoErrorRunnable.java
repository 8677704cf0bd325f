package com.mivorio.dev628627.app685498;

/**
 * Runs when the metadata fails to load.
 * Shows the track info dialog with only the item's title and description.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Podcast26913 owner;
    final AudioItem targetItem;

    TrackInfoErrorRunnable(Podcast26913 in_owner, AudioItem in_targetItem) {
        owner = in_owner;
        targetItem = in_targetItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // On this path the view is prepared before the fields are filled and applied.
        owner.prepareTrackInfoView();
        owner.trackInfoTitle = targetItem.title;

        // Only the title and description come from the item; every metadata field is blank.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = targetItem.description;
        owner.applyTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        // The label keeps this failure path apart from the MediaMetadata success path in the
        // analytics events.
        Analytics.sendGoogleEvent("Podcast", "Show Track Info",
                "Error (AssetFileDescriptor)");
    }
}
