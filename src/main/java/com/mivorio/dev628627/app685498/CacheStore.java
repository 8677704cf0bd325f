/*
 * Contract for a key-value store of cache items: per-key getters for count, path, label, location
 * and CacheItem.CacheState, typed put methods, presence checks, and a listener that receives a
 * location with its CacheState.
 */
package com.mivorio.dev628627.app685498;

public interface CacheStore {

	String getName();
	CacheItem getItem(String itemKey);
	void setListener(CacheListener cacheListener);
	
	int getCount(String itemKey);
	String getPath(String itemKey);
	String getLabel(String itemKey);
	String getLocation(String itemKey);
	CacheItem.CacheState getType(String itemKey);

	void putInt(String key, int count);
	void putString(String key, String value);
	void putBoolean(String key, boolean value);
	
	void putType(String key, CacheItem.CacheState type);
	
	void putItemWithType(String itemKey, int currentCount, CacheItem.CacheState type);
	
	boolean hasKey(String key);
	boolean isDownloaded(String key);
	
	interface CacheListener {
		void onItemChanged(String location, CacheItem.CacheState state);
	}
}
