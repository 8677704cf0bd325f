/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a stored playlist
 * file, expanding the cached playlist with tracks from string-array resources, and saving a
 * playlist to a file. Each step records its progress with setStatus, which keeps the status in a
 * field and in private SharedPreferences, so the static helpers can answer from any component. A
 * successful load or expand puts the playlist in the static cache before broadcasting, and the
 * expand and save actions read that cache, so they need an earlier load or setCachedPlaylist.
 * Cancel requests skip the queue by going through onStartCommand.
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

public class Podcast26911_PlaylistManager extends IntentService {

    /**
     * Prefix of every action and broadcast name; through GLOBAL_STATE it is also the name of the
     * preferences file that holds the status.
     */
    private static final String TAG = "com.mivorio.dev628627.app685498.Podcast26911.PlaylistManager";

    // IntentService can perform, e.g. ACTION_LOAD
    public static final String ACTION_LOAD = TAG + ".action.LOAD";
	public static final String ACTION_EXPAND = TAG + ".action.EXPAND";
	public static final String ACTION_SAVE = TAG + ".action.SAVE";
	public static final String ACTION_CANCEL = TAG + ".action.CANCEL";

    // parameters
    private static final String EXTRA_FILENAME = "com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev628627.app685498.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev628627.app685498.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev628627.app685498.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev628627.app685498.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev628627.app685498.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev628627.app685498.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev628627.app685498.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev628627.app685498.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String GLOBAL_STATE = TAG;
	private static final String PREFS_STATUS = "STATUS";
	
	// broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = TAG + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = TAG + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = TAG + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = TAG + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = TAG + ".broadcast.ERROR";

	/**
	 * Process-wide playlist shared by all instances, set just before the loaded and expanded
	 * broadcasts go out so that receivers can fetch it with getCachedPlaylist.
	 */
	private static Playlist cachedPlaylist;
	
	/**
	 * In-memory copy of the status; it is volatile because the worker thread writes it while
	 * onDestroy on the main thread reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Kept as fields so that onStartCommand and onDestroy can reach the loader or builder the
     * worker is using; each job replaces them, and savePlaylist reuses playlistLoader for writing.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    
    /**
     * Set by a cancel request and never cleared in this class, so every later load or expand
     * handled by this instance reports a cancel.
     */
    private volatile boolean cancelled;

    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }

    static void setCachedPlaylist(Playlist playlist) {
        cachedPlaylist = playlist;
    }

    /**
     * Reads the persisted status rather than a field, so it works without a running instance and
     * returns UNKNOWN when no key is stored. Values are written only by setStatus through name(),
     * so valueOf maps them back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
    	PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(GLOBAL_STATE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            ret = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Podcast26911_PlaylistManager() {
        super("Podcast26911_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While saving, playlistLoader is the writer created in savePlaylist, so it is not marked
        // cancelled; a pending or running builder is cancelled whatever the status is.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a playlist older than 86400000 ms (24 hours) counts as stale;
                // zero or less turns off the age check in loadPlaylist.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename is reported as ERROR_LOADING without creating a loader.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // A cancel can show up as the service flag, the loader state or the builder
                    // state, and any one of them gives CANCELLED_LOADING, even when a playlist was
                    // read. Otherwise a null result is sent as not-loaded, carrying the status
                    // that loadPlaylist left, such as STALE or NOT_FOUND.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                        }
                        else{
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = cachedPlaylist;
                Playlist expandedPlaylist = null;
                boolean savePlaylist = false;

                if (playlist != null) {

                    final String id = playlist.id;
                    // The default 0 is not a valid resource, and getStringArray() throws
                    // Resources.NotFoundException for it, so a missing id ends in ERROR_EXPANDING.
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Only an empty filename is excluded here. If the flag is true and there is no
                    // filename extra, the null passes this test, savePlaylist rejects it after the
                    // expand, and the job ends in ERROR_SAVING.
                    savePlaylist = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel seen before the build is reported at once, and the status it sets
                    // makes the result checks below do nothing more.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The new playlist keeps the cached id, title, author, image URL, link
                            // and description; only the tracks come from the four resource arrays.
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (playlistExpander != null) {

                                // If any of the four lookups throws, expandedPlaylist stays null
                                // and the job ends in ERROR_EXPANDING below.
                                try {
                                    final String[] files = resources.getStringArray(filesResourceId);
                                    final String[] titles = resources.getStringArray(titlesResourceId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                    playlistExpander.author = playlist.author;
                                    playlistExpander.imageUrl = playlist.imageUrl;
                                    playlistExpander.link = playlist.link;
                                    playlistExpander.description = playlist.description;
                                    expandedPlaylist = playlistExpander.addTracks(
                                            files,
                                            titles,
                                            descriptions,
                                            trackTypes)
                                            .build();
                                }
                                catch (Resources.NotFoundException e) {
                                }
                            }
                        }
                    }

                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // A cancel that came before the build was already reported above.
                    }
                    else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if(expandedPlaylist != null) {
                        // EXPANDED is stored before the broadcast so that receivers querying the
                        // status see it; the optional save then moves the status on to SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (savePlaylist) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else {
                    // With no cached playlist there was no earlier load or setCachedPlaylist, so
                    // the error carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever is cached, which may be null; savePlaylist turns a null into
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(cachedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // ACTION_CANCEL is handled in onStartCommand(), not here
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when it is fresh. A cancelled load returns null and leaves status at
     * LOADING.
     */
    private Playlist loadPlaylist(String filepath, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				
                // The time is taken before open, so age is measured from the start of the load.
                // For example, a timestamp 90000000 ms earlier with the default limit of 86400000
                // ms gives STALE and a null result.
                long now = System.currentTimeMillis();
                playlistLoader.open(this, filepath);

                // playlist loader can become cancelled when we load it
                if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
                    long playlistAge = now - playlistLoader.timestamp;
                    // A timestamp later than now gives a negative age, which also counts as stale.
                    if (maxAgeMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillisecs)) {
                        // FRESH is set only after read returns, so a read that throws IOException
                        // ends in ERROR_LOADING instead.
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistLoader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
			} 
	        catch (FileNotFoundException e) {
	        	setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Writes through a new loader that wraps the playlist, with the status at SAVING so that
	 * onDestroy leaves that loader alone. Success sends the saved broadcast and returns early; a
	 * null playlist, a null or empty path, or an IOException falls through to ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filepath) {
		if (playlist != null && filepath != null && !"".equals(filepath)) {
            setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.write(this, filepath);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filepath);
                sendBroadcast(i);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
		}
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filepath, null);
	}
	
	/**
	 * Updates the field first and then the stored copy with commit, which writes synchronously, so
	 * the static helpers see the new value as soon as this returns. Broadcasts read the field, so
	 * callers set the status before sending them.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
        SharedPreferences prefs = getSharedPreferences(GLOBAL_STATE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
	}
	
	/**
	 * The playlist itself is not put in the intent; it is cached first so that receivers can read
	 * it with getCachedPlaylist.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			setCachedPlaylist(playlist);
			i.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(i);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(i);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_EXPANDED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			setCachedPlaylist(playlist);
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			sendBroadcast(i);
		}
	}
	
	/**
	 * Always carries the current status; the filename and id are added only when non-null, so
	 * receivers must allow for either one being absent.
	 */
	private void broadcastError(String filename, String id) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		sendBroadcast(i);
	}
	
}
