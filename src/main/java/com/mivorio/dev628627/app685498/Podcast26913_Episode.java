/*
 * Shows one episode of a podcast playlist and drives its playback and offline caching through two
 * bound services. AudioService plays the tracks, and AudioCacheService keeps downloaded files, a
 * cache state for each file and saved seek positions. onStart loads the playlist from
 * Podcast26913_PlaylistManager, shows the track, binds both services and registers three broadcast
 * receivers; onStop saves the cache file, unbinds the services and unregisters the receivers. Each
 * receiver acts only when the broadcast names the file of the shown track (trackIndex), and then
 * updates the status line, seek bar, play/pause buttons, download progress bar and menu items.
 * Services connect asynchronously, so most methods check audioService and audioCacheService for
 * null and look up views lazily.
 */
package com.mivorio.dev628627.app685498;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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

public class Podcast26913_Episode extends MivorioActivity {
    /**
     * Static, so it is shared by every instance. When false, onCreateContextMenu offers no
     * download items and onPrepareOptionsMenu hides the download, cancel and delete items.
     */
    private static boolean downloadEnabled = true;

    /**
     * Static helper that isParentReachable asks, passing the "material" key.
     */
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

    /**
     * Holds the last swatch from onToolbarSwatchReady, but only when that swatch is not white. It
     * is used as the background of the controls bar and the episode header.
     */
    private int toolbarSwatchColor;
    /**
     * Playlist of the shown episode. It comes from Podcast26913_PlaylistManager in onStart or
     * onNewIntent, or is taken over from the audio service when that service connects and already
     * holds a matching playlist. While it is null, most display and playback methods do nothing.
     */
    private Playlist playlist;
    /**
     * Set by audioServiceConnection and reset to null in onStop and on disconnect. Every caller
     * must be ready for null, because the binding finishes some time after onStart.
     */
    private AudioService audioService;
    /**
     * Cache service reference, with the same lifetime rules as audioService. It is the only source
     * of cache states and stored positions, so status and menu updates are skipped while it is
     * null.
     */
    private AudioCacheService audioCacheService;
    /**
     * These four menu items are set in onCreateOptionsMenu. Until the menu exists they are null,
     * and updateMenuVisibility and refreshOptionsMenu then skip them.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Looked up lazily by the download receivers the first time progress, cancel, error or
     * completion arrives for the shown file.
     */
    private ProgressBar downloadProgressBar;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Toggled by the Blinker runnable on each tick. It decides whether the next tick shows or
     * hides the current time.
     */
    private boolean blinkVisible;
    /**
     * Set only when the connection hands over a non-null AudioService. onStop unbinds only when
     * this is true.
     */
    private boolean audioServiceBound;
    /**
     * Set on cache connection even when the service reference is null, so onStop still unbinds.
     */
    private boolean cacheServiceBound;

    private boolean cacheBindRequested;    // guards against binding to the cache service twice
    private boolean audioServiceRequested;    // guards against binding to the audio service twice

    /**
     * Stays -1 until onCreate looks up the app id for this activity's class name. showTrack uses
     * it to name the podcast in its analytics event.
     */
    int podcastId = -1;
    /**
     * Each receiver field is non-null only between registration in onStart and unregistration in
     * onStop. onStart checks for null, so a second onStart without an onStop registers nothing
     * twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    // ========================================================================
    // {{ Service request broadcast handlers
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles the audio service's broadcasts. A state change updates the buttons, blinking and
         * status for the shown track. A position change moves the seek bar and stores the
         * position. A track change follows the service to the new track in this playlist. An error
         * shows the ERROR status.
         */
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev628627.app685498.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev628627.app685498.extra.CURRENT_ITEM");

                // The detailed display runs only when the broadcast is for player type 2 and its
                // item matches the playlist's current item, and that item is the shown track. Any
                // other state change falls to the else branch and resets this page to its idle
                // look. For example, the service moving to track 3 while track 1 is shown takes
                // the else branch.
                if (playerType == 2 && playlist != null && item != null
                        && playlist.getCurrentIndex() == trackIndex && item.matches(playlist.getCurrentItem())) {
                    // The STATE extra must be the exact name of a PlaybackState constant, because
                    // Enum.valueOf throws on null or on any other string.
                    PlaybackState s = PlaybackState.valueOf(state);
                    setPlayPauseButtons(s == PlaybackState.Playing);

                    if (s == PlaybackState.Playing) {
                        syncSeekBar();
                        startBlinking();
                        // getStatusForFile keeps a state the cache already stores for the file,
                        // such as DOWNLOADED. It falls back to PLAYING only when the cache has no
                        // state or is not bound.
                        setStatusText(getStatusForFile(getCurrentFileUrl(), CacheState.PLAYING));
                    } else if (s == PlaybackState.Paused) {
                        stopBlinking();
                        // While paused, the label is PAUSED whatever the cache holds for the file,
                        // and the blinker stops.
                        setStatusText(CacheState.PAUSED);
                    } else if (s == PlaybackState.Stopped) {
                        // A stopped player puts the seek bar back to 0 and the time to "0:00",
                        // then shows the cache state, or a blank line for STOPPED.
                        resetSeekBar();
                        startBlinking();
                        setStatusText(getStatusForFile(getCurrentFileUrl(), CacheState.STOPPED));
                    } else if (s == PlaybackState.Preparing) {
                        startBlinking();

                        // streaming indicator
                        if (playlist != null) {
                            AudioItem curItem = playlist.getItem(trackIndex);
                            if (curItem != null) {
                                if (curItem.isRemote()) {
                                    // The buffering message appears only for a remote item that
                                    // the cache cannot confirm as downloaded. This includes the
                                    // case where the cache service is not bound yet.
                                    if (audioCacheService == null || !audioCacheService.isDownloaded(curItem.uri)) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }

                    // Only a Playing state refreshes the go-to-current-track menu item, since the
                    // playlist's current index may just have moved.
                    if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
                        updateMenuVisibility();
                    }
                } else {
                    // This is the reset path for a broadcast about another player type, another
                    // item or another track.
                    resetSeekBar();
                    setPlayPauseButtons(false);
                    startBlinking();
                }
            } else if ("com.mivorio.dev628627.app685498.broadcast.POSITION_CHANGED".equals(action)) {
                final String file = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FILE");

                // isCurrentFile rejects null and empty FILE extras, so positions of other files
                // never move this seek bar.
                if (isCurrentFile(file)) {
                    final int seekPos = intent.getIntExtra("com.mivorio.dev628627.app685498.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        // getSeekBar has just filled the seekBar field, so the field can be used
                        // directly here.
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.formatTime(seekPos));
                    }

                    // store current playback position in cache
                    if (audioCacheService != null) {
                        // Stores the position under the file's URI on each position broadcast, so
                        // the page can restore it later through updateProgressFromCache.
                        audioCacheService.putInt(file, seekPos);
                    }
                }
            } else if ("com.mivorio.dev628627.app685498.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // not used
            } else if ("com.mivorio.dev628627.app685498.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", -1);

