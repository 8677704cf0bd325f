/*
 * Passes the result of a stream-info lookup for one item to Podcast26912: a result goes to
 * showTrackInfo, and error codes -3 and -1 store the returned text in lastBadHtml, while any other
 * code is ignored.
 */
package com.mivorio.dev628627.app685498;

final class TrackInfoCallback implements StreamInfoTask.ResultListener {

    final Podcast26912 podcast;
	final AudioItem item;

	TrackInfoCallback(Podcast26912 podcast, AudioItem item) {
        this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata result) {
        this.podcast.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String html, int errorStatus) {
		// both failure codes keep the returned text
		switch (errorStatus) {
		case -3:
		case -1:
            this.podcast.lastBadHtml = html;
            break;
		}
	}
}
