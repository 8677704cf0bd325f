package com.mivorio.dev628627.app685498;

import android.widget.Toast;

/**
 * Shows a long toast in place of the info dialog and leaves the pending track info and fields
 * untouched.
 */
final class TrackInfoErrorRunnable implements Runnable {

	// ---------------------------------------------------------------------------

	private final Podcast26917 owner;

	// constructor
	TrackInfoErrorRunnable(Podcast26917 owner) {
		this.owner = owner;
	}

	// dismiss the dialog and tell the user the track info is unavailable
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
