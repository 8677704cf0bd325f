/*
 * Runs playlist work one intent at a time on the IntentService worker thread. LOAD reads a
 * playlist file through Playlist.PlaylistLoader and rejects it when it is older than a maximum
 * age. EXPAND builds a new playlist from the current one plus four string-array resources through
 * Playlist.PlaylistBuilder, and SAVE writes the current playlist out. Each step records a
 * PlaylistStatus both in a volatile field and in a private SharedPreferences file, so the static
 * checks can read progress from any context. Outcomes go out as broadcasts, and a CANCEL intent is
 * caught in onStartCommand on the main thread so it can flag work already running.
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

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast26912_PlaylistManager extends IntentService {

    /**
     * Holds the loader of the latest load or save. onDestroy and onStartCommand read it from the
     * main thread to mark it cancelled, so it is volatile.
     */
    private volatile Playlist.PlaylistLoader playlistIo;
    /**
     * Static, so the playlist outlives any one service instance. EXPAND and SAVE work on whatever
     * a previous LOAD, EXPAND or setPlaylist left here.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the builder of the latest expand so the main thread can cancel it while the worker
     * thread is building.
     */
    private volatile Playlist.PlaylistBuilder expandTask;
    /**
     * Set only by a CANCEL intent in onStartCommand. It is checked after a load returns and before
     * an expand starts building.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last value passed to setStatus. Broadcasts read status.name() from
     * here rather than from the preferences file.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast26912_PlaylistManager() {
        super("Podcast26912_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the load is cancelled, fails, finds no file or finds a stale file. In the
     * stale, missing and error cases the status says why. When cancelled, the status stays as the
     * caller left it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        // Stored in the field before open is called, so a CANCEL that arrives during open can mark
        // this loader.
        playlistIo = new Playlist.PlaylistLoader();
        if (playlistIo != null) {
            try {
                // The clock is read before open, so the age is measured from the moment the load
                // began.
                long systemTimeMS = System.currentTimeMillis();
                playlistIo.open(this, filename);
                if (playlistIo.isCancelled() || playlistIo.hasError()) {
                    // The loader was either cancelled or an error occurred which prevented it from loading the playlist.
                    if (!playlistIo.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    long playlistAge = systemTimeMS - playlistIo.timestamp;
                    // Example with the LOAD default of 86400000 ms: a timestamp two days old gives
                    // an age of 172800000, which is above the maximum, so the result is STALE. A
                    // negative age, meaning a timestamp in the future, is also stale. A
                    // maxAgeMillis of zero or less skips the age check entirely.
                    if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);

                        // The file is not used because it is stale.
                    }
                    else {
                        // The file is read only after open succeeded and the age passed. FRESH is
                        // set even if read returns null.
                        result = playlistIo.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException err) {
                // FileNotFoundException is a subclass of IOException and is caught first, so a
                // missing file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException err) {
                err.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /* package local */ static PlaylistStatus getStatus(ContextWrapper context) {
        // Stays UNKNOWN when setStatus has never stored a value.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences;
        // Uses the same preferences file and "STATUS" key that setStatus writes.
        preferences = context.getSharedPreferences("com.mivorio.dev628627.app685498.Podcast26912.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            String name = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            result = PlaylistStatus.valueOf(name);
        }
        return result;
    }

    static void setPlaylist(Playlist in_playlist) {
        currentPlaylist = in_playlist;
    }

    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null
     * or empty filename, or an IOException leaves success false.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistIo = new Playlist.PlaylistLoader(playlist);
            if (playlistIo != null) {
                try {
                    playlistIo.write(this, filename);
                    success = true;
                    // SAVED is set only after write returns without throwing.
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent;
                    broadcastIntent = new Intent();
                    if (broadcastIntent != null) {
                        broadcastIntent.setAction("com.mivorio.dev628627.app685498.Podcast26912.PlaylistManager.broadcast.PLAYLIST_SAVED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
                catch (IOException err) {
                    err.printStackTrace();
                }
            }
        }

        // Covers both the skipped save and the failed write. Both end in ERROR_SAVING and an error
        // broadcast carrying the filename, which may be null.
        if (success == false) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field, then the preferences entry. commit writes synchronously, so a getStatus
     * call made after setStatus returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences;
        preferences = getSharedPreferences("com.mivorio.dev628627.app685498.Podcast26912.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor edit;
            edit = preferences.edit();
            if (edit != null) {
                edit.putString("STATUS", newStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * The error broadcast always carries the current status, so receivers can tell which failure
     * happened. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent;
        broadcastIntent = new Intent();
        if (broadcastIntent != null) {
            broadcastIntent.setAction("com.mivorio.dev628627.app685498.Podcast26912.PlaylistManager.broadcast.ERROR");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.STATUS", status.name());
            if (filename != null) {
                broadcastIntent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME", filename);
            }
            if (playlistId != null) {
                broadcastIntent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.PLAYLIST_ID", playlistId);
            }
            sendBroadcast(broadcastIntent);
        }
    }

    /* package local */ static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so callers need only a context, not a service instance.
        boolean result = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /* package local */ static boolean isLoadingOrExpanding(ContextWrapper context) {
        // True for LOADING or EXPANDING as last persisted by setStatus.
        boolean result = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /* package local */ static boolean isSavingOrExpanding(ContextWrapper context) {
        // True for SAVING or EXPANDING as last persisted by setStatus.
        boolean result = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running load is cancelled unless a save is in progress.
        if (status != PlaylistStatus.SAVING) {
            if (playlistIo != null && (playlistIo.isRunning() || playlistIo.isPending())) {
                // The loader is marked cancelled by setting its state directly rather than through
                // a method call.
                playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The builder is cancelled whatever the status, unlike the loader above.
        if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
            expandTask.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or an action other than LOAD, EXPAND or SAVE, does nothing here.
        Playlist playlist = null;
        String playlistId = null;
        String filename = null;
        Intent broadcastIntent;
        String action;

        if (intent != null) {
            action = intent.getAction();
            if ("com.mivorio.dev628627.app685498.Podcast26912.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is set before the filename is checked, so a request with no filename
                // still goes through LOADING and then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME");
                // With no extra given, the maximum age is 86400000 ms, which is one day.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any of the three cancel signals overrides whatever status loadPlaylist set.
                    // playlistId is still null on this path, so the error broadcast carries only
                    // the filename.
                    if (cancelled || ((playlistIo != null) && (playlistIo.isCancelled() == true))
                            || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, playlistId);
                    }
                    else {
                        if (playlist != null) {
                            if (playlist != null) {
                                broadcastIntent = new Intent();
                                if (broadcastIntent != null) {
                                    broadcastIntent.setAction("com.mivorio.dev628627.app685498.Podcast26912.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    // The shared playlist is replaced only when a load succeeds
                                    // and is not cancelled.
                                    currentPlaylist = playlist;
                                    broadcastIntent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME", filename);
                                    sendBroadcast(broadcastIntent);
                                }
                            }
                        }
                        else { // !(playlist != null)
                            broadcastIntent = new Intent();
                            if (broadcastIntent != null) {
                                broadcastIntent.setAction("com.mivorio.dev628627.app685498.Podcast26912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Carries the status loadPlaylist left, such as STALE or
                                // NOT_FOUND, so receivers can see why nothing was loaded.
                                broadcastIntent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.STATUS", status.name());
                                broadcastIntent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } // end if(playlist != null)
                    } // end if(cancelled ...)
                }
                else { // !(filename != null && filename != "")
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, playlistId);
                } // end if (filename != null && filename != "")
            } // end if(LOAD action)
            else if ("com.mivorio.dev628627.app685498.Podcast26912.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A snapshot of the static field, so a setPlaylist call during the build does not
                // change the base used here.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    playlistId = basePlaylist.id;

                    Resources resources;
                    int filesResId;
                    int titlesResId;
                    int descsResId;
                    int trackTypesResId;
                    boolean saveFile = false;

                    // All four resource ids default to 0. getStringArray throws
                    // Resources.NotFoundException for an id that doesn't exist, so a missing one
                    // ends in ERROR_EXPANDING.
                    filesResId = intent.getIntExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descsResId = intent.getIntExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    filename = intent.getStringExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME");

                    // Example: a null filename makes "".equals(null) false, so saveFile can still
                    // be true. savePlaylist then rejects the null filename and reports
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveFile = intent.getBooleanExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    } // end if(!"".equals(filename))

                    // A cancel that arrived before this point is reported and the build is
                    // skipped.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    }
                    else if (basePlaylist != null) {
                        resources = getResources();
                        if (resources != null) {
                            // The builder is stored in the field before the resources are read, so
                            // a CANCEL during the build can reach it.
                            expandTask = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
                            if (expandTask != null) {
                                try {
                                    // If any of the four ids does not resolve, the exception
                                    // leaves playlist null, and the code below reports
                                    // ERROR_EXPANDING.
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descs = resources.getStringArray(descsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expandTask.author = basePlaylist.author;
                                    expandTask.imageUrl = basePlaylist.imageUrl;
                                    expandTask.description = basePlaylist.description;
                                    expandTask.link = basePlaylist.link;
                                    // The four arrays are passed to addTracks exactly as read. How
                                    // they are paired into tracks is up to the builder.
                                    playlist = expandTask.addTracks(files, titles, descs,
                                            trackTypes).build();
                                }
                                catch (Resources.NotFoundException err) {
                                }
                            } // end if(expandTask != null)
                        } // end if(resources != null)
                    } // end if(basePlaylist != null)

                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // A cancel that came before the build was already reported above.
                    }
                    else if (expandTask != null && expandTask.isCancelled()) {
                        // The builder was cancelled during the build, so any playlist it returned
                        // is discarded.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if(playlist != null) {
                            broadcastIntent = new Intent();
                            if (broadcastIntent != null) {
                                broadcastIntent.setAction("com.mivorio.dev628627.app685498.Podcast26912.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only by a successful,
                                // uncancelled expansion.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                sendBroadcast(broadcastIntent);
                            }
                        }

                        // Saving happens after the PLAYLIST_EXPANDED broadcast and uses the
                        // filename taken from the intent.
                        if (saveFile) {
                            savePlaylist(playlist, filename);
                        } // end if(saveFile == true)
                    }
                    else { // playlist == null
                        // Reached when a resource lookup failed or the build returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } // end if(playlist != null)
                }
                else { // !(currentPlaylist != null)
                    // EXPAND needs a playlist from an earlier load, expand or setPlaylist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } // end if(currentPlaylist != null)
            } // end if(EXPAND action)
            else if ("com.mivorio.dev628627.app685498.Podcast26912.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again, but only once its arguments pass its checks.
                setStatus(PlaylistStatus.SAVING);

                filename = intent.getStringExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME");
                // Saves the shared playlist. If no playlist has been set, the result is
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } // end if(SAVE action)
            else if ("com.mivorio.dev628627.app685498.Podcast26912.PlaylistManager.action.CANCEL".equals(action)) {
            } // end if(CANCEL action)
        } // end if(intent != null)
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so it can flag a load or build that the worker thread is busy
        // with.
        if (intent != null && "com.mivorio.dev628627.app685498.Podcast26912.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistIo != null) {
                playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expandTask != null) {
                expandTask.cancel();
            }
            // Stopping the service triggers onDestroy, which repeats the cancel checks on the
            // loader and builder.
            stopSelf();
        }

        // super hands the intent to the worker queue. The CANCEL branch in onHandleIntent has no
        // work, so this queued copy does nothing more.
        return super.onStartCommand(intent, flags, startId);
    }
}
