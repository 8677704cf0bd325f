package com.mivorio.dev628627.app685498;

final class Podcast26916$15 implements StreamInfoTask.ResultListener {
    final Podcast26916 podcast;
    final AudioItem item;
    
    Podcast26916$15(Podcast26916 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata trackResult) {
        // Track metadata arrived; showing it is left to the activity.
        podcast.showTrackInfo(item, trackResult);
    }

    @Override
    public final void onError(String body, int statusCode) {
        // Only codes -3 and -1 keep the stream's uri, so it is not asked again. Other codes are
        // dropped.
        switch(statusCode) {
            case -3:
            case -1:
                podcast.lastBad7Html = body;
                break;
            default:
                break;
        }
    }
}
