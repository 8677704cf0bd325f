/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, picking the job from the Intent action and reporting each outcome as a broadcast. A load
 * reads a file through a PlaylistLoader if it is not older than the allowed age. An expand
 * rebuilds the cached playlist with tracks taken from four string-array resources. A save writes
 * the cached playlist to a file. The static playlist field hands data between these jobs: load and
 * expand set it, while expand and save read it, so those two need a playlist already set by a load
 * or by setLoadedPlaylist. Every step also stores its PlaylistStatus in shared preferences, where
 * other components query it through readStatus, while onStartCommand sets the volatile cancel
 * flags from the main thread.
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
 * Podcast26913_PlaylistManager handles:
 * - Loading and saving playlists
 * - Expanding playlists (i.e. adding details from resource arrays)
 * See Playlist for more information.
 *
 * The main functions are controlled by start-commands.
 *
 * Note that onStartCommand runs on the UI thread and should not block.
 * Loading, expanding and saving are done in onHandleIntent.
 */
public class Podcast26913_PlaylistManager extends IntentService {

    // Actions that can be set in the Intents:
    private static final String ACTION_LOAD =
        "com.mivorio.dev628627.app685498.Podcast26913.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
        "com.mivorio.dev628627.app685498.Podcast26913.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
        "com.mivorio.dev628627.app685498.Podcast26913.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
        "com.mivorio.dev628627.app685498.Podcast26913.PlaylistManager.action.CANCEL";

    // Intent "extras" when using ACTION_LOAD, ACTION_EXPAND or ACTION_SAVE:
    private static final String EXTRA_FILENAME =
        "com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.mivorio.dev628627.app685498.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
        "com.mivorio.dev628627.app685498.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.mivorio.dev628627.app685498.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.mivorio.dev628627.app685498.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.mivorio.dev628627.app685498.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.mivorio.dev628627.app685498.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms; the long suffixes keep the product in long arithmetic.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000l * 60l * 60l * 24l; //24 hours

    // Intent "extras" used when broadcasting ACTION_PLAYLIST_LOADED:
    public static final String EXTRA_PLAYLIST_ID =
        "com.mivorio.dev628627.app685498.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries status.name() in the NOT_LOADED and ERROR broadcasts, so receivers can tell, for
     * example, STALE from NOT_FOUND.
     */
    public static final String EXTRA_STATUS =
        "com.mivorio.dev628627.app685498.PlaylistManager.extra.STATUS";

    // Intents broadcast after loading, expanding or saving a playlist:
    public static final String ACTION_PLAYLIST_LOADED = 
        "com.mivorio.dev628627.app685498.Podcast26913.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED =
        "com.mivorio.dev628627.app685498.Podcast26913.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_NOT_LOADED =
        "com.mivorio.dev628627.app685498.Podcast26913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = 
        "com.mivorio.dev628627.app685498.Podcast26913.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = 
        "com.mivorio.dev628627.app685498.Podcast26913.PlaylistManager.broadcast.ERROR";

    // Preferences for the "status":
    public static final String PREFS_MANAGER = 
        "com.mivorio.dev628627.app685498.Podcast26913.PlaylistManager";
    /**
     * Key under which setStatus stores the enum constant's name in the PREFS_MANAGER preferences.
     */
    public static final String PREFS_STATUS = "STATUS";

    /**
     * Volatile because the worker thread writes these fields while the main thread reads or
     * changes them in onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder expander;
    /**
     * Only ever set, to true, by a cancel command; nothing here clears it.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the cached playlist outlives a single service instance and is shared by every
     * intent handled in the process.
     */
    private static Playlist playlist;

