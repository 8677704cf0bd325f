/*
 * Shows one episode of a podcast playlist and lets the user play, pause, seek, download, delete
 * and share it. The playlist comes from Podcast26916_PlaylistManager or, when the audio service
 * already holds one made by this class, from that service, and loadTrack fills the views for the
 * index in currentTrack. onStart binds an AudioService and an AudioCacheService and registers
 * three broadcast receivers, and onStop saves the cache, unbinds and unregisters, so the service
 * fields are usable only between those calls and can be null at any time. Both services and all
 * receivers feed the same UI helpers (showStatus, syncWithService, updateControls,
 * updateMenuItems), and a per-URI position held by the cache service lets playback resume from the
 * seek bar's value. Player type 2 is attached to the playlists and play requests this screen hands
 * to the audio service.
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

/**
 * One instance tracks a single shown episode through currentTrack, which is -1 until loadTrack
 * accepts an index and is saved across recreation under the "Track" key. The service references
 * are set by the two ServiceConnection callbacks and cleared on disconnect or in onStop, so code
 * below checks them for null or goes through a helper that does.
 */
public class Podcast26916_Episode extends MivorioActivity {
    /**
     * Analytics app id; stays -1 until onCreate resolves it, and loadTrack passes it to
     * AppInfo.getAppName for the event category.
     */
    int podcastId = -1;
    /**
     * The BindRequested flags are set just before bindService and the Bound flags only when the
     * connection arrives, so onStart does not issue a second bind while one is pending; onStop
     * clears both pairs after unbinding so the next start binds again.
     */
    private boolean serviceBindRequested;
    private boolean cacheBindRequested;
    private boolean serviceBound;
    private boolean cacheBound;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Index into playlist of the episode on screen, or -1 when none has been loaded; compared with
     * the service's currentTrackIndex to decide whether service events and positions belong to
     * this screen.
     */
    private int currentTrack = -1;
    /**
     * Menu items are cached from onCreateOptionsMenu so their visibility can be changed later
     * without a Menu at hand; they stay null until the menu is first created, and each updater
     * checks for that.
     */
    private MenuItem gotoTrackItem;
    /**
     * Flipped on each blink run so the current-time text alternates between visible and invisible.
     */
    private boolean blinkState;
    private Playlist playlist;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    /**
     * Looks the seek bar up lazily because onStop nulls the field; callers read the field directly
     * once this returns non-null, as getSeekPosition does.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Background colour from the last toolbar swatch that was not -1; painted behind the controls
     * and the episode header.
     */
    private int toolbarColor;

    /**
     * When true the share item is pinned to the toolbar with a share icon; when false the item is
     * removed from the menu altogether.
     */
    private boolean shareEnabled = true;

    /**
     * Looked up lazily by the download receivers; shown only while a download of the shown episode
     * reports progress below its total.
     */
    private ProgressBar downloadProgress;

    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Preferred way to start remote episodes; STREAM until onStart reads the default play mode
     * from PodcastPreferences. Any mode other than STREAM makes startPlayback download a remote
     * episode instead of streaming it.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView statusText;
    private View buttonsView;
    /**
     * Static switch shared by all instances; when false the options menu hides download, cancel
     * and delete, and the context menu offers neither download-and-play nor download.
     */
    private static boolean canDownload = true;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Static helper consulted by isParentReachable.
     */
    private static ParentChecker themeHelper = new ParentChecker();

    /**
     * Bound to the looper of the thread that constructs the activity, so the delayed status
     * restore posted after a delete runs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Returns the cache service's state for filename unless that state is NONE or the service is
     * unbound, in which case defaultType is used. For example, while playing, an entry the cache
     * reports as DOWNLOADED is shown as DOWNLOADED, but an entry it reports as NONE is shown as
     * PLAYING.
     */
    private CacheItem.CacheState resolveStatus(String filename, CacheItem.CacheState defaultType) {
        CacheItem.CacheState result = CacheItem.CacheState.NONE;
        if (cacheService != null)
            result = cacheService.getType(filename);
        return result != CacheItem.CacheState.NONE ? result : defaultType;
    }

    // Tint for the controls; replaced by the toolbar theme's colour or the toolbar swatch
    private int toolbarTint = 0xDFFFFFFF;

