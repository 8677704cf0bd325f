/*
 * Shows one episode of the current podcast playlist with play and pause buttons, a seek bar, time
 * and status text, and download options, driven by two bound services: an audio player and an
 * audio cache that downloads files and keeps a state and a stored position per URL. onStart binds
 * both services and registers three broadcast receivers; onStop saves the cache, unbinds and
 * unregisters them, so the service references are only usable between those two calls. The
 * services report back through broadcasts, which the receivers filter against the displayed
 * track's URL before they update the status line, seek bar, buttons and menu items. The shared
 * state is the playlist plus trackIndex: showTrack sets the index, and helpers read the displayed
 * item through getCurrentUrl.
 */
package com.mivorio.dev628627.app685498;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast26910_Episode extends MivorioActivity {
    /**
     * Static flag, shared by every instance of this screen, that gates the download entries in the
     * context menu and the download, cancel and delete options in onPrepareOptionsMenu.
     */
    private static boolean downloadEnabled = true;
    /**
     * Shared checker that isParentReachable queries with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private AudioService audioService;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * audioServiceBound becomes true only once onServiceConnected receives a live service
     * reference. audioBindPending stops onStart from issuing a second bindService while one is
     * outstanding. onStop resets both after unbinding.
     */
    private boolean audioServiceBound;
    private boolean audioBindPending;
    /**
     * The cache flags work like the audio ones, except that cacheServiceBound is set in
     * onServiceConnected before the service reference is checked.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindPending;
    /**
     * Playlist being browsed. It stays null until onStart or onNewIntent fetches it from the
     * playlist manager, and onServiceConnected may replace it with the instance the audio service
     * already holds.
     */
    private Playlist playlist;
    /**
     * -1 means the application id has not been looked up yet; showTrack uses the id to build its
     * analytics category.
     */
    int appId = -1;
    /**
     * -1 means no track is shown. Only showTrack assigns it, and only for an index that resolves
     * to an item. It is saved under "Track" so it survives recreation.
     */
    private int trackIndex = -1;
    private boolean shareEnabled = true;
    /**
     * onStart overwrites this with the preference value. startPlayback only streams a remote,
     * undownloaded track when the mode is STREAM; otherwise it tries to download the track.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * Main-thread handler used to delay the status refresh after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    private int backgroundColor;
    /**
     * Tint for the buttons and the time and status text. applyToolbarColor replaces this initial
     * value with the theme color or the swatch color.
     */
    private int toolbarColor = -536870913;
    /**
     * Each time the blinker runs this task, the current-time view switches between visible and
     * invisible, and blinkOn flips afterwards so the next run does the opposite. The time
     * therefore flashes while a track is stopped, preparing or playing, until stopBlinking is
     * called.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });
    // Keep track of the blink state
    private boolean blinkOn;
    /**
     * These menu items are captured in onCreateOptionsMenu and stay null until the options menu
     * exists, which is why every visibility helper checks them for null first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Single listener instances let setPlayPauseVisibility swap which one the buttons container
     * uses without creating new objects.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The status view is looked up lazily. Because onStop nulls statusView, it is found again
     * after the screen restarts.
     */
    private void setStatusText(String message) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }

        if (statusView != null) {
            statusView.setText(message);
        }
    }

    /**
     * STOPPED and READY clear the status line. Every other state shows the label that
     * CacheState.getLabel returns for it.
     */
    private void setStatusState(CacheItem.CacheState state) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }

        if (statusView != null) {
            // An empty status line means the track is idle or ready, so only states worth
            // reporting leave text behind.
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                statusView.setText("");
            } else {
                statusView.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Prefers the cache's state for the file over the playback-derived fallback. With no cache
     * service, or when the cache reports NONE, the fallback is used. For example, a downloaded
     * file shows DOWNLOADED even while it plays, while a file the cache does not know shows
     * PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String file, CacheItem.CacheState fallback) {
        CacheItem.CacheState state = audioCacheService != null ? audioCacheService.getType(file) : CacheItem.CacheState.NONE;
        return state == CacheItem.CacheState.NONE ? fallback : state;
    }

    /**
     * Adds the item only when no item with that id is present, so repeated calls for one id leave
     * a single entry.
     */
    private static void addMenuItem(ContextMenu menu, int id, int stringResId) {
        if(menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, stringResId);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast26910_activity_title);

        // Both buttons and their container get click handling and a long-press context menu. Which
        // button is visible, and which listener the container uses, is switched later by
        // setPlayPauseVisibility.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        // The container is registered for the context menu as well, so a long press anywhere on it
        // offers the same options as the buttons.
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // The id is looked up once per instance and then kept, since the -1 check skips the lookup
        // after that.
        if (appId == -1) {
            appId = AppInfo.getAppId(this, "com.mivorio.dev628627.app685498.Podcast26910");
        }

        // If we're restoring, check savedInstanceState
        if (savedInstanceState != null) {
            // Restores the index written by onSaveInstanceState; Bundle.getInt returns 0 when the
            // key is absent.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null) {
            if (trackIndex == -1) {
                Intent intent = getIntent();
                if (intent != null) {
                    int specifiedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast26910_PlaylistManager.getCurrentPlaylist();
                    showTrack(specifiedTrackIndex);
                }
            }
        }

        LinearLayout adLayout;
        adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Passing -1 makes applyToolbarColor read the color from the toolbar theme instead of
        // using a swatch.
        applyToolbarColor(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The playlist is fetched here whenever it is still null, including on the first start.
        if (playlist == null) {
            playlist = Podcast26910_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast26910_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // have a playlist?
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int specifiedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (specifiedTrackIndex != -1) {
                        showTrack(specifiedTrackIndex);
                    }
                }
            }
        }

        // The preference is read again on every start, so a mode changed on the preferences screen
        // applies once this screen starts again.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binds to the audio service with its START action and player type 2. BIND_AUTO_CREATE
        // creates the service if it is not running, and the result arrives later in
        // audioServiceConnection.onServiceConnected.
        if (!audioServiceBound && !audioBindPending) {
            audioBindPending = true;
            Intent intent = new Intent("com.mivorio.dev628627.app685498.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Same pattern for the cache service; its connection callback sets the cache file and
        // refreshes the status and menus.
        if (!cacheServiceBound && !cacheBindPending) {
            cacheBindPending = true;
            Intent intent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters and nulls
        // all three, so there is one registration per started period.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev628627.app685498.broadcast.STATE_CHANGED");

            audioServiceFilter.addAction("com.mivorio.dev628627.app685498.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev628627.app685498.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev628627.app685498.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev628627.app685498.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        // Progress, completion, cancel and error broadcasts from the file downloader.
        // FileDownloaderReceiver handles all of these actions except DOWNLOADED.
        if (fileDownloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev628627.app685498.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.mivorio.dev628627.app685498.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.mivorio.dev628627.app685498.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.mivorio.dev628627.app685498.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory("android.intent.category.DEFAULT");
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                registerAppReceiver(fileDownloaderReceiver, downloadFilter);
            }
        }
        // Cache broadcasts: loading of the cache file, per-URL downloads, deletions, cancels,
        // errors and state changes.
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev628627.app685498.AudioCache.broadcast.DOWNLOADED");

            cacheFilter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.ERROR");
            cacheFilter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                registerAppReceiver(audioCacheServiceReceiver, cacheFilter);
            }
        }

        // Until the audio service connects, audioService is null here, so this call only refreshes
        // the seek bar reference. onServiceConnected calls it again once the service is available.
        updatePlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // If we're stopping, save the cache
        // If we're still bound to the service, use the reference to save the cache
        // otherwise send an intent to save it
        if (audioCacheService != null) {
            // While bound, the cache is saved directly under this screen's cache file name.
            audioCacheService.saveCache("Podcast26910_cache.dat");
        } else {
            // Without a binding, the SAVE_CACHE action carries the file name so the service can
            // save without a connection.
            Intent intent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev628627.app685498.extra.FILENAME", "Podcast26910_cache.dat");
            startService(intent);
        }

        // A deliberate unbind does not trigger onServiceDisconnected, so the bound flag, pending
        // flag and reference are reset by hand here. This lets the next onStart bind again.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioBindPending = false;
            audioService = null;
        }

        if (cacheServiceBound) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            cacheBindPending = false;
            audioCacheService = null;
        }

        // Unregistering in onStop pairs with the registration in onStart and stops broadcasts from
        // reaching views of a stopped screen.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Clearing seekBar also ends the repeating progressUpdater, which reposts itself only
        // while seekBar is non-null. The views are looked up again on demand after restart.
        statusView = null;
        seekBar = null;
    }

    /**
     * Pauses only when the service is playing the displayed track; see pausePlayback.
     */
    private final class PauseClickListener implements View.OnClickListener {
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Starts the displayed track using the preferred playback mode, then reports a Play analytics
     * event.
     */
    private final class PlayClickListener implements View.OnClickListener {
        public void onClick(View v) {
            startPlayback(playbackMode);

            // Analytics
            String activityTitle = getActivityTitleForAnalytics();
            Analytics.sendEvent("Podcast Episode", "Play", "Podcast26910");
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast26910_activity_title);
    }

    /**
     * Receives the audio service reference and reconciles this screen's playlist with the one the
     * service holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder and the service is taken from serviceRef. If
            // that yields null, nothing is marked bound and the UI is not updated.
            ServiceBinder<AudioService> socketBinder = (ServiceBinder<AudioService>) binder;
            audioService = (AudioService) socketBinder.serviceRef.get();
            if (audioService != null) {
                audioServiceBound = true;
                updatePlaybackUi();

                // Playlist reconciliation has three cases. An empty service receives our playlist.
                // An equal playlist makes this screen share the service's instance. A different
                // playlist replaces the service's only if the service is not preparing, playing or
                // paused, so opening this screen does not cut into active playback of another
                // list.
                if (playlist != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.size() == 0) {
                        // Hand our playlist to the service
                        audioService.setPlaylist(playlist);
                        // Player type 2 is set with each setPlaylist call in this class. The state
                        // receiver and the no-playlist branch below only react to that type.
                        audioService.playerType = 2;
                    } else {
                        if (playlist.isSameAs(currentPlaylist)) {
                            // Use the playlist that's already active in the service...
                            playlist = currentPlaylist;
                        } else if (currentPlaylist.state != AudioService.PlaybackState.Preparing && currentPlaylist.state != AudioService.PlaybackState.Playing && currentPlaylist.state != AudioService.PlaybackState.Paused) {
                            // Different playlist and not active, use this one
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }

                    // The goto-current-track option depends on the service's playlist, so the
                    // options menu is rebuilt now that the service is known.
                    supportInvalidateOptionsMenu();

                    // Update the display (in case we're stopped in the middle of a track)
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused) {
                        // The track should be displayed
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            if (item.matches(audioService.getCurrentItem())) {
                                // The displayed track is loaded in the service...
                                stopBlinking();
                            }
                        }
                    }


                } else {
                    // We don't have a playlist, check the audioService for one
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist != null && currentPlaylist.size() > 0) {
                        // Adopts the service's playlist only if the service was started with
                        // player type 2. The list's className must also equal this class name, or
                        // this class name must contain the list's classNameHint. The screen then
                        // shows the service's current track.
                        if (audioService.getPlayerType() == 2) {
                            // Is audio service from this activity?
                            String activityClassName = getClass().getName();
                            if (activityClassName.equals(currentPlaylist.className) || activityClassName.contains(currentPlaylist.classNameHint)) {
                                // Use the current playlist
                                playlist = currentPlaylist;
                                showTrack(playlist.getCurrentIndex());
                            }
                        }

                    }
                }
            }
        }

        // Clears the reference so the null checks elsewhere skip calls to the service after the
        // connection is lost.
        public void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * On connection, points the cache service at this screen's file and restores the displayed
     * track's cache state, stored position and menu options.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder<AudioCacheService> socketBinder = (ServiceBinder<AudioCacheService>) binder;
            audioCacheService = (AudioCacheService) socketBinder.serviceRef.get();
            // The flag is set before the null check, so onStop unbinds even if the reference came
            // back null.
            cacheServiceBound = true;

            if (audioCacheService != null) {
                // The same file name is used by the save in onStop and by the LOADED broadcast
                // filter.
                audioCacheService.setCacheFile("Podcast26910_cache.dat");

                if (playlist != null) {
                    // The stored position is restored only when the audio service is not on this
                    // exact track. When it is, updatePlaybackUi shows the live position instead,
                    // and the stored value would be out of date.
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshCacheState(item.uri);
                        // Without an audio service, the track cannot be the service's, so the
                        // stored position is always restored.
                        boolean isServiceTrack = (audioService != null) ? true : false;
                        if (isServiceTrack) {
                            // Is the service's track this track?
                            isServiceTrack = playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                            if (!isServiceTrack) {
                                restoreDownloadProgress(item.uri);
                            }
                        } else {
                            restoreDownloadProgress(item.uri);
                        }
                    }

                    // Menu visibility needs the cache service, which has only just become
                    // available.
                    refreshMenuItems();
                }
            }
        }

        // Clearing the reference makes the helpers fall back to their no-cache paths, such as
        // hiding the download menu items.
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Handles file downloader progress, cancel and error broadcasts. Broadcasts whose FROM_URI is
     * empty or differs from the displayed track's URL are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev628627.app685498.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
                // The empty check matters because getCurrentUrl returns an empty string when no
                // track is shown, and the check keeps that case from matching.
                if(url != null && url.length() > 0) {
                    if(url.equals(getCurrentUrl())) {
                        long progress = intent.getLongExtra("com.mivorio.dev628627.app685498.extra.PROGRESS_BYTES", 0L);
                        long maxProgress = intent.getLongExtra("com.mivorio.dev628627.app685498.extra.TOTAL_BYTES", 0L);
                        // When the total size is known, progress shows as text and as a bar.
                        // ProgressBar takes ints, so both long byte counts pass through scaleBytes
                        // before setMax and setProgress. When the total is 0 or missing, only the
                        // byte count is shown.
                        if(maxProgress > 0) {
                            setStatusText(TimeFormatter.formatProgress(context, progress, maxProgress, context.getString(R.string.downloading_x_of_y_bytesize)));
                            int p = TimeFormatter.scaleBytes(progress);
                            int mp = TimeFormatter.scaleBytes(maxProgress);

                            if(downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if(downloadProgress != null) {
                                downloadProgress.setMax(mp);
                                downloadProgress.setProgress(p);
                                // The bar hides once scaled progress reaches the scaled maximum,
                                // so it disappears on the final progress broadcast.
                                downloadProgress.setVisibility(p < mp ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusText(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                        }

                        // Update the menu items
                        refreshMenuItems();
                    }
                }
            } else if("com.mivorio.dev628627.app685498.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
                if(url != null && url.length() > 0) {
                    if(url.equals(getCurrentUrl())) {
                        // A cancelled download shows the CANCELLED label, hides the bar, and lets
                        // refreshMenuItems offer the download option again.
                        setStatusState(CacheItem.CacheState.CANCELLED);

                        if(downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if(downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }

                        refreshMenuItems();
                    }
                }
            } else if("com.mivorio.dev628627.app685498.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
                if(url != null && url.length() > 0) {
                    if(url.equals(getCurrentUrl())) {
                        // A non-empty ERROR_MESSAGE is shown inside the error_message string;
                        // otherwise the generic ERROR label appears.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.ERROR_MESSAGE");
                        if(errorMessage != null && errorMessage.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusState(CacheItem.CacheState.ERROR);
                        }

                        if(downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if(downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }

                        refreshMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles cache service broadcasts. LOADED is matched by cache file name; every other action
     * is matched by the displayed track's URL.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED carries a file name rather than a URL and only matters for this screen's
            // cache file, whose states drive the menu options.
            if("com.mivorio.dev628627.app685498.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FILENAME");
                if(fileName != null && fileName.equals("Podcast26910_cache.dat")) {
                    refreshMenuItems();
                }
            } else if("com.mivorio.dev628627.app685498.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
                if(url != null && url.length() > 0) {
                    if(url.equals(getCurrentUrl())) {
                        refreshMenuItems();
                    }
                }
            } else if(
                    "com.mivorio.dev628627.app685498.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev628627.app685498.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download and a file already in the cache are handled alike: the bar
                // hides, the menu refreshes, and the AUTOPLAY extra decides between playing now
                // and only marking the file downloaded.
                String url = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
                if(url != null && url.length() > 0) {
                    if(url.equals(getCurrentUrl())) {
                        // Hide the download status...
                        if(downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if(downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }

                        refreshMenuItems();

                        // The DOWNLOAD intent sent by the download-and-play context entry sets
                        // AUTOPLAY to true. The plain download paths set it to false.
                        boolean playWhenDownloaded = intent.getBooleanExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", false);
                        if(playWhenDownloaded) {
                            Intent audioIntent = new Intent("com.mivorio.dev628627.app685498.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                            setStatusState(CacheItem.CacheState.PLAYING);

                            if(url != null && audioCacheService != null) {
                                if(playlist != null) {
                                    int position = -1;
                                    // isCurrentTrackActive requires a non-null audioService, so
                                    // the getPosition call is guarded. A service on another track
                                    // leaves the position at -1.
                                    if(isCurrentTrackActive()) {
                                        position = audioService.getPosition();
                                    }
                                    // Position is -1 unless the audio service is on this track; then
                                    // only the state is recorded for the URL.
                                    if (position != -1) {
                                        audioCacheService.putItemWithType(url, position, CacheItem.CacheState.PLAYING);
                                    } else {
                                        audioCacheService.putType(url, CacheItem.CacheState.PLAYING);
                                    }
                                }
                            }

                            // The PLAY intent carries the track index, player type 2 and the seek
                            // bar position as SEEK_TO, so playback after the download starts where
                            // the bar stands.
                            audioIntent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", trackIndex);
                            audioIntent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);
                            audioIntent.putExtra("com.mivorio.dev628627.app685498.extra.SEEK_TO", getSeekPosition());

                            // When bound, the service receives this playlist before the PLAY
                            // intent is delivered, so TRACK_INDEX refers to this list.
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setCacheEnabled(true);
                            }
                            // Starts the service and binds it if needed, or just refreshes the
                            // playback UI when already bound.
                            startAndBindService(audioIntent);
                        } else {
                            // Without autoplay, the track is marked DOWNLOADED. The position is
                            // recorded as in the autoplay branch: with the state when this track
                            // is active, otherwise only the state.
                            setStatusState(CacheItem.CacheState.DOWNLOADED);

                            if(url != null && audioCacheService != null) {
                                if(playlist != null) {
                                    int position = -1;
                                    if(isCurrentTrackActive()) {
                                        position = audioService.getPosition();
                                    }
                                    if (position != -1) {
                                        audioCacheService.putItemWithType(url, position, CacheItem.CacheState.DOWNLOADED);
                                    } else {
                                        audioCacheService.putType(url, CacheItem.CacheState.DOWNLOADED);
                                    }
                                }
                            }
                        }
                    }
                }
            } else if("com.mivorio.dev628627.app685498.AudioCache.broadcast.DELETED".equals(action)) {
                // A deletion of the displayed URL shows the deleted message and a toast. A delayed
                // task then replaces the message with the real status.
                String url = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
                if(url != null && url.length() > 0) {
                    if(url.equals(getCurrentUrl())) {
                        setStatusText(context.getString(R.string.status_deleted));
                        if(handler != null) {
                            // After 4500 ms the task shows PLAYING or PAUSED from the audio
                            // service, or otherwise the cache state. It uses the URL displayed at
                            // that moment, which may be a different track if the user moved on.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Display the correct status...
                                    if(audioService != null) {
                                        if(audioService.isPlaying()) {
                                            setStatusState(CacheItem.CacheState.PLAYING);
                                        } else if(audioService.isPaused()) {
                                            setStatusState(CacheItem.CacheState.PAUSED);
                                        } else if (audioCacheService != null) {
                                            setStatusState(audioCacheService.getType(getCurrentUrl()));
                                        }
                                    } else if (audioCacheService != null) {
                                        setStatusState(audioCacheService.getType(getCurrentUrl()));
                                    }

                                    refreshMenuItems();
                                }
                            }, 4500);
                        }

                        Toast.makeText(Podcast26910_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if("com.mivorio.dev628627.app685498.AudioCache.broadcast.CANCELLED".equals(action)) {
                // A cancelled cache download shows the CANCELLED label and refreshes the menu; the
                // download bar is not touched here.
                String url = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
                if(url != null && url.length() > 0) {
                    if(url.equals(getCurrentUrl())) {
                        setStatusState(CacheItem.CacheState.CANCELLED);
                        refreshMenuItems();
                    }
                }
            } else if("com.mivorio.dev628627.app685498.AudioCache.broadcast.ERROR".equals(action)) {
                // This action carries the URL in the FILE extra, not FROM_URI.
                String url = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FILE");
                if(url != null && url.length() > 0) {
                    if(url.equals(getCurrentUrl())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.ERROR_MESSAGE");
                        if(errorMessage != null && errorMessage.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusState(CacheItem.CacheState.ERROR);
                        }

                        refreshMenuItems();
                    }
                }
            } else if("com.mivorio.dev628627.app685498.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE also uses the FILE extra, and its STATUS extra holds an enum
                // constant name.
                String url = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FILE");
                if(url != null && url.length() > 0) {
                    if (url.equals(getCurrentUrl())) {
                        // The current track has changed status...
                        String stateString = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.STATUS");
                        if (stateString != null) {
                            // Enum.valueOf throws IllegalArgumentException for a name that is not
                            // a CacheState constant.
                            CacheItem.CacheState state = CacheItem.CacheState.valueOf(stateString);
                            setStatusState(state);
                            refreshMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles audio service broadcasts: playback state changes, position ticks, track changes and
     * errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev628627.app685498.broadcast.STATE_CHANGED".equals(action)) {
                // The state arrives as an enum constant name and the item as a parcelable
                // AudioItem. A missing player type defaults to 0, which fails the type-2 check
                // below.
                String state = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev628627.app685498.extra.CURRENT_ITEM");

                // The state is applied only when the broadcast is from player type 2 and the
                // playlist's current index equals the displayed index. The broadcast item must
                // also match that item. Any other broadcast resets the display to a stopped look.
                if (playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.matches(playlist.getCurrentItem())) {
                    // Continue if the item being displayed is the one that's changed its state...
                    boolean changing = (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) ? true : false;

                    // The pause button shows only in the Playing state; every other state shows
                    // play.
                    setPlayPauseVisibility(changing);

                    // Playing refreshes the seek bar through updatePlaybackUi, which also starts
                    // the one-second progressUpdater. The status then prefers the cache state for
                    // the URL over PLAYING.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updatePlaybackUi();
                        startBlinking();
                        setStatusState(resolveCacheState(getCurrentUrl(), CacheItem.CacheState.PLAYING));
                    } else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Paused) {
                        // Paused stops the blinker and shows the PAUSED label.
                        stopBlinking();
                        setStatusState(CacheItem.CacheState.PAUSED);
                    } else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Stopped) {
                        // Stopped returns the bar and time to zero and shows the cache state,
                        // falling back to STOPPED, which clears the status line.
                        resetSeekBar();
                        startBlinking();
                        setStatusState(resolveCacheState(getCurrentUrl(), CacheItem.CacheState.STOPPED));
                    } else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Preparing) {
                        // Preparing shows buffering text only for a remote item with no downloaded
                        // copy, or when no cache service is bound to check for one.
                        startBlinking();

                        if (playlist != null) {
                            item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }

                    // The goto-current-track option is updated when playback begins.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    // For another track or another player type, this screen shows itself as
                    // stopped: bar at zero, play button visible, time blinking.
                    resetSeekBar();
                    setPlayPauseVisibility(false);
                    startBlinking();
                }
            } else if ("com.mivorio.dev628627.app685498.broadcast.POSITION_CHANGED".equals(action)) {
                // Position ticks for the displayed URL move the bar and time text. The cache also
                // stores them under the URL with putInt.
                String file = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FILE");
                if(isSameTrack(file)) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev628627.app685498.extra.SEEK_POSITION", 0);
                    // getSeekBar assigns the seekBar field, so the field is non-null below.
                    if(getSeekBar() != null) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPos));
                    }
                    if(audioCacheService != null) {
                        // Storing every tick keeps the cached position current even if the screen
                        // closes between ticks.
                        audioCacheService.putInt(file, seekPos);
                    }
                }
            } else if ("com.mivorio.dev628627.app685498.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            } else if("com.mivorio.dev628627.app685498.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to a new track only when this screen's playlist is the one
                // the service plays. The broadcast index is then shown.
                int track = intent.getIntExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", -1);
                if(track != trackIndex && isPlaylistActive()) {
                    showTrack(track);
                }
            } else if("com.mivorio.dev628627.app685498.broadcast.ERROR".equals(action)) {
                // A playback error is shown only while the service is bound.
                if(audioService != null) {
                    setStatusState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Re-finds the seek bar on each call. When the service holds this playlist, sits on the
     * displayed track and is prepared, it shows the live position and duration. Otherwise it shows
     * the position the cache stores for the item. Everything after the lookup, including the seek
     * listener and button choice, needs a non-null audioService.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                // Are we already playing this specific track?
                boolean alreadyPlaying = ((playlist != null && playlist.isSameAs(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex) ? true : false;
                if (audioService.isPrepared() && alreadyPlaying) {
                    // Already playing the track being shown, show the playing status:
                    seekBar.setMax(audioService.getDuration());

                    int seekPosition = audioService.getPosition();
                    // A position of 0 or less shows as zero with "0:00".
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration > 0) {
                        setTotalTimeText(TimeFormatter.formatTime(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The first progress update is posted on the seek bar after 1000 ms;
                        // progressUpdater keeps reposting itself while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Not playing this specific track, show the stored progress if there is any:
                    AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
                    if (audioCacheService != null && item != null) {
                        int progress = audioCacheService.getCount(item.uri);

                        if (progress > 0) {
                            // SeekBar clamps progress to its maximum, so a stored position beyond
                            // the maximum first raises the maximum. For example, a max of 60000
                            // with a stored 90000 becomes 90000.
                            if (seekBar.getMax() < progress) {
                                seekBar.setMax(progress);
                            }
                            seekBar.setProgress(progress);
                            setCurrentTimeText(TimeFormatter.formatTime(progress));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    } else {
                        seekBar.setProgress(0);
                    }
                }

                // Only user drags have an effect. The service seeks only when it is on this track,
                // but the time text and stored position update regardless. Dragging a track that
                // is not playing therefore sets where the next play starts, because startPlayback
                // sends the bar position as SEEK_TO.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Programmatic setProgress calls arrive with fromUser false, so the
                        // updates made by this class do not feed back into seeks.
                        if (fromUser && audioService != null) {
                            boolean canSeek = ((playlist != null && playlist.isSameAs(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex) ? true : false;
                            if (canSeek) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.formatTime(progress));

                            if (audioCacheService != null) {
                                audioCacheService.putInt(getCurrentUrl(), progress);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The pause button shows only when the service is on this track and playing.
                setPlayPauseVisibility(alreadyPlaying && audioService.isPlaying());
            }
        }
    }

    /**
     * Refreshes the bar and time once per second. Position changes apply only when the service is
     * on the displayed track.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops without reposting once seekBar is null after onStop, once audioService is
            // gone, or once the service is neither playing nor paused.
            if (seekBar != null) {
                if (audioService != null) {
                    if (audioService.isPlaying() || audioService.isPaused()) {
                        // Are we already playing this specific track?
                        boolean alreadyPlaying =
                            ((playlist != null && playlist.isSameAs(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex)
                                ? true
                                : false;

                        // A service playing another track keeps the updater alive but leaves this
                        // bar untouched.
                        if (alreadyPlaying) {
                            int seekPosition = audioService.getPosition();
                            if (seekPosition > 0) {
                                seekBar.setProgress(seekPosition);
                                setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                            } else {
                                seekBar.setProgress(0);
                                setCurrentTimeText("0:00");
                            }
                        }

                        // Reposts only while playing. A paused service gets this one last refresh,
                        // and the loop ends.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        }
    };

    /**
     * Does nothing until setCurrentTimeText has looked up currentTimeView. Starting the blinker
     * also makes the time visible at once, whatever phase the last toggle left.
     */
    private void startBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.start();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only stops the blinker; the time view keeps whatever visibility the last toggle gave it.
     */
    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Download progress bar, looked up lazily by the receivers and hidden when a download ends, is
     * cancelled or fails.
     */
    private ProgressBar downloadProgress;

    /**
     * Returns the bar and time text to zero; the time text is reset even when no seek bar is
     * found.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Shows the cache's state label for the file; without a cache service the status line is left
     * unchanged.
     */
    private void refreshCacheState(String file) {
        if (audioCacheService != null) {
            setStatusState(audioCacheService.getType(file));
        }
    }

    /**
     * Moves the seek bar and time text to the count the cache holds for the file, when that count
     * is above zero. The bar's maximum is enlarged first if needed, as in updatePlaybackUi.
     */
    private void restoreDownloadProgress(String file) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getCount(file);
            // A count of 0 or less leaves the bar where it is.
            if (progress > 0) {
                if (getSeekBar() != null) {
                    if (seekBar.getMax() < progress) {
                        seekBar.setMax(progress);
                    }
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.formatTime(progress));
                }
            }
        }
    }

    /**
     * Status line view, looked up lazily and cleared in onStop.
     */
    private TextView statusView;

    /**
     * Show the specified track of the current playlist.
     */
    private void showTrack(int index) {
        // Nothing changes unless the playlist returns an item for the index. trackIndex is
        // assigned only in that case, so the screen keeps its previous track otherwise.
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;
                String title = item.title;
                String description = item.description;
                String date = "";

                // Date string processing
                if (item.date != null && item.date.length() > 0) {
                    // A parsed date shows as a span relative to now, with minute resolution and
                    // abbreviated units and month. An unparseable date is shown as its raw string,
                    // and an empty one hides the date view.
                    Date d = DateParser.parse(item.date);
                    Date now = new Date();

                    if (d != null) {
                        date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = item.date;
                    }
                }

                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }

                TextView trackText = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The position is shown 1-based, so index 0 of a 10-item playlist reads as 1
                    // of 10.
                    String trackString = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackString);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView dateView = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(date);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateView != null) {
                        dateView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionView = (TextView) findViewById(R.id.description_text);
                if (descriptionView != null) {
                    // A null description shows the no_description text; an empty string is shown
                    // as it is.
                    if (description != null) {
                        descriptionView.setText(description);
                    } else {
                        descriptionView.setText(getString(R.string.no_description));
                    }
                }

                // Artist support
                String artistName = "";
                TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                TextView artistView = (TextView) findViewById(R.id.artist_text);

                if (artistName.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(artistName);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // Update the status text...
                refreshCacheState(item.uri);

                // A duration of 0 or less leaves the total time and the bar's maximum as they
                // were.
                if (item.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatDuration(item.duration));
                    if (getSeekBar() != null) {
                        // item.duration is in seconds while the seek bar and positions are
                        // in milliseconds. For example, 125 s gives a maximum of 125000.
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // Restoring after setMax means the maximum check inside restoreDownloadProgress
                // compares against this track's duration.
                restoreDownloadProgress(item.uri);

                // Showing a different track can make the goto-current-track option apply, or stop
                // applying.
                updateGotoTrackItem();

                // Update the menu options
                refreshMenuItems();

                // Mirrors the state handling of the audio receiver so that the screen matches the
                // service when it opens or switches tracks. Here the play or pause choice follows
                // the service's isPlaying whatever track it is on.
                if (audioService != null) {
                    // Show playing or paused button, etc:
                    setPlayPauseVisibility(audioService.isPlaying());

                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Playing) {
                        updatePlaybackUi();
                        startBlinking();
                        setStatusState(resolveCacheState(getCurrentUrl(), CacheItem.CacheState.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        setStatusState(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlinking();
                        setStatusState(resolveCacheState(getCurrentUrl(), CacheItem.CacheState.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startBlinking();

                        if (playlist != null) {
                            item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }

                // Analytics
                String activityTitle = getActivityTitleForAnalytics();
                // The analytics category includes the application name found through appId, and
                // the label is the track title.
                Analytics.sendEvent("Podcast (" + AppInfo.getAppName(this, appId) + ")", "Show Track", title);
            }
        }
    }

    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Changes each item's visibility only where it differs, and invalidates the options menu once
     * if anything changed. Download shows for a remote, undownloaded track that canDownload
     * allows; cancel shows only while DOWNLOADING; delete shows for a downloaded remote track.
     * Without a cache service or a playlist, all three are hidden.
     */
    private void refreshMenuItems() {
        if (audioCacheService != null && playlist != null) {
            String currentUrl = getCurrentUrl();

            // Determine whether the 'download', 'cancel download' and 'delete' options should be displayed:
            AudioItem item = playlist.getItem(trackIndex);
            // Downloadable means a remote item with no downloaded copy; this condition also bounds
            // the download and cancel options.
            boolean downloadable =
                ((item != null && item.isRemote()) && !audioCacheService.isDownloaded(currentUrl))
                    ? true
                    : false;

            boolean changed = false;
            if (downloadItem != null) {
                boolean oldState = downloadItem.isVisible();
                boolean newState = downloadable && canDownload(currentUrl);
                if (oldState != newState) {
                    downloadItem.setVisible(newState);
                    changed = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean oldState = cancelDownloadItem.isVisible();
                // Here only the DOWNLOADING state shows cancel, while onPrepareOptionsMenu also
                // shows it for QUEUED.
                boolean newState = downloadable && audioCacheService.getType(currentUrl) == CacheItem.CacheState.DOWNLOADING;
                if (oldState != newState) {
                    cancelDownloadItem.setVisible(newState);
                    changed = true;
                }
            }

            if (deleteItem != null) {
                boolean oldState = deleteItem.isVisible();
                boolean newState = item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentUrl());
                if (oldState != newState) {
                    deleteItem.setVisible(newState);
                    changed = true;
                }
            }

            // Invalidating the menu leads to onPrepareOptionsMenu, which recomputes these
            // visibilities under its own rules.
            if (changed) {
                supportInvalidateOptionsMenu();
            }
        } else {
            // Items that are already hidden are left alone, so the menu is rebuilt only when
            // something was actually visible.
            boolean changed = false;

            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }

            if (changed) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Returns whether the given audio file is queued or currently downloading.
     */
    private boolean isQueuedOrDownloading(String file) {
        // Without a cache service the answer is false.
        if (audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getType(file);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns whether a download can be started for the given audio file.
     */
    private boolean canDownload(String file) {
        // Any state other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING allows a download, for
        // example NONE, CANCELLED or ERROR. Without a cache service the answer is false.
        CacheItem.CacheState state;
        if (audioCacheService != null) {
            state = audioCacheService.getType(file);
            return (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING);
        }

        return false;
    }

    /**
     * Exactly one of play and pause is visible at a time.
     */
    private void setPlayPauseVisibility(boolean showPause) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            // Tapping the container pauses when pause is showing and plays otherwise, so it always
            // does the same thing as the visible button.
            buttonsView.setOnClickListener(showPause ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex. The receivers
     * and isSameTrack require a non-empty URL before comparing, so an empty result never matches a
     * broadcast.
     */
    private String getCurrentUrl() {
        AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
        String url = (item != null) ? item.uri : "";
        return url;
    }

    /**
     * Plays, streams or downloads the displayed track, depending on where the item lives and on
     * its cache state.
     */
    private void startPlayback(PlaybackMode playbackMode) {
        if (playlist != null) {
            // An index the playlist rejects, such as -1 before any track is shown, makes this a
            // no-op.
            if (!playlist.isValidIndex(trackIndex)) {
                return;
            }

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                // The service is handed this list just before playing and serves it cache-first.
                audioService.setCacheEnabled(true);
            }

            // Play/Stream/Download the selected track depending on its cache state:
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // The route depends on the item. Local or embedded items always play directly. For
                // streamable items that are not downloaded, isDownloaded true plays directly, STREAM
                // mode streams, and otherwise a download starts when canDownload allows it. With
                // no cache service only a toast appears.
                if (item.isLocalFile() || item.isAsset()) {
                    // The PLAY intent names the track by index, so the service must hold this
                    // playlist; it was handed over just above when bound.
                    Intent intent = new Intent("com.mivorio.dev628627.app685498.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);

                    // The bar position becomes SEEK_TO and is also stored for the URL. For
                    // example, a bar at 30000 starts playback 30 s in.
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.mivorio.dev628627.app685498.extra.SEEK_TO", seekPosition);

                    if (audioCacheService != null) {
                        audioCacheService.putInt(item.uri, seekPosition);
                    }
                    setStatusState(CacheItem.CacheState.PLAYING);

                    startAndBindService(intent);
                } else if (!item.type.isLiveStream() && item.isRemote()) {
                    // For remote items the cache service is required, because every branch below
                    // records the position in it.
                    if (audioCacheService != null) {
                        if (audioCacheService.isDownloaded(item.uri)) {
                            Intent intent = new Intent("com.mivorio.dev628627.app685498.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);

                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.mivorio.dev628627.app685498.extra.SEEK_TO", seekPosition);

                            audioCacheService.putInt(item.uri, seekPosition);
                            // The status reads STREAMING when the service is already streaming
                            // this same URL, and PLAYING otherwise.
                            boolean playingTrackDownloading = (audioService != null && isSameTrack(audioService.getCurrentItem().uri) && audioService.isStreaming());
                            if (playingTrackDownloading) {
                                setStatusState(CacheItem.CacheState.STREAMING);
                            } else {
                                setStatusState(CacheItem.CacheState.PLAYING);
                            }

                            startAndBindService(intent);
                        } else if (playbackMode == PlaybackMode.STREAM) {
                            // Stream it...
                            Intent intent = new Intent("com.mivorio.dev628627.app685498.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);

                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.mivorio.dev628627.app685498.extra.SEEK_TO", seekPosition);

                            audioCacheService.putInt(item.uri, seekPosition);

                            // In streaming mode the status reads PLAYING when the service already
                            // plays this URL from cache, and STREAMING otherwise.
                            boolean trackDownloaded = (audioService != null && isSameTrack(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache());
                            if (trackDownloaded) {
                                setStatusState(CacheItem.CacheState.PLAYING);
                            } else {
                                setStatusState(CacheItem.CacheState.STREAMING);
                            }

                            startAndBindService(intent);
                        } else if (canDownload(item.uri)) {
                            // Download the file...
                            String uri = item.uri;
                            // In other modes the play button downloads instead, when canDownload
                            // permits. The third argument true matches the download-and-play
                            // context entry, and the DOWNLOADED broadcast's AUTOPLAY extra then
                            // decides whether playback starts.
                            if (uri != null && uri.length() > 0) {
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    // Store the current position
                                    audioCacheService.putInt(item.uri, getSeekPosition());

                                    // Start it downloading...
                                    boolean downloading = audioCacheService.startDownload(uri, false, true);
                                    // A false return from startDownload is reported with a toast;
                                    // the status line is not changed.
                                    if (!downloading) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        // Remote tracks cannot play, stream or download without a bound cache
                        // service, so only a toast appears.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Start the given intent as a service and bind to the service if we aren't bound yet.
     */
    private void startAndBindService(Intent playIntent) {
        // startService keeps the audio service running independently of this binding, so playback
        // can continue after onStop unbinds.
        startService(playIntent);
        // Binding with the same intent leads to onServiceConnected, which reconciles the
        // playlists; when already bound, only the UI is refreshed.
        if (!audioServiceBound) {
            audioBindPending = true;
            bindService(playIntent, audioServiceConnection,
                Context.BIND_AUTO_CREATE);

        } else {
            // Already bound, update the state
            updatePlaybackUi();
        }
    }

    /**
     * Returns the bar's progress in milliseconds, or 0 when there is no seek bar.
     */
    private int getSeekPosition() {
        return (getSeekBar() != null) ? seekBar.getProgress() : 0;
    }

    /**
     * True only when the service holds this playlist and its current index is the displayed track.
     */
    private boolean isCurrentTrackActive() {
        boolean isCurrentTrackActive = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
        return isCurrentTrackActive;
    }

    /**
     * True when the service holds this playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Returns whether the given URL is the URL for the track being displayed.
     */
    private boolean isSameTrack(String url) {
        return (url != null && url.length() > 0 && url.equals(getCurrentUrl()));
    }

    /**
     * Shows goto-current-track only when the service plays this playlist and the playlist's
     * current index differs from the displayed one. For example, the service is on track 3 while
     * track 5 is shown.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean changed = false;
            boolean oldState = gotoCurrentTrackItem.isVisible();
            // Hidden when no track is shown (trackIndex -1) or when the service is absent.
            boolean newState = (audioService != null && trackIndex != -1 && isPlaylistActive() && !(playlist != null && playlist.getCurrentIndex() == trackIndex));

            if (oldState != newState) {
                gotoCurrentTrackItem.setVisible(newState);
                changed = true;
            }

            if (changed) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    private SeekBar seekBar;

    /**
     * Lazily finds the seek bar and stores it in the field, so callers that get a non-null result
     * can then use seekBar directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Called when the 'current time' element needs to be updated...
     */
    private void setCurrentTimeText(String text) {
        // This lookup is also what lets startBlinking work, since the blinker needs
        // currentTimeView set.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Called when the 'total time' element needs to be updated...
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets toolbarColor and applies it to the play and pause icons and to five text views.
     */
    private void applyToolbarColor(int swatchColor) {
        // -1 resolves the toolbar_theme attribute to a resource and reads its color. An attribute
        // of 0 keeps the previous toolbarColor. Any other value is used directly.
        if (swatchColor == -1) {
            // Take the color from the toolbar theme
            int toolbarAttr = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarAttr != 0) {
                int res = ThemeUtils.resolveAttribute(this, toolbarAttr);
                toolbarColor = ThemeUtils.getColor(res);
            }
        } else {
            toolbarColor = swatchColor;
        }

        // SRC_IN keeps each icon's shape and alpha but paints it entirely in toolbarColor.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(toolbarColor);
        }

        TextView statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null) {
            statusView.setTextColor(toolbarColor);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(toolbarColor);
        }

        // This tints the track position text (track_text), not the title.
        TextView titleView = (TextView) findViewById(R.id.track_text);
        if (titleView != null) {
            titleView.setTextColor(toolbarColor);
        }

        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (dateView != null) {
            dateView.setTextColor(toolbarColor);
        }
    }

    /**
     * Called with colors taken from the toolbar swatch: the swatch color becomes the background of
     * the controls and header, and the title color tints the controls and text.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // A swatch of -1 leaves the backgrounds unchanged.
        if (swatchColor != -1) {
            backgroundColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(backgroundColor);
            }

            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(backgroundColor);
            }
        }

        // A title color of -1 makes applyToolbarColor fall back to the theme color.
        applyToolbarColor(titleColor);
    }

    /**
     * Play and pause buttons and their container, looked up lazily both in onCreate and in
     * setPlayPauseVisibility.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Builds the long-press menu for the buttons. A remote, undownloaded track can get
     * download-and-play, download, cancel, stream, pause and stop; any other track can get play,
     * pause and stop. Rewind and delete are added in both cases when they apply. Nothing is added
     * unless both the cache service and the playlist exist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            String currentUrl = "";
            CacheItem.CacheState currentState;

            // The header title is set even when no entries follow, for example before the cache
            // service has connected.
            if (audioCacheService != null && playlist != null) {
                // Determine which options to show, depending on the track cache state:
                // Download, Download and Play, Play, Pause and Stop...
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentUrl())) {
                    // Add download options if it can be downloaded...
                    if (downloadEnabled) {
                        // Both download entries need downloads enabled and canDownload's approval
                        // for the URL.
                        if (canDownload(getCurrentUrl())) {
                            addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                            addMenuItem(menu, 12, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel is offered while the URL is queued or downloading.
                    if (isQueuedOrDownloading(getCurrentUrl())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    // Add streaming option if it isn't being downloaded or already active
                    currentUrl = getCurrentUrl();

                    // Streaming is offered unless the URL is already streaming, downloading,
                    // downloaded, playing or paused.
                    currentState = audioCacheService != null ? audioCacheService.getType(currentUrl) : CacheItem.CacheState.NONE;
                    boolean shouldAddItem =
                        (currentState != CacheItem.CacheState.STREAMING && currentState != CacheItem.CacheState.DOWNLOADING && currentState != CacheItem.CacheState.DOWNLOADED && currentState != CacheItem.CacheState.PLAYING && currentState != CacheItem.CacheState.PAUSED) ? true : false;
                    if (shouldAddItem) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }

                    // Pause and stop are offered only for the active track: pause while it plays,
                    // stop while it plays or is paused.
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    // Add play options if the track isn't being played from the correct playlist:
                    if (audioService != null) {
                        // Play is offered unless this exact track is the one playing.
                        if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrackActive() && audioService.isPlaying()) {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
                        if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    } else {
                        // With no service, isCurrentTrackActive is false, so the condition
                        // short-circuits before audioService is used, and play is always offered.
                        if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    }
                }

                // Add rewind option if the seek bar isn't at zero...
                if (seekBar != null && seekBar.getProgress() > 0) {
                    // Rewind is offered once the bar has moved past zero; it relies on the field,
                    // which is null after onStop until looked up again.
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }

                // Delete is offered whenever the cache holds a downloaded copy, in both branches.
                if (audioCacheService.isDownloaded(getCurrentUrl())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The ids handled here match those added in onCreateContextMenu: 11 download and play, 12
     * download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Stop is sent only when the service plays this playlist, even if it is on another
            // track of it.
            case 17: {
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.mivorio.dev628627.app685498.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;
            }
            // Pause acts only for the active track; pausePlayback checks the same condition again.
            case 16: {
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }

                return true;
            }
            // When bound, the cache service starts the download directly. When not bound, a
            // DOWNLOAD intent with AUTOPLAY true is sent. Either way the DOWNLOADED broadcast then
            // starts playback.
            case 11: {
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentUrl(), false, true);
                } else {
                    Intent intent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", true);
                    startService(intent);
                }

                // Analytics
                String activityTitle = getActivityTitleForAnalytics();
                Analytics.sendEvent("Podcast Episode", "Play", "Podcast26910");
                return true;
            }
            // Download only. The unbound path sends AUTOPLAY false, so the finished download is
            // just marked DOWNLOADED.
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentUrl(), false, false);
                    return true;
                } else {
                    Intent intent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;
            // Cancel needs a bound cache service and has no intent fallback.
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            // Streams regardless of the preferred mode, because startPlayback receives STREAM
            // directly.
            case 14: {
                startPlayback(PlaybackMode.STREAM);

                // Analytics
                String activityTitle = getActivityTitleForAnalytics();
                Analytics.sendEvent("Podcast Episode", "Play", "Podcast26910");
                return true;
            }
            // Play uses the preferred mode, so a remote, undownloaded track may start downloading
            // instead of streaming.
            case 15: {
                startPlayback(playbackMode);

                // Analytics
                String activityTitle = getActivityTitleForAnalytics();
                Analytics.sendEvent("Podcast Episode", "Play", "Podcast26910");
                return true;
            }
            // The UI update for a deletion arrives through the DELETED broadcast, not here.
            case 19: {
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentUrl());
                } else {
                    Intent intent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                return true;
            }

            // Seeks the service to 0 whenever it holds this playlist. The stored position is reset
            // for the playlist's current item, which may differ from the displayed one.
            case 18: {
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        // Store the new seek position:
                        AudioItem currentItem = playlist.getCurrentItem();
                        // The visible bar resets only when the displayed track is the active one,
                        // so rewinding from another track's screen leaves that track's bar as it
                        // was.
                        if (currentItem != null) {
                            audioCacheService.putInt(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Pause the audio by notifying the service to pause the current track if it is being played...
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            // The paused state is recorded in the cache before the PAUSE intent is sent, and only
            // when the service is on the displayed track.
            boolean activeTrackIsCurrentTrack = (playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) ? true : false;
            if (activeTrackIsCurrentTrack) {
                if (audioCacheService != null) {
                    audioCacheService.putType(getCurrentUrl(), CacheItem.CacheState.PAUSED);
                }

                Intent intent = new Intent("com.mivorio.dev628627.app685498.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Inflates the options menu and keeps references to the items whose visibility the helpers
     * toggle later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // Items missing from the menu resource come back null, and the helpers then skip them.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing enabled, the share item is always shown as an action with a share icon;
        // otherwise it is removed.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles options menu items. Stop, rewind, download, cancel and delete behave like their
     * context menu counterparts.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle button activities
        switch (item.getItemId()) {
            // Stop is sent only when the service plays this playlist.
            case R.id.stop: {
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.mivorio.dev628627.app685498.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            // Same rewind handling as context entry 18: the service seeks to 0, the playlist's
            // current item is stored at 0, and the bar resets only for the active track.
            case R.id.rewind: {
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        // Store the new seek position:
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.putInt(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                return true;
            }
            // Download from the options menu never autoplays: startDownload gets false as its
            // third argument, and the intent fallback sets AUTOPLAY false.
            case R.id.download: {
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentUrl(), false, false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            // Cancel works only while bound to the cache service.
            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            }
            // Delete falls back to a DELETE intent when unbound, so it works before the cache
            // connects.
            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentUrl());
                } else {
                    Intent intent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                return true;
            }
            // Jumps to the playlist's current index, or shows a toast when there is no current
            // index or no playlist.
            case R.id.goto_current_track: {
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return true;
            }

            // Opens the preferences screen; onStart reads the play mode again when this screen
            // returns.
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }
            // Shares text wrapped by the listening_to string. With no playlist this is the
            // activity title; with a playlist but no item at trackIndex the text is empty.
            case R.id.share: {
                String shareText = "";
                String title = getTitle().toString();

                if (playlist != null) {
                    AudioItem episode = playlist.getItem(trackIndex);
                    if (episode != null) {
                        String musicTitle = episode.title;
                        String musicArtistName = episode.artist;
                        String musicAlbumName = episode.album;
                        String musicReleaseDate = episode.date;

                        boolean hasArtist = (musicArtistName != null && musicArtistName.length() > 0);
                        boolean hasAlbum = (musicAlbumName != null && musicAlbumName.length() > 0);
                        boolean hasDate = (musicReleaseDate != null && musicReleaseDate.length() > 0);
                        // Artist, album and formatted date go inside parentheses in that order,
                        // joined by ", ", skipping missing parts. For example, title Ep 1 with
                        // artist A and no album gives Ep 1 (A, followed by the date when it
                        // parses, and a closing parenthesis. A date that fails to parse is left
                        // out, but the parentheses stay.
                        if (hasArtist || hasAlbum || hasDate) {
                            // Build string containing relevant music descriptors:
                            musicTitle = musicTitle + " (";
                            if (hasArtist) {
                                musicTitle = musicTitle + musicArtistName;

                                if (hasAlbum) {
                                    musicTitle = musicTitle + ", " + musicAlbumName;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(musicReleaseDate);
                                    if (date != null) {
                                        musicTitle = musicTitle + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                musicTitle = musicTitle + musicAlbumName;

                                if (hasDate) {
                                    Date date = DateParser.parse(musicReleaseDate);
                                    if (date != null) {
                                        musicTitle = musicTitle + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(musicReleaseDate);
                                if (date != null) {
                                    musicTitle = musicTitle + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            musicTitle = musicTitle + ")";
                        }

                        // The episode URI follows the title text after a single space.
                        shareText = musicTitle + " " + episode.uri;
                    }
                } else {
                    shareText = title;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // listening_to takes the built text as its format argument.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(intent);

                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Recomputes every visibility each time the menu is prepared, including after each
     * invalidation from refreshMenuItems and updateGotoTrackItem.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                // Goto-current-track shows when the service holds this playlist and the playlist
                // has a current index other than the displayed one.
                boolean enable = (playlist.isSameAs(audioService.getPlaylist()) &&
                    (playlist.getCurrentIndex() != -1 && playlist.getCurrentIndex() != trackIndex));

                gotoCurrentTrackItem.setVisible(enable);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // The download items follow the same rules as in refreshMenuItems, except that
        // downloadEnabled gates them and cancel also shows while the URL is QUEUED.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String currentUrl = getCurrentUrl();

            // Decide which download options to show for the displayed track...
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable =
                ((item != null && item.isRemote()) && !audioCacheService.isDownloaded(currentUrl))
                    ? true
                    : false;

            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && canDownload(currentUrl));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(currentUrl));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentUrl()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // finish is called before the default back handling runs.
        finish();

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handles a new intent delivered to an existing instance, showing the track it asks for.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            // setIntent makes later getIntent calls, such as in onStart, see this intent rather
            // than the first one.
            setIntent(intent);

            // The playlist is replaced only when the manager has one; otherwise the current list
            // is kept.
            Playlist currentPlaylist = Podcast26910_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }

            // An intent without TRACK_INDEX leaves the displayed track unchanged.
            int specifiedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (specifiedTrackIndex != -1) {
                showTrack(specifiedTrackIndex);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The displayed index is saved under "Track" so that onCreate can restore it after
        // recreation.
        super.onSaveInstanceState(savedInstanceState);

        // Save Instance State Code
        savedInstanceState.putInt("Track", trackIndex);
    }
}
