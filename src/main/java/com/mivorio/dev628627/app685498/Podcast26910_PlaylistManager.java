/*
 * Loads, saves and expands playlists as queued background work and reports each outcome by
 * broadcast. Callers send a LOAD, SAVE, EXPAND or CANCEL action. onHandleIntent handles the first
 * three one at a time on the IntentService worker thread. CANCEL is acted on in onStartCommand, on
 * the main thread, so it can reach work that is already running. The static currentPlaylist is the
 * shared hand-off: LOAD and EXPAND set it before broadcasting, and SAVE and EXPAND read it. Every
 * status change is committed to a private preferences file, so the static getStatus helpers can
 * read the latest state from any context.
 */
package com.mivorio.dev628627.app685498;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast26910_PlaylistManager extends IntentService {

	/**
	 * Static, so a playlist loaded or expanded by one service instance stays readable after the
	 * service stops, and callers can set it before sending SAVE or EXPAND.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the last value passed to setStatus. It is volatile because onDestroy reads it on the
	 * main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader and builder are kept in volatile fields so that the main-thread cancel path
	 * reaches the ones the worker is using right now. playlistLoader is replaced for each load and
	 * for each save.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set only by a CANCEL action; onHandleIntent checks it after a load and before an expansion
	 * is built.
	 */
	private volatile boolean cancelRequested;

	public Podcast26910_PlaylistManager() {
		super("Podcast26910_PlaylistManager");
	}

	/**
	 * Null until a load or expansion succeeds in this process or setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the status from the preferences file that setStatus commits to, so it reflects the
	 * latest change even when called from another component. UNKNOWN is returned when no status
	 * has been stored yet. valueOf needs the stored text to name a PlaylistStatus constant, which
	 * is what setStatus writes.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev628627.app685498.Podcast26910.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				return PlaylistStatus.valueOf(statusName);
			}
		}
		return defaultStatus;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context)==PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While status is SAVING, the loader is not marked cancelled. A pending or running loader
		// from a LOAD is marked cancelled. The expander is cancelled in either case.
		if (!(status==PlaylistStatus.SAVING)) {
			if (playlistLoader!=null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander!=null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a CANCEL marks the active
		// loader and expander cancelled at once instead of waiting behind the running job. Every
		// intent, CANCEL included, is still passed on to the queue.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev628627.app685498.Podcast26910.PlaylistManager.action.CANCEL".equals(action)) {
				cancelRequested = true;
				if (playlistLoader!=null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander!=null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev628627.app685498.Podcast26910.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME");
				// The default maximum age is 1000*60*60*24 ms, that is 86,400,000 ms or one day.
				final long maxAgeInMillis = intent.getLongExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60 * 60 * 24);
				// A null or empty filename fails at once with ERROR_LOADING; when the filename is
				// null, the error broadcast carries no FILENAME extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was read.
					if (cancelRequested || (playlistLoader!=null && playlistLoader.isCancelled()) || (playlistExpander!=null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev628627.app685498.Podcast26910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					} else if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev628627.app685498.Podcast26910.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before sending, so a receiver of PLAYLIST_LOADED
						// can fetch it through getCurrentPlaylist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.mivorio.dev628627.app685498.Podcast26910.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME");
				// SAVE writes whatever currentPlaylist holds when this job runs, not what it held
				// when the intent was sent.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev628627.app685498.Podcast26910.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist != null) {
					String playlistId = originalPlaylist.id;
					// The resource ids default to 0, and getStringArray(0) throws
					// Resources.NotFoundException, so a missing extra ends in ERROR_EXPANDING.
					int filesResId = intent.getIntExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, so saveAfter can be true with
					// no filename; savePlaylist then reports ERROR_SAVING.
					boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false));
					Playlist expandedPlaylist = null;
					// An early cancel skips the build entirely and leaves expandedPlaylist null.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, originalPlaylist.id);
					} else if (originalPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The new playlist keeps the original's id and title and copies its
							// description, image URL, author and link; its tracks are added from
							// the four string-array resources.
							playlistExpander = new Playlist.PlaylistBuilder(originalPlaylist.id,originalPlaylist.title);
							if (playlistExpander != null) {
								try {
									String[] imageFiles = resources.getStringArray(filesResId);
									String[] imageTitles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									Playlist.PlaylistBuilder builder = playlistExpander;
									builder.description = originalPlaylist.description;
									builder.imageUrl = originalPlaylist.imageUrl;
									builder.author = originalPlaylist.author;
									builder.link = originalPlaylist.link;
									expandedPlaylist = builder.addTracks(imageFiles, imageTitles, descriptions, trackTypes).build();
								} catch (Resources.NotFoundException nfe) {
								}
							}
						}
					}
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// A cancel that came before the build was already reported above.
					} else if (playlistExpander!=null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else if (expandedPlaylist != null) {
						// currentPlaylist is replaced with the expanded playlist before
						// PLAYLIST_EXPANDED is sent. The optional save that follows moves status
						// on to SAVING and then to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev628627.app685498.Podcast26910.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						if (saveAfter) savePlaylist(expandedPlaylist, filename);

					}
				} else {
					// There is no current playlist to expand, so the error broadcast carries
					// neither a filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if ("com.mivorio.dev628627.app685498.Podcast26910.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist when the file opens without error and is fresh enough, and null
	 * otherwise. If the loader reports cancellation without an error, status is left as LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
					long lastUpdated = playlistLoader.timestamp;
					long ageInMillis = now - lastUpdated;
					// A maxAgeInMillis of zero or less accepts any age. With the one-day default
					// of 86,400,000 ms, a file stamped two hours ago has age 7,200,000 and is read
					// (FRESH), while one stamped 25 hours ago has age 90,000,000 and is not read
					// (STALE). A timestamp in the future gives a negative age and also counts as
					// STALE.
					if (maxAgeInMillis <= 0 || (ageInMillis >= 0 && ageInMillis <= maxAgeInMillis)) {
						playlist = playlistLoader.read(this);
						// FRESH is set only after read returns; an IOException thrown by read
						// lands in the catch below and sets ERROR_LOADING instead.
						setStatus(PlaylistStatus.FRESH);

					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnf) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Writes the playlist through a new PlaylistLoader wrapping it, then broadcasts PLAYLIST_SAVED
	 * with the filename. A null playlist, a null or empty filename, or an IOException ends in
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals( filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) return;
			try {
				playlistLoader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev628627.app685498.Podcast26910.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendErrorBroadcast(filename, null);
			}
		}
	}

	/**
	 * Updates the field and commits to preferences synchronously before returning. A broadcast
	 * sent right after therefore carries the new value, and getStatus reads it. Every caller runs
	 * on the worker thread, which keeps the blocking commit off the main thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev628627.app685498.Podcast26910.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * STATUS is taken from the current field, so callers set the failing status first. FILENAME
	 * and PLAYLIST_ID are added only when they are non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev628627.app685498.Podcast26910.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) broadcastIntent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) broadcastIntent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcastIntent);

	}
}