    /**
     * Takes -1 to mean no tint was supplied: the tint is then read from the toolbar_theme
     * attribute, and if that attribute resolves to 0 the previous toolbarTint is kept. The chosen
     * colour is painted onto the play and pause icons and five text views, each looked up by id
     * and skipped when the layout lacks it.
     */
    private void applyToolbarColor(int newTint) {
        if (newTint == -1) {
            // No tint given: take it from the toolbar theme
            int toolbarThemeResId = ThemeUtils.getThemeAttr(this, R.attr
                    .toolbar_theme);
            if (toolbarThemeResId != 0)
                toolbarTint = ThemeUtils.getColor(ThemeUtils.resolveAttribute(this, toolbarThemeResId));
        } else
            toolbarTint = newTint;
        // SRC_IN keeps each icon's alpha but replaces its colour with the tint, so the icons match
        // the tinted text.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(toolbarTint);
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null)
            textView.setTextColor(toolbarTint);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(toolbarTint);
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null)
            textView.setTextColor(toolbarTint);
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null)
            textView.setTextColor(toolbarTint);
    }

    /**
     * Runs when the audio service binding completes; it reconciles this screen's playlist with the
     * one the service holds and then refreshes the menu and blinking state.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Bound to AudioService; get the service instance from the binder
            ServiceBinder binder = (ServiceBinder) service;
            // The binder hands the service over through a reference whose get can yield null;
            // nothing is marked bound in that case.
            audioService = (AudioService) binder.serviceRef.get();
            if (audioService != null) {
                serviceBound = true;
                // Runs before the playlists are reconciled, so it compares against the service's
                // old playlist; if that belongs elsewhere, ourFile is false and only the cached
                // position is shown.
                syncWithService();
                // Three outcomes: an empty service gets our playlist; an equal playlist is
                // replaced here by the service's instance so both share one current index and
                // state; a different playlist is replaced only when the service is not preparing,
                // playing or paused, so playback started elsewhere is left running.
                if (playlist != null) {
                    Playlist p = audioService.getPlaylist();
                    if (p == null  ||  p.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else {
                        if (playlist.isSameAs(p)) {
                            playlist = p;
                        } else if (p.state != AudioService.PlaybackState.Preparing  &&  p.state != AudioService.PlaybackState.Playing  &&  p.state != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                    // Rebuilds the options menu so onPrepareOptionsMenu recomputes the
                    // go-to-current-track item against the service now available.
                    supportInvalidateOptionsMenu();
                    // When the service is paused on the very item shown, the time should stay
                    // steady, so blinking stops.
                    if (audioService != null  &&  playlist.getCurrentIndex() == currentTrack) {
                        if (audioService.playbackState == AudioService.PlaybackState.Paused) {
                            AudioItem ai = playlist.getCurrentItem();
                            if (ai != null  &&  ai.matches(audioService.getCurrentItem()))
                                stopBlinking();
                        }
                    }
                } else {
                    // No playlist of our own yet: try to adopt the one the service holds.
                    Playlist p = audioService.getPlaylist();
                    if (p != null  &&  p.size() > 0  &&  audioService.getPlayerType() == 2) {
                        // See if the playlist belongs to this activity
                        String className = Podcast26916_Episode.this.getClass().getName();
                        // With no playlist of our own, the service's playlist is adopted only when
                        // it was made for player type 2 and its owner is this class. Ownership
                        // means the exact class name, or a class name containing classNameHint.
                        if (className.equals(p.className)  ||  className.contains(p.classNameHint)) {
                            // Is ours
                            playlist = p;
                            // Shows whichever track the service is positioned on.
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Drops the reference on an unexpected disconnect; serviceBindRequested is left as it is.
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Runs when the cache service binding completes; it points the service at this podcast's
        // cache file and refreshes status, position and menus for the shown episode.
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Bound to the cache service; get its instance from the binder
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            if (cacheService != null) {
                // The same file name is passed to saveCache in onStop and matched in the LOADED
                // broadcast, so all three must change together.
                cacheService.setCacheFile("Podcast26916_cache.dat");
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(currentTrack);
                    if (ai != null) {
                        updateStatusFor(ai.uri);
                        if (audioService != null) {
                            // If the service is on this very track its live position wins;
                            // otherwise the position the cache holds for the URI is shown.
                            boolean playingThis = playlist.isSameAs(audioService.getPlaylist())  &&  audioService.currentTrackIndex == currentTrack;
                            if (!playingThis) {
                                updateProgress(ai.uri);
                            }
                        } else
                            updateProgress(ai.uri);
                    }
                    // Menu visibility depends on cache state, which could not be read before this
                    // connection.
                    updateMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * The Blinker drives the timing; this runnable only flips the current-time text on each run
     * and does nothing until setCurrentTime has looked that view up.
     */
    private Blinker blinkTask = new Blinker(new Runnable() {
        public void run() {
            if (currentTimeText != null) {
                if (blinkState) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service once a second while it plays and reposts itself; it stops rescheduling
     * when playback pauses or stops, and moves the bar only when the service's playlist and index
     * are this screen's.
     */
    private Runnable seekUpdater = new Runnable() {
        public void run() {
            if (seekBar != null  &&  audioService != null  &&  (audioService.isPlaying()  ||  audioService.isPaused() )) {
                boolean ourPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                boolean ourFile = ourPlaylist  &&  audioService.currentTrackIndex == currentTrack;
                if (ourFile) {
                    int seek = audioService.getPosition();
                    // A position of 0 or less is shown as 0:00; positive positions go through
                    // TimeFormatter.formatTime.
                    if (seek > 0) {
                        seekBar.setProgress(seek);
                        setCurrentTime(TimeFormatter.formatTime(seek));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                // Loop if still playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            }
        }
    };

    /**
     * A reused activity receiving a new request: setIntent lets later getIntent calls in onStart
     * see it, the playlist is refreshed from the manager when it has one, and TRACK_INDEX (default
     * -1, meaning none) selects the episode.
     */
    protected void onNewIntent(Intent intent) {
        if (intent !=null) {
            setIntent(intent);
            Playlist p = Podcast26916_PlaylistManager.getPlaylist();
            if (p != null) {
                playlist = p;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }

    /**
     * Reported title, taken from the same string resource as the toolbar title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast26916_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Wires the play, pause and buttons views for taps and long presses (registerForContextMenu
     * makes a long press open onCreateContextMenu), resolves the podcast id and restores the saved
     * track index.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast26916_activity_title);

        // Views are found once and cached; updateControls repeats the same lazy lookup.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        // podcastId starts at -1 on each new instance, so this runs once per instance; AppInfo
        // maps the podcast's class name to its id.
        if (podcastId == -1) {
            podcastId = AppInfo.getAppId(this, "com.mivorio.dev628627.app685498.Podcast26916");
        }

        // Only the index is restored, not the playlist, so loadTrack here runs only if playlist is
        // already set; otherwise onStart loads currentTrack once it has fetched the playlist.
        if (savedInstanceState!=null) {
            currentTrack = savedInstanceState.getInt("Track");
            // Load track if we already have the playlist
            if (playlist!=null && currentTrack!=-1) loadTrack(currentTrack);
        }

        // Playlist present but no track yet?
        if (playlist!=null && currentTrack==-1) {
            // Load new "Podcast26916" playlist
            Intent intent = getIntent();
            // A playlist with nothing selected: take the track from the launching intent and
            // reload the playlist from the manager before loading it.
            if (intent!=null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast26916_PlaylistManager.getPlaylist();

                loadTrack(trackIndex);
            }
        }

        // Show ads
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyToolbarColor to take the tint from the toolbar theme; onToolbarSwatchReady
        // may apply a swatch tint later.
        applyToolbarColor(-1);
    }

    /**
     * Kept as fields so updateControls can switch the buttons container's click listener between
     * play and pause.
     */
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();

    /**
     * Skips an id already present so one option cannot appear twice in a context menu; every item
     * uses group 0 and order 0, so they keep insertion order.
     */
    private static void addMenuItem(ContextMenu menu, int id, int title) {
        // Add only if not already there
        if (menu.findItem(id)==null)
            menu.add(0, id, 0, title);
    }

    /**
     * Inflates the menu and keeps references to the go-to, download, cancel and delete items,
     * which onPrepareOptionsMenu, updateMenuItems and updateGotoItem later show or hide.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Tapping play starts the episode in the preferred mode and logs a Play event.
     */
    private final class PlayClickListener implements View.OnClickListener {
        public void onClick(View view) {
            startPlayback(playerType);
            getActivityTitleForAnalytics();
            Analytics.sendEvent("Podcast Episode", "Play", "Podcast26916");
        }
    }

    private final class PauseClickListener implements View.OnClickListener {
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Starts the shown episode. Local files and assets play straight away; live streams are
     * skipped; remote items play from cache when downloaded, otherwise stream when whichPlayer is
     * STREAM, or are downloaded with playback requested for any other mode. Each branch that plays
     * or downloads first stores the seek bar position in the cache under the item URI. Nothing
     * happens without a playlist or when currentTrack is not a valid index.
     */
    private void startPlayback(PlaybackMode whichPlayer) {
        if (playlist != null  &&  playlist.isValidIndex(currentTrack)) {
            // The service gets our playlist and player type 2 before the PLAY intent arrives, so
            // the intent's TRACK_INDEX refers to this playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);
            }

            AudioItem ai = playlist.getItem(currentTrack);
            if (ai != null) {
                if (ai.isLocalFile() || ai.isAsset()) {
                    // Play from local file
                    Intent startIntent = new Intent("com.mivorio.dev628627.app685498.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    startIntent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", currentTrack);
                    startIntent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);
                    // Get the current progress from seekbar
                    int pos = getSeekPosition();
                    startIntent.putExtra("com.mivorio.dev628627.app685498.extra.SEEK_TO", pos);
                    if (cacheService != null)
                        cacheService.putInt(ai.uri, pos);
                    showStatus(CacheItem.CacheState.PLAYING);
                    startAudioService(startIntent);
                } else if (!ai.type.isLiveStream()) {
                    if (ai.isRemote()) {
                        // Start according to player mode and type
                        // See if cached locally
                        if (cacheService != null) {
                            if (cacheService.isDownloaded(ai.uri)) {
                                // Play from cache
                                Intent startIntent = new Intent("com.mivorio.dev628627.app685498.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                startIntent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", currentTrack);
                                startIntent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);
                                int pos = getSeekPosition();
                                startIntent.putExtra("com.mivorio.dev628627.app685498.extra.SEEK_TO", pos);
                                cacheService.putInt(ai.uri, pos);
                                // If the service is already streaming this same file the label
                                // reads STREAMING, otherwise the cached copy is reported as
                                // PLAYING.
                                if (audioService != null  &&  isCurrentFile(audioService.getCurrentItem().uri)  &&  audioService.isStreaming())
                                    showStatus(CacheItem.CacheState.STREAMING);
                                else
                                    showStatus(CacheItem.CacheState.PLAYING);
                                startAudioService(startIntent);
                            } else {
                                // How to play it?
                                if (whichPlayer == PlaybackMode.STREAM) {
                                    // Stream it
                                    Intent startIntent = new Intent("com.mivorio.dev628627.app685498.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                    startIntent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", currentTrack);
                                    startIntent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);
                                    // Get the current progress from seekbar
                                    int pos = getSeekPosition();
                                    startIntent.putExtra("com.mivorio.dev628627.app685498.extra.SEEK_TO", pos);
                                    cacheService.putInt(ai.uri, pos);
                                    // Mirror of the cache branch: if the service is already
                                    // playing this file from cache, the label reads PLAYING rather
                                    // than STREAMING.
                                    if (audioService != null  &&  isCurrentFile(audioService.getCurrentItem().uri)  &&  audioService.isPlayingFromCache())
                                        showStatus(CacheItem.CacheState.PLAYING);
                                    else
                                        showStatus(CacheItem.CacheState.STREAMING);
                                    startAudioService(startIntent);
                                } else {
                                    // Download if allowed
                                    if (isDownloadable(ai.uri)) {
                                        String sourceUri = ai.uri;
                                        if (sourceUri != null  &&  sourceUri.length() > 0) {
                                            if (StorageUtils.isExternalStorageAvailable()) {
                                                int pos = getSeekPosition();
                                                cacheService.putInt(ai.uri, pos);

                                                // The final true is the same argument the
                                                // download-and-play context action passes, whose
                                                // intent fallback sets AUTOPLAY to true; a false
                                                // result is reported with a toast.
                                                boolean ok = cacheService.startDownload(sourceUri, false, true);
                                                if (!ok) {
                                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                                }
                                            } else {
                                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // Without the cache service a remote item can be neither checked nor
                            // streamed from here.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Pauses only when the service is on this screen's playlist and track, so the pause button
     * cannot affect another episode; the cache entry is marked PAUSED before the PAUSE action is
     * sent.
     */
    private void pausePlayback() {
        if (audioService != null  &&  playlist != null  &&  playlist.isSameAs(audioService.getPlaylist())  &&  audioService.currentTrackIndex == currentTrack) {
            if (cacheService != null)
                cacheService.putType(getCurrentFile(), CacheItem.CacheState.PAUSED);
            Intent startIntent = new Intent("com.mivorio.dev628627.app685498.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(startIntent);
        }
    }

    /**
     * Current bar value, or 0 when the layout has no bar; its scale is whatever max loadTrack,
     * syncWithService or updateProgress last set.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * startService keeps the service running beyond the binding; if not yet bound, binding with
     * the same intent makes onServiceConnected sync the UI, otherwise syncWithService is called
     * directly because no new connection callback will come.
     */
    private void startAudioService(Intent startIntent) {
        startService(startIntent);
        if (!serviceBound) {
            // Not bound
            serviceBindRequested = true;
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            syncWithService();
        }
    }

    /**
     * Shows the episode at index. An index with no item leaves everything, currentTrack included,
     * unchanged. Otherwise it fills title, position label, date, description, status, duration and
     * saved position, refreshes both menu updaters, matches the controls to the service's state
     * and logs a Show Track event.
     */
    private void loadTrack(int index) {
        if (playlist!=null) {
            AudioItem ai = playlist.getItem(index);
            if (ai!=null) {
                currentTrack = index;
                String title = ai.title;
                String description = ai.description;
                String date = "";
                // A parsable date becomes a relative span with minute resolution and abbreviated
                // units and month; an unparsable string is shown as given, and a missing date
                // hides the date view.
                if (ai.date!=null  &&  ai.date.length()>0) {
                    Date parsed = DateParser.parse(ai.date);
                    Date now = new Date();
                    if (parsed!=null)
                        date = DateUtils.getRelativeTimeSpanString(parsed.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    else
                        date = ai.date;
                }

                TextView view = (TextView) findViewById(R.id.title_text);
                if (view!=null)
                    view.setText(title);
                view = (TextView) findViewById(R.id.track_text);
                if (currentTrack!=-1  &&  playlist!=null) {
                    // Shown one-based: currentTrack 0 in a playlist of 12 is rendered through
                    // x_of_y with 1 and 12.
                    String trackString = getString(R.string.x_of_y, currentTrack+1, playlist.size());
                    if (view!=null) {
                        view.setText(trackString);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                }
                view = (TextView) findViewById(R.id.date_text);
                if (date!=null  &&  date.length()>0) {
                    if (view!=null) {
                        view.setText(date);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                }
                view = (TextView) findViewById(R.id.description_text);
                if (view!=null) {
                    // A null description falls back to the no_description string; an empty one is
                    // shown empty.
                    if (description!=null) {
                        view.setText(description);
                    }
                    else
                        view.setText(getString(R.string.no_description));
                }
                view = (TextView) findViewById(R.id.artist_heading);
                View line = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                // text is empty as assigned here, so the else branch runs and the artist heading,
                // divider and text are hidden.
                CharSequence text = "";

                if (text.length()>0) {
                    if (view!=null)
                        view.setVisibility(View.VISIBLE);
                    if (line!=null)
                        line.setVisibility(View.VISIBLE);
                    if (artistText!=null) {
                        artistText.setText(text);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                updateStatusFor(ai.uri);
                // A duration of 0 or less leaves the total time and bar max as they were;
                // otherwise the max becomes 1000 × duration, so 125 gives 125000.
                if (ai.duration>0) {
                    setTotalTime(TimeFormatter.formatDuration(ai.duration));
                    if (getSeekBar()!=null)
                        seekBar.setMax(1000 * ai.duration);
                }
                // Runs after the max is set; it also raises the max if the saved position exceeds
                // it.
                updateProgress(ai.uri);

                updateGotoItem();
                updateMenuItems();

                // With a bound service the controls and status follow its state; these branches
                // match the STATE_CHANGED handling in AudioServiceReceiver, so a change to one
                // belongs in both.
                if (audioService!=null) {
                    // isPlaying is used as is, so the pause button shows whenever the service
                    // plays anything, not only this track.
                    updateControls(audioService.isPlaying());

                    AudioService.PlaybackState state = audioService.getState();

                    if (state == AudioService.PlaybackState.Playing) {
                        syncWithService();
                        startBlinking();
                        // Playing: sync the position, blink the time and show the cache state when
                        // known, else PLAYING.
                        showStatus(resolveStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        showStatus(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlinking();
                        showStatus(resolveStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            ai = playlist.getItem(currentTrack);
                            if (ai != null) {
                                if (ai.isRemote()) {
                                    // Need caching
                                    if (cacheService != null) {
                                        if (!cacheService.isDownloaded(ai.uri)) {
                                            // Not downloaded
                                            setStatusText(getString(R.string.buffering));
                                        }
                                    } else
                                        setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

                getActivityTitleForAnalytics();
                // The category includes the app name looked up from podcastId; the action names
                // the shown episode's title.
                Analytics.sendEvent("Podcast (" + AppInfo.getAppName(this, podcastId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * Empty when there is no playlist or no item at currentTrack, so nothing matches it.
     */
    private String getCurrentFile() {
        AudioItem ai = playlist != null ? playlist.getItem(currentTrack) : null;
        return ai != null ? ai.uri : "";
    }

    /**
     * Null or empty never matches, which keeps a broadcast without a file from matching the empty
     * string getCurrentFile returns when no track is shown.
     */
    private boolean isCurrentFile(String filename) {
        return filename != null && filename.length() > 0 && filename.equals(getCurrentFile());
    }

    /**
     * True when the service's playlist is ours and its index is the shown track, regardless of
     * playback state; callers combine it with isPlaying or isPaused.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrack;
    }

    /**
     * True when the service holds this screen's playlist, on any track; stop, rewind and
     * track-change handling require it.
     */
    private boolean isPlaylistActive() {
        return audioService!=null  &&  playlist!=null  &&  playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * False without a cache service; otherwise true unless the URI is queued, downloading,
     * downloaded or playing. A CANCELLED or ERROR entry can therefore be downloaded again.
     */
    private boolean isDownloadable(String sourceUri) {
        boolean result = false;
        if (cacheService !=null) {
            CacheItem.CacheState type = cacheService.getType(sourceUri);
            if (type != CacheItem.CacheState.QUEUED  &&  type != CacheItem.CacheState.DOWNLOADING  &&  type != CacheItem.CacheState.DOWNLOADED  &&  type != CacheItem.CacheState.PLAYING)
                result = true;
        }
        return result;
    }

    /**
     * True while a download for the URI is queued or running; drives the cancel options.
     */
    private boolean isQueued(String sourceUri) {
        boolean result = false;
        if (cacheService !=null) {
            CacheItem.CacheState type = cacheService.getType(sourceUri);
            result = type == CacheItem.CacheState.QUEUED || type == CacheItem.CacheState.DOWNLOADING;
        }
        return result;
    }

    @Override
    protected void setContentView() {
        // Layout supplied through the base activity's setContentView hook.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Needs currentTimeText, which setCurrentTime looks up, so blinking cannot start before some
     * time has been shown; the text is made visible so each cycle begins from the shown state.
     */
    private void startBlinking() {
        if (blinkTask!=null  &&  currentTimeText!=null) {
            blinkTask.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking() {
        if (blinkTask!=null)
            blinkTask.stop();
    }

    /**
     * Refreshes the bar, time labels, seek listener and controls from the service. When the
     * service is prepared on this track, max and position come from it and the seekUpdater loop
     * starts if it plays; otherwise the bar shows the position the cache holds for the shown item.
     * It returns early with no bar or no service, so the call at the end of onStart normally does
     * nothing and onServiceConnected calls it again.
     */
    private void syncWithService() {
        // Looked up afresh on each call rather than through getSeekBar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar==null  || audioService ==null) return;
        // Get current position
        boolean ourPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
        boolean ourFile = ourPlaylist  &&  audioService.currentTrackIndex == currentTrack;

        if (audioService.isPrepared()  &&  ourFile) {
            // The service's duration replaces the max loadTrack set, so the bar matches the
            // player's own position units.
            seekBar.setMax(audioService.getDuration());
            int currentPos = audioService.getPosition();
            if (currentPos>0) {
                seekBar.setProgress(currentPos);
                setCurrentTime(TimeFormatter.formatTime(currentPos));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int totalTime = audioService.getDuration();
            if (totalTime>0)
                setTotalTime(TimeFormatter.formatTime(totalTime));
            else
                setTotalTime("0:00");

            // Loop if still playing
            if (audioService.isPlaying())
                seekBar.postDelayed(seekUpdater, 1000);
        } else {
            AudioItem item = null;
            if (playlist!=null) {
                AudioItem ai = playlist.getItem(currentTrack);
                if (ai != null) {
                    item = ai;
                }
            }
            if (cacheService!=null  &&  item!=null) {
                int progress = cacheService.getCount(item.uri);
                if (progress>0) {
                    // The max only grows here, so a saved position beyond a stale max still fits.
                    if (seekBar.getMax() < progress)
                        seekBar.setMax(progress);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }

        // A new listener is installed on each sync. A user drag seeks the service only when it is
        // on this track, but the position is shown and saved to the cache either way, so a later
        // play starts there.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService !=null) {
                    boolean ourPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                    boolean ourFile = ourPlaylist  &&  audioService.currentTrackIndex == currentTrack;
                    if (ourFile) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.formatTime(progress));
                    if (cacheService !=null)
                        cacheService.putInt(getCurrentFile(), progress);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Pause is shown only if the service is playing this very track.
        updateControls(audioService.isPlaying() && ourFile);
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its own label.
     */
    private void showStatus(CacheItem.CacheState type) {
        if (statusText==null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText!=null) {
            if (type == CacheItem.CacheState.STOPPED  ||  type == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else
                statusText.setText(type.getLabel(this));
        }
    }

    private void setStatusText(String msg) {
        if (statusText==null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText!=null)
            statusText.setText(msg);
    }

    /**
     * Shows exactly one of play and pause, and makes a tap on the buttons container do what the
     * visible button does.
     */
    private void updateControls(boolean playing) {
        if (playButton==null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton==null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView==null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView!=null)
            buttonsView.setOnClickListener(playing ? pauseListener : playListener);
        if (playButton!=null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton!=null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    private void setTotalTime(String timeString) {
        if (totalTimeText==null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText!=null)
            totalTimeText.setText(timeString);
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeText==null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText!=null)
            currentTimeText.setText(timeString);
    }

    /**
     * Zeroes the bar and time text without touching the position held in the cache.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);
        // Only the index is saved; the playlist is fetched again in onStart.
        outState.putInt("Track", currentTrack);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Fetches the playlist if needed and shows currentTrack or the intent's TRACK_INDEX, reads the
     * play mode preference, binds both services and registers the receivers, each at most once per
     * start, then syncs the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (playlist==null) {
            // Load new Podcast26916 playlist
            playlist = Podcast26916_PlaylistManager.getPlaylist();

            playlist = Podcast26916_PlaylistManager.getPlaylist();
        }

        if (playlist!=null) {
            if (currentTrack!=-1) {
                loadTrack(currentTrack);
            } else {
                // See if we've been asked for a track
                Intent intent = getIntent();
                if (intent!=null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex!=-1) {
                        loadTrack(trackIndex);
                    }
                }
            }
        }

        // Get configuration
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to AudioService
        if (!serviceBound  &&  !serviceBindRequested) {
            // Marked before bindService so a second onStart before the connection arrives does not
            // bind twice.
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev628627.app685498.audio.action.START", null, getApplicationContext(), AudioService.class);
            // The same player type 2 used by the play requests and playlists this screen sends.
            intent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to AudioCacheService
        if (!cacheBound  &&  !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receivers
        if (audioReceiver ==null) {
            // Receivers are created and registered once per start and unregistered in onStop,
            // which nulls them so the next start registers again. NOW_PLAYING_TEXT_CHANGED is
            // accepted here but ignored by the handler.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628627.app685498.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev628627.app685498.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev628627.app685498.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev628627.app685498.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev628627.app685498.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerAppReceiver(audioReceiver, intentFilter);
        }
        if (fileDownloaderReceiver ==null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628627.app685498.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev628627.app685498.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev628627.app685498.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev628627.app685498.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                registerAppReceiver(fileDownloaderReceiver, intentFilter);
        }
        if (cacheReceiver ==null) {
            // LOADED is matched in the handler against this podcast's cache file name.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628627.app685498.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.ERROR");
            intentFilter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                registerAppReceiver(cacheReceiver, intentFilter);
        }

        // Update controls
        syncWithService();
    }

    /**
     * Persists the cache, releases both bindings and all receivers, and forgets cached views so
     * they are looked up again later.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save cache
        if (cacheService !=null) {
            // Saved under the same name set in the cache connection; when the service is not
            // bound, a SAVE_CACHE intent with that name asks it to save instead.
            cacheService.saveCache("Podcast26916_cache.dat");
        } else {
            Intent intent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev628627.app685498.extra.FILENAME", "Podcast26916_cache.dat");
            startService(intent);
        }

        // Unbind from AudioService and AudioCacheService
        if (serviceBound) {
            // Flags and reference are reset together so onStart binds again; the service reference
            // cannot be used after this point.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        // Unregister receivers
        if (audioReceiver !=null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (fileDownloaderReceiver !=null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (cacheReceiver !=null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropped so getSeekBar, showStatus and syncWithService find the views afresh.
        statusText = null;
        seekBar = null;
    }

    /**
     * Shows the cache state for filename; does nothing while the cache service is unbound.
     */
    private void updateStatusFor(String filename) {
        if (cacheService !=null)
            showStatus(cacheService.getType(filename));
    }

    /**
     * Moves the bar to the cache's count for filename when it is positive, raising the max if
     * needed; a count of zero leaves the bar as it is.
     */
    private void updateProgress(String filename) {
        if (cacheService!=null) {
            int y = cacheService.getCount(filename);
            if (y>0  &&  getSeekBar()!=null) {
                if (seekBar.getMax() < y)
                    seekBar.setMax(y);
                seekBar.setProgress(y);
                setCurrentTime(TimeFormatter.formatTime(y));
            }
        }
    }

    /**
     * Recomputes download, cancel and delete visibility for the shown episode and invalidates the
     * menu only when something changed. A remote episode that is downloading hides download, shows
     * cancel and hides delete; without cache or playlist all three are hidden. Here cancel needs
     * DOWNLOADING, while onPrepareOptionsMenu also shows it for QUEUED.
     */
    private void updateMenuItems() {
        boolean bInvalidate = false;

        if (cacheService !=null  &&  playlist!=null) {
            String file = getCurrentFile();

            AudioItem ai = playlist.getItem(currentTrack);
            // bHasFile means a remote episode with no downloaded copy yet.
            boolean bHasFile = ai!=null && ai.isRemote() && !cacheService.isDownloaded(file);
            if (downloadItem !=null) {
                boolean enabled = bHasFile && isDownloadable(file);
                if (downloadItem.isVisible() != enabled) {
                    downloadItem.setVisible(enabled);
                    bInvalidate = true;
                }
            }
            if (cancelDownloadItem !=null) {
                boolean enabled = bHasFile && cacheService.getType(file) == CacheItem.CacheState.DOWNLOADING;
                if (cancelDownloadItem.isVisible() != enabled) {
                    cancelDownloadItem.setVisible(enabled);
                    bInvalidate = true;
                }
            }
            if (deleteItem !=null) {
                boolean enabled = ai!=null && ai.isRemote()  &&  cacheService.isDownloaded(getCurrentFile());
                if (deleteItem.isVisible() != enabled) {
                    deleteItem.setVisible(enabled);
                    bInvalidate = true;
                }
            }
        } else {
            if (downloadItem !=null  &&  downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                bInvalidate = true;
            }
            if (cancelDownloadItem !=null  &&  cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                bInvalidate = true;
            }
            if (deleteItem !=null  &&  deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                bInvalidate = true;
            }
        }

        if (bInvalidate)
            supportInvalidateOptionsMenu();
    }

    /**
     * Shows go-to-current-track when the service is on our playlist at a different index than the
     * one shown, for example service on track 5 while track 3 is shown; the menu is rebuilt only
     * when visibility changes.
     */
    private void updateGotoItem() {
        if (gotoTrackItem !=null) {
            boolean enabled = gotoTrackItem.isVisible();
            boolean visible = audioService!=null && currentTrack!=-1 && isPlaylistActive() && !(playlist!=null && playlist.getCurrentIndex()==currentTrack);
            // Update only on change
            if (enabled != visible) {
                gotoTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputed each time the menu is prepared. The local currentTrack is the playlist's current
     * index and is compared with the field through this.currentTrack. With canDownload false, or
     * without cache or playlist, download, cancel and delete are hidden.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem !=null) {
            if (playlist!=null  &&  audioService!=null) {
                boolean ourPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(ourPlaylist && currentTrack!=-1 && currentTrack!=this.currentTrack);
            } else
                gotoTrackItem.setVisible(false);
        }

        if (canDownload) {
            if (cacheService !=null  &&  playlist!=null) {
                String file = getCurrentFile();

                AudioItem ai = playlist.getItem(currentTrack);
                boolean bHasFile = ai!=null && ai.isRemote() && !cacheService.isDownloaded(file);
                if (downloadItem!=null)
                    downloadItem.setVisible(bHasFile && isDownloadable(file));
                if (cancelDownloadItem!=null)
                    cancelDownloadItem.setVisible(bHasFile && isQueued(file));
                if (deleteItem!=null)
                    deleteItem.setVisible(ai!=null && ai.isRemote() && cacheService.isDownloaded(getCurrentFile()));
            } else {
                if (downloadItem!=null)
                    downloadItem.setVisible(false);
                if (cancelDownloadItem!=null)
                    cancelDownloadItem.setVisible(false);
                if (deleteItem!=null)
                    deleteItem.setVisible(false);
            }
        } else {
            if (downloadItem!=null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem!=null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem!=null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.preferences:
                Intent pref = new Intent(this, PodcastPreferences.class);
                startActivity(pref);
                break;
            // Jumps the screen to the playlist's current index; -1 means nothing is current and a
            // toast says so.
            case R.id.goto_current_track:
                if (playlist!=null) {
                    int curTrack = playlist.getCurrentIndex();
                    if (curTrack!=-1)
                        loadTrack(curTrack);
                    else
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // Seeks the service to the start and zeroes the cached position of the playlist's
            // current item, which may differ from the shown one; the bar resets only if the
            // service is on the shown track.
            case R.id.rewind:
                if (isPlaylistActive())  {
                    audioService.seekTo(0);
                    if (cacheService !=null  &&  playlist!=null) {
                        AudioItem ai = playlist.getCurrentItem();
                        if (ai != null) {
                            cacheService.putInt(ai.uri, 0);
                        }
                    }
                    if (getSeekBar() != null  &&  isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            // Stop is sent only when the service holds this screen's playlist.
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent startIntent = new Intent("com.mivorio.dev628627.app685498.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(startIntent);
                }
                break;
            // Builds "title (artist, album, date) uri" from whichever parts exist, or uses the
            // activity title when there is no playlist. For example artist "A", no album and an
            // unparsable date give "T (A) uri". A playlist with no item at currentTrack leaves the
            // text empty.
            case R.id.share: {
                // Share podcast
                String what = "";
                String podcastName = getTitle().toString();
                if (playlist!=null) {
                    AudioItem ai = playlist.getItem(currentTrack);
                    if (ai!=null) {
                        String title = ai.title;
                        String artist = ai.artist;
                        String album = ai.album;
                        String published = ai.date;
                        boolean bArtist = artist != null && artist.length() > 0, bAlbum = album != null && album.length() > 0, bPublished = published != null && published.length() > 0;
                        if (bArtist || bAlbum || bPublished) {
                            String titleandinfo = title + " (";
                            if (bArtist) {
                                titleandinfo = titleandinfo + artist;
                                if (bAlbum)
                                    titleandinfo = titleandinfo + ", " + album;
                                if (bPublished) {
                                    Date date = DateParser.parse(published);
                                    if (date != null)
                                        titleandinfo = titleandinfo + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (bAlbum) {
                                titleandinfo = titleandinfo + album;
                                if (bPublished) {
                                    Date date = DateParser.parse(published);
                                    if (date != null)
                                        titleandinfo = titleandinfo + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (bPublished) {
                                Date date = DateParser.parse(published);
                                if (date != null)
                                    titleandinfo = titleandinfo + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                            title = titleandinfo + ")";
                        }
                        what = title + " " + ai.uri;
                    }
                } else {
                    what = podcastName;
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, what));
                startActivity(shareIntent);
                break;
            }
            // Downloads without playback, through the bound service or a DOWNLOAD intent with
            // AUTOPLAY false.
            case R.id.download:
                // Download only
                if (cacheService !=null)
                    cacheService.startDownload(getCurrentFile(), false, false);
                else {
                    Intent intent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            // Cancel works only while the cache service is bound; there is no intent fallback
            // here.
            case R.id.cancel_download:
                // Cancel download
                if (cacheService !=null)
                    cacheService.cancelDownload(getCurrentFile());
                break;
            // Deletes through the bound service or a DELETE intent; the DELETED broadcast then
            // updates the status.
            case R.id.delete:
                if (cacheService !=null)
                    cacheService.deleteItem(getCurrentFile());
                else {
                    Intent intent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Builds the long-press menu from the shown episode's cache and playback state; ids 11 to 19
     * are handled in onContextItemSelected. Without cache service or playlist only the header is
     * set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu!=null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (cacheService !=null  &&  playlist!=null) {
                // Add the option to play and/or download
                AudioItem ai = playlist.getItem(currentTrack);
                boolean bHasFile = ai!=null && ai.isRemote() && !cacheService.isDownloaded(getCurrentFile());
                // Remote and not downloaded: offer download choices, cancel, stream, pause and
                // stop as the current states allow.
                if (bHasFile) {
                    if (canDownload && isDownloadable(getCurrentFile())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                    if (isQueued(getCurrentFile())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    boolean bResult = true;
                    String sourceUri = getCurrentFile();
                    if (cacheService !=null) {
                        CacheItem.CacheState type = cacheService.getType(sourceUri);
                        // Stream is offered only when the item is not already streaming,
                        // downloading, downloaded, playing or paused.
                        if (type == CacheItem.CacheState.STREAMING  ||  type == CacheItem.CacheState.DOWNLOADING  ||  type == CacheItem.CacheState.DOWNLOADED  ||  type == CacheItem.CacheState.PLAYING || type == CacheItem.CacheState.PAUSED)
                            bResult = false;
                    }
                    if (bResult) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                    if (isCurrentTrackPlaying()  &&  audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying()  &&  (audioService.isPlaying()  ||  audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    // Downloaded or local items: play unless this track is already playing, plus
                    // pause and stop where they apply.
                    if (audioService!=null) {
                        if (!isCurrentTrackPlaying()  ||  !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrackPlaying()  &&  audioService.isPlaying()) {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
                        if (isCurrentTrackPlaying()  &&  (audioService.isPlaying()  ||  audioService.isPaused())) {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    } else {
                        // With no service, isCurrentTrackPlaying is false, so the condition
                        // short-circuits and play is added without touching audioService.
                        if (!isCurrentTrackPlaying()  ||  !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    }
                }
                // Rewind needs a bar position above zero.
                if (seekBar!=null) {
                    if (seekBar.getProgress() > 0) {
                        addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                    }
                }
                // Delete is allowed only if has local file
                if (cacheService.isDownloaded(getCurrentFile()))
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Maps the context ids: 14 streams regardless of preference, 15 plays in the preferred mode,
     * 16 pauses, 17 stops, 18 rewinds, 19 deletes, 11 downloads and plays, 12 only downloads and
     * 13 cancels.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case 14:
                // Stream
                startPlayback(PlaybackMode.STREAM);
                getActivityTitleForAnalytics();
                Analytics.sendEvent("Podcast Episode", "Play", "Podcast26916");
                break;
            case 15:
                // Play using the default play mode
                startPlayback(playerType);
                getActivityTitleForAnalytics();
                Analytics.sendEvent("Podcast Episode", "Play", "Podcast26916");
                break;
            case 16:
                // Pause playback
                if (isCurrentTrackPlaying())
                    pausePlayback();
                break;
            case 17:
                // Stop playback
                if (isPlaylistActive()) {
                    Intent startIntent = new Intent("com.mivorio.dev628627.app685498.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(startIntent);
                }
                break;
            case 18:
                // Same steps as the rewind options item.
                if (isPlaylistActive())  {
                    audioService.seekTo(0);
                    if (cacheService !=null  &&  playlist!=null) {
                        AudioItem ai = playlist.getCurrentItem();
                        if (ai != null) {
                            cacheService.putInt(ai.uri, 0);
                        }
                    }
                    if (getSeekBar() != null  &&  isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            case 19:
                // Delete file
                if (cacheService !=null)
                    cacheService.deleteItem(getCurrentFile());
                else {
                    Intent intent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                break;
            case 11:
                // Download and play
                if (cacheService !=null)
                    cacheService.startDownload(getCurrentFile(), false, true);
                else {
                    Intent intent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", true);
                    startService(intent);
                }
                getActivityTitleForAnalytics();
                Analytics.sendEvent("Podcast Episode", "Play", "Podcast26916");
                break;
            case 12:
                // Download
                if (cacheService !=null)
                    cacheService.startDownload(getCurrentFile(), false, false);
                else {
                    Intent intent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case 13:
                // Cancel
                if (cacheService !=null)
                    cacheService.cancelDownload(getCurrentFile());
                break;
            default:
                result = super.onContextItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Reacts to audio service broadcasts while started: STATE_CHANGED updates controls and status
     * for the shown episode, POSITION_CHANGED moves the bar and saves the position, TRACK_CHANGED
     * follows the service to a new track, and ERROR shows an error status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev628627.app685498.broadcast.STATE_CHANGED".equals(action)) {
                // Get the state, player type and item
                String state = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev628627.app685498.extra.CURRENT_ITEM");

                // Not ours when the player type is not 2, no item came, the playlist's current
                // index is not the shown track, or the item differs from the playlist's current
                // one; the screen then shows stopped controls with a blinking time.
                if (playerType != 2  ||  playlist==null  ||  item ==null  ||  playlist.getCurrentIndex()!=currentTrack  ||  !item.matches(playlist.getCurrentItem())) {
                    // This is not for the shown episode
                    resetSeekBar();
                    updateControls(false);
                    startBlinking();
                } else {
                    // Enum.valueOf needs the exact constant name; a null or unknown STATE extra
                    // throws.
                    AudioService.PlaybackState pstate = AudioService.PlaybackState.valueOf(state);
                    updateControls(pstate == AudioService.PlaybackState.Playing);

                    if (pstate == AudioService.PlaybackState.Playing) {
                        syncWithService();
                        startBlinking();
                        showStatus(resolveStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
                    } else if (pstate == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        showStatus(CacheItem.CacheState.PAUSED);
                    } else if (pstate == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlinking();
                        showStatus(resolveStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
                    } else if (pstate == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(currentTrack);
                            if (ai != null) {
                                if (ai.isRemote()) {
                                    // Need caching
                                    if (cacheService != null) {
                                        if (!cacheService.isDownloaded(ai.uri)) {
                                            // Not downloaded
                                            setStatusText(getString(R.string.buffering));
                                        }
                                    } else
                                        setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // Once playing starts, the go-to item may need hiding or showing.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
                        updateGotoItem();
                }
            } else if ("com.mivorio.dev628627.app685498.broadcast.POSITION_CHANGED".equals(action)) {
                // FILE carries the URI; the position defaults to 0 when absent.
                String file = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FILE");

                // See if it's ours
                if (isCurrentFile(file)) {
                    // It's ours so update progress
                    int progress = intent.getIntExtra("com.mivorio.dev628627.app685498.extra.SEEK_POSITION", 0);
                    if (getSeekBar()!=null) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    }

                    // Update cache
                    if (cacheService !=null)
                        cacheService.putInt(file, progress);
                }
            } else if ("com.mivorio.dev628627.app685498.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev628627.app685498.broadcast.TRACK_CHANGED".equals(action)) {
                // Loads the service's new track only when it plays our playlist and the index
                // differs from the shown one.
                int index = intent.getIntExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", -1);
                if (index!=currentTrack  &&  isPlaylistActive()) {
                    loadTrack(index);
                }
            } else if ("com.mivorio.dev628627.app685498.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the audio service is bound.
                if (audioService !=null)
                    showStatus(CacheItem.CacheState.ERROR);
            }
        }
    }

    /**
     * Tracks downloads of the shown episode: progress text and bar, cancellation and errors, each
     * followed by a menu refresh. Broadcasts for other URIs are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev628627.app685498.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
                if (fromUri != null  &&  fromUri.length() > 0  &&  fromUri.equals(getCurrentFile())) {
                    long progress = intent.getLongExtra("com.mivorio.dev628627.app685498.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev628627.app685498.extra.TOTAL_BYTES", 0);
                    // With a known total the text shows progress of total and the bar uses scaled
                    // values, hiding once scaled progress reaches scaled total; an unknown total
                    // of 0 shows only the bytes so far.
                    if (total > 0) {
                        setStatusText(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // The byte counts are longs; TimeFormatter.scaleBytes reduces them to the
                        // ints a ProgressBar takes.
                        int iProgress = TimeFormatter.scaleBytes(progress);
                        int iTotal = TimeFormatter.scaleBytes(total);
                        if (downloadProgress==null)
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgress!=null) {
                            downloadProgress.setMax(iTotal);
                            downloadProgress.setProgress(iProgress);
                            downloadProgress.setVisibility(iProgress < iTotal ? View.VISIBLE : View.GONE);
                        }
                    } else
                        setStatusText(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev628627.app685498.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
                if (fromUri != null  &&  fromUri.length() > 0  &&  fromUri.equals(getCurrentFile())) {
                    showStatus(CacheItem.CacheState.CANCELLED);
                    if (downloadProgress==null)
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    if (downloadProgress!=null)
                        downloadProgress.setVisibility(View.GONE);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev628627.app685498.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
                if (fromUri != null  &&  fromUri.length() > 0  &&  fromUri.equals(getCurrentFile())) {
                    // A non-empty message is shown in the error_message format; otherwise the
                    // generic ERROR label appears.
                    String errorMsg = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.ERROR_MESSAGE");
                    if (errorMsg != null  &&  errorMsg.length()>0) {
                        setStatusText(context.getString(R.string.error_message, errorMsg));
                    } else
                        showStatus(CacheItem.CacheState.ERROR);

                    if (downloadProgress==null)
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    if (downloadProgress!=null)
                        downloadProgress.setVisibility(View.GONE);
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts about the shown episode: refreshes menus on load and
     * download start, finishes downloads and optionally starts playback, and reports deletion,
     * cancellation, errors and status changes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FILENAME");
                // Only this podcast's cache file counts.
                if (filename != null  &&  filename.equals("Podcast26916_cache.dat")) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
                if (fromUri != null  &&  fromUri.length() > 0  &&  fromUri.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.DOWNLOADED".equals(action)  ||  "com.mivorio.dev628627.app685498.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
                if (fromUri != null  &&  fromUri.length() > 0  &&  fromUri.equals(getCurrentFile())) {
                    if (downloadProgress == null)
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateMenuItems();
                    // AUTOPLAY true means playback was requested with the download; false just
                    // records the file as downloaded.
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        // Start service to start playback
                        Intent startIntent = new Intent("com.mivorio.dev628627.app685498.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        showStatus(CacheItem.CacheState.PLAYING);
                        if (fromUri!=null  &&  cacheService !=null  &&  playlist!=null) {
                            // -1 means the service is not on this track, so only the state is
                            // stored and the saved position kept; otherwise the live position is
                            // stored with the state.
                            int progress = -1;
                            if (isCurrentTrackPlaying())
                                progress = audioService.getPosition();
                            if (progress != -1)
                                cacheService.putItemWithType(fromUri, progress, CacheItem.CacheState.PLAYING);
                            else
                                cacheService.putType(fromUri, CacheItem.CacheState.PLAYING);
                        }
                        startIntent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", currentTrack);
                        startIntent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);
                        startIntent.putExtra("com.mivorio.dev628627.app685498.extra.SEEK_TO", getSeekPosition());
                        // As in startPlayback, the service gets our playlist and type 2 before the
                        // PLAY intent.
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                        }
                        startAudioService(startIntent);
                    } else {
                        showStatus(CacheItem.CacheState.DOWNLOADED);
                        if (fromUri!=null  &&  cacheService !=null  &&  playlist!=null) {
                            int progress = -1;
                            if (isCurrentTrackPlaying())
                                progress = audioService.getPosition();
                            if (progress != -1)
                                cacheService.putItemWithType(fromUri, progress, CacheItem.CacheState.DOWNLOADED);
                            else
                                cacheService.putType(fromUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.DELETED".equals(action)) {
                // Shows a deleted message, then after 4500 ms replaces it with the playback state,
                // or the cache state when the service is idle or unbound, and refreshes the menus;
                // a toast confirms the deletion.
                String fromUri = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
                if (fromUri != null  &&  fromUri.length() > 0  &&  fromUri.equals(getCurrentFile())) {
                    setStatusText(context.getString(R.string.status_deleted));

                    if (handler != null)
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying())
                                        showStatus(CacheItem.CacheState.PLAYING);
                                    else if (audioService.isPaused())
                                        showStatus(CacheItem.CacheState.PAUSED);
                                    else if (cacheService != null)
                                        showStatus(cacheService.getType(getCurrentFile()));
                                } else if (cacheService != null)
                                    showStatus(cacheService.getType(getCurrentFile()));
                                updateMenuItems();
                            }
                        }, 4500);
                    Toast.makeText(Podcast26916_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
                if (fromUri != null  &&  fromUri.length() > 0  &&  fromUri.equals(getCurrentFile())) {
                    showStatus(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.ERROR".equals(action)) {
                // This action carries the URI in the FILE extra rather than FROM_URI.
                String fromUri = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FILE");
                if (fromUri != null  &&  fromUri.length() > 0  &&  fromUri.equals(getCurrentFile())) {
                    String errorMsg = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.ERROR_MESSAGE");
                    if (errorMsg != null  &&  errorMsg.length()>0) {
                        setStatusText(context.getString(R.string.error_message, errorMsg));
                    } else
                        showStatus(CacheItem.CacheState.ERROR);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FILE");
                if (file != null  &&  file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        String statusString = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.STATUS");
                        if (statusString != null) {
                            // STATUS must be an exact CacheState constant name, or valueOf throws.
                            CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);

                            // Update status panel
                            showStatus(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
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
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Tells the base activity not to handle custom window colours for this screen.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Colours the controls and header with the swatch background unless it is -1, then applies the
     * tint; a tint of -1 makes applyToolbarColor use the theme's tint instead.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int tint) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);

            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyToolbarColor(tint);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is decided by the static ParentChecker with the "material"
        // argument.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        // finish is called before the default back handling runs.
        finish();
        super.onBackPressed();
    }
}
