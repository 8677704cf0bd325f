/*
 * An IntentService that loads, expands and saves one playlist on its worker thread. It keeps the
 * result in a static current playlist that the rest of the app reads, and it reports progress two
 * ways: a status saved under the "STATUS" key in private SharedPreferences, and broadcasts. LOAD
 * reads a file through PlaylistLoader and rejects it if it is older than a maximum age. EXPAND
 * needs a current playlist first, from a LOAD or from setCurrentPlaylist, and rebuilds it with
 * tracks from four string-array resources, then may save it. SAVE writes the current playlist.
 * CANCEL is acted on in onStartCommand.
 */
package com.mivorio.dev628627.app685498;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev628627.app685498.Playlist.PlaylistBuilder;
import com.mivorio.dev628627.app685498.Playlist.PlaylistLoader;
import com.mivorio.dev628627.app685498.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast26915_PlaylistManager extends IntentService {
	/**
	 * Holds the last value given to setStatus. It is volatile because onHandleIntent runs on the
	 * worker thread, while onStartCommand and onDestroy run on the main thread and read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save, so a CANCEL can reach the loader or writer that is
	 * running now.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	/**
	 * Static, so it outlives any single service instance and is shared with every caller of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set on the main thread when a CANCEL arrives. The LOAD and EXPAND paths check it after their
	 * slow steps.
	 */
	private volatile boolean cancelled;
	
	public Podcast26915_PlaylistManager() {
		super("Podcast26915_PlaylistManager");
	}
	
	/**
	 * Returns null until a load or an expand has stored a playlist.
	 */
	static Playlist getCurrentPlaylist() {
		Playlist playlist = null;
		
		playlist = currentPlaylist;
		
		return playlist;
	}
	
	/**
	 * Returns null when the file is stale, missing or unreadable, or when reading the header fails
	 * or is cancelled. When cancelled, the status is left as it was.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist playlist = null;
		
		// Stored in the field before open so that a CANCEL arriving during open or read can mark
		// this loader cancelled.
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before opening, so the time spent opening does not count
				// toward the file's age.
				long nowMs = System.currentTimeMillis();
				loader.open(this, fileName);
				if (!loader.isCancelled() && !loader.hasError()) {
					// Example: with the default maximum of 86,400,000 ms, a header timestamp from
					// 25 hours ago gives ageMs 90,000,000, which is STALE. A timestamp in the
					// future gives a negative age and is also STALE. A maximum of 0 or less turns
					// the age check off.
					long ageMs=  nowMs - loader.timestamp;
					if (maxAgeMilliSecs > 0 && (ageMs < 0 || ageMs > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// The body is read only after the age check passes. FRESH is set once read
						// returns without throwing.
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	static PlaylistStatus getStoredStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
 		// The preferences name must match the one used in setStatus, or this method always returns
 		// UNKNOWN.
 		SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev628627.app685498.Podcast26915.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusName = prefs.getString("STATUS", status.name());
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus constant name.
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename, or no current playlist, skips the write and ends in
		// ERROR_SAVING below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			PlaylistStatus status = PlaylistStatus.SAVING;
			setStatus(status);
			
			// The loader field now holds the writer. onDestroy leaves it alone while the status is
			// SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				
				// SAVED is set only after write returns without an IOException.
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastSaved = new Intent();
				broadcastSaved.setAction("com.mivorio.dev628627.app685498.Podcast26915.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastSaved.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastSaved.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastSaved);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Reached for invalid arguments and for failed writes
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	
    	// The file name must stay the same as in getStoredStatus, which other components use to
    	// query the status.
    	SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app685498.Podcast26915.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("STATUS", status.name());
    			// commit writes synchronously on this worker thread, so the new status is stored
    			// before the next step runs.
    			editor.commit();
    		}
    	}
    }
    
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction("com.mivorio.dev628627.app685498.Podcast26915.PlaylistManager.broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	
    	// The STATUS extra reads the field, so every caller sets the status before calling this
    	// method.
    	intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.STATUS", status.name());
    	if (filename != null) {
    		intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME", filename);
    	}
    	if (playlistId != null) {
    		intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
    	
    	sendBroadcast(intent);
    }
	
	/**
	 * Reads the stored status rather than the field, so it can be asked from any context, even
	 * when no service instance exists.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		boolean expanding = false;
		
		PlaylistStatus status = getStoredStatus(ctx);
		if (status == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		
		return expanding;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		boolean expanding = false;
		
		PlaylistStatus status = getStoredStatus(ctx);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		
		return expanding;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		boolean expanding = false;
		
		PlaylistStatus status = getStoredStatus(ctx);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		
		return expanding;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		//Cancel the loader unless a save is under way, and cancel any expanding still in progress
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev628627.app685498.Podcast26915.PlaylistManager.action.LOAD".equals(action)) {
				status = PlaylistStatus.LOADING;
				setStatus(status);
				
				String filename = intent.getStringExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME");
				// 24 × 60 × 60 × 1000 = 86,400,000 ms.
				long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);	//Defaults to 24 hours of milli-seconds
				
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// A load that finishes after a cancel is discarded. The cancel can come from
					// the flag, the loader, or an expander left from an earlier EXPAND. The status
					// left by loadPlaylist (for example FRESH) stays as it is on success.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastLoaded = new Intent();
								broadcastLoaded.setAction("com.mivorio.dev628627.app685498.Podcast26915.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced before the broadcast is sent, so
								// receivers that call getCurrentPlaylist get the new one.
								setCurrentPlaylist(playlist);
								broadcastLoaded.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastLoaded);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev628627.app685498.Podcast26915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status left by loadPlaylist: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcast.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					} else {
						status = PlaylistStatus.CANCELLED_LOADING;
						setStatus(status);
						broadcastError(filename, null);
					}
				} else {
					// A missing or empty FILENAME extra is reported as ERROR_LOADING without any
					// file access.
					status = PlaylistStatus.ERROR_LOADING;
					setStatus(status);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev628627.app685498.Podcast26915.PlaylistManager.action.EXPAND".equals(action)) {
				status = PlaylistStatus.EXPANDING;
				setStatus(status);
				
				Playlist playlist = null;
				
				Playlist existingPlaylist = getCurrentPlaylist();
				if (existingPlaylist != null) {
					// Kept for the error broadcasts below, which name the playlist that failed to
					// expand.
					String existingPlaylistId = existingPlaylist.id;
				
					// All four ids must name string-array resources. A missing extra defaults to
					// 0, which is not a valid resource id, and ends in ERROR_EXPANDING.
					int filesResId = intent.getIntExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME");
					// A null FILENAME still passes this check, because "".equals(null) is false,
					// so the save runs and savePlaylist ends in ERROR_SAVING.
					boolean save = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (!cancelled) {
						if (existingPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								// The builder starts from the existing playlist's id and title. It
								// is kept in the field so that CANCEL or onDestroy can cancel a
								// build that is running.
								expander = new PlaylistBuilder(existingPlaylist.id, existingPlaylist.title);
								if (expander != null) {
									try {
										String[] files = res.getStringArray(filesResId);
										String[] titles = res.getStringArray(titlesResId);
										String[] descriptions = res.getStringArray(descriptionsResId);
										String[] trackTypes = res.getStringArray(trackTypesResId);
										// The metadata carries over from the
										// playlist being expanded.
										expander.author = existingPlaylist.author;
										expander.description = existingPlaylist.description;
										expander.imageUrl = existingPlaylist.imageUrl;
										expander.link = existingPlaylist.link;
										// If any of the four resources is missing,
										// NotFoundException is swallowed, playlist stays null, and
										// the code below reports ERROR_EXPANDING.
										playlist = expander.addTracks(files, titles, descriptions, trackTypes)
												.build();
									} catch (Resources.NotFoundException ex) {
									}
								}
							}
						}
					} else {
						status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);
						// Reported here only when the flag was already set before the build
						// started.
						broadcastError(null, existingPlaylist.id);
					}
					
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// A cancel that came before the build was already reported above.
					} else if (expander == null || !expander.isCancelled()) {
						if (playlist != null) {
							status = PlaylistStatus.EXPANDED;
							setStatus(status);
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.mivorio.dev628627.app685498.Podcast26915.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								broadcast.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								sendBroadcast(broadcast);
							}
							// EXPANDED is broadcast first. savePlaylist then moves the status on
							// to SAVING, and then to SAVED or ERROR_SAVING.
							if (save) {
								savePlaylist(playlist, fileName);
							}
						} else {
							status = PlaylistStatus.ERROR_EXPANDING;
							setStatus(status);
							broadcastError(null, existingPlaylistId);
						}
					} else {
						status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);
						broadcastError(null, existingPlaylistId);
					}
				} else {
					// EXPAND with no current playlist fails at once, and no resources are read.
					status = PlaylistStatus.ERROR_EXPANDING;
					setStatus(status);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev628627.app685498.Podcast26915.PlaylistManager.action.SAVE".equals(action)) {
				status = PlaylistStatus.SAVING;
				setStatus(status);
				
				// Whatever playlist is current is saved. If none exists, null goes to savePlaylist
				// and ends in ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev628627.app685498.Podcast26915.PlaylistManager.action.CANCEL".equals(action)) {
				//Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * If the received intent is the CANCEL action, set the cancellation flag,
	 * cancel any running loader or expander and stop the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
		// earlier request is still being handled. super still queues it, and onHandleIntent
		// ignores it.
		if (intent != null && "com.mivorio.dev628627.app685498.Podcast26915.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Calling stopSelf with no start id stops the service; onDestroy then runs its own
			// cancel checks.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
