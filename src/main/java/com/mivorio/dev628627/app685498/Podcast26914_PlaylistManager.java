/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast in CATEGORY_DEFAULT. LOAD reads a stored playlist,
 * rejects it if its timestamp is too old, and keeps it in the static currentPlaylist. EXPAND
 * rebuilds that playlist with tracks from four string-array resources and can then save it, and
 * SAVE writes currentPlaylist to a file. Each step records a PlaylistStatus both in the status
 * field and in private shared preferences, so the static helpers let other components check
 * progress without a reference to the service. A CANCEL intent is acted on in onStartCommand on
 * the main thread by flagging the running loader or builder, and the handlers check those flags
 * once their work returns.
 */
package com.mivorio.dev628627.app685498;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast26914_PlaylistManager extends IntentService {
    static final String PREFERENCES_NAME = "com.mivorio.dev628627.app685498.Podcast26914.PlaylistManager" ;
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. LOAD uses it as the maximum age
     * when the intent has no EXTRA_MAX_AGE_MILLISECS.
     */
    static final long PLAYLIST_MAX_AGE = (long)24 * 60 * 60 * 1000 ;

    static final String ACTION_EXPAND = "com.mivorio.dev628627.app685498.Podcast26914.PlaylistManager.action.EXPAND" ;
    static final String ACTION_LOAD = "com.mivorio.dev628627.app685498.Podcast26914.PlaylistManager.action.LOAD" ;
    static final String ACTION_SAVE = "com.mivorio.dev628627.app685498.Podcast26914.PlaylistManager.action.SAVE" ;
    static final String ACTION_CANCEL = "com.mivorio.dev628627.app685498.Podcast26914.PlaylistManager.action.CANCEL" ;

    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev628627.app685498.Podcast26914.PlaylistManager.broadcast.PLAYLIST_EXPANDED" ;
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev628627.app685498.Podcast26914.PlaylistManager.broadcast.PLAYLIST_LOADED" ;
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev628627.app685498.Podcast26914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" ;
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev628627.app685498.Podcast26914.PlaylistManager.broadcast.PLAYLIST_SAVED" ;
    static final String BROADCAST_ERROR = "com.mivorio.dev628627.app685498.Podcast26914.PlaylistManager.broadcast.ERROR" ;

    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev628627.app685498.PlaylistManager.extra.PLAYLIST_ID" ;
    static final String EXTRA_FILENAME = "com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME" ;
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev628627.app685498.PlaylistManager.extra.SAVE_AFTER_EXPANDING" ;
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev628627.app685498.PlaylistManager.extra.FILES_RES_ID" ;
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev628627.app685498.PlaylistManager.extra.TITLES_RES_ID" ;
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev628627.app685498.PlaylistManager.extra.DESCRIPTIONS_RES_ID" ;
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev628627.app685498.PlaylistManager.extra.TRACK_TYPES_RES_ID" ;
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev628627.app685498.PlaylistManager.extra.MAX_AGE_MILLISECS" ;
    static final String EXTRA_STATUS = "com.mivorio.dev628627.app685498.PlaylistManager.extra.STATUS" ;

    static final String STATUS_KEY = "STATUS" ;

    /**
     * Written by the worker thread through setStatus and read by onDestroy on the main thread,
     * hence volatile. The broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN ;
    /**
     * Holds the loader for the current load, or the writer for the current save. onStartCommand
     * and onDestroy may set its state to CANCELLED from the main thread while the worker is still
     * using it.
     */
    private volatile Playlist.PlaylistLoader loadStore ;
    /**
     * Builder for the current expansion, kept in a field so that a CANCEL handled on the main
     * thread can call cancel on it mid-build.
     */
    private volatile Playlist.PlaylistBuilder expander ;
    /**
     * Set only by a CANCEL intent. It is checked after a load returns and before an expansion
     * starts.
     */
    private volatile boolean cancelled ;

    /**
     * Static, so the playlist lasts from one intent to the next and across service instances in
     * the process. LOAD and EXPAND replace it, SAVE and EXPAND read it, and setCurrentPlaylist
     * lets other code supply one.
     */
    private static Playlist currentPlaylist ;

    public Podcast26914_PlaylistManager() {
		super("Podcast26914_PlaylistManager") ;
	}

    /**
     * Reads the status last committed by setStatus. When no status has been stored, the result is
     * UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context){
        PlaylistStatus status = PlaylistStatus.UNKNOWN ;
        SharedPreferences prefs = context.getSharedPreferences(Podcast26914_PlaylistManager.PREFERENCES_NAME, MODE_PRIVATE) ;
        if (prefs != null && prefs.contains(Podcast26914_PlaylistManager.STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(Podcast26914_PlaylistManager.STATUS_KEY, PlaylistStatus.UNKNOWN.name())) ;
        }
        return status ;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING ;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context) ;
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING ;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context) ;
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING ;
    }

    @Override
	public void onCreate() {
		super.onCreate() ;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, while onHandleIntent waits for
        // the intent in progress. This is why a cancel is seen while a load or an expansion is
        // still running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true ;
            if (loadStore != null) {
                loadStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED ;
            }
            if (expander != null) {
                expander.cancel() ;
            }
            // stopSelf asks the service to stop, and onDestroy then cancels any loader or builder
            // that is still pending or running.
            stopSelf() ;
        }
        // The CANCEL intent is still passed on to the queue, where onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Do not stop a task that has started saving.
        if (status != PlaylistStatus.SAVING) {
            // Only a pending or running loader is marked, so a finished load keeps its state.
            if (loadStore != null && (loadStore.isPending() || loadStore.isRunning())) {
                loadStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED ;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel() ;
            }
        }
        super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction() ;
			if (ACTION_LOAD.equals(action)) {
                // The status is stored before any work starts, so getStatus and
                // isLoadingOrExpanding report the load while it runs.
                setStatus(PlaylistStatus.LOADING) ;
				final String filename = intent.getStringExtra(EXTRA_FILENAME) ;
                // A max age of 0 or less turns off the staleness check in loadPlaylist.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE) ;
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds) ;
                    // Check that loading hasn't been cancelled
                    if (cancelled || (loadStore != null && loadStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // A cancel seen at any point wins over the result, even if a playlist was
                        // read. The error broadcast then carries CANCELLED_LOADING and the
                        // filename.
                        setStatus(PlaylistStatus.CANCELLED_LOADING) ;
                        broadcastError(filename, null) ;
                    }
                    else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent bcastIntent = new Intent() ;
                                bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED) ;
                                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT) ;
                                // The playlist is shared through the static field, not through the
                                // broadcast, which only names the file. Receivers fetch it with
                                // getCurrentPlaylist.
                                currentPlaylist = playlist ;
                                bcastIntent.putExtra(EXTRA_FILENAME, filename) ;
                                sendBroadcast(bcastIntent) ;
                            }
                        }
                        else {
                            Intent bcastIntent = new Intent() ;
                            bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED) ;
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT) ;
                            // The status here is the reason set by loadPlaylist: STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            bcastIntent.putExtra(EXTRA_STATUS, status.name()) ;
                            bcastIntent.putExtra(EXTRA_FILENAME, filename) ;
                            sendBroadcast(bcastIntent) ;
                        }
                    }
                }
                else {
                    // Reached for a null or empty filename. broadcastError adds the filename extra
                    // only when it isn't null.
                    setStatus(PlaylistStatus.ERROR_LOADING) ;
                    broadcastError(filename, null) ;
                }
			}
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING) ;
                // EXPAND works on whatever LOAD or setCurrentPlaylist left in the static field. If
                // there is none, it ends in ERROR_EXPANDING with neither id nor filename.
                final Playlist sourcePlaylist = currentPlaylist ;
                if (sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.id ;
                    // The resource ids default to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so a missing
                    // extra ends in ERROR_EXPANDING.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0) ;
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0) ;
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0) ;
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0) ;
                    final String filename = intent.getStringExtra(EXTRA_FILENAME) ;
                    // A null filename passes this test. savePlaylist then rejects it and reports
                    // ERROR_SAVING after the EXPANDED broadcast.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ;
                    Playlist playlist ;
                    // A CANCEL that arrived before this intent started stops the expansion here.
                    // The status check below then skips a second report.
                    if (cancelled) {
                        playlist = null ;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING) ;
                        broadcastError(null, sourcePlaylist.id) ;
                    }
                    else if (sourcePlaylist != null) {
                        final Resources resources = getResources() ;
                        if (resources != null) {
                            playlist = null ;
                            // The builder goes into the field before the resources are read, so a
                            // CANCEL from onStartCommand can reach it during addTracks and build.
                            expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title) ;
                            if (expander != null) {
                                try {
                                    final String[] localPaths = resources.getStringArray(filesResId) ;
                                    final String[] playlistTitles = resources.getStringArray(titlesResId) ;
                                    final String[] playlistDescriptions = resources.getStringArray(descriptionsResId) ;
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId) ;
                                    // Only the tracks come from resources. Author, description,
                                    // image and link are copied from the source playlist, and the
                                    // id and title were passed to the builder.
                                    expander.author = sourcePlaylist.author ;
                                    expander.description = sourcePlaylist.description ;
                                    expander.imageUrl = sourcePlaylist.imageUrl ;
                                    expander.link = sourcePlaylist.link ;
                                    playlist = expander.addTracks(localPaths, playlistTitles, playlistDescriptions, trackTypes).build() ;
                                }
                                catch (Resources.NotFoundException e) {
                                }

                            }
                        }
                        else {
                            playlist = null ;
                        }
                    }
                    else {
                        playlist = null ;
                    }
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // A cancel that came before the build was already reported above.
                    }
                    else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING) ;
                        broadcastError(null, playlistId) ;
                    }
                    else {
                        if (playlist != null) {
                            // EXPANDED is stored before the broadcast, so a receiver that calls
                            // getStatus sees it.
                            setStatus(PlaylistStatus.EXPANDED) ;
                            if (playlist != null) {
                                Intent bcastIntent = new Intent() ;
                                bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED) ;
                                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT) ;
                                currentPlaylist = playlist ;
                                bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id) ;
                                sendBroadcast(bcastIntent) ;
                            }
                            if (saveAfterExpanding) {
                                // The save runs on the same worker thread right after the EXPANDED
                                // broadcast, moving the status to SAVING and then to SAVED or
                                // ERROR_SAVING.
                                savePlaylist(playlist, filename) ;
                            }
                        }
                        else {
                            // Reached when the resources were null or a resource id was not found,
                            // since playlist then stays null.
                            setStatus(PlaylistStatus.ERROR_EXPANDING) ;
                            broadcastError(null, playlistId) ;
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING) ;
                    broadcastError(null, null) ;
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // With no current playlist, or with a null or empty filename, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING) ;
				final String filename = intent.getStringExtra(EXTRA_FILENAME) ;
				savePlaylist(currentPlaylist, filename) ;
			}
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
		}
	}

    /**
     * Opens the file, compares its stored timestamp with the time taken just before opening, and
     * reads the playlist only when it is fresh. Otherwise it returns null and leaves the reason in
     * status for the NOT_LOADED broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null ;
        loadStore = new Playlist.PlaylistLoader() ;
        if (loadStore != null) {
            try {
                // The time is read before open, so the age is measured from the start of the
                // request.
                final long currentTime = System.currentTimeMillis() ;
                loadStore.open(this, filename) ;
                // If the loader is cancelled, nothing is read and null is returned with the
                // status left unchanged. If it has failed, the status is ERROR_LOADING.
                if (!loadStore.isCancelled() && !loadStore.hasError()) {
                    final long age = currentTime - loadStore.timestamp ;
                    // Example: with a max age of 86,400,000 and a file stamped 90,000,000 ms ago,
                    // age > max, so the status is STALE and null is returned. A timestamp in the
                    // future gives age < 0 and is also STALE.
                    if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE) ;
                    }
                    else {
                        playlist = loadStore.read(this) ;
                        // FRESH is set whatever read returns. If read gives null, the caller sends
                        // NOT_LOADED carrying FRESH.
                        setStatus(PlaylistStatus.FRESH) ;
                    }
                }
                else if (loadStore.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING) ;
                }
            }
            catch (FileNotFoundException e) {
                // A missing file is told apart from other read failures, so receivers get
                // NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND) ;
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING) ;
            }
        }

        return playlist ;
    }

	/**
	 * Writes the playlist through a new PlaylistLoader and broadcasts SAVED. A null playlist, a
	 * null or empty filename, or an IOException falls through to the ERROR_SAVING path at the end.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING) ;
			// Replacing loadStore with the writer means CANCEL and onDestroy now act on this save
			// instead of the earlier load. onDestroy leaves it alone while the status is SAVING.
			loadStore = new Playlist.PlaylistLoader(playlist) ;
			if (loadStore != null) {
				try {
					loadStore.write(this, filename) ;
                    setStatus(PlaylistStatus.SAVED) ;
                    Intent bcastIntent = new Intent() ;
                    bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED) ;
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT) ;
                    bcastIntent.putExtra(EXTRA_FILENAME, filename) ;
                    sendBroadcast(bcastIntent) ;
					// Returning here keeps a successful save from reaching the error broadcast
					// below.
					return ;
				}
				catch (IOException e) {
					e.printStackTrace() ;
				}
			}
		}

        setStatus(PlaylistStatus.ERROR_SAVING) ;
        broadcastError(filename, null) ;
	}

    private void setStatus(PlaylistStatus status) {
        // The field must be set before broadcastError is called, because broadcastError reads it
        // for EXTRA_STATUS.
        this.status = status ;
        // Store the status in the shared preferences so that getStatus() can read it
        SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE) ;
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit() ;
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name()) ;
                // commit writes synchronously, so getStatus in other components sees the new
                // status once setStatus returns.
                editor.commit() ;
            }
        }
    }

    /**
     * Receivers tell one error from another by EXTRA_STATUS. The filename and playlist id extras
     * are added only when they aren't null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bcastIntent = new Intent() ;
        bcastIntent.setAction(BROADCAST_ERROR) ;
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT) ;
        bcastIntent.putExtra(EXTRA_STATUS, status.name()) ;
        if (filename != null) {
            bcastIntent.putExtra(EXTRA_FILENAME, filename) ;
        }
        if (playlistId != null) {
            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId) ;
        }
        sendBroadcast(bcastIntent) ;
    }

    /**
     * Lets other code set the playlist that EXPAND and SAVE use without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist ;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist ;
    }
}
