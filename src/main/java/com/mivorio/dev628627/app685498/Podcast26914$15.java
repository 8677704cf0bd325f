/*
 * Receives a stream-info result for one audio item and passes it, with that item, to the owner's
 * showTrackInfo. An error with code -3 or -1 stores the failing path in lastBadHtml; other codes
 * are ignored.
 */
package com.mivorio.dev628627.app685498;

final class Podcast26914$15 implements StreamInfoTask.ResultListener {

	final AudioItem item;
	final Podcast26914 podcast;
	
	Podcast26914$15(final Podcast26914 podcastRef, final AudioItem audioItem) {
		podcast = podcastRef;
		item = audioItem;
	}
	
	@Override
	public final void onResult(final TrackMetadata result) {
		podcast.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(final String path, final int result) {
		switch (result) {
		case -3:
		case -1:
			podcast.lastBadHtml = path;
			break;
		}
	}
	
}
