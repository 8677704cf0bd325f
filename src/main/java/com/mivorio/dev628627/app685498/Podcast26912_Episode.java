/*
 * Shows one episode of a podcast playlist, with its title, date, description and position, and
 * lets the user play, pause, stream, download, cancel, delete, rewind and share it. Playback runs
 * in AudioService and downloads in AudioCacheService. onStart binds both services and registers
 * three broadcast receivers, and onStop saves the cache file, unbinds and unregisters, so the
 * service-driven UI updates only happen between those two calls. Commands are either direct calls
 * on a bound service or, while a binding is missing, startService intents carrying the matching
 * action. Replies come back as broadcasts, and the receivers act on one only when its file matches
 * getCurrentFileUrl() or its track matches currentIndex, the index this screen shows.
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

import com.mivorio.dev628627.app685498.AudioService.PlaybackState;
import com.mivorio.dev628627.app685498.CacheItem.CacheState;

import java.util.Date;

public class Podcast26912_Episode extends MivorioActivity {

    /**
     * Stays -1 until onCreate looks up the app id by qualified name. showTrack uses it to put the
     * app name into the analytics category.
     */
    int podcastId = -1;

    /**
     * Index into playlist of the item on screen, or -1 before any item is shown. Only showTrack
     * and the saved "Track" value set it, and most checks compare it with the service's
     * currentTrackIndex to tell whether live playback concerns this item.
     */
    private int currentIndex = -1;

    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with an icon. When false,
     * it removes the item from the menu.
     */
    private boolean showShareItem = true;
    /**
     * Static, so its value is shared by every instance of this screen. It gates the download
     * entries in both the context menu and onPrepareOptionsMenu.
     */
    private static boolean downloadEnabled = true;

    /**
     * Mode used by the play button and by the "Play" context item. onStart overwrites it with
     * PodcastPreferences.getDefaultPlayMode, so STREAM applies only until the first onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * Taken from Podcast26912_PlaylistManager, or adopted from the service when the service
     * already holds the same or a matching playlist.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCache;
    /**
     * A Bound flag turns true in onServiceConnected. A Binding flag is set just before
     * bindService, so a second onStart does not bind again while the first request is still
     * pending. onStop clears both flags of a pair when it unbinds.
     */
    private boolean audioServiceBound;
    private boolean audioServiceBinding;
    private boolean audioCacheBound;
    private boolean audioCacheBinding;

    /**
     * Static checker shared by all instances; isParentReachable asks it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentLinkChecker = new MivorioActivity.ParentChecker();

    /**
     * Looked up lazily, and set back to null in onStop. progressUpdater tests seekBar for null, so
     * the one-second loop stops reposting after the screen stops.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private View buttonsLayout;
    private ProgressBar downloadProgress;

    /**
     * These are captured in onCreateOptionsMenu and stay null until the menu exists, which is why
     * every visibility update checks them first.
     */
    private MenuItem goToCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Each receiver is non-null exactly while it is registered. onStart creates and registers one
     * only when its field is null, and onStop unregisters it and nulls the field.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_episode_main);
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
            // Whether the parent screen can be reached is left to the shared static checker,
            // queried with the key "material".
            return parentLinkChecker.isReachable(this, "material");
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        public String[] getParentClassNamesArray() {
            // The parent activity class names come from a string-array resource rather than from
            // code.
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return getString(R.string.Podcast26912_activity_title);
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            // Same category string that the play paths pass to Analytics.sendEvent.
            return "Podcast Episode";
        }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

            // The toolbar title is a fixed string resource. The episode title goes into title_text
            // in showTrack.
            setToolbarTitle(R.string.Podcast26912_activity_title);

        // Each lookup runs only while its field is null, so a view found earlier is kept.
        // Registering the play button, the pause button and the layout for context menus makes a
        // long press on any of them open the same menu.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsLayout == null)
            buttonsLayout = findViewById(R.id.buttons);
        if (buttonsLayout != null)
            registerForContextMenu(buttonsLayout);

        // Looked up only once per instance, because the -1 test fails after the first lookup.
        if (podcastId == -1)
            podcastId = AppInfo.getAppId(this, "com.mivorio.dev628627.app685498.Podcast26912");

        // Restores the shown index. At this point showTrack can run only if a playlist is already
        // set; otherwise onStart loads the playlist and calls showTrack with this restored index.
        if (savedInstanceState != null) {
            currentIndex = savedInstanceState.getInt("Track");
            if (playlist != null && currentIndex != -1) {
                showTrack(currentIndex);
            }
        }

        // Only when no index was restored: the TRACK_INDEX extra, default -1, picks the item to
        // show.
        if (playlist != null && currentIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast26912_PlaylistManager.getPlaylist();
                showTrack(track);
            }
        }

        // The banner goes into contentAdLayout. Hardware volume keys then adjust the music stream
        // while this screen is in front. applyTint(-1) takes the initial tint from the toolbar
        // theme.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        applyTint(-1);
    }

    /**
     * Tint currently applied to the play and pause icons and to the time, status, track and date
     * texts. applyTint replaces it with either the theme colour or the colour it is given.
     */
    private int toolbarTint = 0xdfffffff;

    /**
     * Applies the tint to the play and pause buttons and to the time, status,
     * track and date texts. A tint of -1 resolves the color from the toolbar
     * theme instead.
     *
     * @param tintToUse
     *          The tint color to apply, or -1 for the theme color
     */
    private void applyTint(int tintToUse) {

        // If the theme has no toolbar_theme attribute (lookup gives 0), toolbarTint keeps its
        // previous value and that value is applied again.
        if (tintToUse == -1) {
            int tintIdentifier = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
            if (tintIdentifier != 0) {
                tintIdentifier = ThemeUtils.resolveAttribute(this, tintIdentifier);
                toolbarTint = ThemeUtils.getColor(tintIdentifier);
            }
        } else {
            toolbarTint = tintToUse;
        }

        // With SRC_IN, each icon is drawn entirely in the tint colour while the drawable's alpha
        // shape is kept.
        ImageView buttonImage = (ImageView) findViewById(R.id.play);
        if (buttonImage != null)
            buttonImage.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        buttonImage = (ImageView) findViewById(R.id.pause);
        if (buttonImage != null)
            buttonImage.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);

        TextView text = (TextView) findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(toolbarTint);
        text = (TextView) findViewById(R.id.status_text);
        if (text != null)
            text.setTextColor(toolbarTint);
        text = (TextView) findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(toolbarTint);
        text = (TextView) findViewById(R.id.track_text);
        if (text != null)
            text.setTextColor(toolbarTint);
        text = (TextView) findViewById(R.id.date_text);
        if (text != null)
            text.setTextColor(toolbarTint);

    }

    /**
     * Last swatch colour applied to the backgrounds. It is only stored here; nothing else in this
     * class reads it.
     */
    private int swatchColor;

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        // A colour of -1 means no swatch, so the backgrounds are left unchanged. titleColor is
        // still passed on to applyTint, where -1 falls back to the theme colour.
        if (color != -1) {
            swatchColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(swatchColor);
            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null)
                layout.setBackgroundColor(swatchColor);
        }

        applyTint(titleColor);

    }


        @Override
        protected void onRestoreInstanceState(Bundle savedInstanceState) {
            // The saved index is read in onCreate, so nothing beyond the default restore happens
            // here.
            super.onRestoreInstanceState(savedInstanceState);
        }

    @Override
    public void onBackPressed() {
        // finish() is requested before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Written under "Track", which is the key onCreate reads back. A value of -1 means no item
        // was shown.
        savedInstanceState.putInt("Track", currentIndex);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The header title is set before the service check, so a menu opened while the services
        // are still binding shows only the header.
        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without the cache service or a playlist, no items are added, including rewind and
        // delete.
        if (audioCache == null || playlist == null)
            return;

        AudioItem item = playlist.getItem(currentIndex);

        // First branch: a remote item whose URL the cache does not report as downloaded. It can
        // offer download, cancel and stream, as well as pause and stop.
        if (item != null && item.isRemote() && !audioCache.isDownloaded(getCurrentFileUrl())) {

            // Ids 11 and 12 are handled in onContextItemSelected. They differ only in whether
            // playback starts once the download completes.
            if (downloadEnabled
                    && canDownload(getCurrentFileUrl())) {
                addMenuItem(menu, 11,
                        R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12,
                        R.string.audio_context_menu_download);
            }

            // Cancel is offered while the cache state is QUEUED or DOWNLOADING.
            if (isDownloading(getCurrentFileUrl()))
                addMenuItem(menu, 13,
                        R.string.audio_context_menu_cancel_download);

            String sourceName = getCurrentFileUrl();

            boolean showStreamingOption = false;
            if (audioCache != null) {
                CacheState cacheState = audioCache.getType(sourceName);
                // Stream is offered only outside the five listed states. For example, NONE or
                // CANCELLED shows it, while DOWNLOADING or PAUSED hides it.
                showStreamingOption = cacheState != CacheState.STREAMING
                        && cacheState != CacheState.DOWNLOADING
                        && cacheState != CacheState.DOWNLOADED
                        && cacheState != CacheState.PLAYING
                        && cacheState != CacheState.PAUSED;
            }
            if (showStreamingOption)
                addMenuItem(menu, 14,
                        R.string.audio_context_menu_stream);

            // isCurrentTrackActive checks that audioService is non-null first, so isPlaying and
            // isPaused are only called on a bound service.
            if (isCurrentTrackActive() && audioService.isPlaying())
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
        } else if (audioService != null) {
            // Play is shown unless the service is both on this track and playing. For example,
            // when another track is playing, this one still shows Play.
            if (!isCurrentTrackActive() || !audioService.isPlaying())
                addMenuItem(menu, 15, R.string.audio_context_menu_play);
            if (isCurrentTrackActive() && audioService.isPlaying())
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
        } else {
            // Without a bound audio service only "Play" is offered;
            // "Pause" and "Stop" are omitted.
            if (!isCurrentTrackActive() || !audioService.isPlaying())
                addMenuItem(menu, 15, R.string.audio_context_menu_play);
        }

        // Rewind appears only when the bar has moved past position 0.
        if (seekBar != null && seekBar.getProgress() > 0)
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

        // audioCache cannot be null here, because of the early return above. Delete appears
        // whenever the cache reports the current URL as downloaded.
        if (audioCache.isDownloaded(getCurrentFileUrl()))
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
    }

    /**
     * Adds an item only if its id is not already in the menu, so an id that the base class or an
     * earlier line has added is never duplicated.
     */
    private static void addMenuItem(ContextMenu menu, int id, int title) {
        if (menu.findItem(id) == null)
            menu.add(0, id, 0, title);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The ids 11 to 19 match those added in onCreateContextMenu; any other id goes to the base
        // class.
        switch (item.getItemId()) {
            case 14: // stream
                // Id 14 forces STREAM whatever the preferred playbackMode is.
                playEpisode(PlaybackMode.STREAM);
                getActivityTitleForAnalytics();
                Analytics.sendEvent("Podcast Episode", "Play", "Podcast26912");
                return true;

            case 16: // pause
                if (isCurrentTrackActive())
                    pausePlayback();
                return true;

            case 17: // stop
                // Stop requires only that the service holds this playlist, not this track, and it
                // is sent as a STOP intent rather than as a direct call.
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.mivorio.dev628627.app685498.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case 19: // delete downloaded file
                // When bound, the call goes direct; otherwise a DELETE intent carries the URL in
                // FROM_URI. Either way the DELETED broadcast updates this screen.
                if (audioCache != null) {
                    audioCache.deleteItem(getCurrentFileUrl());
                } else {
                    Intent intent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;

            case 18: // rewind
                // The service seeks to 0, and the stored resume position of the playlist's current
                // item is zeroed; that item can differ from the one at currentIndex. The bar and
                // the time text reset only when the service is on the shown track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            audioCache.putInt(audioItem.uri, 0);
                    }

                    if (getSeekBar() != null) {
                        if (isCurrentTrackActive()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;

            case 11: // download and play
                if (audioCache != null) {
                    // The third argument requests autoplay, matching the AUTOPLAY extra of the
                    // fallback intent. AudioCacheServiceReceiver starts playback when a DOWNLOADED
                    // or ALREADY_IN_CACHE broadcast carries AUTOPLAY true.
                    audioCache.startDownload(getCurrentFileUrl(), false, true);
                } else {
                    Intent intent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", true);
                    startService(intent);
                }
                getActivityTitleForAnalytics();
                Analytics.sendEvent("Podcast Episode", "Play", "Podcast26912");
                return true;

            case 12: // download
                if (audioCache != null) {
                    // Plain download: autoplay is false, so a finished download only marks the
                    // item DOWNLOADED.
                    audioCache.startDownload(getCurrentFileUrl(), false, false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case 13: // cancel download
                // Cancel has no intent fallback, so it does nothing while the cache service is
                // unbound.
                if (audioCache != null)
                    audioCache.cancelDownload(getCurrentFileUrl());
                return true;

            case 15: // play
                // Play follows the preferred mode. Outside STREAM, an item that is not yet
                // downloaded starts a download with autoplay instead of streaming.
                playEpisode(playbackMode);
                getActivityTitleForAnalytics();
                Analytics.sendEvent("Podcast Episode", "Play", "Podcast26912");
                return true;

            default:
                return super.onContextItemSelected(item);
        }


    }

    /**
     * Returns the bar's progress, or 0 when the layout has no seek bar. The play paths send this
     * value as SEEK_TO and store it as the resume position.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null)
            return seekBar.getProgress();
        else
            return 0;
    }

    /**
     * Chooses how to start the shown episode. Local or embedded items play at once. Downloadable
     * items whose URL isDownloaded reports true play through the service. Otherwise STREAM mode plays,
     * and any other mode starts a download with autoplay. Each path stores the seek position in
     * the cache first, so the player resumes from the bar's position.
     */
    private void playEpisode(PlaybackMode mode) {
        // Does nothing unless currentIndex is a valid index of the playlist.
        if (playlist != null && playlist.isValidIndex(currentIndex)) {
            // A bound service receives this playlist, player type 2 and cache support before the
            // intent goes out, so the TRACK_INDEX below refers to this playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);
            }

            AudioItem audioItem = playlist.getItem(currentIndex);
            if (audioItem != null) {
                // Local files and assets play directly, with no cache check.
                if (audioItem.isLocalFile() || audioItem.isAsset()) {
                    Intent intent = new Intent("com.mivorio.dev628627.app685498.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.mivorio.dev628627.app685498.extra.SEEK_TO", seekPosition);
                    if (audioCache != null)
                        audioCache.putInt(audioItem.uri, seekPosition);
                    // The status shows PLAYING at once, before the service reports any state. A
                    // later STATE_CHANGED broadcast replaces it.
                    showStatus(CacheState.PLAYING);
                    startAndBind(intent);
                } else if (!audioItem.type.isLiveStream() && audioItem.isRemote()) {
                    if (audioCache != null) {
                        if (audioCache.isDownloaded(audioItem.uri)) {
                            Intent intent = new Intent("com.mivorio.dev628627.app685498.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", currentIndex);
                            intent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.mivorio.dev628627.app685498.extra.SEEK_TO", seekPosition);
                            audioCache.putInt(audioItem.uri, seekPosition);
                            // If the service is already streaming this same file, the status reads
                            // STREAMING rather than PLAYING.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isStreaming())
                                showStatus(CacheState.STREAMING);
                            else
                                showStatus(CacheState.PLAYING);
                            startAndBind(intent);
                        } else if (mode == PlaybackMode.STREAM) {
                            Intent intent = new Intent("com.mivorio.dev628627.app685498.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", currentIndex);
                            intent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.mivorio.dev628627.app685498.extra.SEEK_TO", seekPosition);
                            audioCache.putInt(audioItem.uri, seekPosition);
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isPlayingFromCache())
                                showStatus(CacheState.PLAYING);
                            else
                                showStatus(CacheState.STREAMING);
                            startAndBind(intent);
                        } else if (canDownload(audioItem.uri)) {
                            String url = audioItem.uri;
                            if (url != null && url.length() > 0) {
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    audioCache.putInt(audioItem.uri, getSeekPosition());
                                    // startDownload returning false means the download did not
                                    // start, and the user gets a toast.
                                    if (!audioCache.startDownload(url, false, true))
                                        Toast.makeText(this, R.string.error_unable_to_start_download,
                                                Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        // Remote items cannot start until the cache service is bound; until then
                        // the user only sees this toast.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // These items are kept in fields so that updateMenuItems and updateGotoItem can change
        // their visibility later, outside menu preparation.
        goToCurrentItem = menu.findItem(R.id.goto_current_track);

        downloadItem  = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem  = menu.findItem(R.id.delete);

        // The share item is pinned as an action with an icon when showShareItem is true, and
        // removed from the menu otherwise.
        if (showShareItem) {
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Go-to is shown when the service holds this playlist, the playlist has a current index,
        // and that index differs from the shown one. For example, showing item 2 while item 5
        // plays makes it visible.
        if (goToCurrentItem != null) {
            boolean showGoto = false;

            if (playlist != null
                    && audioService != null) {

                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                int activeTrack = playlist.getCurrentIndex();
                if (sameList
                        && activeTrack != -1
                        && activeTrack != currentIndex) {
                    showGoto = true;
                }
            }

            goToCurrentItem.setVisible(showGoto);
        }

        // Download, cancel and delete are recomputed from cache state on each preparation, and all
        // three are hidden when downloads are disabled or the cache or playlist is missing.
        if (downloadEnabled && audioCache != null && playlist != null) {

            String file = getCurrentFileUrl();

            AudioItem audioItem = playlist.getItem(currentIndex);

            // Download and cancel require a downloadable item whose URL isDownloaded reports false,
            // delete a remote item whose URL isDownloaded reports true.
            boolean isCacheable = audioItem != null
                    && audioItem.isRemote()
                    && !audioCache.isDownloaded(file);

            if (downloadItem != null)
                downloadItem.setVisible(isCacheable && canDownload(file));
            // Cancel is visible while the state is QUEUED or DOWNLOADING.
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(isCacheable
                        && isDownloading(file));
            if (deleteItem != null)
                deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCache.isDownloaded(getCurrentFileUrl()));

        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);

        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        switch (item.getItemId()) {
            case R.id.stop:
                // Same rule as the stop context item: the service must hold this playlist, and a
                // STOP intent is sent.
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.mivorio.dev628627.app685498.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.download:
                // Download without autoplay, through a direct call or a DOWNLOAD intent with
                // AUTOPLAY false.
                if (audioCache != null) {
                    audioCache.startDownload(getCurrentFileUrl(), false, false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.delete:
                if (audioCache != null) {
                    audioCache.deleteItem(getCurrentFileUrl());
                } else {
                    Intent intent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                if (audioCache != null)
                    audioCache.cancelDownload(getCurrentFileUrl());
                return true;

            case R.id.goto_current_track:
                // Jumps to the playlist's current index. If that index is -1, or there is no
                // playlist, a toast explains why instead.
                if (playlist != null) {
                    int activeTrack = playlist.getCurrentIndex();
                    if (activeTrack != -1) {
                        showTrack(activeTrack);
                    } else {
                        Toast.makeText(Podcast26912_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Podcast26912_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.preferences:
                // The default play mode chosen there is read again in onStart.
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;

            case R.id.rewind:
                // Same steps as rewind in the context menu: seek to 0, zero the stored position,
                // then reset the bar only if the service is on the shown track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            audioCache.putInt(audioItem.uri, 0);
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackActive()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;

            case R.id.share:
                // The text is built as the title, then any of artist, album and date joined by
                // commas inside parentheses, then a space and the URI. For example, title T with
                // artist A and album B gives "T (A, B) uri".
                String shareText = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentIndex);
                    if (audioItem != null) {
                        shareText = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;

                        boolean showArtist = artist != null && artist.length() > 0;
                        boolean showAlbum = album != null && album.length() > 0;
                        boolean showDate = date != null && date.length() > 0;

                        if (showArtist || showAlbum || showDate) {
                            shareText += " (";
                            if (showArtist) {
                                shareText += artist;
                                if (showAlbum)
                                    shareText += ", " + album;
                                if (showDate) {
                                    // A date that DateParser cannot parse is left out. With a date
                                    // only, that leaves "T () uri".
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        String showDateText = DateUtils.formatDateTime(this, parsedDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE);
                                        shareText += ", " + showDateText;
                                    }
                                }
                            } else if (showAlbum) {
                                shareText += album;
                                if (showDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        String showDateText = DateUtils.formatDateTime(this, parsedDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE);
                                        shareText += ", " + showDateText;
                                    }
                                }
                            } else if (showDate) {
                                Date parsedDate = DateParser.parse(date);
                                if (parsedDate != null) {
                                    String showDateText = DateUtils.formatDateTime(this, parsedDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE);
                                    shareText += showDateText;
                                }
                            }
                            shareText += ")";
                        }
                        shareText += " ";
                        shareText += audioItem.uri;
                    }
                } else
                    shareText = title;

                // A plain-text ACTION_SEND goes straight to startActivity, wrapped in the
                // listening_to string.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT,
                        getString(R.string.listening_to, shareText));
                startActivity(sendIntent);
                return true;

            default:
                return super.onOptionsItemSelected(item);

        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent lets later getIntent calls see the new extras. The playlist is replaced only
        // when the manager has one, and a TRACK_INDEX of -1 keeps the current item.
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast26912_PlaylistManager.getPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            int track = intent
                    .getIntExtra("TRACK_INDEX", -1);
            if (track != -1)
                showTrack(track);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

            // Loads the playlist when onCreate or onNewIntent did not set one.
            if (playlist == null) {
                playlist = Podcast26912_PlaylistManager.getPlaylist();
                playlist = Podcast26912_PlaylistManager.getPlaylist();
            }

            // A restored or previously shown index wins over the intent's TRACK_INDEX.
            if (playlist != null) {
                if (currentIndex != -1) {
                    showTrack(currentIndex);
                } else {
                    Intent intent = getIntent();
                    if (intent != null) {
                        int track = intent.getIntExtra("TRACK_INDEX", -1);
                        if (track != -1)
                            showTrack(track);
                    }
                }
            }

        // Reread on each start, so a change made on the preferences screen applies when this
        // screen returns.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // The START intent carries player type 2 and is bound with BIND_AUTO_CREATE.
        // audioServiceBinding blocks a second bind until the connection completes or onStop resets
        // it.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev628627.app685498.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bound the same way as the audio service. Its connection callback selects this podcast's
        // cache file.
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE);
        }

        // These actions come from AudioService: state, now-playing text, position, track and
        // error.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app685498.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev628627.app685498.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev628627.app685498.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev628627.app685498.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev628627.app685498.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerAppReceiver(audioServiceReceiver, filter);
        }

        // Download progress, cancellation and errors reported by the file downloader.
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app685498.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev628627.app685498.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev628627.app685498.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev628627.app685498.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                registerAppReceiver(fileDownloaderReceiver, filter);
        }

        // Cache events: loading, status changes, downloads, deletion, cancellation and errors.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app685498.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.ERROR");
            filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                registerAppReceiver(audioCacheReceiver, filter);
        }

        // Looks up the seek bar again, since onStop cleared it. The rest of syncProgressUi needs
        // audioService, and the connection callback calls syncProgressUi again once the service is
        // set.
        syncProgressUi();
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

        if (audioCache != null) {
            // The cache is written to the same file name that the cache connection selects and
            // that the LOADED handler matches.
            audioCache.saveCache("Podcast26912_cache.dat");
        } else {
            Intent intent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.SAVE_CACHE",
                    null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev628627.app685498.extra.FILENAME", "Podcast26912_cache.dat");
            startService(intent);
        }

        // Only a completed binding is undone here; the service reference is dropped along with it.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }

        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCache = null;
        }

        // Unregistering here stops broadcasts from updating a screen that is no longer visible.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Clearing these forces fresh lookups later, and progressUpdater stops reposting because
        // it checks seekBar for null.
        statusText = null;
        seekBar = null;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    private boolean isCurrentFile(String file) {
        // An empty string never matches, so the "" that getCurrentFileUrl returns with no item is
        // never treated as the current file.
        return file != null
                && file.length() > 0
                && file.equals(getCurrentFileUrl());
    }

    private boolean isCurrentTrackActive() {
        // True only when the bound service holds a playlist that isSameAs this one and is on the
        // shown index. For example, service on 3 and screen on 3 gives true; screen on 4 gives
        // false.
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist())
                && audioService.currentTrackIndex == currentIndex;
    }

    private boolean isPlaylistActive() {
        // Like isCurrentTrackActive, but without the track check; stop and rewind use it.
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    private void pausePlayback() {
        // Acts only when the service is on this exact track. The cache records PAUSED before the
        // PAUSE intent is sent.
        if (audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist())
                && audioService.currentTrackIndex == currentIndex) {
            if (audioCache != null) {
                audioCache.putType(getCurrentFileUrl(), CacheState.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev628627.app685498.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Returns "" when no playlist is loaded or no item is at currentIndex.
     */
    private String getCurrentFileUrl() {
        AudioItem audioItem = playlist != null ? playlist.getItem(currentIndex) : null;
        return audioItem != null ? audioItem.uri : "";
    }

    /**
     * setPlayButtons wires this listener to the buttons layout while nothing plays, and it is also
     * fixed on the play button.
     */
    private class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            playEpisode(playbackMode);
            getActivityTitleForAnalytics();
            Analytics.sendEvent("Podcast Episode", "Play", "Podcast26912");
        }

    }

    /**
     * While playing, this listener is attached to the buttons layout, and it is also fixed on the
     * pause button.
     */
    private class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            pausePlayback();
        }

    }

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    private void startAndBind(Intent intent) {
        // startService runs the service as a started service, independent of the binding that
        // onStop drops. When a binding already exists, the UI is synced at once; otherwise the
        // connection callback does it.
        startService(intent);
        if (!audioServiceBound) {
            audioServiceBinding = true;
            bindService(intent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        } else {
            syncProgressUi();
        }
    }
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The binder exposes the service through serviceRef. If get() returns null, nothing is
            // marked bound and the UI is not synced.
            ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.serviceRef.get();

            if (audioService != null) {
                audioServiceBound = true;
                syncProgressUi();

                // If the service playlist is empty, it gets this playlist. If it is the same list,
                // the service's instance is adopted. If it differs, it is replaced only while not
                // preparing, playing or paused, so running playback of another list continues.
                if (playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else if (servicePlaylist.state != PlaybackState.Preparing
                            && servicePlaylist.state != PlaybackState.Playing
                            && servicePlaylist.state != PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // The options menu is rebuilt now that the go-to check can query the service.
                    supportInvalidateOptionsMenu();

                    // When the service is paused on the shown item, the time text stops blinking
                    // and stays as it is.
                    if (audioService != null && playlist.getCurrentIndex() == currentIndex && audioService.playbackState == PlaybackState.Paused) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null && audioItem.matches(audioService.getCurrentItem()))
                            stopBlinking();
                    }
                } else {
                    // With no playlist of its own, the screen adopts the service's playlist only
                    // for player type 2 and a className or classNameHint matching this class, then
                    // shows the service's current track.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() > 0) {
                        int playerType = audioService.getPlayerType();
                        if (playerType == 2) {
                            String className = Podcast26912_Episode.this.getClass().getName();
                            if (className.equals(servicePlaylist.className) || className.contains(servicePlaylist.classNameHint)) {
                                playlist = servicePlaylist;
                                showTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service connection drops unexpectedly; the null checks elsewhere
            // then skip direct service calls.
            audioServiceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;

            audioCache = (AudioCacheService) binder.serviceRef.get();

            audioCacheBound = true;

            if (audioCache != null) {
                // Selected before any state is read, so cache states and positions come from this
                // podcast's file.
                audioCache.setCacheFile("Podcast26912_cache.dat");
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentIndex);

                    if (audioItem != null) {
                        // Status comes from the cache. The stored position is restored unless the
                        // service is on this track of this playlist; in that case syncProgressUi
                        // shows the live position instead.
                        refreshStatusFor(audioItem.uri);
                        boolean restore = true;
                        if (audioService != null) {
                            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                            boolean serviceOnCurrentItem = audioService.currentTrackIndex == currentIndex;
                            if (samePlaylist && serviceOnCurrentItem)
                                restore = false;
                        }
                        if (restore)
                            restoreProgress(audioItem.uri);
                    }
                    // Menu visibility depends on cache state, which only became readable now.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            audioCache = null;
        }
    };

    /**
     * Each blinker run flips this flag, alternating the current-time text between visible and
     * invisible.
     */
    private boolean blinkVisible;
    /**
     * Used only for the delayed status restore after a delete.
     */
    private final Handler handler = new Handler();
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkVisible)
                    currentTimeText.setVisibility(View.VISIBLE);
                else
                    currentTimeText.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void updateGotoItem() {

        // Visible only when a track is shown, the service holds this playlist, and the playlist's
        // current index differs from the shown one. The menu is invalidated only when visibility
        // actually changes.
        if (goToCurrentItem != null) {

            boolean oldVisibility = goToCurrentItem.isVisible();
            boolean visibility = true;


            if (audioService == null
                    || currentIndex == -1 || !isPlaylistActive())
                visibility = false;

            if (playlist != null) {
                if (playlist.getCurrentIndex() == currentIndex)
                    visibility = false;
            }

            if (oldVisibility != visibility) {
                goToCurrentItem.setVisible(visibility);
                Podcast26912_Episode.this.supportInvalidateOptionsMenu();

            }
        }

    }

    /**
     * Incremental form of onPrepareOptionsMenu, called from broadcasts. Each item is changed only
     * when its visibility differs, and the menu is invalidated once at the end if anything
     * changed.
     */
    private void updateMenuItems() {

        boolean updateMenu = false;

        if (audioCache == null || playlist == null) {

            if (downloadItem != null
                    && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                updateMenu = true;
            }
            if (cancelDownloadItem != null
                    && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                updateMenu = true;
            }
            if (deleteItem != null
                    && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                updateMenu = true;
            }

        } else {   String file = getCurrentFileUrl();
            AudioItem audioItem = playlist.getItem(currentIndex);

            boolean isCacheable = audioItem != null
                    && audioItem.isRemote()
                    && !audioCache.isDownloaded(file);

            if (downloadItem != null) {
                boolean oldVisibility = downloadItem.isVisible();
                boolean visibility = isCacheable && canDownload(file);
                if (oldVisibility != visibility) {
                    downloadItem.setVisible(visibility);
                    updateMenu = true;
                }
            }

            if (cancelDownloadItem != null) {

                boolean oldVisibility = cancelDownloadItem.isVisible();
                // Here cancel shows only in the DOWNLOADING state.
                boolean visibility = isCacheable
                        && (audioCache != null && audioCache.getType(file) == CacheState.DOWNLOADING);
                if (oldVisibility != visibility) {
                    cancelDownloadItem.setVisible(visibility);
                    updateMenu = true;
                }
            }

            if (deleteItem != null) {
                boolean oldVisibility = deleteItem.isVisible();
                boolean visibility = audioItem != null && audioItem.isRemote() && audioCache.isDownloaded(getCurrentFileUrl());
                if (oldVisibility != visibility) {
                    deleteItem.setVisible(visibility);
                    updateMenu = true;
                }
            }
        }

        if (updateMenu) {
            this.supportInvalidateOptionsMenu();
        }

    }

    private void showStatus(CacheState type) {
        // STOPPED and READY clear the text. Every other state shows its label from getLabel.
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            if (type == CacheState.STOPPED
                    || type == CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(type.getLabel(this));
            }
        }
    }

    /**
     * Free text such as buffering, byte progress, error messages or "deleted".
     */
    private void setStatusText(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    private void setTotalTime(String duration) {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(duration);
    }

    private void setCurrentTime(String position) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null)
            currentTimeText.setText(position);
    }

    /**
     * The position comes from the cache's getCount, and only positive values apply. The max is
     * raised first because SeekBar clamps progress to max; for example, max 60000 and stored 75000
     * makes the max 75000.
     */
    private void restoreProgress(String file) {
        if (audioCache != null) {
            int position = audioCache.getCount(file);
            if (position > 0) {
                if (getSeekBar() != null) {
                    if (seekBar.getMax() < position)
                        seekBar.setMax(position);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
            }
        }
    }

    private void restoreBufferedCancelled() {
        // Hides the download progress bar once a download finishes, is cancelled or fails.
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    private void refreshStatusFor(String file) {
        // Without a bound cache the status text is left unchanged.
        if (audioCache != null) {
            showStatus(audioCache.getType(file));
        }
    }

    private boolean canDownload(String file) {

        // False while the cache is unbound. Otherwise any state except the four listed counts as
        // downloadable; for example, CANCELLED, ERROR or PAUSED give true.
        boolean canDownload = false;

        if (audioCache != null) {
            CacheState cacheState = audioCache.getType(file);
            if (cacheState != CacheState.QUEUED
                    && cacheState != CacheState.DOWNLOADING
                    && cacheState != CacheState.DOWNLOADED
                    && cacheState != CacheState.PLAYING) {
                canDownload = true;
            }
        }

        return canDownload;
    }

    private boolean isDownloading(String file) {
        // False while the cache is unbound; true for QUEUED and DOWNLOADING.
        boolean isDownloading = false;

        if (audioCache != null) {
            CacheState fileState = audioCache.getType(file);
            if (fileState == CacheState.QUEUED
                    || fileState == CacheState.DOWNLOADING) {
                isDownloading = true;
            }
        }

        return isDownloading;
    }

    private void stopBlinking() {
        if (blinker != null)
            blinker.stop();
    }

    private void startBlinking() {
        // Starts only once currentTimeText has been found by setCurrentTime. The text is made
        // visible as blinking begins.
        if (blinker != null) {
            if (currentTimeText != null) {
                blinker.start();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Polls every second through seekBar.postDelayed while the service plays or is paused. The bar
     * is updated only for the shown track, and the loop reposts only while playing, so pausing
     * ends it after one pass.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean samePlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                boolean serviceOnCurrentIndex = audioService.currentTrackIndex == currentIndex;

                if (samePlaylist && serviceOnCurrentIndex) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private void resetProgress() {
        // Zeroes the bar and the time text, for example when playback stops or another track takes
        // over.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTime("0:00");
    }

    /**
     * When playing, the pause button is shown and a tap on the buttons layout pauses; otherwise
     * the play button is shown and a tap on the layout plays.
     */
    private void setPlayButtons(boolean playing) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsLayout == null)
            buttonsLayout = findViewById(R.id.buttons);

        if (buttonsLayout != null)
            buttonsLayout.setOnClickListener(playing ? pauseClickListener : playClickListener);
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    private void syncProgressUi() {

        // Looked up on every call, even when the field is already set, because onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {

            boolean samePlaylist = playlist != null
                    && playlist.isSameAs(audioService.getPlaylist());

            boolean serviceOnCurrentIndex = audioService.currentTrackIndex == currentIndex;

            // If the service is prepared on the shown track, the bar spans the service's duration
            // and shows its position, in the same units passed to formatTime. For example, a
            // position of 0 shows "0:00".
            if (audioService.isPrepared() && samePlaylist && serviceOnCurrentIndex) {

                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                if (duration > 0)
                    setTotalTime(TimeFormatter.formatTime(duration));
                else
                    setTotalTime("0:00");

                // Starts the one-second polling loop only while the service plays.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else {
                // Otherwise the cache's stored position is shown, or 0 when the cache or item is
                // missing.
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(currentIndex);
                }

                if (audioCache != null && audioItem != null) {
                    int position = audioCache.getCount(audioItem.uri);
                    if (position > 0) {
                        if (seekBar.getMax() < position)
                            seekBar.setMax(position);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else
                    seekBar.setProgress(0);
            }

            // The listener is installed again on every call. User drags seek the service only when
            // it is on the shown track, but the time text and stored position update in any case,
            // so the next play sends that position as SEEK_TO.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar s) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar s) {
                }

                @Override
                public void onProgressChanged(SeekBar s, int p, boolean fromUser) {

                    if (fromUser && audioService != null) {

                        boolean samePlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                        boolean serviceTrackIsCurrent = audioService.currentTrackIndex == currentIndex;
                        if (samePlaylist && serviceTrackIsCurrent) {
                            audioService.seekTo(p);
                        }

                        setCurrentTime(TimeFormatter.formatTime(p));

                        if (audioCache != null)
                            audioCache.putInt(getCurrentFileUrl(), p);
                    }
                }
            });

            // The pause button shows only when the service is playing this exact track.
            setPlayButtons(audioService.isPlaying() && samePlaylist && serviceOnCurrentIndex);

        }
    }

    /**
     * Empty or null text hides the view instead of showing a blank line.
     */
    private void setTrackText(String text) {
        TextView textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            if (text != null && text.length() > 0) {
                textView.setText(text);
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }
        }
    }

    private void setDateText(String text) {
        TextView textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            if (text != null && text.length() > 0) {
                textView.setText(text);
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The heading, the divider line and the text are shown or hidden together; showTrack passes ""
     * so they are hidden.
     */
    private void setArtistText(String text) {
        TextView artistHeader = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        if (text != null && text.length() > 0) {
            if (artistHeader != null)
                artistHeader.setVisibility(View.VISIBLE);
            if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);
            if (artistText != null) {
                artistText.setText(text);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeader != null)
                artistHeader.setVisibility(View.GONE);
            if (artistLine != null)
                artistLine.setVisibility(View.GONE);
            if (artistText != null)
                artistText.setVisibility(View.GONE);
        }
    }

    private void showTrack(int index) {

        // Indices for which getItem returns null leave everything, including currentIndex,
        // unchanged.
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                currentIndex = index;
                String track = audioItem.title;
                String date = audioItem.date;

                // A parseable date becomes a relative span from now at minute resolution with
                // abbreviated units. An unparseable one is shown as it is.
                if (date != null && date.length() > 0) {
                    Date parsedDate = DateParser.parse(date);
                    Date now = new Date();
                    if (parsedDate != null)
                        date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(),
                            DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();

                } else {
                    date = "";
                }

                TextView activityTitle = (TextView) findViewById(R.id.title_text);
                if (activityTitle != null)
                    activityTitle.setText(track);
                // Numbering is 1-based. For example, index 0 in a list of 12 passes 1 and 12 to
                // x_of_y.
                if (index != -1 && playlist != null)
                    setTrackText(getString(R.string.x_of_y, index + 1, playlist.size()));
                else
                    setTrackText(null);
                setDateText(date);
                TextView description = (TextView) findViewById(R.id.description_text);
                if (description != null)
                    description.setText(audioItem.description != null ? audioItem.description : getString(R.string.no_description));

                setArtistText("");

                refreshStatusFor(audioItem.uri);
                // Durations are in seconds while the bar counts milliseconds; for example, 90
                // gives a max of 90000. restoreProgress may then raise the max further.
                if (audioItem.duration > 0) {
                    setTotalTime(TimeFormatter.formatDuration(audioItem.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }
                restoreProgress(audioItem.uri);

                updateGotoItem();
                updateMenuItems();
                // With a bound service, the UI follows the service state, using the same mapping
                // as the STATE_CHANGED handler.
                if (audioService != null) {
                    setPlayButtons(audioService.isPlaying());

                    PlaybackState state = audioService.getState();

                    if (state == PlaybackState.Playing) {
                        syncProgressUi();
                        startBlinking();
                        showStatus(resolveCacheState(getCurrentFileUrl(), CacheState.PLAYING));
                    } else if (state == PlaybackState.Paused) {
                        stopBlinking();
                        showStatus(CacheState.PAUSED);
                    } else if (state == PlaybackState.Stopped) {
                        resetProgress();
                        startBlinking();
                        showStatus(resolveCacheState(getCurrentFileUrl(), CacheState.STOPPED));
                    } else if (state == PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem audioItem2 = playlist.getItem(currentIndex);
                            if (audioItem2 != null && audioItem2.isRemote() && (audioCache == null || !audioCache.isDownloaded(audioItem2.uri)))
                                setStatusText(getString(R.string.buffering));
                        }
                    }
                }

                getActivityTitleForAnalytics();
                // The category includes the app name looked up from podcastId; the label is the
                // episode title.
                Analytics.sendEvent("Podcast (" + AppInfo.getAppName(this,
                                podcastId) + ")",
                        "Show Track", track);

            }
        }
    }

    /**
     * An unbound cache or the NONE state yields the default. Otherwise the cache state wins; for
     * example, PLAYING playback of a downloaded file shows the DOWNLOADED label.
     */
    private CacheState resolveCacheState(String file, CacheState notCachedDefault) {
        CacheState cacheState = CacheState.NONE;
        if (audioCache != null)
            cacheState = audioCache.getType(file);

        if (cacheState == CacheState.NONE) {
            cacheState = notCachedDefault;
        }

        return cacheState;
    }

    /**
     * Each branch acts only on the current file, taken from FROM_URI or FILE depending on the
     * action; LOADED matches on the cache file name instead.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Fires when a cache file has been loaded. Only this podcast's file refreshes the
            // menu.
            if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FILENAME");
                if (filename != null && filename.equals("Podcast26912_cache.dat")) {
                    updateMenuItems();
                }

            } else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // A started download only changes which menu items apply.
                String file = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFileUrl())) {
                        updateMenuItems();
                    }
                }

            } else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev628627.app685498.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Both outcomes mean the file is now local: the progress bar hides and the menu
                // refreshes.
                String file = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFileUrl())) {
                        restoreBufferedCancelled();
                        updateMenuItems();

                        // AUTOPLAY is set by the "download and play" paths. The state is recorded
                        // as PLAYING before the play intent goes out, and the live position is
                        // stored with it when the service is on this track. Otherwise, -1 marks
                        // that no position is known and only the type is stored.
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", false);
                        if (autoplay) {
                            Intent playIntent = new Intent(
                                    "com.mivorio.dev628627.app685498.audio.action.PLAY", null,
                                    getApplicationContext(),
                                    AudioService.class);

                            showStatus(CacheState.PLAYING);
                            if (audioCache != null && playlist != null) {
                                int offset = isCurrentTrackActive() ? audioService.getPosition() : -1;
                                if (offset != -1)
                                    audioCache.putItemWithType(file, offset, CacheState.PLAYING);
                                else
                                    audioCache.putType(file, CacheState.PLAYING);
                            }

                            playIntent.putExtra(
                                    "com.mivorio.dev628627.app685498.extra.TRACK_INDEX",
                                    currentIndex);
                            playIntent.putExtra(
                                    "com.mivorio.dev628627.app685498.extra.PLAYER_TYPE",
                                    2);
                            playIntent.putExtra(
                                    "com.mivorio.dev628627.app685498.extra.SEEK_TO",
                                    getSeekPosition());
                            // The service gets this playlist before the intent, as in playEpisode,
                            // so TRACK_INDEX indexes the right list.
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setCacheEnabled(true);
                            }
                            startAndBind(playIntent);

                        } else {
                            // Without autoplay the item is only marked DOWNLOADED, with the live
                            // position when the service is on this track.
                            showStatus(CacheState.DOWNLOADED);
                            if (audioCache != null && playlist != null) {
                                int offset = isCurrentTrackActive() ? audioService.getPosition() : -1;
                                if (offset != -1)
                                    audioCache.putItemWithType(file, offset, CacheState.DOWNLOADED);
                                else
                                    audioCache.putType(file, CacheState.DOWNLOADED);
                            }

                        }
                    }
                }

            } else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.DELETED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFileUrl())) {
                        // The "deleted" text stays for 4500 ms (500 times 9). Then it is replaced
                        // by the service's playing or paused state, or else the cache state, and
                        // the menu refreshes.
                        setStatusText(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying())
                                            showStatus(CacheState.PLAYING);
                                        else if (audioService.isPaused())
                                            showStatus(CacheState.PAUSED);
                                        else if (audioCache != null)
                                            showStatus(audioCache.getType(getCurrentFileUrl()));
                                    } else if (audioCache != null) {
                                        showStatus(audioCache.getType(getCurrentFileUrl()));

                                    }
                                    updateMenuItems();
                                }

                            }, 500 * 9);

                        }
                        Toast.makeText(
                                Podcast26912_Episode.this,
                                context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }

            } else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.CANCELLED".equals(action)) {

                // A cancel reported by the cache shows CANCELLED and refreshes the menu. The
                // downloader's own CANCELLED broadcast also hides the progress bar.
                String file = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");

                if (file != null && file.length() > 0) {

                    if (file.equals(getCurrentFileUrl())) {
                        showStatus(CacheState.CANCELLED);
                        updateMenuItems();
                    }

                }

            } else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.ERROR".equals(action)) {
                // Errors carry the file in FILE, not FROM_URI. A non-empty message is shown in the
                // error_message string; otherwise the ERROR label is shown.
                String file = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FILE");

                if (file != null && file.length() > 0) {
                    String message = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.ERROR_MESSAGE");
                    if (file.equals(getCurrentFileUrl())) {
                        if (message != null && message.length() > 0)
                            setStatusText(context.getString(R.string.error_message, message));
                        else
                            showStatus(CacheState.ERROR);
                        updateMenuItems();
                    }
                }

            } else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS must be the exact name of a CacheState constant, because valueOf throws
                // IllegalArgumentException for any other string.
                String file = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FILE");
                if (file != null && file.length() > 0) {

                    if (file.equals(getCurrentFileUrl())) {
                        String stateText = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.STATUS");
                        if (stateText != null) {
                            CacheState state = CacheState.valueOf(stateText);
                            showStatus(state);
                            updateMenuItems();
                        }
                    }
                }
            }
        }

    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev628627.app685498.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.STATE");

                // An event concerns this screen only with player type 2, a playlist and a current
                // item. It concerns the shown track only when the playlist's current index is
                // currentIndex and the item matches.
                int playerType = intent.getIntExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev628627.app685498.extra.CURRENT_ITEM");
                boolean isActivePlaylist = playerType == 2 && playlist != null && currentItem != null;
                boolean isActiveTrack = isActivePlaylist && playlist.getCurrentIndex() == currentIndex && currentItem.matches(playlist.getCurrentItem());

                if (isActiveTrack) {
                    // The STATE extra must name a PlaybackState constant, or valueOf throws
                    // IllegalArgumentException.
                    PlaybackState playbackState = PlaybackState.valueOf(state);

                    setPlayButtons(playbackState == PlaybackState.Playing);

                    if (playbackState == PlaybackState.Playing) {
                        syncProgressUi();
                        startBlinking();
                        showStatus(resolveCacheState(getCurrentFileUrl(), CacheState.PLAYING));
                    } else if (playbackState == PlaybackState.Paused) {
                        stopBlinking();
                        showStatus(CacheState.PAUSED);
                    } else if (playbackState == PlaybackState.Stopped) {
                        resetProgress();
                        startBlinking();
                        showStatus(resolveCacheState(getCurrentFileUrl(), CacheState.STOPPED));
                    } else if (playbackState == PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(currentIndex);
                            if (audioItem != null && audioItem.isRemote() && (audioCache == null || !audioCache.isDownloaded(audioItem.uri)))
                                setStatusText(getString(R.string.buffering));
                        }
                    }
                    // The go-to item is reconsidered only when playback starts.
                    if (PlaybackState.valueOf(state) == PlaybackState.Playing)
                        updateGotoItem();
                } else {
                    // Events for another player or another track reset this screen to idle:
                    // position 0, play button shown, time text blinking.
                    resetProgress();
                    setPlayButtons(false);
                    startBlinking();
                }
            } else if ("com.mivorio.dev628627.app685498.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions for the shown file move the bar and are stored as the resume position.
                // A missing SEEK_POSITION extra counts as 0.
                String file = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FILE");
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra("com.mivorio.dev628627.app685498.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }

                    if (audioCache != null)
                        audioCache.putInt(file, position);
                }
            } else if ("com.mivorio.dev628627.app685498.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev628627.app685498.broadcast.TRACK_CHANGED".equals(action)) {
                int track = intent.getIntExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", -1);
                // Follows the service onto a new track of this playlist, so this screen shows
                // what is playing. An index of -1 leaves the shown track unchanged, since
                // showTrack ignores indices with no item.
                if (track != currentIndex && isPlaylistActive())
                    showTrack(track);
            } else if ("com.mivorio.dev628627.app685498.broadcast.ERROR".equals(action) && audioService != null) {
                showStatus(CacheState.ERROR);
            }
        }

    }

    /**
     * Reports for the current file only: download progress, cancellation and errors.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev628627.app685498.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFileUrl())) {
                        long progress = intent.getLongExtra("com.mivorio.dev628627.app685498.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev628627.app685498.extra.TOTAL_BYTES", 0);

                        // With a known total, the status shows progress of total and the bar is
                        // updated. With a total of 0, only the bytes so far are shown.
                        if (totalBytes > 0) {
                            setStatusText(TimeFormatter.formatProgress(context, progress, totalBytes,
                                    context.getString(R.string.downloading_x_of_y_bytesize)));

                            // The byte counts are converted with TimeFormatter.scaleBytes
                            // before use, since ProgressBar takes int values. The bar hides once
                            // progress reaches max.
                            int progressValue = TimeFormatter.scaleBytes(progress);
                            int maxValue = TimeFormatter.scaleBytes(totalBytes);

                            if (downloadProgress == null)
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            if (downloadProgress != null) {
                                downloadProgress.setMax(maxValue);
                                downloadProgress.setProgress(progressValue);
                                // For example, once the scaled progress reaches the scaled total,
                                // the bar hides.
                                if (progressValue < maxValue)
                                    downloadProgress.setVisibility(View.VISIBLE);
                                else
                                    downloadProgress.setVisibility(View.GONE);
                            }
                        } else {
                            setStatusText(TimeFormatter.formatBytes(context, progress,
                                    context.getString(R.string.downloading_x_bytesize)));
                        }
                        // The menu is refreshed on every progress broadcast, so cancel appears as
                        // soon as the download is running.
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev628627.app685498.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFileUrl())) {
                        // Shows CANCELLED, hides the progress bar and refreshes the menu.
                        showStatus(CacheState.CANCELLED);
                        restoreBufferedCancelled();
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev628627.app685498.FileDownloader.broadcast.ERROR".equals(action)) {
                // Same message rule as the cache ERROR branch, but the file comes from FROM_URI
                // and the progress bar is hidden as well.
                String file = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    String message = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.ERROR_MESSAGE");
                    if (file.equals(getCurrentFileUrl())) {
                        if (message != null && message.length() > 0)
                            setStatusText(context.getString(R.string.error_message, message));
                        else
                            showStatus(CacheState.ERROR);
                        restoreBufferedCancelled();
                        updateMenuItems();
                    }
                }
            }
        }

    }

}
