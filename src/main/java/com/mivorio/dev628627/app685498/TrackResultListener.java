package com.mivorio.dev628627.app685498;

// receives the result of the stream info lookup for a track
final class TrackResultListener implements StreamInfoTask.ResultListener {

	// ---------------------------------------------------------------------------

	private final Podcast26917	owner;
	private final AudioItem item;

	TrackResultListener(Podcast26917 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	// ---------------------------------------------------------------------------

	@Override
	public final void onResult(final TrackMetadata result) {
		// ok, we've retrieved the track info. Call back into the main
		// activity to display the track info.
		owner.showTrackInfo(item, result);
	}

	// ---------------------------------------------------------------------------

	@Override
	public final void onError(final String rawHtml, final int errorCode) {
		// something went wrong trying to get the track info
		switch (errorCode) {
			// Only these two codes keep the raw HTML on the owner. Every other code is ignored,
			// and no track info is shown for any error.
			case -3:
			case -1:
				this.owner.lastBadHtml = rawHtml;
				break;
			default:
				break;
		}
	}
}
