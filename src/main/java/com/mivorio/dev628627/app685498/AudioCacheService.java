/*
 * Runs an Android service that keeps a per-URI record of audio downloads and hands all CacheStore
 * reads and writes to whichever cache object is currently active. Work is done by three helper
 * services: FileDownloader, AudioCacheSaver and AudioCacheLoader. This service starts them with
 * intents and learns their results through broadcasts picked up by receivers registered in
 * onCreate. Saver and loader replies count only when their file name matches the save or load in
 * flight. Switching cache files saves the current cache first and loads the new file once that
 * save ends. Every item state change is rebroadcast as STATUS_CHANGE and passed to an optional
 * external listener.
 */
package com.mivorio.dev628627.app685498;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * True from the moment saveCache starts the saver until a matching saver reply arrives;
	 * onCreate and onDestroy also reset it.
	 */
	private boolean saving;
	/**
	 * File name of the save in flight, or empty. Saver replies naming any other file are ignored,
	 * and saveCache refuses to start a second save with this same name.
	 */
	private String saveFileName;

	private AudioCacheLoaderReceiver loaderReceiver;
	private boolean loading;
	/**
	 * File name of the load in flight, or empty. Loader replies naming other files are ignored,
	 * and loadCache refuses a duplicate load of this name.
	 */
	private String loadFileName;
	/**
	 * File to load after the current save finishes; an empty string or null means no switch is
	 * waiting.
	 */
	private String pendingLoadName = "";
	/**
	 * Active cache. It starts as a fresh map, is replaced by a loaded one in setCache, and is set
	 * to null in onDestroy, which is why every delegate below checks it for null.
	 */
	private CacheStore cache = new AudioCacheMap();
	
	/**
	 * File the active cache was loaded from. It stays empty until a load succeeds, and
	 * setCacheFile uses it to decide between a direct load and save-then-load.
	 */
	private String cacheFileName = "";
	
	private FileDownloaderReceiver downloaderReceiver;
	
	private final Handler handler = new Handler();
	
	/**
	 * Receives saver results. Whether the outcome is saved, cancelled or failed, it clears the
	 * save state and then starts any pending load, so a file switch still goes ahead when the old
	 * cache could not be written.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        
	        if("com.mivorio.dev628627.app685498.AudioCacheSaver.broadcast.SAVED".equals(action)) {
	        	String fileName = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FILENAME");
	        	// Only the reply for the save this service started is acted on; replies for other
	        	// file names leave the state untouched.
	        	if(fileName != null && fileName.equals(saveFileName)) {
	        		broadcastSaved(fileName);
	                saving = false;
	                saveFileName = "";
	                
	                // Second half of a switch started by setCacheFile: the old file is written, so
	                // the requested file is loaded now.
	                if(pendingLoadName != null && pendingLoadName.length() > 0) {
	                	loadCache(pendingLoadName);
	                	pendingLoadName = "";
	                }
	        	}
	        }
	        else if("com.mivorio.dev628627.app685498.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
	        	String fileName = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FILENAME");
	        	if(fileName != null && fileName.equals(saveFileName)) {
	        		broadcastCancelled(fileName);
	                saving = false;
	                saveFileName = "";

					if(pendingLoadName != null && pendingLoadName.length() > 0) {
						loadCache(pendingLoadName);
						pendingLoadName = "";
					}
	        	}
	        	
	        }
	        else if("com.mivorio.dev628627.app685498.AudioCacheSaver.broadcast.ERROR".equals(action)) {
	        	String fileName = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FILENAME");
	        	if(fileName != null && fileName.equals(saveFileName)) {
	        		broadcastError();
	                saving = false;
	                saveFileName = "";

					if(pendingLoadName != null && pendingLoadName.length() > 0) {
						loadCache(pendingLoadName);
						pendingLoadName = "";
					}
	        	}
	        }
	    }
	}
	
	/**
	 * Receives loader results. Only a successful LOADED reply replaces the cache; cancelled and
	 * failed loads keep the current cache and just clear the load state.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();

	        if("com.mivorio.dev628627.app685498.AudioCacheLoader.broadcast.LOADED".equals(action)) {
	        	String fileName = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FILENAME");
	        	if(fileName != null && fileName.equals(loadFileName)) {
	        		// The file name is recorded before the cache is installed, so a later
	        		// setCacheFile with this name is treated as already current.
	        		cacheFileName = fileName;
		            // The loader sends the whole map as a parcelable extra, and it is cast back to
		            // the concrete map type.
		            AudioCacheMap cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev628627.app685498.extra.AUDIO_CACHE");
		            setCache(cache, fileName);
		    		broadcastLoaded(fileName);
	                loading = false;
	                loadFileName = "";
	        	}
	        }
	        else if("com.mivorio.dev628627.app685498.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
	        	String fileName = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FILENAME");
	        	if(fileName != null && fileName.equals(loadFileName)) {
	        		broadcastCancelled(fileName);
	                loading = false;
	                loadFileName = "";
	        	}
	        }
	        else if("com.mivorio.dev628627.app685498.AudioCacheLoader.broadcast.ERROR".equals(action)) {
	        	String fileName = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FILENAME");
	        	if(fileName != null && fileName.equals(loadFileName)) {
	        		broadcastError();
	                loading = false;
	                loadFileName = "";
	        	}
	        }
	    }
	}

	/**
	 * Mirrors downloader progress into the cache entry for the source URI. Broadcasts for URIs
	 * that the current cache has no key for are ignored, as are broadcasts with an empty URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if("com.mivorio.dev628627.app685498.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromPath = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
                
                if(fromPath != null && fromPath.length() > 0 && cache.hasKey(fromPath)) {
                	String toPath = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.TO_PATH");
                	cache.putType(fromPath, CacheItem.CacheState.DOWNLOADING);
                    broadcastDownloading(fromPath, toPath);
                }
            }

            if("com.mivorio.dev628627.app685498.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromPath = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
                
                if(fromPath != null && fromPath.length() > 0 && cache.hasKey(fromPath)) {
                	String toPath = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.TO_PATH");
                    // The boolean set here is the flag that isDownloaded-based checks in
                    // startDownload and deleteItem rely on; deleteItem clears it again.
                    cache.putBoolean(fromPath, true);
                    cache.putType(fromPath, CacheItem.CacheState.DOWNLOADED);
                   	boolean autoplay = intent.getBooleanExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", false);
                    
                    // The autoplay flag comes back from the downloader unchanged from what
                    // startDownload sent, so listeners know whether to play at once.
                    broadcastDownloaded(fromPath, toPath, autoplay);
                }
            }
            else if("com.mivorio.dev628627.app685498.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromPath = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
                
                if(fromPath != null && fromPath.length() > 0 && cache.hasKey(fromPath)) {
                    cache.putType(fromPath, CacheItem.CacheState.CANCELLED);
                }
            }
            else if("com.mivorio.dev628627.app685498.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromPath = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");

                if(fromPath != null && fromPath.length() > 0 && cache.hasKey(fromPath)) {
                    cache.putType(fromPath, CacheItem.CacheState.ERROR);
                    
                    String error = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.ERROR_MESSAGE");
                    // A non-empty message from the downloader is forwarded with the URI; otherwise
                    // a generic error with an empty file is sent.
                    if(error != null && error.length() > 0) {
                    	broadcastError(fromPath, error);
                    }
                    else {
                    	broadcastError();
                    }
                }
            
            }
            
        }
	}


    /**
     * When no cache is active, each getter returns a neutral value: an empty item, false, -1 for
     * counts, NONE for state, or an empty string.
     */
    @Override
    public CacheItem getItem(String key) {
    	return cache != null ? cache.getItem(key) : CacheItem.empty();
    }
    
    @Override
    public boolean hasKey(String key) {
    	return cache != null ? cache.hasKey(key) : false;
    }
    
    @Override
    public boolean isDownloaded(String key) {
        if (cache != null) {
            return cache.isDownloaded(key);
        }
        return false;
    }

    @Override
    public int getCount(String key) {
        if (cache != null) {
            return cache.getCount(key);
        }
        return -1;
    }

    @Override
    public CacheItem.CacheState getType(String key) {
        if (cache != null) {
            return cache.getType(key);
        }
        return CacheItem.CacheState.NONE;
    }

    @Override
    public String getPath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        }
        return "";
    }

    @Override
    public String getLabel(String key) {
        if (cache != null) {
            return cache.getLabel(key);
        }
        return "";
    }

    @Override
    public String getLocation(String key) {
        if (cache != null) {
            return cache.getLocation(key);
        }
        return "";
    }

    @Override
    public String getName() {
    	return cache != null ? cache.getName() : "";
    }
    
    /**
     * Installs a cache and attaches a listener that turns each item change into a STATUS_CHANGE
     * broadcast and passes it to the external listener set through setListener. A pending load for
     * this same file is dropped because it has now been satisfied.
     */
    void setCache(CacheStore cache, String fileName) {
    	this.cache = cache;
    	
    	if(fileName.equals(pendingLoadName)) {
    		pendingLoadName = "";
    	}
    	
    	cache.setListener(new CacheListener() {
    		@Override
    		public void onItemChanged(String key, CacheItem.CacheState status) {
    	    	broadcastStatusChange(key, status);
		        if(listener != null) {
		        	listener.onItemChanged(key, status);
		        }
    		}
    	});
    }
    
    /**
     * Starts the saver with the whole cache as an extra. It needs a non-empty name, an active
     * cache and no save already running for that name. The cast requires the active cache to be an
     * AudioCacheMap.
     */
    void saveCache(final String fileName) {
    	if(fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(saveFileName)) {
	        Intent saveIntent = new Intent(this, AudioCacheSaver.class);
	        saveIntent.putExtra("com.mivorio.dev628627.app685498.extra.AUDIO_CACHE", (AudioCacheMap)cache);
	        saveIntent.putExtra("com.mivorio.dev628627.app685498.extra.FILENAME", fileName);
	        saving = true;
	        saveFileName = fileName;
	        startService(saveIntent);
    	}
    }

    /**
     * Starts the loader for a file. The guards match saveCache, so an active cache is required
     * even though the load replaces it. Starting the load uses up a pending request for the same
     * name.
     */
    void loadCache(final String fileName) {
    	if(fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadFileName)) {
	        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
	        loadIntent.putExtra("com.mivorio.dev628627.app685498.extra.FILENAME", fileName);
	       
	        loading = true;
	        loadFileName = fileName;
	        startService(loadIntent);
	        
	        if(fileName.equals(pendingLoadName)) {
	        	pendingLoadName = "";
	        }
        }
	}
    
    
    /**
     * There are three cases. With no current file, the new one is loaded directly. With a
     * different current file, for example current a.dat and requested b.dat, b.dat becomes pending
     * and a.dat is saved; the saver reply for a.dat then calls loadCache(b.dat). Requesting the
     * current file only clears any pending switch. The name must be non-null, and an empty name
     * does nothing.
     */
    public void setCacheFile(final String fileName) {
    	if(fileName.length() > 0) {
	    	if(cacheFileName == null || cacheFileName.length() == 0)  {
	    		loadCache(fileName);
	    	}
	    	else if(!fileName.equals(cacheFileName)) {
	    		// save the current cache first; the pending file is loaded once saving ends
	    		pendingLoadName = fileName;
				saveCache(cacheFileName);
	    	}
	    	else {
	    		pendingLoadName = "";
			}
    	}
    }
    
    /**
     * Returns true when the file is served from cache or a download was started. It returns false
     * without an active cache, with an empty URI, or when storage is not writable. The cache-hit
     * shortcut needs overwrite off, the entry marked downloaded and the file still on disk; a
     * missing file falls through to a fresh download.
     */
    public boolean startDownload(String fromPath, boolean overwrite, boolean autoplay) {
        boolean result = true;
        if (cache != null && fromPath != null && fromPath.length() > 0) {
	        if (!overwrite && cache.isDownloaded(fromPath)) {
	            String toPath = cache.getPath(fromPath);
	            if(new File(toPath).exists()) {
	                // A cache hit sets the entry back to READY and broadcasts ALREADY_IN_CACHE
	                // instead of contacting the downloader.
	                cache.putType(fromPath, CacheItem.CacheState.READY);
	                broadcastCacheHit(fromPath, toPath, autoplay);
	                return true;
	            }
	        }

	    	if(StorageUtils.isWritable()) {
	            cache.putType(fromPath, CacheItem.CacheState.QUEUED);
	
	            // The directory named by the cache's name is created before the download starts.
	            // mkdirs does nothing if it already exists, and its result is not checked.
	            File dir = new File(cache.getName());
	            dir.mkdirs();
	            
	            // The target location is stored as the entry's path first, so the getPath call
	            // below returns this new location and not an older one.
	            String path = cache.getLocation(fromPath);
	            cache.putString(fromPath, path);
	            
	            Intent service = new Intent(this, FileDownloader.class);
	            service.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", fromPath);
                service.putExtra("com.mivorio.dev628627.app685498.extra.TO_PATH", cache.getPath(fromPath));
                service.putExtra("com.mivorio.dev628627.app685498.extra.ACCEPT_HEADER", "audio/*");
	            service.putExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", autoplay);
                service.putExtra("com.mivorio.dev628627.app685498.extra.OVERWRITE", overwrite);
	            ArrayList<String> unacceptable = new ArrayList<String>();
	            unacceptable.add("text/html");
	            service.putStringArrayListExtra("com.mivorio.dev628627.app685498.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
	            startService(service);
	        } else {
	        	result = false;
	        }
        }
        else {
        	result = false;
        }
        return result;
    }

    /**
     * Only an entry in the DOWNLOADING state gets a CANCEL intent sent to the downloader; entries
     * in any other state are left as they are here. The downloader's CANCELLED broadcast later
     * sets the entry's state.
     */
    public void cancelDownload(String fromPath) {
    	if(cache != null && fromPath != null && fromPath.length() > 0) {
	    	CacheItem.CacheState status = cache.getType(fromPath);
	        if (status == CacheItem.CacheState.QUEUED) {
	        }
	        else if(status == CacheItem.CacheState.DOWNLOADING) {
	            Intent service = new Intent("com.mivorio.dev628627.app685498.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
	            service.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", fromPath);
	            startService(service);
	        }
    	}
    }

    
    /**
     * Returns false when there is no cache, the URI is empty, storage is not writable or the entry
     * is not marked downloaded. Otherwise it returns true, even when the stored path is empty and
     * nothing is done. An existing file is deleted asynchronously. A file already missing just has
     * its entry reset at once, with no broadcast.
     */
    public boolean deleteItem(String fromPath) {
        boolean result = true;
        if (cache != null && fromPath != null && fromPath.length() > 0 && StorageUtils.isWritable() && cache.isDownloaded(fromPath)) {
            final String path = cache.getPath(fromPath);
            if (path != null && path.length() > 0) {
				if(new File(path).exists()) {
	                final String key = fromPath;
	
	                new FileDeleteTask(new FileDeleteTask.DeleteListener() {
	                    @Override
	                    public void onDeleted(boolean success) {
	                        if (success) {
			                    // The callback runs later, possibly after onDestroy has set the
			                    // cache to null, so it writes through the service's own put
			                    // methods, which check for null.
			                    AudioCacheService.this.putBoolean(key, false);
			                    AudioCacheService.this.putType(key, CacheItem.CacheState.READY);
	                        	broadcastDeleted(key, path);
	                        } else {
	                            // On failure the error broadcast carries a localized message that
	                            // includes the path that could not be deleted.
	                            broadcastError(key, getString(R.string.unable_to_delete_file, path));
	                        }
	                    }
	                }).execute(path);
				}
				else {
		            cache.putBoolean(fromPath, false);
		            cache.putType(fromPath, CacheItem.CacheState.READY);
				}
            }
        }
        else {
            result = false;
        }
        return result;
    }

	/**
	 * The status is sent as its enum name string, so receivers have to convert it back with
	 * valueOf.
	 */
	void broadcastStatusChange(String key, CacheItem.CacheState status) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev628627.app685498.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev628627.app685498.extra.FILE", key);
		sendBroadcast(intent);
	}
	
	private void broadcastCacheHit(String fromPath, String toPath, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", fromPath);
        intent.putExtra("com.mivorio.dev628627.app685498.extra.TO_PATH", toPath);
        intent.putExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}

	private void broadcastDownloading(String fromPath, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", fromPath);
        intent.putExtra("com.mivorio.dev628627.app685498.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}

	private void broadcastDownloaded(String fromPath, String toPath, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", fromPath);
        intent.putExtra("com.mivorio.dev628627.app685498.extra.TO_PATH", toPath);
        intent.putExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}


	/**
	 * A generic error carries an empty FILE extra, so receivers cannot tie it to a particular
	 * item.
	 */
	void broadcastError() {
		broadcastError("");
	}

	void broadcastError(String file) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev628627.app685498.extra.FILE", file);
        
		sendBroadcast(intent);
	}

	private void broadcastError(String file, String error) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev628627.app685498.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.mivorio.dev628627.app685498.extra.FILE", file);
        
		sendBroadcast(intent);
	}

	private void broadcastSaved(String fileName) {
		Intent intent = new Intent();
        intent.setAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev628627.app685498.extra.FILENAME", fileName);
        sendBroadcast(intent);		
	}
	
	void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
        intent.setAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev628627.app685498.extra.FILENAME", fileName);
        sendBroadcast(intent);		
	}
	
	private void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
        intent.setAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev628627.app685498.extra.FILENAME", fileName);
        sendBroadcast(intent);		
	}

	private void broadcastDeleted(String fromPath, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", fromPath);
        intent.putExtra("com.mivorio.dev628627.app685498.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}

	/**
	 * External listener that receives item changes relayed by the listener attached to the active
	 * cache. It is null until setListener is called.
	 */
	private CacheListener listener;
	
	/**
	 * Clients bind to receive a binder that wraps this service, giving them direct access to its
	 * public methods.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	/**
	 * Returning true asks the system to call onRebind when clients bind again after all of them
	 * have unbound.
	 */
	@Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
	
    /**
     * Makes sure a usable cache with the relaying listener exists, then registers the three
     * receivers. Each receiver is created and registered only if its field is still null, and
     * registration resets the matching save or load state.
     */
    @Override
    public void onCreate() {
    	// The field initializer already creates a map, so a new one is made here only if the cache
    	// is missing or is the shared EMPTY instance.
    	if(cache == null || cache == AudioCacheMap.EMPTY) {
    		cache = new AudioCacheMap();
	    }
    	cache.setListener(new CacheStore.CacheListener() {
    		@Override
    		public void onItemChanged(String key, CacheItem.CacheState status) {
    	    	broadcastStatusChange(key, status);
		        if(listener != null) {
		        	listener.onItemChanged(key, status);
		        }
    		}
    	});
        IntentFilter filter;

        if (downloaderReceiver == null) {
            // create our custom intent filter
        	filter = new IntentFilter("com.mivorio.dev628627.app685498.FileDownloader.broadcast.DOWNLOADED");
        	filter.addAction("com.mivorio.dev628627.app685498.FileDownloader.broadcast.DOWNLOADING");
        	filter.addAction("com.mivorio.dev628627.app685498.FileDownloader.broadcast.CANCELLED");
        	filter.addAction("com.mivorio.dev628627.app685498.FileDownloader.broadcast.ERROR");
        	// we still need to define the category
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            // now register the receiver
            if (downloaderReceiver != null)
                registerInternalReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            // create our custom intent filter
        	filter = new IntentFilter("com.mivorio.dev628627.app685498.AudioCacheSaver.broadcast.SAVED");
        	filter.addAction("com.mivorio.dev628627.app685498.AudioCacheSaver.broadcast.CANCELLED");
        	filter.addAction("com.mivorio.dev628627.app685498.AudioCacheSaver.broadcast.ERROR");
        	// we still need to define the category
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            // now register the receiver
            if (saverReceiver != null) {
                registerInternalReceiver(saverReceiver, filter);
                saving = false;
                saveFileName = "";
            }
        }

        if (loaderReceiver == null) {
            // create our custom intent filter
        	filter = new IntentFilter("com.mivorio.dev628627.app685498.AudioCacheLoader.broadcast.LOADED");
        	filter.addAction("com.mivorio.dev628627.app685498.AudioCacheLoader.broadcast.CANCELLED");
        	filter.addAction("com.mivorio.dev628627.app685498.AudioCacheLoader.broadcast.ERROR");
        	// we still need to define the category
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerInternalReceiver(loaderReceiver, filter);
                loading = false;
                loadFileName = "";
            }
        }
    }

    /**
     * From API 33 onward, receivers are registered as not exported, so only broadcasts from this
     * app reach them; older versions register without flags.
     */
    private void registerInternalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Unregisters the receivers first and clears saveFileName, so the final saveCache below is not
     * blocked by an earlier save of the same name. No reply to that save is received, because the
     * saver receiver is already gone. The save has to run before the cache is set to null, since
     * saveCache requires an active cache, and it does nothing while cacheFileName is empty.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            saveFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadFileName = "";
        }

        saveCache(cacheFileName);

		if(cache != null) {
        	cache.setListener(null);
		}
        cache = null;
    }

    /**
     * Dispatches on the intent action. Save and load fall back to a fixed default file name when
     * no FILENAME extra is given. START_NOT_STICKY means the system does not recreate the service
     * after killing it unless intents are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // START carries no work; sending it only makes sure the service is created and its
        // receivers are registered.
        if (action.equals("com.mivorio.dev628627.app685498.AudioCache.action.START")) {
        }
        else if (action.equals("com.mivorio.dev628627.app685498.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FILENAME");
        	if(fileName == null || fileName.length() == 0) {
        		fileName = "com.mivorio.dev628627.app685498_cache.dat";
        	}
        	saveCache(fileName);
        }
        else if (action.equals("com.mivorio.dev628627.app685498.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FILENAME");
        	if(fileName == null || fileName.length() == 0) {
        		fileName = "com.mivorio.dev628627.app685498_cache.dat";
        	}
        	loadCache(fileName);
        }
        else if (action.equals("com.mivorio.dev628627.app685498.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.mivorio.dev628627.app685498.AudioCache.action.DOWNLOAD")) {
            String path = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev628627.app685498.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", false);
            // The boolean result is discarded here; failures reach listeners only through the
            // broadcasts and state changes made inside startDownload.
            startDownload(path, overwrite, autoplay);
        }
        else if (action.equals("com.mivorio.dev628627.app685498.AudioCache.action.DELETE")) {
            String path = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
            deleteItem(path);
        }
        return Service.START_NOT_STICKY;
    }
    
	/**
	 * Writes are dropped silently when no cache is active, for example after onDestroy.
	 */
	@Override
	public void putBoolean(String key, boolean stale) {
		if(cache != null) {
			cache.putBoolean(key, stale);
		}
	}

	@Override
	public void putInt(String key, int count) {
		if(cache != null) {
			cache.putInt(key, count);
		}
	}

	@Override
	public void putItemWithType(String key, int count, CacheItem.CacheState status) {
		if(cache != null) {
			cache.putItemWithType(key, count, status);
		}
	}

	@Override
	public void putType(String key, CacheItem.CacheState status) {
		if(cache != null) {
			cache.putType(key, status);
		}
	}

	@Override
	public void putString(String key, String value) {
		if(cache != null) {
			cache.putString(key, value);
		}
	}
	
	@Override
	public void setListener(CacheListener listener) {
		// this is my listener - NOT the internal one assigned to the active cache
		this.listener = listener;
	}

}