                // Keeps the page on the track the service moved to in this playlist.
                if (newTrackIndex != trackIndex && isPlaylistPlaying()) {
                    // The play track has changed, so we should show the new one
                    showTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev628627.app685498.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    // The ERROR label is shown only while the audio service is bound.
                    setStatusText(CacheState.ERROR);
                }
            }
        }
    }

    // ========================================================================

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles progress, cancel and error broadcasts from the file downloader. Each branch
         * first checks that FROM_URI equals the shown file's URL, so downloads of other episodes
         * running at the same time leave this page alone.
         */
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev628627.app685498.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
                if (key != null && key.length() > 0 && key.equals(getCurrentFileUrl())) {
                    long progress = intent.getLongExtra("com.mivorio.dev628627.app685498.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev628627.app685498.extra.TOTAL_BYTES", 0);
                    // When the total size is known, the status shows "x of y" and the progress bar
                    // is driven. When the total is 0 or less, only the byte count so far is shown
                    // and the bar is left as it was.
                    if (total > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, progress, total,
                                context.getString(R.string.downloading_x_of_y_bytesize)));

                        {
                            // The progress and total extras are longs, while a ProgressBar takes
                            // int max and progress values. Both counts go through the same
                            // scaleBytes call before they reach the bar.
                            int mProgress = TimeFormatter.scaleBytes(progress);
                            int mMax = TimeFormatter.scaleBytes(total);
                            if (downloadProgressBar == null) {
                                downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgressBar != null) {
                                downloadProgressBar.setMax(mMax);
                                downloadProgressBar.setProgress(mProgress);

                                // The bar hides itself once the scaled progress reaches the scaled
                                // max. For example, 250 of 500 stays VISIBLE, and 500 of 500 turns
                                // GONE.
                                downloadProgressBar.setVisibility(mProgress < mMax ? View.VISIBLE : View.GONE);
                            }
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatBytes(context, progress,
                                context.getString(R.string.downloading_x_bytesize)));
                    }

                    // Download state changes which menu items apply, so the menu is refreshed
                    // after every progress update for this file.
                    refreshOptionsMenu();
                }
            } else if ("com.mivorio.dev628627.app685498.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
                if (key != null && key.length() > 0 && key.equals(getCurrentFileUrl())) {
                    // A cancelled download shows CANCELLED and hides the bar, and the menu refresh
                    // can then offer the download item again.
                    setStatusText(CacheState.CANCELLED);
                    {
                        if (downloadProgressBar == null) {
                            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgressBar != null) {
                            downloadProgressBar.setVisibility(View.GONE);
                        }
                    }

                    refreshOptionsMenu();
                }
            } else if ("com.mivorio.dev628627.app685498.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
                if (key != null && key.length() > 0 && key.equals(getCurrentFileUrl())) {
                    // A non-empty ERROR_MESSAGE extra is shown inside the error_message string. A
                    // missing or empty one falls back to the generic ERROR label.
                    String msg = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.ERROR_MESSAGE");
                    if (msg != null && msg.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, msg));
                    } else {
                        setStatusText(CacheState.ERROR);
                    }

                    {
                        if (downloadProgressBar == null) {
                            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgressBar != null) {
                            downloadProgressBar.setVisibility(View.GONE);
                        }
                    }

                    refreshOptionsMenu();
                }
            }

        }
    }

    // ========================================================================

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Handles the cache service's broadcasts. Each of them updates the status line and the
         * menu for the shown file. On a finished download it may start playback (AUTOPLAY) or
         * store the file's new state together with its position.
         */
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.LOADED".equals(action)) {
                String mFilename = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FILENAME");
                // Only the load of this activity's own cache file triggers a refresh. It is the
                // same file name given to setCacheFile and saveCache.
                if (mFilename != null && mFilename.equals("Podcast26913_cache.dat")) {
                    // cache loaded, refresh the options menu
                    refreshOptionsMenu();
                }
            } else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
                if (key != null && key.length() > 0 && key.equals(getCurrentFileUrl())) {
                    // download status changed, refresh the options menu
                    refreshOptionsMenu();
                }
            } else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev628627.app685498.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A file that finished downloading and a file that was already cached are handled
                // the same way.
                final String key = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
                if (key != null && key.length() > 0 && key.equals(getCurrentFileUrl())) {
                    {
                        if (downloadProgressBar == null) {
                            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgressBar != null) {
                            downloadProgressBar.setVisibility(View.GONE);
                        }
                    }

                    // download status changed, refresh the options menu
                    refreshOptionsMenu();

                    // With AUTOPLAY true, as set by the download-and-play intent, the finished
                    // file starts playing at the seek bar position. Without it, the page only
                    // records and shows DOWNLOADED.
                    if (intent.getBooleanExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", false)) {
                        // play the track after download finishes
                        android.content.Intent playIntent = new android.content.Intent("com.mivorio.dev628627.app685498.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                        setStatusText(CacheState.PLAYING);
                        if (key != null && audioCacheService != null) {
                            if (playlist != null) {
                                // set file status to playing
                                int seekPos = -1;
                                // When the service already holds this track and is playing or
                                // paused, its live position is stored together with the new state;
                                // for example 95000 is written with PLAYING. Otherwise seekPos
                                // stays -1 and only the state is written. isCurrentTrackPlaying
                                // also makes sure audioService is non-null before it is used here.
                                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                                    seekPos = audioService.getPosition();
                                }
                                if (seekPos != -1) {
                                    audioCacheService.putItemWithType(key, seekPos, CacheState.PLAYING);
                                } else {
                                    audioCacheService.putType(key, CacheState.PLAYING);
                                }
                            }
                        }

                        // These are the same extras that playEpisode sends. The track is named by
                        // index, so the service can find it in the playlist it is given.
                        playIntent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", trackIndex);    // specify the track to play
                        playIntent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);
                        playIntent.putExtra("com.mivorio.dev628627.app685498.extra.SEEK_TO", getSeekPosition());

                        // When bound, the service gets this playlist, player type 2 and caching
                        // enabled before the PLAY intent is sent, which matches the setup in
                        // playEpisode.
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                        }
                        startAudioIntent(playIntent);
                    } else {
                        // Without autoplay, the stored position is kept if the service holds and
                        // plays this track, as in the autoplay branch, but the state becomes
                        // DOWNLOADED.
                        setStatusText(CacheState.DOWNLOADED);
                        if (key != null && audioCacheService != null) {
                            if (playlist != null) {
                                // set file status to downloaded
                                int seekPos = -1;
                                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                                    seekPos = audioService.getPosition();
                                }
                                if (seekPos != -1) {
                                    audioCacheService.putItemWithType(key, seekPos, CacheState.DOWNLOADED);
                                } else {
                                    audioCacheService.putType(key, CacheState.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.DELETED".equals(action)) {
                // downloaded file deleted
                final String key = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
                if (key != null && key.length() > 0 && key.equals(getCurrentFileUrl())) {
                    // The status_deleted message stays on screen until the delayed runnable below
                    // replaces it.
                    setStatusMessage(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        // The runnable reads the services again when it runs, 4.5 seconds later,
                        // so it uses whatever is bound at that time. Playing wins over paused, and
                        // paused wins over the cache state. If neither service is bound, it only
                        // refreshes the menu.
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                // restore default status message based on audio playlist state
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {        // playing
                                        setStatusText(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {        // paused
                                        setStatusText(CacheState.PAUSED);
                                    } else if (audioCacheService != null) {        // default (download) status
                                        setStatusText(audioCacheService.getType(getCurrentFileUrl()));
                                    }
                                } else if (audioCacheService != null) {        // default (download) status
                                    setStatusText(audioCacheService.getType(getCurrentFileUrl()));
                                }

                                refreshOptionsMenu();
                            }
                        }, 4500);        // wait a little before updating the status text, so the user can read "Deleted"
                    }

                    Toast.makeText(Podcast26913_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
                if (key != null && key.length() > 0 && key.equals(getCurrentFileUrl())) {
                    // A cancel from the cache service shows CANCELLED. The menu refresh then
                    // restores the download item if canDownload allows it.
                    setStatusText(CacheState.CANCELLED);

                    refreshOptionsMenu();
                }
            } else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.ERROR".equals(action)) {
                // Unlike the other cache broadcasts, this one names the file in the FILE extra and
                // not in FROM_URI.
                final String key = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FILE");
                if (key != null && key.length() > 0 && key.equals(getCurrentFileUrl())) {
                    String msg = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.ERROR_MESSAGE");
                    if (msg != null && msg.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, msg));
                    } else {
                        setStatusText(CacheState.ERROR);
                    }

                    refreshOptionsMenu();
                }
            } else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FILE");
                if (key != null && key.length() > 0 && key.equals(getCurrentFileUrl())) {
                    final String mStatus = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.STATUS");
                    if (mStatus != null) {
                        // STATUS must be the name of a CacheState constant. A null STATUS is
                        // skipped, but any other unknown string makes valueOf throw.
                        CacheState s = CacheState.valueOf(mStatus);
                        setStatusText(s);

                        refreshOptionsMenu();
                    }
                }
            }
        }
    }

    // }} end Service request broadcast handlers

    // ========================================================================
    // {{ Activity method overrides

    // get SeekBar
    private SeekBar getSeekBar() {
        // The view is looked up only while the field is null. onStop sets seekBar to null, so the
        // first call after a restart finds the view again.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns the cache service's stored state for key. It falls back to defaultStatus when the
     * service is unbound or reports NONE. For example, a file stored as DOWNLOADED keeps
     * DOWNLOADED, while an unknown file with the default PLAYING gives PLAYING.
     */
    private CacheState getStatusForFile(String key, CacheState defaultStatus) {
        CacheState status = CacheState.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getType(key);
        }
        if (status == CacheState.NONE) {
            status = defaultStatus;
        }
        return status;
    }

    /**
     * startService always delivers the command. The same intent is used to bind when no binding
     * exists yet, and the connection callback then syncs the seek bar. When already bound, no
     * callback will come, so the seek bar is synced here.
     */
    private void startAudioIntent(android.content.Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            audioServiceRequested = true;

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            syncSeekBar();
        }
    }

    /**
     * Adds the item only when its id is not in the menu yet, so repeated calls or items already
     * added by the superclass never appear twice. Every item goes in group 0 with order 0.
     */
    private static void addContextMenuItem(ContextMenu menu, int itemId, int resId) {
        MenuItem item = menu.findItem(itemId);
        if (item == null) {
            menu.add(0, itemId, 0, resId);
        }
    }

    /**
     * One shared instance of each listener. setPlayPauseButtons swaps buttonsView's listener
     * between them as playback starts and stops.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * STOPPED and READY show a blank status line, and every other state shows its label. The view
     * is looked up lazily and is skipped if the layout lacks it.
     */
    private void setStatusText(CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheState.STOPPED ||
                    status == CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Does nothing unless trackIndex is a valid index into the playlist. Each PLAY intent carries
     * the track index, player type 2 and the seek bar position as SEEK_TO, and that position is
     * written to the cache first. For example, a bar at 120000 sends SEEK_TO 120000 and stores
     * 120000 for the item's URI.
     */
    private void playEpisode(PlaybackMode playMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // When unbound, this step is skipped and only the PLAY intent's extras tell the
            // service what to play. audioServiceConnection may hand the playlist over once the
            // binding completes.
            if (audioService != null) {
                // hand our playlist to the audio service
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                audioService.setCacheEnabled(true);
            }

            AudioItem item = null;

            item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local files and bundled assets always play at once. Live streams do nothing
                // here. Remote items play when cached, stream in STREAM mode, and otherwise queue
                // a download that starts playback when it completes.
                if (item.isLocalFile() || item.isAsset()) {
                    // play using media player
                    android.content.Intent intent = new android.content.Intent("com.mivorio.dev628627.app685498.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", trackIndex);    // specify the track to play in case we're not (yet) loaded
                    intent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);

                    int seekPos = getSeekPosition();
                    intent.putExtra("com.mivorio.dev628627.app685498.extra.SEEK_TO", seekPos);

                    // store new file position for the file
                    if (audioCacheService != null) {
                        audioCacheService.putInt(item.uri, seekPos);
                    }

                    setStatusText(CacheState.PLAYING);

                    startAudioIntent(intent);
                } else if (item.type.isLiveStream()) {
                    // nothing to do here
                } else if (item.isRemote()) {
                    // check if the file is already in the cache
                    if (audioCacheService != null) {
                        // A remote item that is already cached plays from the stored file,
                        // whatever the play mode.
                        if (audioCacheService.isDownloaded(item.uri)) {
                            // play using media player
                            android.content.Intent intent = new android.content.Intent("com.mivorio.dev628627.app685498.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", trackIndex);    // specify the track to play in case we're not (yet) loaded
                            intent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);

                            int seekPos = getSeekPosition();
                            intent.putExtra("com.mivorio.dev628627.app685498.extra.SEEK_TO", seekPos);

                            // store new file position for the file
                            audioCacheService.putInt(item.uri, seekPos);

                            // If the service is already streaming this same file, the label stays
                            // STREAMING instead of switching to PLAYING.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                setStatusText(CacheState.STREAMING);
                            } else {
                                setStatusText(CacheState.PLAYING);
                            }

                            startAudioIntent(intent);
                        } else {
                            // STREAM mode plays a remote file straight away without downloading it
                            // first.
                            if (playMode == PlaybackMode.STREAM) {
                                // play using media player
                                android.content.Intent intent = new android.content.Intent("com.mivorio.dev628627.app685498.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", trackIndex);    // specify the track to play in case we're not (yet) loaded
                                intent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);

                                int seekPos = getSeekPosition();
                                intent.putExtra("com.mivorio.dev628627.app685498.extra.SEEK_TO", seekPos);

                                // store new file position for the file
                                audioCacheService.putInt(item.uri, seekPos);

                                // This is the mirror case of the cached branch above: if the
                                // service is already playing this file from the cache, the label
                                // is PLAYING.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
                                    setStatusText(CacheState.PLAYING);
                                } else {
                                    setStatusText(CacheState.STREAMING);
                                }

                                startAudioIntent(intent);
                            } else {
                                // A download is queued only when the file is not already queued,
                                // downloading, downloaded or playing, its URL is non-empty and
                                // external storage is available. The seek position is stored
                                // first, so playback after the download can resume from it.
                                if (canDownload(item.uri)) {
                                    String url = item.uri;
                                    if (url != null && url.length() > 0) {
                                        if (StorageUtils.isExternalStorageAvailable()) {
                                            // queue download
                                            audioCacheService.putInt(item.uri, getSeekPosition());

                                            if (!audioCacheService.startDownload(url, false, true)) {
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
                        // Without the cache service a remote item cannot be checked or downloaded,
                        // so the user only gets a toast.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Shows exactly one of the two buttons when both exist: pause while playing and play
     * otherwise. The surrounding buttons view is pointed at the matching action, so a tap on it
     * anywhere toggles playback.
     */
    private void setPlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = (View) findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns false while the cache service is unbound or while the file's state is QUEUED,
     * DOWNLOADING, DOWNLOADED or PLAYING. Any other state, such as NONE, PAUSED, CANCELLED or
     * ERROR, allows a download.
     */
    private boolean canDownload(String url) {
        boolean download = false;

        if (audioCacheService != null) {
            CacheState status = audioCacheService.getType(url);
            if (status != CacheState.QUEUED &&
                    status != CacheState.DOWNLOADING &&
                    status != CacheState.DOWNLOADED &&
                    status != CacheState.PLAYING) {
                download = true;
            }
        }

        return download;
    }

    // show the specified track
    private void showTrack(int index) {
        // An index with no item is ignored. Otherwise the index becomes trackIndex and every view
        // is refilled from the item: text, cache status, duration, stored position and menus. If
        // the service is bound, its live state is shown the same way the STATE_CHANGED broadcast
        // shows it.
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;

                String title = item.title;
                String desc = item.description;
                String date = item.date;
                // A date that parses is shown relative to now with minute resolution. A date that
                // does not parse is shown as the raw string, and an empty or missing one hides the
                // date view.
                if (date != null && date.length() > 0) {
                    Date d = DateParser.parse(date);
                    Date now = new Date();

                    if (d != null) {
                        date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, 0x00050000).toString();
                    }
                } else {
                    date = "";
                }

                {
                    TextView titleText = (TextView) findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(title);
                    }
                }

                {
                    TextView trackText = (TextView) findViewById(R.id.track_text);

                    if (trackIndex != -1 && playlist != null) {
                        // The counter is 1-based. For example, trackIndex 0 in a playlist of 12
                        // items gives the x_of_y string the values 1 and 12.
                        String trackStr = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                        if (trackText != null) {
                            trackText.setText(trackStr);
                            trackText.setVisibility(View.VISIBLE);
                        }
                    } else if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                {
                    TextView dateText = (TextView) findViewById(R.id.date_text);

                    if (date != null && date.length() > 0) {
                        if (dateText != null) {
                            dateText.setText(date);
                            dateText.setVisibility(View.VISIBLE);
                        }
                    } else if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }

                {
                    TextView descText = (TextView) findViewById(R.id.description_text);

                    if (descText != null) {
                        // Only a null description falls back to the no_description text. An empty
                        // one is shown as it is.
                        if (desc != null) {
                            descText.setText(desc);
                        } else {
                            descText.setText(getString(R.string.no_description));
                        }
                    }
                }

                // handle artist
                {
                    String artist = "";

                    TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                    View artistLine = (View) findViewById(R.id.artist_line);
                    TextView artistText = (TextView) findViewById(R.id.artist_text);
                    if (artist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(artist);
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
                }

                // display current file status in the status text box
                updateCacheStatus(item.uri);

                // update track duration
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatDuration(item.duration));

                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // update the playback position from cache data
                updateProgressFromCache(item.uri);

                updateMenuVisibility();
                refreshOptionsMenu();

                // The service state drives the controls at once rather than waiting for the next
                // STATE_CHANGED broadcast.
                if (audioService != null) {
                    // update controls immediately
                    boolean pl = audioService.isPlaying();
                    setPlayPauseButtons(pl);

                    PlaybackState state = audioService.getState();

                    if (state == PlaybackState.Playing) {
                        // the play page awakes to a playing track, so set the current time from the service
                        syncSeekBar();
                        startBlinking();
                        setStatusText(getStatusForFile(getCurrentFileUrl(), CacheState.PLAYING));
                    } else if (state == PlaybackState.Paused) {
                        stopBlinking();
                        setStatusText(CacheState.PAUSED);
                    } else if (state == PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlinking();
                        setStatusText(getStatusForFile(getCurrentFileUrl(), CacheState.STOPPED));
                    } else if (state == PlaybackState.Preparing) {
                        startBlinking();

                        if (playlist != null) {
                            // streaming indicator
                            AudioItem curItem = playlist.getItem(trackIndex);
                            if (curItem != null) {
                                if (curItem.isRemote()) {
                                    if (audioCacheService == null || !audioCacheService.isDownloaded(curItem.uri)) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                }

                getActivityTitleForAnalytics();
                // The event is labelled with the podcast's app name, looked up from podcastId, and
                // carries the episode title.
                Analytics.sendEvent("Podcast (" + AppInfo.getAppName(this, podcastId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * True when the bound service holds a playlist that isSameAs this one, whatever its current
     * track or playback state.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * False while the cache service is unbound. Otherwise true only for QUEUED or DOWNLOADING.
     */
    private boolean isQueuedOrDownloading(String url) {
        if (audioCacheService != null) {
            CacheState status = audioCacheService.getType(url);
            return (status == CacheState.QUEUED || status == CacheState.DOWNLOADING);
        }

        return false;
    }

    /**
     * Adds to isPlaylistPlaying the check that the service's current track is the shown one. It
     * does not check the playback state, but a true result does guarantee that audioService is
     * non-null.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Because getCurrentFileUrl returns "" when there is no item, this requires a non-empty file
     * so that no broadcast matches an empty key.
     */
    private boolean isCurrentFile(String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentFileUrl());
    }

    /**
     * Acts only when the service holds the shown track. It writes PAUSED to the cache before
     * sending PAUSE, so the stored state is right even if the page stops before the state
     * broadcast arrives.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
            if (audioCacheService != null) {
                // store cache status
                audioCacheService.putType(getCurrentFileUrl(), CacheState.PAUSED);
            }

            android.content.Intent playIntent = new android.content.Intent("com.mivorio.dev628627.app685498.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(playIntent);
        }
    }

    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The pause button and the surrounding buttons view (while playing) both lead here.
            pausePlayback();
        }
    }

    /**
     * Plays in the mode read from preferences in onStart and sends an analytics play event.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playEpisode(playerType);
            getActivityTitleForAnalytics();
            Analytics.sendEvent("Podcast Episode", "Play", "Podcast26913");
        }
    }

    /**
     * -1 means no track is shown yet. onSaveInstanceState saves it under "Track", and onStart
     * shows it again once the playlist is loaded.
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean showShareOption = true;
    /**
     * Mode used by the play button and the context menu's play item. It defaults to STREAM and is
     * replaced in each onStart by PodcastPreferences.getDefaultPlayMode.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    // set status message, which can persist for a while
    private void setStatusMessage(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Returns the seek bar's progress, or 0 when the layout has no seek bar.
     */
    private int getSeekPosition() {
        int pos = 0;
        if (getSeekBar() != null) {
            pos = seekBar.getProgress();
        }

        return pos;
    }

    /**
     * With the cache service unbound nothing changes, so the status line keeps its previous text.
     */
    private void updateCacheStatus(String key) {
        // get current file status
        if (audioCacheService != null) {
            CacheState status = audioCacheService.getType(key);
            setStatusText(status);
        }
    }

    /**
     * "" when there is no playlist or no item at trackIndex. The receivers' key checks and
     * isCurrentFile require a non-empty value, so "" never matches.
     */
    private String getCurrentFileUrl() {
        AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
        return (item != null) ? item.uri : "";
    }

    /**
     * Only a stored position above 0 is applied; 0 or less leaves the bar as it is. If the stored
     * position is beyond the current max, the max is raised first. For example, a max of 0 and a
     * stored 45000 gives a max of 45000 with progress 45000.
     */
    private void updateProgressFromCache(String key) {
        // get current file playback position
        if (audioCacheService != null) {
            int seekPos = audioCacheService.getCount(key);
            if (seekPos > 0) {
                if (getSeekBar() != null) {
                    if (seekBar.getMax() < seekPos)
                        seekBar.setMax(seekPos);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.formatTime(seekPos));
                }
            }
        }
    }

    /**
     * Created with the no-argument constructor while the activity is being built, so it posts to
     * that thread's looper. The DELETED handler uses it for its delayed status restore.
     */
    private final Handler handler = new Handler();

    /**
     * The go-to-current-track item is visible when the service holds this playlist and the
     * playlist's current index is not the shown track. The menu is invalidated only when the
     * visibility actually changes.
     */
    private void updateMenuVisibility() {
        if (gotoCurrentTrackItem != null) {
            boolean oldVisible = gotoCurrentTrackItem.isVisible();

            boolean newVisible = (audioService != null && trackIndex != -1 && isPlaylistPlaying() &&
                    (playlist != null && playlist.getCurrentIndex() != trackIndex));
            if (oldVisible != newVisible) {
                gotoCurrentTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Tint for the play and pause icons and the header texts. applyToolbarColor overwrites it, and
     * onCreate calls that method.
     */
    private int tintColor = 0xDFFFFFFF;

    /**
     * Recomputes the download, cancel and delete items and invalidates the menu only when one of
     * them changed. mIsRemote is true only for a remote item not yet in the cache. Cancel is shown
     * for DOWNLOADING here, while onPrepareOptionsMenu also counts QUEUED. Without the cache
     * service or a playlist, all three items are hidden.
     */
    private void refreshOptionsMenu() {
        boolean menuChanged = false;

        if (audioCacheService != null && playlist != null) {
            String key = getCurrentFileUrl();
            boolean mIsRemote = false;
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                if (item.isRemote()) {
                    // is the file already in the cache?
                    if (!audioCacheService.isDownloaded(key)) {
                        mIsRemote = true;
                    }
                }
            }

            if (downloadItem != null) {
                boolean oldVisible = downloadItem.isVisible();
                boolean newVisible = (mIsRemote && canDownload(key));
                if (oldVisible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    menuChanged = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean oldVisible = cancelDownloadItem.isVisible();
                boolean newVisible = (mIsRemote && audioCacheService != null && audioCacheService.getType(key) == CacheState.DOWNLOADING);
                if (oldVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    menuChanged = true;
                }
            }

            if (deleteItem != null) {
                boolean oldVisible = deleteItem.isVisible();
                // Delete applies only to remote items whose file the cache reports as downloaded.
                boolean newVisible = (item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentFileUrl()));
                if (oldVisible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    menuChanged = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                menuChanged = true;
            }
        }

        if (menuChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * The time view is looked up lazily. startBlinking also needs this field, so blinking cannot
     * start until a time has been set once.
     */
    private void setCurrentTime(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Puts the bar at 0 and the time at "0:00", and sets the time even when there is no seek bar.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Looks the seek bar up again on every call. If the service is prepared and holds this track,
     * the bar takes the service's duration and position, and the once-a-second progressRunnable
     * starts while it plays. Otherwise the bar shows the cache's stored position for the item.
     * Every call installs a new change listener and resets the buttons.
     */
    private void syncSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean playing = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
            playing = playing && audioService.currentTrackIndex == trackIndex;

            if (audioService.isPrepared() && playing) {
                // initialise the seek bar
                seekBar.setMax(audioService.getDuration());
                int pos = audioService.getPosition();
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatTime(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                pos = audioService.getDuration();
                if (pos > 0) {
                    setTotalTime(TimeFormatter.formatTime(pos));
                } else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // This is the first post of progressRunnable, which then keeps posting itself
                    // for as long as the service plays.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                int cachePos = 0;
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && item != null) {
                    cachePos = audioCacheService.getCount(item.uri);
                    if (cachePos > 0) {
                        if (seekBar.getMax() < cachePos)
                            seekBar.setMax(cachePos);
                        seekBar.setProgress(cachePos);
                        setCurrentTime(TimeFormatter.formatTime(cachePos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Without a cache service or an item, only the bar goes back to 0 and the time
                    // text is left as it was.
                    seekBar.setProgress(0);
                }
            }

            // Replaces any earlier listener. Only drags by the user (fromUser) act, and only while
            // the audio service is bound: the service seeks only when it holds this track, but the
            // time text and the cache's stored position change in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            boolean playing = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
                            playing = playing && audioService.currentTrackIndex == trackIndex;
                            if (playing) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.formatTime(progress));

                            if (audioCacheService != null) {
                                audioCacheService.putInt(getCurrentFileUrl(), progress);
                            }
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

            // Shows the pause button only when the service is playing this exact track.
            setPlayPauseButtons(audioService.isPlaying() && playing);
        }
    }

    // make a runnable for use in the seekbar delayed updater
    private Runnable progressRunnable = new Runnable() {
        // Runs once a second while the service plays. It copies the service position to the seek
        // bar when the service holds the shown track, then posts itself again. When the service is
        // paused or stopped, no repost happens and the chain ends until syncSeekBar starts it
        // again.
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean playing = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
                playing = playing && audioService.currentTrackIndex == trackIndex;
                if (playing) {                // is the media service playing the actual track our track UI represents?
                    int pos = audioService.getPosition();
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatTime(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // if still playing, run another delayed update
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Stopping leaves the time view in whichever visibility the last tick set.
     */
    private void stopBlinking() {
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
    }

    /**
     * Needs currentTimeText already looked up by setCurrentTime; before that it does nothing. The
     * view is made visible right after the blinker starts.
     */
    private void startBlinking() {
        if (blinkHelper != null && currentTimeText != null) {
            blinkHelper.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each call the Blinker makes to this runnable flips the time view between VISIBLE and
     * INVISIBLE, which makes the time blink.
     */
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Wires the play, pause and buttons views to their click listeners and long-press context
     * menus, and looks up podcastId. It reads a saved trackIndex, loads the banner, points the
     * volume keys at the music stream and applies the initial toolbar tint. The playlist itself is
     * loaded in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast26913_activity_title);

        {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setOnClickListener(playClickListener);
                // Long-pressing any of the three controls opens the menu built by
                // onCreateContextMenu.
                registerForContextMenu(playButton);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setOnClickListener(pauseClickListener);
                registerForContextMenu(pauseButton);
            }
            if (buttonsView == null) {
                buttonsView = (View) findViewById(R.id.buttons);
            }
            if (buttonsView != null) {
                registerForContextMenu(buttonsView);
            }
        }

        if (podcastId == -1) {
            // The id is looked up by this activity's full class name.
            podcastId = AppInfo.getAppId(this, "com.mivorio.dev628627.app685498.Podcast26913");
        }

        android.content.Intent intent;

        if (savedInstanceState != null) {
            // This restores the track saved by onSaveInstanceState, and onStart then shows it.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            // get the intent that created this activity
            intent = getIntent();
            if (intent != null) {
                int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast26913_PlaylistManager.getLoadedPlaylist();

                showTrack(newTrackIndex);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));    // init and load ad

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // A white overlay color makes applyToolbarColor take the tint from the theme until
        // onToolbarSwatchReady supplies a real swatch.
        applyToolbarColor(Color.WHITE);
    }

    /**
     * Builds the long-press menu from the current cache and playback state, with the item ids
     * listed on onContextItemSelected. With the cache service or the playlist missing, only the
     * header title is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (audioCacheService != null && playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                // This branch is for a remote file that the cache does not hold yet. Download,
                // cancel and stream depend on its cache state, and pause or stop depend on the
                // service's state for this track.
                if (item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentFileUrl())) {
                    // remote file that hasn't been cached yet

                    if (downloadEnabled) {
                        if (canDownload(getCurrentFileUrl())) {
                            addContextMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                            addContextMenuItem(menu, 12, R.string.audio_context_menu_download);
                        }
                    }
                    if (isQueuedOrDownloading(getCurrentFileUrl())) {
                        addContextMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    // Streaming is offered unless the file is already STREAMING, DOWNLOADING,
                    // DOWNLOADED, PLAYING or PAUSED. For example, a QUEUED file can still be
                    // streamed.
                    boolean mCanStream = true;
                    CacheState status = getStatusForFile(getCurrentFileUrl(), CacheState.NONE);
                    if (status == CacheState.STREAMING ||
                            status == CacheState.DOWNLOADING ||
                            status == CacheState.DOWNLOADED ||
                            status == CacheState.PLAYING ||
                            status == CacheState.PAUSED) {
                        mCanStream = false;
                    }

                    if (mCanStream) {
                        addContextMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }

                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    // local file or cached in a previous session
                    if (audioService != null) {
                        // This branch covers local files and remote files already cached. Play is
                        // offered unless this track is playing now, and pause and stop follow the
                        // service state.
                        if (!(isCurrentTrackPlaying() && audioService.isPlaying())) {
                            addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                            addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
                        if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                            addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    } else {
                        // Here audioService is null, so isCurrentTrackPlaying is false and play is
                        // always offered.
                        if (!(isCurrentTrackPlaying() && audioService.isPlaying())) {
                            addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    }
                }

                if (seekBar != null) {
                    if (seekBar.getProgress() > 0) {
                        // Rewind is offered only when the bar exists and has moved past 0.
                        addContextMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                    }
                }

                // Delete is offered for any item whose file the cache reports as downloaded, in
                // both branches above.
                if (audioCacheService.isDownloaded(getCurrentFileUrl())) {
                    addContextMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * The ids are those onCreateContextMenu adds: 11 download and play, 12 download, 13 cancel
     * download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 11:
                // download and play: the DOWNLOADED broadcast starts playback
                if (audioCacheService != null) {
                    // With the cache bound, the download starts directly on the service.
                    audioCacheService.startDownload(getCurrentFileUrl(), false, true);
                } else {
                    // When unbound, the intent starts the cache service itself and carries the URL
                    // together with AUTOPLAY true.
                    android.content.Intent downloadIntent = new android.content.Intent("com.mivorio.dev628627.app685498.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", getCurrentFileUrl());
                    downloadIntent.putExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", true);
                    startService(downloadIntent);
                }
                getActivityTitleForAnalytics();
                Analytics.sendEvent("Podcast Episode", "Play", "Podcast26913");
                return true;

            case 12:
                if (audioCacheService != null) {
                    // This is the plain download: the AUTOPLAY extra is false, so the finished
                    // file is not played.
                    audioCacheService.startDownload(getCurrentFileUrl(), false, false);
                } else {
                    android.content.Intent downloadIntent = new android.content.Intent("com.mivorio.dev628627.app685498.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", getCurrentFileUrl());
                    downloadIntent.putExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;

            case 13:
                if (audioCacheService != null) {
                    // Cancel is sent only while the cache service is bound. Otherwise the
                    // selection does nothing.
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;

            case 14:
                // stream, whatever the play mode preference
                playEpisode(PlaybackMode.STREAM);
                getActivityTitleForAnalytics();
                Analytics.sendEvent("Podcast Episode", "Play", "Podcast26913");
                return true;

            case 15:
                // Play uses the mode from preferences, so a remote, uncached file may queue a
                // download instead of streaming.
                playEpisode(playerType);
                getActivityTitleForAnalytics();
                Analytics.sendEvent("Podcast Episode", "Play", "Podcast26913");
                return true;

            case 16:
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;

            case 17:
                // Stop is sent whenever the service holds this playlist, even if it plays another
                // track than the one shown.
                if (isPlaylistPlaying()) {
                    android.content.Intent stopIntent = new android.content.Intent("com.mivorio.dev628627.app685498.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;

            case 18:
                // rewind the playing track to the start, as the rewind option does
                if (isPlaylistPlaying()) {
                    // This seeks the service's current track, which may differ from the shown one.
                    // The stored 0 goes to the playlist's current item, and the seek bar resets
                    // only when the shown track is the playing one.
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem mCurrentItem = playlist.getCurrentItem();
                        if (mCurrentItem != null) {
                            audioCacheService.putInt(mCurrentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case 19:
                if (audioCacheService != null) {
                    // As with download, delete goes directly to a bound service, and otherwise a
                    // DELETE intent starts the service with the URL.
                    audioCacheService.deleteItem(getCurrentFileUrl());
                } else {
                    android.content.Intent deleteIntent = new android.content.Intent("com.mivorio.dev628627.app685498.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", getCurrentFileUrl());
                    startService(deleteIntent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Inflates the episode menu and keeps references to the items that refreshOptionsMenu and
     * onPrepareOptionsMenu toggle later. The share item, when allowed, is forced into the toolbar
     * with its own icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // ...and assign references
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareOption) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // hide the share item if we're not allowed to show it
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onDestroy() {
        // No teardown here; services and receivers are released in onStop.
        super.onDestroy();
    }

    /**
     * Reuses this instance for a new episode request. The loaded playlist replaces the current one
     * only when one exists, and a TRACK_INDEX of -1 or a missing one keeps the shown track.
     */
    @Override
    protected void onNewIntent(android.content.Intent intent) {
        // set the new intent as the activity intent
        if (intent != null) {
            setIntent(intent);

            Playlist ld = Podcast26913_PlaylistManager.getLoadedPlaylist();
            if (ld != null) {
                playlist = ld;
            }

            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                showTrack(newTrackIndex);
            }
        }
    }

    /**
     * Handles the toolbar menu. Share, stop, download, cancel, go-to-current-track, rewind and
     * delete work on the shown track's URL or on the service's playlist, the same way the matching
     * context menu items do.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;

            case R.id.share:
                // The share text is the title, then an optional parenthesised artist, album and
                // date, then the item's URI. For example, title "Ep 5" with artist "A" and album
                // "B" gives "Ep 5 (A, B) " followed by the URI.
                String shareString = "";

                {
                    // The activity title is used only when there is no playlist.
                    String title = getTitle().toString();

                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null) {
                            title = item2.title;

                            String album = item2.album;
                            String artist = item2.artist;
                            String date = item2.date;

                            String text = title;
                            boolean hasAlbum = (album != null) && album.length() > 0;
                            boolean hasArtist = (artist != null) && artist.length() > 0;
                            boolean hasDate = (date != null) && date.length() > 0;

                            if (hasAlbum || hasArtist || hasDate) {
                                text += " (";

                                if (hasArtist) {
                                    text += artist;
                                    if (hasAlbum) {
                                        text += ", " + album;
                                    }
                                    if (hasDate) {
                                        Date d = DateParser.parse(date);
                                        if (d != null) {
                                            text += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                } else if (hasAlbum) {
                                    text += album;

                                    if (hasDate) {
                                        Date d = DateParser.parse(date);
                                        if (d != null) {
                                            text += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                } else if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        text += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }

                                text += ")";
                            }

                            text += " ";

                            text += item2.uri;

                            shareString = text;
                        }
                    } else {
                        shareString = title;
                    }

                    android.content.Intent shareIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    // The assembled text is placed into the listening_to string and sent as plain
                    // text to any app that accepts ACTION_SEND.
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareString));

                    startActivity(shareIntent);
                    return true;
                }

            case R.id.stop:
                // Stop the audio service
                if (isPlaylistPlaying()) {
                    android.content.Intent playIntent = new android.content.Intent("com.mivorio.dev628627.app685498.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(playIntent);
                }
                return true;

            // The toolbar download never autoplays, like context item 12.
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUrl(), false, false);
                } else {
                    android.content.Intent downloadIntent = new android.content.Intent("com.mivorio.dev628627.app685498.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", getCurrentFileUrl());
                    downloadIntent.putExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;

            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;

            // This jumps the page to the playlist's current index. When that index is -1 or there
            // is no playlist, a toast is shown instead.
            case R.id.goto_current_track:
                // navigate to the playing track
                if (playlist != null) {
                    int mCurTrack = playlist.getCurrentIndex();
                    if (mCurTrack != -1) {
                        showTrack(mCurTrack);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return true;

            case R.id.rewind:
                // rewind the playing track to the start
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);

                    // store new cache position for the file
                    if (audioCacheService != null && playlist != null) {
                        AudioItem mCurrentItem = playlist.getCurrentItem();
                        if (mCurrentItem != null) {
                            audioCacheService.putInt(mCurrentItem.uri, 0);
                        }
                    }

                    // if the track is playing, update the UI
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return true;

            case R.id.delete:
                // The same delete path as context item 19.
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFileUrl());
                } else {
                    android.content.Intent deleteIntent = new android.content.Intent("com.mivorio.dev628627.app685498.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", getCurrentFileUrl());
                    startService(deleteIntent);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        // No state is saved or released here.
        super.onPause();
    }

    /**
     * Runs each time the menu is prepared and sets every managed item's visibility directly. The
     * go-to item needs the service to hold this playlist and a current index that is neither -1
     * nor the shown track. The download items also need downloadEnabled, the cache service and a
     * playlist.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // see if the goto current track needs to be shown or not
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean visible = playlist.isSameAs(audioService.getPlaylist());
                int curTrack = playlist.getCurrentIndex();
                boolean isCurrent = (curTrack != -1 && curTrack != trackIndex);

                gotoCurrentTrackItem.setVisible(visible && isCurrent);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // determine if the download, cancel download and/or delete items should be shown
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String key = getCurrentFileUrl();
            boolean mIsRemote = false;
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                if (item.isRemote()) {
                    // is the file already in the cache?
                    if (!audioCacheService.isDownloaded(key)) {
                        mIsRemote = true;
                    }
                }
            }

            if (downloadItem != null) {
                downloadItem.setVisible(mIsRemote && canDownload(key));
            }
            if (cancelDownloadItem != null) {
                // Cancel is shown for a QUEUED file as well as a DOWNLOADING one.
                cancelDownloadItem.setVisible(mIsRemote && isQueuedOrDownloading(key));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentFileUrl()));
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The saved trackIndex is read back in onCreate under the same "Track" key.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    /**
     * The steps run in this order: load the playlist, show a track, read the play mode, bind both
     * services, register the receivers, and sync the seek bar. The services are not bound yet at
     * the final sync, so their connection callbacks repeat the work once they arrive.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast26913_PlaylistManager.getLoadedPlaylist();
            playlist = Podcast26913_PlaylistManager.getLoadedPlaylist();
        }

        if (playlist != null) {
            // A trackIndex already set, by restored state or an earlier start, wins over the
            // intent's TRACK_INDEX extra.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                // get the intent that created this activity
                android.content.Intent intent = getIntent();
                if (intent != null) {
                    int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1) {
                        showTrack(newTrackIndex);
                    }
                }
            }
        }


        // The preference is read again on every start, so a change made in PodcastPreferences
        // applies after returning.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service
        if (!audioServiceBound && !audioServiceRequested) {
            audioServiceRequested = true;

            android.content.Intent serviceStartIntent = new android.content.Intent("com.mivorio.dev628627.app685498.audio.action.START", null, getApplicationContext(), AudioService.class);
            serviceStartIntent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);
            bindService(serviceStartIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;

            android.content.Intent cacheServiceStartIntent = new android.content.Intent("com.mivorio.dev628627.app685498.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(cacheServiceStartIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the broadcast receivers
        {
            // Every filter adds CATEGORY_DEFAULT, so the broadcasts must carry a matching category
            // (or none) to reach these receivers.
            if (audioServiceReceiver == null) {
                IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app685498.broadcast.STATE_CHANGED");
                filter.addAction("com.mivorio.dev628627.app685498.broadcast.NOW_PLAYING_TEXT_CHANGED");
                filter.addAction("com.mivorio.dev628627.app685498.broadcast.POSITION_CHANGED");
                filter.addAction("com.mivorio.dev628627.app685498.broadcast.TRACK_CHANGED");
                filter.addAction("com.mivorio.dev628627.app685498.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                audioServiceReceiver = new AudioServiceReceiver();
                if (audioServiceReceiver != null) {
                    registerAppReceiver(audioServiceReceiver, filter);
                }
            }

            if (fileDownloaderReceiver == null) {
                IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app685498.FileDownloader.broadcast.DOWNLOADED");
                filter.addAction("com.mivorio.dev628627.app685498.FileDownloader.broadcast.PROGRESS");
                filter.addAction("com.mivorio.dev628627.app685498.FileDownloader.broadcast.CANCELLED");
                filter.addAction("com.mivorio.dev628627.app685498.FileDownloader.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                fileDownloaderReceiver = new FileDownloaderReceiver();
                if (fileDownloaderReceiver != null) {
                    registerAppReceiver(fileDownloaderReceiver, filter);
                }
            }

            if (audioCacheServiceReceiver == null) {
                IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app685498.AudioCache.broadcast.DOWNLOADED");
                filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.STATUS_CHANGE");
                filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.ALREADY_IN_CACHE");
                filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.DELETED");
                filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.CANCELLED");
                filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.ERROR");
                filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.LOADED");
                filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.DOWNLOADING");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                audioCacheServiceReceiver = new AudioCacheServiceReceiver();
                if (audioCacheServiceReceiver != null) {
                    registerAppReceiver(audioCacheServiceReceiver, filter);
                }
            }
        }

        // With the services still unbound this only restores the seekBar field, which onStop
        // cleared.
        syncSeekBar();
    }

    @Override
    protected void onStop() {
        // save the audio cache to disk
        super.onStop();

        // Saving comes before the unbind below, which nulls audioCacheService. When unbound, the
        // SAVE_CACHE intent asks the service to save under the same file name.
        if (audioCacheService != null) {
            audioCacheService.saveCache("Podcast26913_cache.dat");
        } else {
            android.content.Intent saveCacheIntent = new android.content.Intent("com.mivorio.dev628627.app685498.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            saveCacheIntent.putExtra("com.mivorio.dev628627.app685498.extra.FILENAME", "Podcast26913_cache.dat");
            startService(saveCacheIntent);
        }

        // Unbind and release the audio service.
        if (audioServiceBound == true) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceRequested = false;
            audioService = null;
        }

        // Unbind and release the audio cache service.
        if (cacheServiceBound == true) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // Unregister the broadcast receivers

        if (audioServiceReceiver != null) {
            // Unregistering in onStop means no broadcast updates this page while it is not
            // visible; onStart syncs the state again.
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

        // Only these two view references are dropped, and both are looked up again on next use.
        statusText = null;
        seekBar = null;
    }

    // }} end Activity method overrides
    // ========================================================================
    // {{ Service connections

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Stores the service and syncs the seek bar. It then reconciles playlists: an empty
        // service takes ours, a matching one replaces ours, and a different one is replaced only
        // when it is not preparing, playing or paused. With no playlist of our own, the page may
        // take over the service's playlist.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a ServiceBinder whose serviceRef may yield null. In that case nothing
            // else happens and audioServiceBound stays false.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService != null) {
                audioServiceBound = true;        // flag that we're bound for later cleanup

                syncSeekBar();

                if (playlist != null) {
                    Playlist activePlaylist = audioService.getPlaylist();

                    // A service with no playlist, or an empty one, takes ours at once.
                    if (activePlaylist == null || activePlaylist.size() == 0) {
                        // we don't have a current playlist, so set it
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else {
                        // Taking the service's instance means its current index and state are the
                        // ones this page reads.
                        if (playlist.isSameAs(activePlaylist)) {
                            // our playlist is the same as the active one
                            playlist = activePlaylist;
                        } else {
                            // don't replace the active playlist while it is preparing, playing or paused
                            if (activePlaylist.state == PlaybackState.Preparing ||
                                    activePlaylist.state == PlaybackState.Playing ||
                                    activePlaylist.state == PlaybackState.Paused) {
                                // keep the active playlist
                            } else {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                            }
                        }
                    }
                    // The go-to-current-track item depends on the service's playlist, so the menu
                    // is prepared again.
                    supportInvalidateOptionsMenu();

                    // A paused service on this exact item stops the blinker.
                    if (audioService != null && (playlist.getCurrentIndex() == trackIndex &&
                            audioService.playbackState == PlaybackState.Paused)) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            if (item.matches(audioService.getCurrentItem())) {
                                stopBlinking();
                            }
                        }
                    }
                } else {
                    // use current playlist if it is one saved for this activity
                    Playlist activePlaylist = audioService.getPlaylist();

                    // With no playlist of its own, the activity adopts the service's playlist.
                    // This needs a non-empty playlist, service mode 2, and a playlist whose
                    // className equals this class name or whose classNameHint appears in it. The
                    // page then shows the service's current track.
                    if (activePlaylist != null && activePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                        String actName = Podcast26913_Episode.this.getClass().getName();
                        if (actName.equals(activePlaylist.className) || actName.contains(activePlaylist.classNameHint)) {
                            playlist = activePlaylist;
                            // The page jumps to whatever track the service is on in the taken-over
                            // playlist.
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
            // audioServiceRequested stays as it was here; onStop resets it only after unbinding.
            audioService = null;
        }
    };

    /**
     * Connection to the cache service. On connect it loads this activity's cache file and fills
     * the status, stored position and menu for the shown track.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // This is set before the null check, so onStop unbinds even when serviceRef yielded
            // null.
            cacheServiceBound = true;        // flag that we're bound for later cleanup

            if (audioCacheService != null) {
                // The same file name is checked by the LOADED broadcast handler and passed to
                // saveCache in onStop.
                audioCacheService.setCacheFile("Podcast26913_cache.dat");        // load the cache file

                if (playlist != null) {

                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // display current file status in the status text box
                        updateCacheStatus(item.uri);

                        if (audioService != null) {
                            // While the service holds the shown track, its position feeds the seek
                            // bar through syncSeekBar and progressRunnable, so the cached position
                            // is not applied.
                            boolean isCurrentFilePlaying = (playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);

                            // the media player controls the SeekBar while it holds this track
                            if (!isCurrentFilePlaying) {
                                // update the playback position from cache data
                                updateProgressFromCache(item.uri);
                            }
                        } else {
                            // update the playback position from cache data
                            updateProgressFromCache(item.uri);
                        }
                    }

                    refreshOptionsMenu();
                }

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the cache fields are cleared; cacheBindRequested keeps its value.
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    @Override
    protected void setContentView() {
        // Inflates the shared episode layout whose view ids every lookup in this activity relies
        // on.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onBackPressed() {
        // Finishes the activity before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the static checker about this activity using the "material" key.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The activity title string also serves as the analytics title.
        return getString(R.string.Podcast26913_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label for analytics, matching the category of the episode play events.
        return "Podcast Episode";
    }

    @Override
    protected boolean isDetailActivity() {
        // Marks this screen as a detail page for the base activity.
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        // The base activity provides a toolbar for this screen.
        return true;
    }

    /**
     * A white swatch leaves the controls bar and header backgrounds as they are. In every case the
     * overlay text color goes to applyToolbarColor to tint the icons and texts.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int overlayTextColor) {
        if (swatchColor != Color.WHITE) {
            toolbarSwatchColor = swatchColor;

            LinearLayout buttonsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (buttonsLayout != null) {
                buttonsLayout.setBackgroundColor(toolbarSwatchColor);
            }
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColor(overlayTextColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Returns false, so the base activity's custom window color handling is not used for this
        // screen.
        return false;
    }

    /**
     * A white overlay color means the tint comes from the theme's toolbar_theme attribute. If that
     * attribute does not resolve (id 0), the previous tint is kept. Any other color becomes the
     * tint directly. SRC_IN paints the tint only where the icon has pixels, so the icon shapes
     * keep their outline.
     */
    private void applyToolbarColor(int overlayTextColor) {
        if (overlayTextColor == Color.WHITE) {
            int resourceId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
            if (resourceId != 0) {
                tintColor = ThemeUtils.getColor(ThemeUtils.resolveAttribute(this, resourceId));
            }
        } else {
            tintColor = overlayTextColor;
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv1 = (TextView) findViewById(R.id.time_current);
        if (tv1 != null) {
            tv1.setTextColor(tintColor);
        }
        TextView tv2 = (TextView) findViewById(R.id.status_text);
        if (tv2 != null) {
            tv2.setTextColor(tintColor);
        }
        TextView tv3 = (TextView) findViewById(R.id.time_total);
        if (tv3 != null) {
            tv3.setTextColor(tintColor);
        }
        TextView tv4 = (TextView) findViewById(R.id.track_text);
        if (tv4 != null) {
            tv4.setTextColor(tintColor);
        }
        TextView tv5 = (TextView) findViewById(R.id.date_text);
        if (tv5 != null) {
            tv5.setTextColor(tintColor);
        }
    }
}
