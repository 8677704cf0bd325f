package com.mivorio.dev628627.app685498;

import android.widget.Toast;

/**
 * Dismisses the loading dialog and tells the user that the track info could not be retrieved,
 * leaving the pending track info and fields untouched. Podcast26913 and Podcast26917 run it.
 */
final class UnableToGetTrackInfoRunnable implements Runnable {
    final MivorioActivity owner;

    UnableToGetTrackInfoRunnable(MivorioActivity in_owner) {
        owner = in_owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first so the toast isn't shown while that dialog is still open.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
