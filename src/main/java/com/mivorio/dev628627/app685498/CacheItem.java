/*
 * Holds the cache record of one episode: a downloaded flag, a CacheState, a position count and a
 * local path. A new item's defaults mean no local copy, no saved position and no path. Each state
 * carries a string resource id, and getLabel turns that id into screen text, with id 0 giving an
 * empty label.
 */
package com.mivorio.dev628627.app685498;

import android.content.Context;

import java.io.Serializable;

/**
 * One episode in an AudioCacheMap: whether a local copy is downloaded, its state, its saved
 * position (count, -1 for none) and the path of its local copy.
 */
public class CacheItem implements Serializable {
    /**
     * A fixed serial version keeps stored items readable for as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public int count = -1;
    public String path = "";

    public static CacheItem empty() {
        return new CacheItem();
    }

    public enum CacheState {
        NONE(0), READY(0), QUEUED(R.string.cache_state_queued), DOWNLOADING(R.string.cache_state_downloading),
        DOWNLOADED(R.string.cache_state_downloaded), STREAMING(R.string.cache_state_streaming),
        PLAYING(R.string.cache_state_playing), PAUSED(R.string.cache_state_paused), STOPPED(0),
        CANCELLED(R.string.cache_state_cancelled), ERROR(R.string.cache_state_error);

        private final int labelId;

        CacheState(int labelId) {
            this.labelId = labelId;
        }

        /** The text an episode screen shows for this state; NONE, READY and STOPPED show none. */
        public String getLabel(Context context) {
            return labelId != 0 ? context.getString(labelId) : "";
        }
    }
}
