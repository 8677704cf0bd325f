/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a broadcast carrying the file name,
 * status or playlist id. The playlist most recently loaded or expanded is kept in a static field.
 * Callers read it through getCurrentPlaylist, and the expand and save jobs start from it. Every
 * status change goes through setStatus, which writes both the instance field and a private
 * SharedPreferences entry, so readStatus and the is* helpers can report progress from any context.
 * A CANCEL intent is acted on in onStartCommand, which sets the cancelled flag and cancels the
 * active loader or builder while a job is still running.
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

public class Podcast26918_PlaylistManager extends IntentService {
    private final static String PREFS_NAME = "com.mivorio.dev628627.app685498.Podcast26918.PlaylistManager";
    /**
     * Shared by every instance and by static callers; it is replaced only after a successful load
     * or expand, and SAVE writes whatever it holds at that moment.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it in setStatus while onDestroy reads it on the
     * main thread; broadcastError copies it into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by onStartCommand and checked on the worker thread after a load and
     * before an expand.
     */
    private volatile boolean cancelled;
    /**
     * The builder and loader of the current job are kept in fields so that onStartCommand and
     * onDestroy can cancel them from the main thread.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistLoader playlistStore;

    public Podcast26918_PlaylistManager() {
        super("Podcast26918_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the stored playlist, or null when it is stale, missing, unreadable or cancelled, and
     * leaves the reason in status. Example with the default max age of 86,400,000 ms: a file
     * stamped 25 hours ago gives age 90,000,000, which exceeds the limit, so the status becomes
     * STALE and nothing is read. A stamp later than now gives a negative age and is also STALE. A
     * max age of zero or less skips the age check.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // Stored in the field before opening so a cancel arriving during the open can reach this
        // loader.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore == null) return null;
        Playlist playlist = null;
        try {
            // Taken before open, so the time spent opening does not add to the computed age.
            long now = System.currentTimeMillis();
            playlistStore.open(this, fileName);
            // When the loader was cancelled without an error, no status is set here and null is
            // returned; onHandleIntent then reports CANCELLED_LOADING.
            if (!playlistStore.isCancelled() && !playlistStore.hasError()) {
                long age = now - playlistStore.timestamp;
                if (maxAgeMillis > 0
                        && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistStore.read(Podcast26918_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } else if (playlistStore.hasError()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the persisted status, falling back to UNKNOWN when the key was never written.
     * Enum.valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
     * name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Podcast26918_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A missing playlist or a null or empty file name is reported as ERROR_SAVING with an error
     * broadcast, where a null name is left out of the extras. On success the status becomes SAVED
     * and PLAYLIST_SAVED carries the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        } else {
            setStatus(PlaylistStatus.SAVING);
        }
        // Kept in the field so onDestroy can see it; onDestroy leaves it running while the status
        // is SAVING.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null) return;
        try {
            playlistStore.write(this, fileName);
            setStatus(PlaylistStatus.SAVED);

            Intent fileSavedIntent = new Intent();
            fileSavedIntent.setAction("com.mivorio.dev628627.app685498.Podcast26918.PlaylistManager.broadcast.PLAYLIST_SAVED");
            fileSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            fileSavedIntent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME", fileName);
            sendBroadcast(fileSavedIntent);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * commit blocks until the value is written, so the persisted status matches the in-memory
     * field before the job moves on.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status field as its STATUS extra, so each caller
     * sets the failure status first. File name and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev628627.app685498.Podcast26918.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            errorIntent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
    }

    /**
     * These checks read the persisted status rather than the instance field, so they answer from
     * any context and keep reporting the last written state after the service instance is gone.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running or pending load is cancelled by setting the loader state, but not while the
        // status is SAVING, so a write that is under way is left to finish.
        if (status != PlaylistStatus.SAVING
                && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        // LOAD needs a non-empty FILENAME extra. On success the loaded playlist becomes current
        // and PLAYLIST_LOADED is sent; otherwise PLAYLIST_NOT_LOADED is sent with the status
        // loadPlaylist left.
        if ("com.mivorio.dev628627.app685498.Podcast26918.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String fileName = intent.getStringExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME");
            //CACHE THE PLAYLIST FOR 24H, IF EXTRA NOT SET
            long maxAgeMillis = intent.getLongExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60 * 60 * 1000);
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
            // Checked after loading because a cancel arriving in onStartCommand mid-load either
            // sets the flag or marks the loader or builder cancelled. Any of the three discards
            // the result.
            if (cancelled
                    || (playlistStore != null && playlistStore.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            if (playlist != null) {
                Intent playlistLoadedIntent = new Intent();
                playlistLoadedIntent.setAction("com.mivorio.dev628627.app685498.Podcast26918.PlaylistManager.broadcast.PLAYLIST_LOADED");
                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Assigned before the broadcast so receivers that call getCurrentPlaylist get the
                // new playlist.
                currentPlaylist = playlist;
                playlistLoadedIntent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(playlistLoadedIntent);
            } else {
                Intent playlistNotLoadedIntent = new Intent();
                playlistNotLoadedIntent.setAction("com.mivorio.dev628627.app685498.Podcast26918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                playlistNotLoadedIntent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.STATUS", status.name());
                playlistNotLoadedIntent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(playlistNotLoadedIntent);
            }

        } else if ("com.mivorio.dev628627.app685498.Podcast26918.PlaylistManager.action.EXPAND".equals(action)) {
            // EXPAND builds a new playlist from the current one's id, title, description, author,
            // image URL and link. It adds tracks taken from four string-array resources whose ids
            // come from extras, then makes the result current.
            setStatus(PlaylistStatus.EXPANDING);

            Playlist basePlaylist = currentPlaylist;

            Playlist expandedPlaylist = null;

            if (basePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String basePlaylistId = basePlaylist.id;

            // Each id defaults to 0, and getStringArray throws for 0, so a missing one ends in
            // ERROR_EXPANDING.
            int filesResId = intent.getIntExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String fileName = intent.getStringExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME");
            // Saving is requested only when FILENAME is not empty. A missing FILENAME gives null
            // here, which still reads the extra, and savePlaylist then reports ERROR_SAVING for
            // the null name.
            boolean saveAfterExpanding = (!"".equals(fileName) ? intent.getBooleanExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false);

            // A cancel that arrived before expansion started stops here and reports the base
            // playlist's id.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylist.id);
                return;
            } else if (basePlaylist != null) {
                Resources resources = this.getResources();
                if (resources != null) {
                    playlistExpander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
                    if (playlistExpander != null) {
                        try {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] tracktypes = resources.getStringArray(trackTypesResId);

                            playlistExpander.description = basePlaylist.description;
                            playlistExpander.author = basePlaylist.author;
                            playlistExpander.imageUrl = basePlaylist.imageUrl;
                            playlistExpander.link = basePlaylist.link;
                            // If any of the four lookups above throws Resources.NotFoundException,
                            // the catch below swallows it. This line is then skipped,
                            // expandedPlaylist stays null and the job ends in ERROR_EXPANDING.
                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, tracktypes).build();
                        } catch (Resources.NotFoundException nfe) {
                        }
                    }
                }
            }

            // A builder cancelled from onStartCommand takes precedence over any result it
            // produced.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                if (expandedPlaylist != null) {
                    Intent playlistExpandedIntent = new Intent();
                    playlistExpandedIntent.setAction("com.mivorio.dev628627.app685498.Podcast26918.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Made current before broadcasting, so receivers and a later SAVE see the
                    // expanded playlist.
                    currentPlaylist = expandedPlaylist;
                    playlistExpandedIntent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    sendBroadcast(playlistExpandedIntent);
                }
                //OVERWRITE THE WHOLE EXPANDED PLAYLIST TO SAVE THE LOCAL FILE
                if (saveAfterExpanding) {
                    // Runs on the same worker thread, moving the status on from EXPANDED to SAVING
                    // and then to SAVED or ERROR_SAVING, with its own broadcast.
                    savePlaylist(expandedPlaylist, fileName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, basePlaylistId);
            }
        } else if ("com.mivorio.dev628627.app685498.Podcast26918.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets the status again, to SAVING or ERROR_SAVING, and saves whatever
            // playlist is current; it fails when none has been loaded or expanded.
            setStatus(PlaylistStatus.SAVING);
            String fileName = intent.getStringExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, fileName);
        } else if ("com.mivorio.dev628627.app685498.Podcast26918.PlaylistManager.action.CANCEL".equals(action)) {
            //DON'T SET THE CANCELLED FLAG HERE!! (IT'S DONE IN "onStartCommand")
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev628627.app685498.Podcast26918.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
