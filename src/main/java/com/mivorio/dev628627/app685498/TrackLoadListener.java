/*
 * Passes a stream lookup result to showTrackInfo for this item and records error text for some
 * failure codes.
 */
package com.mivorio.dev628627.app685498;

final class TrackLoadListener implements StreamInfoTask.ResultListener {
   final Podcast26918 podcast;
   final AudioItem item;
   
   TrackLoadListener(Podcast26918 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
   }

   @Override
   public final void onResult(final TrackMetadata track) {
      podcast.showTrackInfo(item, track);
   }

   @Override
   public final void onError(String result, int statusCode) {
      // Only codes -3 and -1 store the result text in lastBadHtml. Other codes are ignored.
      switch (statusCode) {
         case -3:
         case -1:
            podcast.lastBadHtml = result;
            break;
      }
   }
}
