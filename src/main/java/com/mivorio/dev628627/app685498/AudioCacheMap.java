/*
 * Keeps each episode's download state in a HashMap keyed by URI. Writers create an entry on the
 * first put, while readers never create one and get CacheItem.empty() instead; a change of state
 * is pushed to the listener. Local paths are the shared podcasts folder plus a hash-prefixed file
 * name. Only the items map crosses the parcel, so the listener stays behind, and a copy from
 * AudioCacheLoader has none until setListener is called.
 */
package com.mivorio.dev628627.app685498;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.File;
import java.util.HashMap;

/**
 * The CacheStore that AudioCacheService keeps: one CacheItem per episode URI, created by the first
 * put for that URI. Downloads go to a folder of the podcasts directory. It is Parcelable so it
 * travels to AudioCacheSaver and back from AudioCacheLoader.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /** Written to the cache file by AudioCacheSaver and read back by AudioCacheLoader. */
    HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * At most one listener: setListener replaces it, and null silences the notices.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Get-or-create, used by every put, so a write to an unknown URI adds it and hasKey becomes
     * true.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void setState(String key, CacheItem item, CacheItem.CacheState state) {
        // Notifies only on a real change, so putting the state an item already has sends nothing.
        if (item.state != state) {
            item.state = state;
            if (listener != null) {
                listener.onItemChanged(key, state);
            }
        }
    }

    /** The folder that downloads are written to. */
    @Override
    public String getName() {
        File podcasts = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS);
        return new File(podcasts, "com.mivorio.dev628627.app685498").getPath();
    }

    @Override
    public CacheItem getItem(String key) {
        // An unknown key is not added, so reading never makes hasKey true.
        return hasKey(key) ? items.get(key) : CacheItem.empty();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount(String key) {
        return getItem(key).count;
    }

    @Override
    public String getPath(String key) {
        return getItem(key).path;
    }

    /** The file name of the local copy. */
    @Override
    public String getLabel(String key) {
        return new File(getPath(key)).getName();
    }

    /**
     * Where a download of this URI goes: in the folder of getName, the file named by the URL after
     * the whole URI's hash, so that two URLs ending in the same name keep their own copies.
     */
    @Override
    public String getLocation(String key) {
        return new File(getName(), Integer.toHexString(key.hashCode()) + "-" + URLUtil.guessFileName(key, null, null)).getPath();
    }

    @Override
    public CacheItem.CacheState getType(String key) {
        return getItem(key).state;
    }

    @Override
    public void putInt(String key, int count) {
        item(key).count = count;
    }

    @Override
    public void putString(String key, String value) {
        item(key).path = value;
    }

    @Override
    public void putBoolean(String key, boolean value) {
        item(key).downloaded = value;
    }

    @Override
    public void putType(String key, CacheItem.CacheState type) {
        // Goes through setState, so the listener hears of it, unlike putInt, putString and
        // putBoolean, which change fields without a notice.
        setState(key, item(key), type);
    }

    @Override
    public void putItemWithType(String key, int count, CacheItem.CacheState type) {
        CacheItem item = item(key);
        item.count = count;
        setState(key, item, type);
    }

    @Override
    public boolean hasKey(String key) {
        return items.containsKey(key);
    }

    /** True when a local copy has been downloaded. */
    @Override
    public boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The listener is not written; createFromParcel reads this one serialisable map back.
        dest.writeSerializable(items);
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        @SuppressWarnings("unchecked")
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            map.items = (HashMap<String, CacheItem>) in.readSerializable();
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
