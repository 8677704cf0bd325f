/*
 * Runs playlist jobs one at a time on an IntentService worker thread: LOAD reads a playlist file,
 * EXPAND adds tracks from string-array resources, and SAVE writes the current playlist. The
 * playlist is kept in a static field. EXPAND and SAVE therefore act on whatever an earlier LOAD or
 * EXPAND stored, so LOAD must come first. Each step writes a PlaylistStatus to the instance field
 * and to a private SharedPreferences "STATUS" key, which the static helpers read back. Results go
 * out as broadcasts. CANCEL is acted on in onStartCommand on the main thread, which flags the
 * loader or builder that the worker is using.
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

public class Podcast26917_PlaylistManager extends IntentService {

    /**
     * Mirrors the last value passed to setStatus. It is volatile because onDestroy reads it on the
     * main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every EXPAND and read from the main thread by onStartCommand and onDestroy so a
     * running build can be cancelled.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Replaced on every load and save, so onStartCommand and onDestroy only ever see the most
     * recent loader.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    /**
     * Only CANCEL sets this, and nothing shown clears it. Once set, later LOAD and EXPAND intents
     * handled by the same instance end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it is shared by every instance of the service and by callers of
     * getCurrentPlaylist. A successful LOAD or EXPAND stores the playlist here before its
     * broadcast goes out.
     */
    private static Playlist currentPlaylist;

    public Podcast26917_PlaylistManager() {
        super("Podcast26917_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the status from the same preferences file and key that setStatus writes. Returns
     * UNKNOWN when the key has never been written.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences state =
                context.getSharedPreferences("com.mivorio.dev628627.app685498.Podcast26917.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (state != null) {
            if (state.contains("STATUS")) {
                String statusName =
                        state.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * Each of these helpers reads preferences again, so it reflects the last committed status,
     * even one written by another service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns null when the load is cancelled or fails, the file is stale or missing, or an IO
     * error occurs. A cancelled load leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;

        fileStore = new Playlist.PlaylistLoader();
        if (fileStore != null) {
            try {
                long now = System.currentTimeMillis();
                fileStore.open(this, fileName);
                // A cancel that arrives between open and read returns null without setting a
                // status, so the status stays LOADING.
                if (fileStore.isCancelled())
                    return playlist;
                if (fileStore.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // For example, with the default maxAgeMillis of 86,400,000 and a file stamped 25
                // hours ago, the age is 90,000,000, so the file is STALE. A negative age (a
                // timestamp in the future) is also stale, and maxAgeMillis <= 0 turns the check
                // off.
                long playlistAge = now - fileStore.timestamp;
                if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                    // playlist is stale, so it is not loaded.
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    // The file is only read after it passes the age check, so a stale file is
                    // never parsed.
                    playlist = fileStore.read(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty file name skips straight to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            fileStore = new Playlist.PlaylistLoader(playlist);
            if (fileStore == null) {
                return;
            }
            try {
                fileStore.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                Intent notify = new Intent();
                notify.setAction("com.mivorio.dev628627.app685498.Podcast26917.PlaylistManager.broadcast.PLAYLIST_SAVED");
                notify.addCategory(Intent.CATEGORY_DEFAULT);
                notify.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(notify);
                // This return keeps a successful save from reaching the error status and error
                // broadcast below.
                return;
            } catch (IOException e) {
                // A failed write falls through to ERROR_SAVING.
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences state =
                getSharedPreferences("com.mivorio.dev628627.app685498.Podcast26917.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null) {
                String statusName = status.name();
                editor.putString("STATUS", statusName);
                // commit writes synchronously, so a getStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the field, so callers must call setStatus before this.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent notify = new Intent();
        notify.setAction("com.mivorio.dev628627.app685498.Podcast26917.PlaylistManager.broadcast.ERROR");
        notify.addCategory(Intent.CATEGORY_DEFAULT);
        notify.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            notify.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            notify.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(notify);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so a write in progress is not
        // marked cancelled.
        if (status != PlaylistStatus.SAVING && fileStore != null &&
                (fileStore.isPending() || fileStore.isRunning())) {
            fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so it can reach a job the
            // worker is already running. super still queues the intent, and onHandleIntent then
            // ignores it.
            if ("com.mivorio.dev628627.app685498.Podcast26917.PlaylistManager.action.CANCEL".equals(action)) {
                // stop the current Load or Expand as soon as possible.
                this.cancelled = true;
                if (fileStore != null) {
                    fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /////////////////////////////////////////////
    // Service methods
    /////////////////////////////////////////////

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev628627.app685498.Podcast26917.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME");
                // The default age limit is 1000*60*60*24 = 86,400,000 ms, which is one day.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.MAX_AGE_MILLISECS", (1000 * 60 * 60 * 24));
                if (fileName != null && !"".equals(fileName)) {
                    Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);

                    // Any of the three cancel signals turns the result into CANCELLED_LOADING,
                    // even when a playlist was read. In that case it is not stored.
                    if (!cancelled &&
                            (fileStore == null || !fileStore.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent notify = new Intent();
                                notify.setAction("com.mivorio.dev628627.app685498.Podcast26917.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                notify.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before sending, so receivers can fetch it
                                // with getCurrentPlaylist. loadPlaylist has already set the status
                                // to FRESH.
                                setCurrentPlaylist(loadedPlaylist);
                                notify.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME", fileName);
                                sendBroadcast(notify);
                            }
                        } else {
                            Intent notify = new Intent();
                            notify.setAction("com.mivorio.dev628627.app685498.Podcast26917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notify.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                            notify.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.STATUS", status.name());
                            notify.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(notify);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    // A missing or empty file name is reported as a load error without touching
                    // any file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ("com.mivorio.dev628627.app685498.Podcast26917.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Works on the playlist left by an earlier LOAD or EXPAND. With none stored, it
                // goes to the outer else branch and reports ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // The resource ids default to 0. getStringArray(0) throws
                    // Resources.NotFoundException, which ends in ERROR_EXPANDING.
                    int resIdFiles = intent.getIntExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILES_RES_ID", 0);
                    int resIdTitles = intent.getIntExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int resIdDescriptions = intent.getIntExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int resIdTrackTypes = intent.getIntExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME");
                    // A null file name passes this check. If the save flag is true, savePlaylist
                    // then rejects the null name and reports ERROR_SAVING.
                    boolean saveExpandedPlaylist = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // A new builder copies the id and title, and the description, image,
                            // author and link are copied over before the tracks are added.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                // A NotFoundException from any of the four lookups leaves
                                // expandedPlaylist null, and the checks below then report
                                // ERROR_EXPANDING.
                                try {
                                    String[] files = resources.getStringArray(resIdFiles);
                                    String[] titles = resources.getStringArray(resIdTitles);
                                    String[] descriptions = resources.getStringArray(resIdDescriptions);
                                    String[] types = resources.getStringArray(resIdTrackTypes);

                                    expander.description = playlist.description;
                                    expander.imageUrl = playlist.imageUrl;
                                    expander.author = playlist.author;
                                    expander.link = playlist.link;
                                    expandedPlaylist = expander
                                            .addTracks(files, titles, descriptions, types)
                                            .build();
                                } catch (Resources.NotFoundException e) {
                                }
                            }
                        }
                    }

                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // A cancel that came before the build was already reported above.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            Intent notify = new Intent();
                            notify.setAction("com.mivorio.dev628627.app685498.Podcast26917.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            notify.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast so receivers can read
                            // it.
                            setCurrentPlaylist(expandedPlaylist);
                            notify.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(notify);
                        }
                        // Saving runs after the expanded broadcast, so the status then moves on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveExpandedPlaylist) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev628627.app685498.Podcast26917.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again. If no playlist is stored or the name is empty,
                // it ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, fileName);
            } else if ("com.mivorio.dev628627.app685498.Podcast26917.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
}
