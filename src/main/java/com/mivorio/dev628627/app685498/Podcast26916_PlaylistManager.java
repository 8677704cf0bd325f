/*
 * Handles playlist requests one at a time on the IntentService worker thread: LOAD reads a stored
 * playlist only if it is fresh enough, EXPAND builds a copy of the current playlist with extra
 * tracks taken from resource arrays, and SAVE writes the current playlist to a file. Each outcome
 * is announced by a broadcast. Each call to setStatus writes the status to both the field and
 * private shared preferences, so the static getStatus helpers can read it from any context. A
 * loaded or expanded playlist is kept in a static field that outlives the service instance. CANCEL
 * is acted on in onStartCommand by flagging the service and the active loader or builder, which
 * the queued work checks after loading or expanding.
 */
package com.mivorio.dev628627.app685498;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast26916_PlaylistManager extends IntentService {

	/**
	 * Loader for the current load or save, replaced on each call to loadPlaylist or savePlaylist;
	 * volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Builder from the most recent expand, kept so a cancel can reach it while it is building.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Static, so the playlist survives this service instance and is shared by getPlaylist,
	 * setPlaylist and the SAVE action.
	 */
	private static Playlist  currentPlaylist;
	/**
	 * Set only by a CANCEL intent and never cleared within this instance, so later requests to the
	 * same instance also see it.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirror of the value last passed to setStatus; broadcasts read it to fill the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// ---------------------------------------------------------------------------

	public Podcast26916_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Podcast26916_PlaylistManager");
	}

	// ---------------------------------------------------------------------------

	@Override
	public void onCreate() {
		super.onCreate();
	}

	// ---------------------------------------------------------------------------

	@Override
	public void onDestroy() {
		// if we're saving the playlist to storage, don't interrupt it!
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// Unlike the loader, the expander is cancelled whatever the status, even during SAVING.
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	// ---------------------------------------------------------------------------

	@Override
	protected void onHandleIntent(Intent intent) {
		String		filename;
		Playlist	playlist;
		Intent		broadcastIntent;

		// A null intent carries no action, so there is nothing to handle.
		if (intent == null) return;

		final String action = intent.getAction();
		if ("com.mivorio.dev628627.app685498.Podcast26916.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			filename = intent.getStringExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME");
			// max age is the (long) maximum age in milliseconds for the playlist to be considered
			// fresh. defaults to one day.
			final long	maxAgeMillis = intent.getLongExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000L);

			// broadcastError adds FILENAME only when it is non-null, so a missing name gives an
			// error broadcast without that extra, while an empty name is sent as is.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				playlist = loadPlaylist(filename, maxAgeMillis);

				// Cancellation is checked only after loadPlaylist returns. If the service flag,
				// the loader or a builder left from an earlier expand reports cancelled, the
				// result is CANCELLED_LOADING, even if a playlist was read.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
					// loading has been cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					// The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
					// apart.
					if (playlist == null) {
						// Reached after STALE, NOT_FOUND or ERROR_LOADING. For example, with the
						// default one-day limit, a file stamped 25 hours ago gives STALE, so this
						// broadcast carries STATUS "STALE".
						broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev628627.app685498.Podcast26916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					} else {
						if (playlist != null) {
							final Intent intent2 = new Intent();
							intent2.setAction("com.mivorio.dev628627.app685498.Podcast26916.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// Only a successful load replaces the shared playlist. The broadcast
							// carries just the filename, so receivers get the playlist through
							// getPlaylist.
							currentPlaylist = playlist;
							intent2.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(intent2);
						}
					}
				}
			}
		} else if ("com.mivorio.dev628627.app685498.Podcast26916.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// we are expanding the current playlist
			final Playlist currentPlaylist = Podcast26916_PlaylistManager.getPlaylist();
			if (currentPlaylist != null) {
				playlist = currentPlaylist;
				final String playlistId = currentPlaylist.id;

				// get ids of the resource arrays that contain information for the additional tracks
				final int filesId = intent.getIntExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesId = intent.getIntExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsId = intent.getIntExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesId = intent.getIntExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				// if we're to save the expanded playlist to storage
				filename = intent.getStringExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME");
				// A null filename passes the empty-string test, but savePlaylist then rejects it
				// and reports ERROR_SAVING.
				final boolean	saveAfterExpanding = (!("".equals(filename))) &&
						intent.getBooleanExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				// Snapshot of the flag, so the block below can tell a cancel already reported here
				// from one that reached the builder during expansion.
				final boolean cancelledBeforeExpanding = cancelled;
				if (cancelledBeforeExpanding) {
					playlist = null;
					// expanding has been cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (playlist != null) {
						// expandPlaylist returns a new playlist; the original stays in the static
						// field until setPlaylist below.
						playlist = expandPlaylist(playlist, filesId, titlesId, descriptionsId, trackTypesId);
					}
				}

				if (cancelledBeforeExpanding) {
					// the cancel has already been reported above
				} else if (playlistExpander != null && playlistExpander.isCancelled()) {
					// expanding has been cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (playlist != null) {
						// EXPANDED is set before the broadcast and the optional save. The save
						// then moves the status on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							final Intent intent2 = new Intent();
							intent2.setAction("com.mivorio.dev628627.app685498.Podcast26916.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast is sent, so a
							// receiver calling getPlaylist gets the expanded copy.
							Podcast26916_PlaylistManager.setPlaylist(playlist);
							intent2.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(intent2);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						// Reached when expandPlaylist returns null, as when the resources or any
						// of the four arrays cannot be found.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else {
				// With no current playlist there is nothing to expand; the error broadcast carries
				// neither filename nor id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("com.mivorio.dev628627.app685498.Podcast26916.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			filename = intent.getStringExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME");
			// Saves whatever the static field holds; if nothing was loaded or expanded,
			// savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if ("com.mivorio.dev628627.app685498.Podcast26916.PlaylistManager.action.CANCEL".equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	// ---------------------------------------------------------------------------

	// build an expanded copy of the playlist with the additional tracks from the given
	// resource arrays. returns null if the resources are not available.
	private Playlist expandPlaylist(Playlist playlist, int filesId, int titlesId, int descriptionsId, int trackTypesId) {
		final Resources resources = getResources();
		if (resources == null) {
			return null;
		}

		// The builder is stored in the field before the resource lookups, so onStartCommand or
		// onDestroy can cancel it.
		playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
		if (playlistExpander == null) {
			return null;
		}

		final String[] files;
		final String[] titles;
		final String[] descriptions;
		final String[] trackTypes;
		// All four arrays must resolve; one missing id aborts the whole expansion with null.
		try {
			files = resources.getStringArray(filesId);
			titles = resources.getStringArray(titlesId);
			descriptions = resources.getStringArray(descriptionsId);
			trackTypes = resources.getStringArray(trackTypesId);
		} catch (Resources.NotFoundException nfe) {
			return null;
		}

		final Playlist.PlaylistBuilder builder = playlistExpander;
		// The id and title were passed to the constructor; the remaining metadata is copied here
		// before the new tracks are added.
		builder.description = playlist.description;
		builder.link = playlist.link;
		builder.imageUrl = playlist.imageUrl;
		builder.author = playlist.author;
		return builder.addTracks(files, titles, descriptions, trackTypes).build();
	}

	// ---------------------------------------------------------------------------

	@Override
	// callback to service for every call to startService. offers an opportunity
	// to halt request processing.
	public int onStartCommand(Intent intent, int flags, int startId) {
		String        action;

		// onStartCommand runs on the main thread as each intent arrives, before IntentService
		// queues it, so a CANCEL takes effect while an earlier request is still running in
		// onHandleIntent.
		if (intent != null) {
			action = intent.getAction();
			if ("com.mivorio.dev628627.app685498.Podcast26916.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf asks the service to stop, which leads to onDestroy. The CANCEL intent
				// is still passed to super below, and onHandleIntent does nothing with it.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}


	// ---------------------------------------------------------------------------

	// load the playlist, but if it's older than maxAgeMillis then return null without
	// attempting to load it
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist	playlist = null;

		// Each load replaces the loader field, so a cancel reaches only the newest loader.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before open, so the age is measured from when loading began.
				long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				// A loader that reports cancelled without an error skips both branches, which
				// leaves the status at LOADING and returns null.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
					// determine the age of the playlist. if the age is
					// greater than the desired maximum (set by the caller) then return null
					final long	ageMillis = now - playlistLoader.timestamp;
					// A maxAgeMillis of zero or less turns off the age check. With the default
					// 86,400,000 ms, a timestamp 90,000,000 ms old is STALE and is never read. A
					// timestamp in the future gives a negative age and is also STALE.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistLoader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnf) {
				// FileNotFoundException is an IOException subclass, so it is caught first and maps
				// to NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	// ---------------------------------------------------------------------------

	// return the current playlist.
	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	// set the current playlist.
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// ---------------------------------------------------------------------------

	private void savePlaylist(Playlist playlist, String filename) {
		boolean	saved = false;

		// A null playlist or a null or empty filename skips the write and falls through to the
		// ERROR_SAVING broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// A loader built around the playlist does the writing. Keeping it in the field lets
			// onDestroy see it, though onDestroy leaves it alone while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				// saved becomes true only if write returns without an IOException; otherwise the
				// error broadcast below is sent.
				playlistLoader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				saved = true;

				final Intent intent = new Intent();
				intent.setAction("com.mivorio.dev628627.app685498.Podcast26916.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// ---------------------------------------------------------------------------

	// set the class-level 'status' attribute AND update it in shared prefs
	private void setStatus(PlaylistStatus status) {
		// commit writes synchronously, so another component calling getStatus right after this
		// sees the new value.
		this.status = status;

		final SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev628627.app685498.Podcast26916.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor	editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	// ---------------------------------------------------------------------------

	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();

		intent.setAction("com.mivorio.dev628627.app685498.Podcast26916.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// STATUS holds whatever was last set, so callers must call setStatus before
		// broadcastError.
		intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	// ---------------------------------------------------------------------------

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// UNKNOWN when no STATUS key is stored. valueOf needs the stored string to be a
		// PlaylistStatus name, which holds here because setStatus writes only name().
		PlaylistStatus	status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.mivorio.dev628627.app685498.Podcast26916.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	// ---------------------------------------------------------------------------

	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads preferences, not the field, so it reflects the last setStatus from any instance,
		// including a value that stayed stored after an expand that never finished.
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	// ---------------------------------------------------------------------------

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus	status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	// ---------------------------------------------------------------------------

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus	status = getStatus(contextWrapper);
		// Both states use the current playlist: SAVING writes it, and EXPANDING replaces it.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
