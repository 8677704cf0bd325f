/*
 * Forwards the stream-info result for one audio item to the host's showTrackInfo. For error types
 * -3 and -1, the error text is kept in lastBadHtml; any other error type is dropped.
 */
package com.mivorio.dev628627.app685498;

final class Podcast26911$15 implements StreamInfoTask.ResultListener {
  Podcast26911$15(Podcast26911 podcast, AudioItem str) { super(); this.podcast = podcast; this.str = str; }
  @Override
  public final void onResult(TrackMetadata trackMetadata) {
      podcast.showTrackInfo(str, trackMetadata);
  }
  @Override
  public final void onError(String text, int errorType) {
      switch (errorType) {
          case -3:
          case -1:
              podcast.lastBadHtml = text;
              return;
      }
  }
  private final Podcast26911 podcast;
  private final AudioItem str;
}