    /**
     * The cached playlist, set after loading or expanding.
     */
    static Playlist getLoadedPlaylist() {
        return playlist;
    }
    
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        playlist = loadedPlaylist;
    }

    public Podcast26913_PlaylistManager() {
        super("Podcast26913_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader object serves both reading and writing, so the SAVING check leaves a write in
        // progress alone and cancels only a pending or running load.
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
        // Each branch sets a status before broadcasting, because the broadcasts copy the current
        // status into their extras.
        Playlist savePlaylist;
        String filename, playlistId;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String feedName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A missing or empty file name never reaches the loader; it ends in ERROR_LOADING
                // plus an ACTION_ERROR broadcast.
                if (feedName != null && !"".equals(feedName)) {
                    savePlaylist = loadPlaylist(feedName, maxAgeMillis);
                    // A set flag on the service, the loader or the expander reports
                    // CANCELLED_LOADING, even if a playlist was read.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (savePlaylist != null) {
                            if (savePlaylist != null) {
                                final Intent i = new Intent();
                                i.setAction(ACTION_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // The cache is updated before the broadcast goes out, so a
                                // receiver calling getLoadedPlaylist sees the new playlist.
                                playlist = savePlaylist;
                                i.putExtra(EXTRA_FILENAME, feedName);
                                sendBroadcast(i);
                            }
                        } else {
                            // A null result without a cancel keeps whatever status loadPlaylist
                            // set (STALE, NOT_FOUND, ERROR_LOADING, or LOADING after a cancelled
                            // open), and that status goes out in EXTRA_STATUS.
                            final Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, feedName);
                            sendBroadcast(i);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(feedName, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(feedName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the cached playlist; if none is cached, it reports
                // ERROR_EXPANDING with neither a file name nor a playlist id.
                savePlaylist = playlist;
                if (savePlaylist != null) {
                    playlistId = savePlaylist.id;
                    // A missing array id extra reads as 0, which names no resource, and
                    // getStringArray throws for it, which ends in ERROR_EXPANDING.
                    final int fileNamesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string turns saving off here; a missing file name still lets
                    // saveAfter follow the boolean extra, and savePlaylist then reports
                    // ERROR_SAVING for the null name.
                    final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, savePlaylist.id);
                        savePlaylist = null;
                    } else if (savePlaylist != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            // The builder is created with the old id and title, and the header
                            // fields are copied next, so the expanded playlist keeps its metadata
                            // while its tracks come from the resource arrays.
                            expander = new PlaylistBuilder(savePlaylist.id, savePlaylist.title);
                            if (expander != null) {
                                try {
                                    final String[] fileNames = r.getStringArray(fileNamesId);
                                    final String[] titles = r.getStringArray(titlesId);
                                    final String[] descriptions = r.getStringArray(descriptionsId);
                                    final String[] trackTypes = r.getStringArray(trackTypesId);
                                    expander.author = savePlaylist.author;
                                    expander.description = savePlaylist.description;
                                    expander.imageUrl = savePlaylist.imageUrl;
                                    expander.link = savePlaylist.link;
                                    savePlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                                } catch (Resources.NotFoundException e) {
                                    // An array that cannot be found leaves savePlaylist null,
                                    // which the checks below report as ERROR_EXPANDING.
                                    savePlaylist = null;
                                }
                            } else {
                                savePlaylist = null;
                            }
                        } else {
                            savePlaylist = null;
                        }
                    } else {
                        savePlaylist = null;
                    }
                    // Order matters: a cancel seen before the build was already reported, a cancel
                    // made through expander.cancel() while the build ran is reported next, and
                    // only then do success and failure follow.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // A cancel that came before the build was already reported above.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (savePlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (savePlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the cache before the broadcast; an
                            // optional save then writes this same object and moves the status on
                            // to SAVING and then SAVED or ERROR_SAVING.
                            playlist = savePlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID, savePlaylist.id);
                            sendBroadcast(i);
                        }
                        if (saveAfter) {
                            savePlaylist(savePlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saving writes the cached playlist; savePlaylist checks the playlist and file
                // name and sets the final status itself.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist = playlist;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(savePlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //cancelling is handled in onStartCommand
            }
        }
    }

    //This should run on UI thread:
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here because onHandleIntent runs requests in order, so a CANCEL
            // intent would wait behind the running job; setting the flags on the main thread lets
            // that job see them while it runs.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (loader != null)
                	loader.state = LoaderState.CANCELLED; //cancel
                if (expander != null)
                	expander.cancel();
                stopSelf();
            }
        }
        // The CANCEL intent still goes to super, so it is also queued for onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field serves this instance; the preference copy serves readStatus callers. commit()
     * writes synchronously, so a reader sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(PREFS_MANAGER, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been stored; otherwise it maps the stored name back
     * to its enum constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = cw.getSharedPreferences(PREFS_MANAGER, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }
    
    static boolean isExpanding(final ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper cw) {
    	final PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper cw) {
    	final PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Sends ACTION_ERROR with the current status, so callers set the status first; the file name
     * and playlist id extras are added only when non-null.
     */
    private void broadcastError(final String feedName, final String playlistId) {
        final Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (feedName != null)
            i.putExtra(EXTRA_FILENAME, feedName);
        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(i);
    }

    /**
     * Saves the passed playlist to the given file and broadcasts the result.
     */
    private void savePlaylist(final Playlist p, final String filename) {
        // A null playlist, or a null or empty file name, fails at once with ERROR_SAVING and no
        // loader is created.
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onDestroy can tell a save from a load, and so a cancel can
            // reach it.
            loader = new PlaylistLoader(p);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent i = new Intent();
                    i.setAction(ACTION_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(i);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Loads the playlist from the given file if it is not older than maxAgeMillis.
     * @param urlString  The name of the file to load
     * @return           The Playlist if loaded, null if it was not found, stale or could not be loaded
     */
    private Playlist loadPlaylist(final String urlString, final long maxAgeMillis) {
        // Returns the playlist only when the file opens cleanly and is fresh; every other path
        // returns null and leaves its reason in the status.
        Playlist result = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so time spent opening the file does not count
                // toward its age.
                final long current = System.currentTimeMillis();
                loader.open(this, urlString);
                // A cancelled open returns null and leaves the status at LOADING; a failed one
                // returns null with ERROR_LOADING.
                if (loader.isCancelled() || loader.hasError()) {
                    //nothing to read
                    if (loader.hasError()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                	final long lastModified = loader.timestamp;
                	final long age = current - lastModified;
                    boolean fresh = true;
                    // A maxAgeMillis of zero or less turns the age check off. Example with the
                    // default 86,400,000: a timestamp 90,000,000 ms in the past gives an age above
                    // the limit, so STALE is set and the file is not read. A timestamp in the
                    // future gives a negative age, which also counts as stale.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        fresh = false;
                    }
                    if (!fresh) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The contents are read only after the freshness check passes, and then
                        // FRESH is set.
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

}
