/*
 * Shows one podcast's episode list in a RecyclerView and drives playback, downloads and ringtone
 * saving through bound services and broadcasts. onStart binds AudioService and AudioCacheService,
 * keeps them in audioService and cacheService, and registers four broadcast receivers. onStop
 * unbinds both services and unregisters those receivers. The playlist field is either built from
 * resource arrays in onCreate or taken from Podcast26910_PlaylistManager after a load or expand
 * request, and is then shared with the service and the EpisodeAdapter. Context menu group ids link
 * onCreateEpisodeContextMenu to onContextItemSelected, and a CacheStatusTask reconciles cache
 * entries with files and playback state after service connections and cache loads. Track info uses
 * managed dialog 3 (progress and fetch) and dialog 2 (result), whose fields are saved and restored
 * across recreation.
 */
package com.mivorio.dev628627.app685498;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Podcast26910 extends MivorioActivity implements View.OnClickListener, EpisodeAdapter.EpisodeClickListener, EpisodeAdapter.ContextMenuListener {
    /**
     * Static, so it applies to every instance. When false, onCreateEpisodeContextMenu leaves out
     * the download and download-and-play entries, while cancel, stream and playback entries can
     * still appear.
     */
    private static boolean downloadOptionsEnabled = true;

    /**
     * Shared helper whose isReachable check, called with the "material" argument, decides
     * isParentReachable.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    /**
     * Set from the binder in audioServiceConnection and set to null in onDestroy. A disconnect
     * does not clear it, so audioServiceBound, not a null test, tells whether the binding is live.
     * Nearly every method null-checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheServiceBound and cacheServiceBinding together keep onStart from binding the cache
     * service twice. onStop clears both after unbinding.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * The four receivers are created and registered in onStart only while null, then unregistered
     * and nulled in onStop, so each is registered at most once per start.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Holds only the task from the latest startCacheStatusTask call, which is the one onStop
     * cancels.
     */
    private CacheStatusTask cacheStatusTask;
    private View trackInfoView;
    private Dialog trackInfoDialog;
    /**
     * trackInfoScrollY and the trackInfo strings below hold what dialog 2 shows. setTrackInfo
     * writes them, onSaveInstanceState saves them and onCreate restores them, so the dialog can be
     * rebuilt with the same text and scroll after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. Context group 6 sets it before showDialog(3),
     * onPrepareDialog reads it, and it is cleared when the fetch ends or is cancelled. It is saved
     * as GettingTrackInfo, so onCreate knows a fetch was pending.
     */
    AudioItem trackInfoItem;
    /**
     * The fetch started in onPrepareDialog for dialog 3. The progress dialog's cancel listener and
     * onDestroy call cancel(true) on it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with an item's uri in isNewTrackInfo. A match makes a live stream skip the metadata
     * fetch and sends the "Invalid 7.html" analytics label. It is saved under LastBad7Html.
     */
    volatile String lastBad7Html;
    /**
     * Decided in onCreate from the track type and file arrays. When true, the list comes from
     * Podcast26910_PlaylistManager, the refresh action is offered, onRestart reloads or
     * re-expands, and onStop saves the list.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, track 0 is started once both the playlist and the audio service are available,
     * from onServiceConnected or refreshAdapter, and the flag is then cleared.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that action is
     * removed. While it is null, showRefreshIndicator falls back to startProgressWhenActionReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh request made before the menu existed, so onCreateOptionsMenu can expand
     * the refresh action once it has the item. It is saved across recreation.
     */
    private boolean startProgressWhenActionReady;
    private boolean needRefreshAction;
    /**
     * True from the moment showTrackInfo shows dialog 2 until the dialog's OK button or cancel.
     * onCreate uses it to pick a zero max age for the playlist load, and onSaveInstanceState uses
     * it to capture the dialog's scroll offset.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheStore cacheStore;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarSwatchColor;
    private String statusText;
    /**
     * Stays -1 until onCreate resolves it through AppInfo.getAppId.
     */
    int appNameId = -1;
    /**
     * Type and row of a ringtone request that is waiting on a permission answer; -1 in both means
     * nothing is pending. The type is 1, 2 or 3 and doubles as the permission request code.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlaybackMode playMode = PlaybackMode.STREAM;
    private Toast toast = null;
    private int swatchColor = -536870913;
    private int swatchTextColor = -536870913;
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean timeVisible = false;
    /**
     * Created on the thread that constructs the activity, so posted runnables run on that thread's
     * looper. showTrackInfo and the dialog 3 fallbacks post through it.
     */
    private final Handler handler = new Handler();
    /**
     * Stays -1 until onCreate reads the default display's rotation, and stays -1 if no display is
     * returned.
     */
    private int rotation = -1;
    /**
     * Connection for AudioService. Its callbacks follow the bindService calls in bindAudioService
     * and playTrack.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Reconciles the bound service with the local list. If the service holds a non-empty
        // playlist that isSameAs ours, the activity adopts the service's instance, so both share
        // one current index and state. If the service holds none or an empty one, ours is handed
        // over. A service busy with a different non-empty list is left alone. Then the cache
        // status task runs, a pending autoplay starts track 0, and the options menu is rebuilt so
        // goto_current_track matches the new state.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The bound flag is set even if serviceRef.get() yields null. In that case the
            // playlist steps below are skipped and only the menu is rebuilt.
            Podcast26910.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Podcast26910.this.audioServiceBound = true;
            if (Podcast26910.this.playlist != null && Podcast26910.this.audioService != null) {
                Playlist servicePlaylist = Podcast26910.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Podcast26910.this.playlist.isSameAs(servicePlaylist)) {
                        Podcast26910.this.playlist = servicePlaylist;
                        // Every hand-over in this class sets player type 2 and enables caching in
                        // the service, as here.
                        Podcast26910.this.audioService.playerType = 2;
                        Podcast26910.this.audioService.setCacheEnabled(true);
                        EpisodeAdapter episodeAdapter = (EpisodeAdapter) Podcast26910.this.recyclerView.getAdapter();
                        if (episodeAdapter != null) {
                            episodeAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Podcast26910.this.audioService.setPlaylist(Podcast26910.this.playlist);
                    Podcast26910.this.audioService.playerType = 2;
                    Podcast26910.this.audioService.setCacheEnabled(true);
                }
                Podcast26910.this.startCacheStatusTask();
                if (Podcast26910.this.autoPlayPending) {
                    Podcast26910.this.playTrack(0);
                    Podcast26910.this.autoPlayPending = false;
                }
            }
            Podcast26910.this.supportInvalidateOptionsMenu();
        }

        // Only the bound flag is cleared. audioService keeps pointing at the old instance, and
        // audioServiceBinding stays true, so bindAudioService will not bind again until onStop
        // resets the flags.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Podcast26910.this.audioServiceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService, bound from onStart with the AudioCache START action.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Points the service at this activity's cache file, the same name the LOADED broadcast is
        // checked against. Caching in the audio service is turned on only when it holds this
        // playlist. The adapter then gets the service as its cache store, and the cache status
        // task runs again.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Podcast26910.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Podcast26910.this.cacheServiceBound = true;
            Podcast26910.this.cacheService.setCacheFile("Podcast26910_cache.dat");
            if (Podcast26910.this.audioService != null && Podcast26910.this.playlist != null
                    && Podcast26910.this.playlist.isSameAs(Podcast26910.this.audioService.getPlaylist())) {
                Podcast26910.this.audioService.setCacheEnabled(true);
            }
            EpisodeAdapter episodeAdapter = (EpisodeAdapter) Podcast26910.this.recyclerView.getAdapter();
            if (episodeAdapter != null) {
                episodeAdapter.setCacheStore(Podcast26910.this.cacheService);
            }
            Podcast26910.this.startCacheStatusTask();
        }

        // Clears the bound flag and detaches the cache store from the adapter, so rows stop
        // reading from the lost service. The cacheService reference itself is kept.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Podcast26910.this.cacheServiceBound = false;
            Podcast26910.this.cacheStore = null;
            EpisodeAdapter episodeAdapter = (EpisodeAdapter) Podcast26910.this.recyclerView.getAdapter();
            if (episodeAdapter != null) {
                episodeAdapter.setCacheStore((CacheStore) null);
            }
        }
    };
    /**
     * Each run flips currentTimeView between visible and invisible, which makes the time display
     * blink. Before the view has been looked up, nothing happens and the toggle state stays put.
     */
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Podcast26910.this.currentTimeView != null) {
                if (Podcast26910.this.timeVisible) {
                    Podcast26910.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Podcast26910.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Podcast26910.this.timeVisible = !Podcast26910.this.timeVisible;
            }
        }
    });
    /**
     * Copies the service position into the seek bar and time text. It reposts itself after 1000 ms
     * only while the service reports playing, so the loop ends by itself once playback stops. A
     * position of -1 is written to the seek bar unchanged, while the text shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast26910.this.audioService != null) {
                if (Podcast26910.this.seekBar != null) {
                    int position = Podcast26910.this.audioService.getPosition();
                    if (position != -1) {
                        Podcast26910.this.seekBar.setProgress(position);
                        Podcast26910.this.setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        Podcast26910.this.seekBar.setProgress(position);
                        Podcast26910.this.setCurrentTimeText("0:00");
                    }
                    if (Podcast26910.this.audioService.isPlaying()) {
                        Podcast26910.this.seekBar.postDelayed(Podcast26910.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Reacts to cache service broadcasts. STATUS_CHANGE redraws the rows. DOWNLOADED and
     * ALREADY_IN_CACHE reach the final else, which may start playback. DELETED shows a toast when
     * the uri is in this playlist, LOADED reruns the status task for this activity's cache file
     * only, ERROR shows its message, and CANCELLED does nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast26910.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (!"com.mivorio.dev628627.app685498.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && !"com.mivorio.dev628627.app685498.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Every action except DOWNLOADED and ALREADY_IN_CACHE reaches this branch; those
                // two go to the else at the bottom.
                if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.DELETED".equals(action)) {
                    String deletedUri = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
                    // Empty or absent uris, and uris that belong to another playlist, produce no
                    // toast.
                    if (deletedUri != null && deletedUri.length() > 0 && Podcast26910.this.playlist != null
                            && Podcast26910.this.playlist.indexOfUri(deletedUri) != -1) {
                        Toast.makeText(Podcast26910.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                } else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.LOADED".equals(action)) {
                    String loadedFileName = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FILENAME");
                    // The cache service may load other files; only the name set in
                    // cacheServiceConnection counts here.
                    if (loadedFileName != null && loadedFileName.equals("Podcast26910_cache.dat")) {
                        Podcast26910.this.startCacheStatusTask();
                        RecyclerView.Adapter adapter = Podcast26910.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else if (!"com.mivorio.dev628627.app685498.AudioCache.broadcast.CANCELLED".equals(action)
                        && "com.mivorio.dev628627.app685498.AudioCache.broadcast.ERROR".equals(action)) {
                    // Reached only for ERROR. CANCELLED fails the negated test above and needs no
                    // action.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Toast.makeText(Podcast26910.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                // Autoplay after a download happens only when the uri is in this playlist and the
                // AUTOPLAY extra is true. Example: a broadcast whose uri sits at index 3 with
                // AUTOPLAY true hands this playlist to the service, sends a PLAY intent for track
                // 3 with player type 2, and binds the service.
                String downloadedUri = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
                if (downloadedUri != null && downloadedUri.length() > 0) {
                    int index = Podcast26910.this.playlist != null ? Podcast26910.this.playlist.indexOfUri(downloadedUri) : -1;
                    if (index != -1 && intent.getBooleanExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", false)) {
                        if (Podcast26910.this.audioService != null) {
                            Podcast26910.this.audioService.setPlaylist(Podcast26910.this.playlist);
                            Podcast26910.this.audioService.playerType = 2;
                            Podcast26910.this.audioService.setCacheEnabled(true);
                        }
                        Intent playIntent = new Intent("com.mivorio.dev628627.app685498.audio.action.PLAY", null, Podcast26910.this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);
                        Podcast26910.this.startService(playIntent);
                        Podcast26910.this.bindAudioService();
                    }
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the audio service holds a playlist that isSameAs this one.
     * STATE_CHANGED redraws the rows, POSITION_CHANGED moves the seek bar and time text, and ERROR
     * puts its message in the track title view. NOW_PLAYING_TEXT_CHANGED and TRACK_CHANGED change
     * nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Podcast26910.this.isPlayingThisPlaylist()) {
                if ("com.mivorio.dev628627.app685498.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.mivorio.dev628627.app685498.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = Podcast26910.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev628627.app685498.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Podcast26910.this.seekBar != null) {
                        // A missing extra reads as 0, which moves the bar to the start and shows
                        // formatTime(0).
                        int seekPosition = intent.getIntExtra("com.mivorio.dev628627.app685498.extra.SEEK_POSITION", 0);
                        Podcast26910.this.seekBar.setProgress(seekPosition);
                        Podcast26910.this.setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    }
                } else if ("com.mivorio.dev628627.app685498.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // nothing to update in this list view
                } else if (!"com.mivorio.dev628627.app685498.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev628627.app685498.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Podcast26910.this.setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Applies Podcast26910_PlaylistManager's results. PLAYLIST_LOADED and PLAYLIST_EXPANDED both
     * adopt the manager's current playlist with repeat forced OFF and the previous shuffle mode,
     * pass it to the service and adapter, and rebuild the menu. Only LOADED saves it again, and
     * only EXPANDED hides the refresh indicator. PLAYLIST_NOT_LOADED starts an expand from
     * resources, and an ERROR that carries ERROR_EXPANDING hides the indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean replaceServicePlaylist = true;
            String action = intent.getAction();
            if ("com.mivorio.dev628627.app685498.Podcast26910.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // replaceServicePlaylist stays true only when the service exists and either holds no playlist or holds
                // one that isSameAs ours. Only then is the service's playlist replaced below.
                if (Podcast26910.this.audioService == null
                        || Podcast26910.this.audioService.getPlaylist() != null && !Podcast26910.this.audioService.getPlaylist().isSameAs(Podcast26910.this.playlist)) {
                    replaceServicePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before this.playlist is replaced, so the outgoing playlist's shuffle mode,
                // or else the service's, carries over to the new list.
                Playlist.ShuffleMode shuffleMode = Podcast26910.this.currentShuffleMode();
                Playlist currentPlaylist = Podcast26910_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Podcast26910.this.playlist = currentPlaylist;
                    Podcast26910.this.playlist.repeatMode = repeatMode;
                    Podcast26910.this.playlist.shuffleMode = shuffleMode;
                    // Runs after the field is replaced, so the equality test inside compares the
                    // service's list with the new list.
                    Podcast26910.this.setCurrentPlaylistFromManager(Podcast26910.this.playlist);
                    Podcast26910.this.refreshAdapter();
                    Podcast26910.this.savePlaylist();
                    // Decided against the playlist held before this broadcast, because the test
                    // above ran before the replacement.
                    if (replaceServicePlaylist) {
                        Podcast26910.this.audioService.setPlaylist(Podcast26910.this.playlist);
                        Podcast26910.this.audioService.playerType = 2;
                    }
                    Podcast26910.this.supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev628627.app685498.Podcast26910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the list is rebuilt from the resource arrays.
                Podcast26910.this.expandPlaylist();
            } else if ("com.mivorio.dev628627.app685498.Podcast26910.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as for PLAYLIST_LOADED: stays true only for a service with no playlist
                // or one that isSameAs ours.
                if (Podcast26910.this.audioService == null
                        || Podcast26910.this.audioService.getPlaylist() != null && !Podcast26910.this.audioService.getPlaylist().isSameAs(Podcast26910.this.playlist)) {
                    replaceServicePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast26910.this.currentShuffleMode();
                Playlist currentPlaylist = Podcast26910_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Podcast26910.this.playlist = currentPlaylist;
                    Podcast26910.this.playlist.repeatMode = repeatMode;
                    Podcast26910.this.playlist.shuffleMode = shuffleMode;
                    Podcast26910.this.setCurrentPlaylistFromManager(Podcast26910.this.playlist);
                    Podcast26910.this.refreshAdapter();
                    if (replaceServicePlaylist) {
                        Podcast26910.this.audioService.setPlaylist(Podcast26910.this.playlist);
                        Podcast26910.this.audioService.playerType = 2;
                    }
                    Podcast26910.this.supportInvalidateOptionsMenu();
                }
                // Runs whether or not the manager had a current playlist, so the indicator is
                // hidden once an expand finishes.
                Podcast26910.this.hideRefreshIndicator();
            } else if (!"com.mivorio.dev628627.app685498.Podcast26910.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev628627.app685498.Podcast26910.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Reached only for ERROR. PLAYLIST_SAVED fails the negated test above and needs no
                // action.
                String statusName = intent.getStringExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Podcast26910.this.hideRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts. Neither
     * action changes anything in this activity.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev628627.app685498.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev628627.app685498.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reconciles cache entries with files on disk and with the audio service's current item, off
     * the UI thread. doInBackground returns whether any entry changed, and onPostExecute redraws
     * the rows only then. Each loop checks isCancelled between items, so the cancel in onStop can
     * stop a run part way.
     */
    final class CacheStatusTask extends AsyncTask {
        public CacheStatusTask() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && Podcast26910.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast26910.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (Podcast26910.this.playlist != null && Podcast26910.this.cacheService != null) {
                // Sampled once per run. While storage is unmounted, every downloaded entry of this
                // playlist is marked not downloaded, even if its file still exists.
                boolean storageMounted = StorageUtils.isExternalStorageAvailable();
                boolean storageWritable = StorageUtils.isWritable();
                if (Podcast26910.this.audioService != null) {
                    boolean isCurrentPlaylist = Podcast26910.this.playlist.isSameAs(Podcast26910.this.audioService.getPlaylist());
                    // For another playlist, items are compared against AudioItem.empty(), and
                    // isCurrentPlaylist also gates the state updates further down.
                    AudioItem currentItem = isCurrentPlaylist ? Podcast26910.this.audioService.getCurrentItem() : AudioItem.empty();
                    int count = Podcast26910.this.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = Podcast26910.this.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (Podcast26910.this.cacheService.hasKey(uri)) {
                                CacheItem cacheItem = Podcast26910.this.cacheService.getItem(uri);
                                // Example: an entry marked downloaded, with storage mounted and
                                // its file present, is left alone. The same entry with its file
                                // deleted, or with storage unmounted, has its downloaded flag
                                // cleared.
                                if (cacheItem.downloaded && !(storageMounted && Podcast26910.this.isFileCached(uri))) {
                                    Podcast26910.this.cacheService.putBoolean(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued entry starts downloading here only on writable storage
                                // and only for a remote, non-live track. On read-only storage it
                                // stays queued.
                                if (storageWritable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        Podcast26910.this.cacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // An entry still marked PLAYING or STREAMING is reset to
                                    // STOPPED unless it is the service's current item in this
                                    // playlist.
                                    Podcast26910.this.cacheService.putType(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Runs after the reset above, so while the current item plays or is
                            // paused its entry ends with the service's live state. changed then
                            // becomes true on every run, which redraws the rows each time.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (Podcast26910.this.audioService.isPlaying()) {
                                    if (Podcast26910.this.audioService.isStreaming()) {
                                        Podcast26910.this.cacheService.putType(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        Podcast26910.this.cacheService.putType(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (Podcast26910.this.audioService.isPaused()) {
                                    Podcast26910.this.cacheService.putType(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the downloaded flags are checked against the
                    // files.
                    int count = Podcast26910.this.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = Podcast26910.this.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (Podcast26910.this.cacheService.hasKey(uri) && Podcast26910.this.cacheService.getItem(uri).downloaded
                                    && !(storageMounted && Podcast26910.this.isFileCached(uri))) {
                                Podcast26910.this.cacheService.putBoolean(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (Podcast26910.this.playlist != null) {
                    AudioCacheService audioCacheService = Podcast26910.this.cacheService;
                }
                // With no playlist or no cache service there is nothing to compare, and false is
                // returned.
                changed = false;
            }
            // Boxed because the raw AsyncTask passes Object; onPostExecute casts it back to
            // Boolean.
            return new Boolean(changed);
        }
    }

    /**
     * Builds the share text "title (artist, album, date) uri" inside the listening_to string.
     * Empty parts are left out together with their comma, the parentheses appear only when at
     * least one part is present, and the date is used only when DateParser parses it. Example:
     * title "Ep 1", artist "Ann", no album, an unparseable date and uri "u" give "Ep 1 (Ann) u".
     * With no title only the uri is used, and a null item or an empty uri gives an empty
     * description.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String description;
        if (audioItem != null) {
            String text = audioItem.title;
            if (text != null && text.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String date = audioItem.date;
                int hasArtist = (artist == null || artist.length() <= 0) ? 0 : 1;
                int hasAlbum = (album == null || album.length() <= 0) ? 0 : 1;
                int hasDate = (date == null || date.length() <= 0 || DateParser.parse(date) == null) ? 0 : 1;
                if (!(hasArtist == 0 && hasAlbum == 0 && hasDate == 0)) {
                    text = text + " (";
                    if (hasArtist != 0) {
                        text = text + artist;
                        if (hasAlbum != 0) {
                            text = text + ", " + album;
                        }
                        if (hasDate != 0) {
                            text = text + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), 524304);
                        }
                    } else if (hasAlbum != 0) {
                        text = text + album;
                        if (hasDate != 0) {
                            text = text + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), 524304);
                        }
                    } else if (hasDate != 0) {
                        text = text + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), 524304);
                    }
                    text = text + ")";
                }
                // text is non-empty here because the title was, so a single space always separates
                // it from the uri.
                String prefix = text.length() > 0 ? text + " " : text;
                description = prefix + audioItem.uri;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    description = audioItem.uri;
                } else {
                    description = "";
                }
            }
        } else {
            description = "";
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Runs the storage permission step of saving a row as a ringtone, notification or alarm sound.
     * If WRITE_EXTERNAL_STORAGE is already granted, it saves at once, mapping request types 1, 2
     * and 3 to ringtone types 1, 2 and 4, and clears the pending pair. Otherwise it asks for the
     * permission, possibly after a rationale dialog, with the request type as the request code, so
     * onRequestPermissionsResult can apply the same mapping to pendingItemIndex.
     */
    private void checkStoragePermissionAndSave(int requestType, int requestId) {
        this.pendingRequestType = requestType;
        this.pendingItemIndex = requestId;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // which is -2 for the negative Cancel button and -1 for the positive OK
                        // button, per DialogInterface, since showPermissionDialog gives both
                        // buttons this listener. Only OK keeps the pending pair for the permission
                        // result.
                        switch (which) {
                            case -2:
                                Podcast26910.this.pendingRequestType = -1;
                                Podcast26910.this.pendingItemIndex = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Podcast26910.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Podcast26910.this.pendingRequestType);
                                break;
                            default:
                                Podcast26910.this.pendingRequestType = -1;
                                Podcast26910.this.pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Podcast26910.this.pendingRequestType = -1;
                        Podcast26910.this.pendingItemIndex = -1;
                    }
                });
            } else {
                // The pending pair stays set here; onRequestPermissionsResult clears it.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            }
        } else {
            switch (requestType) {
                case 1:
                    saveAsRingtone(requestId, 1);
                    break;
                case 2:
                    saveAsRingtone(requestId, 2);
                    break;
                case 3:
                    saveAsRingtone(requestId, 4);
                    break;
                default:
                    break;
            }
            this.pendingRequestType = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Asks Podcast26910_PlaylistManager to load the saved list from Podcast26910_playlist.json,
     * with maxAgeMillis as the accepted age. PlaylistManagerReceiver adopts a loaded list, or
     * expands from resources on PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev628627.app685498.Podcast26910.PlaylistManager.action.LOAD", null, this, Podcast26910_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME", "Podcast26910_playlist.json");
        intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Ends a fetch and shows its result. The task and item are cleared at once, but the dialog
     * swap is posted to the handler, so a call made while dialog 3 is being prepared does not
     * remove that dialog in the middle of its preparation. The posted step fills the fields,
     * resets the scroll, shows dialog 2, and reports to analytics whether the uri differs from
     * lastBad7Html.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Podcast26910.this.removeDialog(3);
                    Podcast26910.this.setTrackInfo(audioItem, trackMetadata);
                    Podcast26910.this.trackInfoScrollY = 0;
                    Podcast26910.this.showingTrackInfo = true;
                    Podcast26910.this.showDialog(2);
                    // isNewTrackInfo is also false for a null uri, which likewise picks the
                    // Invalid label.
                    if (Podcast26910.this.isNewTrackInfo(audioItem.uri)) {
                        Analytics.sendGoogleEvent("Podcast", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.sendGoogleEvent("Podcast", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Ends the pending fetch, as showTrackInfo does first: the task and its item are cleared.
     */
    void clearTrackInfoState() {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
    }

    /**
     * Pushes the track-info fields to dialog 2 while it is open; otherwise showDialog(2) fills it.
     */
    void applyTrackInfoFields() {
        if (this.trackInfoDialog != null && this.trackInfoDialog.isShowing()) {
            onPrepareDialog(2, this.trackInfoDialog);
        }
    }

    /**
     * Resets only the scroll offset, so the next fill of dialog 2 starts at the top.
     */
    void prepareTrackInfoDialog() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Fills the dialog 2 fields from the item and optional stream metadata. Artist, album and year
     * are always emptied, so onPrepareDialog hides those sections, and the description always
     * comes from the item.
     */
    private void setTrackInfo(AudioItem audioItem, TrackMetadata trackMetadata) {
        // Absent metadata is detected by reference against TrackMetadata.empty(), the same value
        // passed when a live stream's fetch is skipped.
        if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
            String property = System.getProperty("line.separator");
            if (trackMetadata.getSongTitle().length() > 0) {
                // Example: item title "Show" with song title "Song" gives "Show", a blank line,
                // then "Song", because the separator is added twice.
                this.trackInfoTitle = audioItem.title + property + property + trackMetadata.getSongTitle();
            } else {
                this.trackInfoTitle = audioItem.title;
            }
            // The status line reads online when streamStatus is non-zero. It is followed by the
            // listener, peak, max and bitrate lines, one per line separator.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(trackMetadata.streamStatus != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                    .append(property)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(trackMetadata.currentListeners), Integer.valueOf(trackMetadata.uniqueListeners))).append(property)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(trackMetadata.peakListeners))).append(property)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(trackMetadata.maxListeners))).append(property)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(trackMetadata.bitrate))).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            this.trackInfoShoutcast = "";
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Applies the repeat mode to the service and the local list, and stores its name under
     * REPEAT_MODE in the preferences file named with SoundBoardActivity; commit writes
     * synchronously. A non-empty message goes into one reused toast, so quick repeated taps
     * replace the text instead of queuing toasts. The options menu passes null and shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev628627.app685498.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Unlike setRepeatMode, nothing is stored, and the service's list changes only when it
     * isSameAs ours. The new mode reaches later playlists through currentShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (isPlayingThisPlaylist()) {
            this.audioService.getPlaylist().shuffleMode = shuffleMode;
        }
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            this.toast.setText(message);
            this.toast.show();
        }
    }

    /**
     * Both buttons share one click listener, so callers branch on the button value. Dismissing
     * with back or an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * True only with a cache service reference, a non-empty uri and an existing file at the path
     * the service gives for that uri. The background task calls it for each downloaded entry.
     */
    private boolean isFileCached(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getPath(uri)).exists();
    }

    /**
     * Example: with lastBad7Html null, any non-null uri counts as new; a null uri never does.
     */
    private boolean isNewTrackInfo(String uri) {
        return uri != null && !uri.equals(this.lastBad7Html);
    }

    /**
     * Keeps the text in statusText so onSaveInstanceState can carry it across recreation. The view
     * is looked up lazily, and onStop and playTrack drop the reference, which forces a fresh
     * lookup next time.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Looked up lazily. If the layout has no time_current view, the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Asks for the system write-settings grant that saving a ringtone needs first. OK opens the
     * settings screen for this package with request code 50, and onActivityResult resumes with the
     * storage step if the grant was given. Cancel, any other button and dismissal clear the
     * pending pair.
     */
    private void requestWriteSettingsPermission(int requestType, int requestId) {
        this.pendingRequestType = requestType;
        this.pendingItemIndex = requestId;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -2:
                        Podcast26910.this.pendingRequestType = -1;
                        Podcast26910.this.pendingItemIndex = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev628627.app685498"));
                        Podcast26910.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Podcast26910.this.pendingRequestType = -1;
                        Podcast26910.this.pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Podcast26910.this.pendingRequestType = -1;
                Podcast26910.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * Hands newPlaylist to the service unless the service is busy with an unrelated list. A
     * service with no list simply receives it. If the service's list equals this.playlist, only
     * the state is copied. If it is a different list that isSameAs the new one, the current index
     * is carried over first. An unrelated list returns without touching the service. Callers set
     * this.playlist to newPlaylist beforehand.
     */
    private void setCurrentPlaylistFromManager(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals((Object) this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only while it points, in the new list, at the
                    // item the service reports as current. Otherwise that item is looked up in the
                    // new list, first by identity and then by URI. The result is -1 when the service
                    // has no current item.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid index, including -1, leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied so that rows and menus built from playlist.state match what the service
                // is doing.
                newPlaylist.state = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Starts item index through the service. The local current index is set first, so the playlist
     * handed over already points at index. Nothing is sent while the service is unbound or the adapter
     * has no item at index. A saved position of 0 or more resumes playback there.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            // Set even when nothing is played below, so the list still marks the chosen row.
            this.playlist.setCurrentIndex(index);
        }
        EpisodeAdapter episodeAdapter = (EpisodeAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem;
        if (episodeAdapter != null) {
            audioItem = (AudioItem) episodeAdapter.getItem(index);
        } else {
            audioItem = null;
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setCacheEnabled(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", index);
            if (this.cacheService != null) {
                int position = this.cacheService.getCount(audioItem.uri);
                if (position >= 0) {
                    intent.putExtra("com.mivorio.dev628627.app685498.extra.SEEK_TO", position);
                }
            }
            startService(intent);
            // Dropped so that the next setStatusText looks the view up again.
            this.trackTitleView = null;
            // When no binding exists, the same play intent is used to bind, and
            // audioServiceBinding is set so bindAudioService does not bind a second time.
            if (!this.audioServiceBound) {
                this.audioServiceBinding = true;
                bindService(intent, this.audioServiceConnection, 1);
            }
        }
    }

    /**
     * Starts SetRingtoneService for a row after several checks, each of which shows a toast when
     * it fails. External storage must be mounted, a playlist and a valid row must exist, the item
     * must not be a live stream, and type 1 needs a phone. The type is 1, 2 or 4 and also picks
     * the name used in the toasts.
     */
    private void saveAsRingtone(int itemIndex, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(itemIndex)) {
                    audioItem = this.playlist.getItem(itemIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
                        // Only a TelephonyManager that reports phone type 0 counts as no phone; a
                        // missing manager is treated as having one. Example: a device with no
                        // telephony still passes with type 2, since only type 1 is refused.
                        boolean hasPhone = !(telephonyManager != null && telephonyManager.getPhoneType() == 0);
                        if (!hasPhone && type == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev628627.app685498.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev628627.app685498.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.mivorio.dev628627.app685498.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the ringtone types used here to display names and throws for any other type. Every
     * caller passes 1, 2 or 4.
     */
    private String ringtoneTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Gives "podcast_event".
     */
    private static String analyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Rebuilds the list from resource arrays through Podcast26910_PlaylistManager. First the
     * manager's current playlist is set to a builder result carrying this list's id, source,
     * repeat OFF, current shuffle mode and detail activity. The EXPAND intent then passes the four
     * track arrays by resource id and asks for a save afterwards. The PLAYLIST_EXPANDED broadcast
     * adopts the result, and the refresh indicator stays shown until then or until an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev628627.app685498.Podcast26910.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast26910_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast26910/podcast_playlist_685498_628627_26910";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev628627.app685498.Podcast26910_Episode";
        Podcast26910_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast26910_track_files);
        intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast26910_track_titles);
        intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast26910_track_descriptions);
        intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast26910_track_types);
        intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME", "Podcast26910_playlist.json");
        intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshIndicator();
    }

    /**
     * Creates the adapter on first use; later calls swap in the current playlist and, when
     * present, the cache service. It then scrolls to the listIndex stored by
     * savePlaybackPreferences, default 0. Finally it consumes a pending autoplay: track 0 starts
     * when the service is stopped, or paused on a different list, and the flag is cleared once
     * checked.
     */
    private void refreshAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new EpisodeAdapter(this, this, this, this.playlist, this.cacheService, R.layout.podcast_list_row_podcast26910));
            } else {
                EpisodeAdapter episodeAdapter = (EpisodeAdapter) this.recyclerView.getAdapter();
                if (episodeAdapter != null) {
                    episodeAdapter.setPlaylist(this.playlist);
                    if (this.cacheService != null) {
                        episodeAdapter.setCacheStore(this.cacheService);
                    }
                }
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.autoPlayPending && this.playlist != null && this.audioService != null) {
                boolean isCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Priority order: the local playlist's mode, then the service's, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist state
     * name and current index, with a synchronous commit. Nothing is written without a layout
     * manager. refreshAdapter reads listIndex back.
     */
    private void savePlaybackPreferences() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.state.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Tests only that the service holds a list that isSameAs ours, not that anything is playing. A
     * paused or stopped service holding our list also gives true.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite is called only from API 23; below that, true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * With the menu item known, its action view expands at once; otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void showRefreshIndicator() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenActionReady = false;
        } else {
            this.startProgressWhenActionReady = true;
        }
    }

    /**
     * Also clears any remembered request, so a menu created later does not show progress.
     */
    private void hideRefreshIndicator() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenActionReady = false;
    }

    /**
     * The manager's static current playlist is set to ours before the SAVE intent, so the service
     * saves this instance to Podcast26910_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev628627.app685498.Podcast26910.PlaylistManager.action.SAVE", null, this, Podcast26910_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME", "Podcast26910_playlist.json");
        Podcast26910_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Each call starts a fresh task and keeps only its reference; a task that is already running
     * is not cancelled here.
     */
    private void startCacheStatusTask() {
        this.cacheStatusTask = new CacheStatusTask();
        if (this.cacheStatusTask != null) {
            this.cacheStatusTask.execute(new Void[0]);
        }
    }

    /**
     * The two flags block a second bind while one is pending or live. Only onStop resets both,
     * after unbinding.
     */
    private void bindAudioService() {
        if (!this.audioServiceBound && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev628627.app685498.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);
            bindService(intent, this.audioServiceConnection, 1);
        }
    }

    /**
     * Opens the episode screen for a row and ignores negative positions. The playlist is published
     * through the manager's static slot for the detail activity, and the launch is wrapped in an
     * ActivityLauncher handed to AdLoader.showInterstitial.
     */
    @Override
    public final void onEpisodeClick(int position) {
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast26910_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Podcast26910_PlaylistManager.setCurrentPlaylist(this.playlist);
            AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
        }
    }

    /**
     * Builds a row's menu. Each entry's group id names the action handled in
     * onContextItemSelected, and its item id is the row position. Without a cache service only
     * Share can appear. A remote, non-local item that is not downloaded gets download, cancel and
     * stream entries chosen from its cache state, plus pause, stop and rewind when it is the
     * service's current item. Any other item gets play, pause, stop, rewind and delete entries
     * decided from playlist.state.
     */
    @Override
    public final void onCreateEpisodeContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.cacheService != null) {
                if (item != null && item.isRemote() && !item.isLocalFile() && !this.cacheService.isDownloaded(item.uri)) {
                    if (downloadOptionsEnabled) {
                        String uri = item.uri;
                        boolean canDownload;
                        if (this.cacheService != null) {
                            CacheItem.CacheState state = this.cacheService.getType(uri);
                            // Example: a remote item in state STREAMING offers Download but not
                            // Download and play. In DOWNLOADING it offers Cancel download but no
                            // download or stream entries.
                            canDownload = state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
                                    && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
                        } else {
                            canDownload = false;
                        }
                        if (canDownload) {
                            if (this.cacheService.getType(item.uri) != CacheItem.CacheState.STREAMING) {
                                contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String uri = item.uri;
                    if (this.cacheService != null && this.cacheService.getType(uri) == CacheItem.CacheState.DOWNLOADING) {
                        contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    boolean canStream;
                    if (this.cacheService != null) {
                        CacheItem.CacheState state = this.cacheService.getType(uri);
                        canStream = state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
                    } else {
                        canStream = false;
                    }
                    if (canStream) {
                        contextMenu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    boolean isCurrent = this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(position);
                    if (isCurrent && this.audioService.isPlaying()) {
                        contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    // For the current item, Stop needs playing or paused and Rewind needs a
                    // position above 0. For other items, Rewind appears when the cache service's
                    // count for the uri is above 0.
                    if (isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.cacheService.getCount(item.uri) > 0) {
                        contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isCurrent = this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(position);
                    AudioService.PlaybackState playbackState = this.playlist.state;
                    // Play is offered unless this is the service's current item in state Playing.
                    // Pause needs Playing or Preparing, and Stop needs any state other than
                    // Stopped.
                    if (!isCurrent || playbackState != AudioService.PlaybackState.Playing) {
                        contextMenu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.cacheService.getCount(item.uri) > 0) {
                        contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for items the cache service reports as downloaded.
                    if (item != null && this.cacheService.isDownloaded(item.uri)) {
                        contextMenu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches the row menu: the group id selects the action and the item id is the row. Groups
     * 1 to 3 save a ringtone, notification or alarm sound after the write-settings and storage
     * steps. 4 shares, 6 fetches track info, 11 and 12 download with and without autoplay, and 13
     * cancels. 14 and 15 play, 16 to 18 pause, stop or rewind, and 19 deletes. Unknown groups and
     * item id -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent = null;
        int itemId = menuItem.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    // The write-settings grant is checked first. The storage step follows at once
                    // when it is allowed, or later from onActivityResult after the grant.
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSave(1, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (this.notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSave(2, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (this.alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSave(3, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    if (this.shareEnabled) {
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                // buildNowPlayingText already wraps its text in listening_to; the
                                // app name fallback applies only when that result is empty.
                                String nowPlayingText = buildNowPlayingText(item);
                                String shareText = nowPlayingText.length() == 0
                                        ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId)) : nowPlayingText;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            item.type.isLiveStream();
                            // Only the item is stored here. onPrepareDialog for dialog 3 starts
                            // the fetch whose result fills dialog 2.
                            this.trackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                            // Without a cache service reference, the download is requested by
                            // intent with AUTOPLAY true, the flag that the DOWNLOADED branch of
                            // AudioCacheServiceReceiver tests.
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(item.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.sendEvent("Podcast", "Play", "Podcast26910");
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(item.uri, false, false);
                                break;
                            }
                            Intent downloadIntent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(itemId);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.sendEvent("Podcast", "Play", "Podcast26910");
                    break;
                case 15:
                    playTrack(itemId);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.sendEvent("Podcast", "Play", "Podcast26910");
                    break;
                case 16:
                    // Pause and Stop act only on the service's current item in this playlist; for
                    // any other row the choice does nothing.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                        this.audioService.playerType = 2;
                        this.audioService.setCacheEnabled(true);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                        this.audioService.playerType = 2;
                        this.audioService.setCacheEnabled(true);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean rewound;
                        // For the current item, the service also seeks to 0. For any row, the
                        // cache service then stores 0 for the uri and the rows are redrawn.
                        // Without a cache service, a non-current row is left unchanged.
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                            this.audioService.playerType = 2;
                            this.audioService.setCacheEnabled(true);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.putInt(this.playlist.getUri(itemId), 0);
                            }
                            rewound = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.putInt(this.playlist.getUri(itemId), 0);
                            rewound = true;
                        } else {
                            rewound = false;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            // A present cache service deletes directly; otherwise a DELETE intent
                            // starts the service to do it.
                            if (this.cacheService != null) {
                                this.cacheService.deleteItem(item.uri);
                                break;
                            }
                            Intent deleteIntent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * goto_current_track is visible only while the service holds this playlist and the playlist
     * has a current index. The supportInvalidateOptionsMenu calls elsewhere rerun this check when
     * either changes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem findItem = menu.findItem(R.id.goto_current_track);
        if (findItem != null) {
            if (this.playlist != null && this.audioService != null) {
                boolean isCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                findItem.setVisible(isCurrentPlaylist && currentIndex != -1);
            } else {
                findItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the transport buttons. Play hands the list to the service and starts its current
     * index, or 0 without a list. Prev and Next go through the service while it holds this
     * playlist; otherwise they only move the local current index and redraw. Shuffle toggles
     * between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF, each change with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.pause:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    return;
                case R.id.play:
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 2;
                        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        intent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);
                        startService(intent);
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.sendEvent("Podcast", "Play", "Podcast26910");
                    }
                    return;
                case R.id.stop:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    return;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                        if (adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                case R.id.indicator_shuffle:
                    if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    return;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Request code 50 comes from the write-settings screen opened by
     * requestWriteSettingsPermission. If the grant now exists and a request is pending, the
     * storage step runs; otherwise the pending pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingItemIndex != -1) {
                    checkStoragePermissionAndSave(this.pendingRequestType, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Sets up the list, restores the track info and menu state from the bundle, and obtains the
     * playlist. When Podcast26910_PlaylistManager is idle, an expandable list is loaded from file
     * and a fixed one is built from the resource arrays right away. While the manager is busy, its
     * result arrives later through the receiver, and only the refresh flags and indicator are set
     * here.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Podcast26910_activity_title);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameId == -1) {
            this.appNameId = AppInfo.getAppId(this);
        }
        boolean fetchingTrackInfo;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBad7Html = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A fetch counts as in progress when an item was saved or dialog 2 was showing.
            fetchingTrackInfo = this.trackInfoItem != null ? true : this.showingTrackInfo;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setStatusText(this.statusText);
            }
            this.startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            fetchingTrackInfo = false;
        }
        this.autoPlayPending = false;
        if (!Podcast26910_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast26910_track_types, R.array.Podcast26910_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                // 86,400,000 ms is 24 × 60 × 60 × 1000 ms, one day, the normal max age for the
                // saved list. While track info is showing or being fetched, the max age passed is
                // 0.
                loadPlaylist(!this.showingTrackInfo && !fetchingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast26910/podcast_playlist_685498_628627_26910";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Podcast26910_track_files, R.array.Podcast26910_track_titles, R.array.Podcast26910_track_descriptions, R.array.Podcast26910_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.MANUAL;
                tracksBuilder.shuffleMode = currentShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.detailActivityClassName = "com.mivorio.dev628627.app685498.Podcast26910_Episode";
                this.playlist = tracksBuilder.build();
                refreshAdapter();
            }
        } else {
            if (bundle == null) {
                // On a fresh start during a manager run, both flags are recomputed; after
                // recreation the restored values stand.
                this.needRefreshAction = this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast26910_track_types, R.array.Podcast26910_track_files);
            }
            if (Podcast26910_PlaylistManager.isExpanding(this)) {
                showRefreshIndicator();
            }
        }
        setVolumeControlStream(3);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Builds the managed dialogs. Dialog 2 inflates the track info layout, keeps the view in
     * trackInfoView for onPrepareDialog and the dialog in trackInfoDialog, and clears
     * showingTrackInfo on OK or cancel. Dialog 3 is an indeterminate progress dialog; cancelling
     * it stops the fetch and removes the dialog, so it is built anew next time.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Podcast26910.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Podcast26910.this.showingTrackInfo = false;
                    }
                }).create();
                this.trackInfoDialog = dialog;
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Acts only while a fetch task exists; cancelling with no task leaves the
                        // item and the dialog instance in place.
                        if (Podcast26910.this.trackInfoTask != null) {
                            Podcast26910.this.trackInfoTask.cancel(true);
                            Podcast26910.this.trackInfoTask = null;
                            Podcast26910.this.trackInfoItem = null;
                            Podcast26910.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the list menu. With shareActionEnabled, Share becomes an action with an icon;
     * otherwise it is removed. Refresh stays only when needRefreshAction is set, and an indicator
     * requested earlier is shown now. The last step is MivorioActivity's three-argument
     * onCreateOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(2);
                if (findItem != null) {
                    findItem.setShowAsAction(2);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenActionReady) {
                showRefreshIndicator();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Stops any fetch and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
    }

    /**
     * Share text: while the service is active, its now-playing text (unless it equals no_track)
     * wrapped in listening_to, followed by the current item's uri. Otherwise the local current
     * item goes through buildNowPlayingText, and with neither the app name is used. Refresh stores
     * the scroll position before expanding. The shuffle and repeat items return false without a
     * playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            case R.id.share: {
                String nowPlayingText = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = nowPlayingText.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId)) : nowPlayingText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackPreferences();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.sendEvent("Podcast", "Refresh", "Podcast26910");
                Analytics.sendGoogleEvent("Podcast", "Refresh", null);
                handled = true;
                break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (this.playlist != null) {
                    setShuffleMode(shuffleMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (this.playlist != null) {
                    setShuffleMode(shuffleMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                if (this.playlist != null && this.audioService != null) {
                    boolean isCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (isCurrentPlaylist && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast26910_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast26910_PlaylistManager.setCurrentPlaylist(this.playlist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // A false result passes the item on to the superclass.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Stores the scroll and playback position on every pause, so refreshAdapter can scroll back
     * later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPreferences();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields. The artist, album, year, stream and
     * description sections each show heading, divider and text only for a non-empty value and are
     * GONE otherwise; an empty title shows track_has_no_title. Dialog 3 starts the fetch for
     * trackInfoItem: live streams use StreamInfoTask unless their uri equals lastBad7Html, assets
     * use MetadataLoader on the opened asset, and other items use StreamTrackInfoTask.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleView.setText(this.trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved offset is applied after the new text has been
                            // laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Podcast26910.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == 3) {
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewTrackInfo(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Podcast26910$15(this, audioItem));
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    } else {
                        // With nothing new to fetch, dialog 2 is shown at once with empty
                        // metadata, so its stream section is hidden.
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                } else {
                    this.trackInfoItem = audioItem;
                    if (audioItem.isAsset()) {
                        MetadataLoader metadataLoader = new MetadataLoader(new Podcast26910$16(this, audioItem));
                        this.trackInfoTask = metadataLoader;
                        try {
                            String uri = audioItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Example: folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3"; a
                            // null or empty folder opens "ep1.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            metadataLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // openFd failed, so the fetch is cleared and dialog 3 gives way to
                            // dialog 2 with title and description. This is posted because this
                            // code runs inside that dialog's own preparation.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Podcast26910$17(this, audioItem));
                            }
                        }
                    } else {
                        StreamTrackInfoTask streamTrackInfoTask = new StreamTrackInfoTask(new Podcast26910$16(this, audioItem));
                        this.trackInfoTask = streamTrackInfoTask;
                        streamTrackInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // No item is stored, so the progress dialog is closed with a toast.
                if (this.handler != null) {
                    this.handler.post(new Podcast26910$18(this));
                }
                Analytics.sendGoogleEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Finishes the storage permission step begun in checkStoragePermissionAndSave. Request types
     * 1, 2 and 3 come back as codes and map to ringtone types 1, 2 and 4 for pendingItemIndex. An
     * empty grantResults, as when the request is interrupted, saves nothing. The pending pair is
     * cleared for every code, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    saveAsRingtone(this.pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    saveAsRingtone(this.pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    saveAsRingtone(this.pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Only expandable lists are refreshed on restart. An EXPANDED manager status triggers a new
     * expand, SAVED a load that accepts a day-old file, and any other status leaves the list as it
     * is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistIsExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast26910_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that this instance is being retained across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores, under the same keys. The scroll offset is read from the live
     * dialog view only while dialog 2 is showing; otherwise it is not written and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBad7Html);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View findViewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (findViewById != null) {
                this.trackInfoScrollY = findViewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services and registers the four receivers. Each step is guarded, so repeated
     * starts do not duplicate bindings or registrations. Every receiver filter adds the DEFAULT
     * category.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playMode = PodcastPreferences.getDefaultPlayMode(this);
        bindAudioService();
        if (!this.cacheServiceBound && !this.cacheServiceBinding) {
            this.cacheServiceBinding = true;
            bindService(new Intent("com.mivorio.dev628627.app685498.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, 1);
        }
        if (this.cacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628627.app685498.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (this.cacheServiceReceiver != null) {
                registerAppReceiver(this.cacheServiceReceiver, intentFilter);
            }
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628627.app685498.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev628627.app685498.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev628627.app685498.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev628627.app685498.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev628627.app685498.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerAppReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628627.app685498.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev628627.app685498.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerAppReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628627.app685498.Podcast26910.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev628627.app685498.Podcast26910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev628627.app685498.Podcast26910.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev628627.app685498.Podcast26910.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev628627.app685498.Podcast26910.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                registerAppReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * Undoes what onStart set up. An expandable list is saved unless the manager is already saving
     * or expanding, the status task is cancelled, and the audio service is unbound. The adapter
     * loses its cache store before the cache service is unbound, so rows stop reading from it.
     * Then the receivers are unregistered, cached views are dropped and the refresh indicator is
     * hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistIsExpandable && !Podcast26910_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheStatusTask != null) {
            this.cacheStatusTask.cancel(true);
            this.cacheStatusTask = null;
        }
        if (this.audioServiceBound) {
            unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
        }
        EpisodeAdapter episodeAdapter = (EpisodeAdapter) this.recyclerView.getAdapter();
        if (episodeAdapter != null) {
            episodeAdapter.setCacheStore((CacheStore) null);
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.cacheServiceBinding = false;
        }
        if (this.cacheServiceReceiver != null) {
            unregisterReceiver(this.cacheServiceReceiver);
            this.cacheServiceReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshIndicator();
    }

    /**
     * The activity title string serves as the analytics label.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast26910_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A color of -1 is ignored and the previous toolbarSwatchColor kept; the text color is not
     * stored.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            this.toolbarSwatchColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets audio_main; the findViewById lookups in this class search the views this layout
     * creates.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
