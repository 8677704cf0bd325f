package com.mivorio.dev628627.app685498;

/**
 * Listens for the result or failure of a StreamInfoTask.
 */
final class TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Podcast26913 owner;
    final AudioItem targetItem;

    TrackInfoResultListener(Podcast26913 in_owner, AudioItem in_targetItem) {
        owner = in_owner;
        targetItem = in_targetItem;
    }

    @Override
    public final void onResult(TrackMetadata result) {
        owner.showTrackInfo(targetItem, result);
    }

    @Override
    public final void onError(String connectionMsg, int responseCode) {
        // Only these response codes keep the message.
        switch (responseCode) {
            case -3:
            case -1:
                // Stored as-is on the owner. Failures with any other response code are dropped
                // without any feedback.
                owner.lastBadHtml = connectionMsg;
                break;
        }
    }
}
