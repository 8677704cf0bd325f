/*
 * Shows one item from a shared playlist and drives its playback and caching through two bound
 * services. onStart loads the playlist from Podcast26915_PlaylistManager, binds AudioService and
 * AudioCacheService and registers three broadcast receivers. onStop saves the cache file and
 * undoes each of these, so the screen follows the services only between those two calls. Commands
 * go out as direct method calls when a service is bound and as startService intents otherwise;
 * state comes back through the receivers and the two ServiceConnection callbacks. trackIndex names
 * the shown item, getCurrentUri turns it into the uri most broadcast handlers match against, and
 * the cache service keeps a per-uri state and saved position that the seek bar reads and writes.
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

import com.mivorio.dev628627.app685498.CacheItem.CacheState;

import java.util.Date;

/**
 * The episode screen of podcast 26915: shows one episode of the playlist that Podcast26915 hands
 * over (title, date, description, duration, "x of y"), plays, pauses, seeks, downloads and deletes
 * it, and follows the audio service's and the cache's broadcasts.
 */
public class Podcast26915_Episode extends MivorioActivity {
  /**
   * Context menu item ids, handled by onContextItemSelected. They must stay distinct from each
   * other, because addMenuItem skips an id that is already in the menu.
   */
  private static final int AUDIO_PLAY_DOWNLOAD = 11;
  private static final int AUDIO_DOWNLOAD = 12;
  private static final int AUDIO_CANCEL_DOWNLOAD = 13;
  private static final int AUDIO_STREAM = 14;
  private static final int AUDIO_PLAY = 15;
  private static final int AUDIO_PAUSE = 16;
  private static final int AUDIO_STOP = 17;
  private static final int AUDIO_REWIND = 18;
  private static final int AUDIO_DELETE = 19;

  /**
   * One cache file name used in three places: passed to setCacheFile when the cache service
   * connects, saved under in onStop, and compared with the filename extra of the LOADED broadcast,
   * so only loads of this file refresh the menu.
   */
  private static final String CACHE_FILE_NAME = "Podcast26915_cache.dat";

  /**
   * Static, so one instance serves every instance of this activity; isParentReachable asks it with
   * the key "material".
   */
  private static ParentChecker appHelper = new ParentChecker();
  /**
   * Static switch for downloading. When false, onCreateContextMenu offers no download choices and
   * onPrepareOptionsMenu hides download, cancel and delete.
   */
  private static boolean downloadsEnabled = true;

  /**
   * -1 means not yet resolved. onCreate looks the id up once through AppInfo, and showTrack uses
   * it to build the analytics category name.
   */
  int analyticsId = -1;
  /**
   * -1 means no item is shown. Only showTrack changes it, and only when the playlist has an item
   * at the new index; onSaveInstanceState stores it under "Track".
   */
  private int trackIndex = -1;
  /**
   * Background colour received from the toolbar swatch; kept only when the swatch supplies one
   * other than -1.
   */
  private int toolbarColor;
  private boolean showShare = true;
  /**
   * Starts as STREAM, but onStart replaces it with the preference value each time the screen
   * becomes visible, so a changed setting applies on return.
   */
  private PlaybackMode playerType = PlaybackMode.STREAM;
  /**
   * The playlist the shown index refers to. It comes from Podcast26915_PlaylistManager, or is
   * swapped for the service's own instance in audioConnection when both are the same per isSameAs.
   */
  private Playlist playlist;

  private SeekBar seekBar;
  private ProgressBar downloadProgress;
  private TextView currentTimeText;
  private TextView totalTimeText;
  private TextView statusText;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View buttonsView;

  /**
   * Posts the delayed status restore after a cached file is deleted.
   */
  private final Handler handler = new Handler();

  /**
   * ARGB tint for the play and pause icons and the header text; replaced by the theme colour or by
   * the swatch text colour in applyToolbarColor.
   */
  private int tintColor = 0xDFFFFFFF;
  /**
   * Flipped on each blinker tick; true means the next tick shows the time label.
   */
  private boolean blinkState;

  private AudioService audioService;
  /**
   * audioBound turns true only in onServiceConnected with a non-null service. audioBindRequested
   * stops onStart from binding again while a bind is pending. onStop resets both after unbinding.
   */
  private boolean audioBound;
  private boolean audioBindRequested;
  private AudioCacheService cacheService;
  /**
   * Same pair of flags for the cache service. Unlike the audio connection, cacheBound is set even
   * when the binder yields no service.
   */
  private boolean cacheBound;
  private boolean cacheBindRequested;
  /**
   * Non-null exactly while registered: onStart creates and registers them, onStop unregisters and
   * clears them, so the next onStart registers fresh ones.
   */
  private AudioServiceReceiver audioReceiver;
  private FileDownloaderReceiver downloadReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  /**
   * Cached from onCreateOptionsMenu so visibility can be changed later without the Menu; they stay
   * null until the menu is first built, which is why each update method checks them.
   */
  private MenuItem gotoTrackItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;

  /**
   * Single listener instances shared by the buttons and by the container, which
   * updatePlayPauseButtons switches between them.
   */
  private PlayClickListener playClickListener = new PlayClickListener();
  private PauseClickListener pauseClickListener = new PauseClickListener();

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast Episode";
  }

  @Override
  protected boolean isDetailActivity() {
    return true;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Class names of possible parent screens, read from a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    // Parent navigation depends on the static helper's reachability check for this screen.
    return appHelper.isReachable(this, "material");
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The base onCreate runs first; the findViewById lookups below rely on the content view it is
    // expected to set through the setContentView hook.
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Podcast26915_activity_title);
    // Views are looked up only when not already cached. Registering each for a context menu makes
    // a long press on play, pause or the button row open onCreateContextMenu.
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
    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }
    if (buttonsView != null) {
      registerForContextMenu(buttonsView);
    }
    // Resolved once per instance; -1 is the sentinel for not yet looked up.
    if (analyticsId == -1) {
      analyticsId = AppInfo.getAppId(this, "com.mivorio.dev628627.app685498.Podcast26915");
    }
    // Restores the index saved by onSaveInstanceState. The track is shown here only if a playlist
    // is already set; otherwise onStart shows the restored index after loading the playlist.
    if (savedInstanceState != null) {
      trackIndex = savedInstanceState.getInt("Track");
      if (playlist != null && trackIndex != -1) {
        showTrack(trackIndex);
      }
    }
    // Reads TRACK_INDEX from the launching intent only when no index was restored; -1 is the
    // default when the extra is missing.
    if (playlist != null && trackIndex == -1) {
      Intent intent = getIntent();
      if (intent != null) {
        int track = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast26915_PlaylistManager.getCurrentPlaylist();
        showTrack(track);
      }
    }
    // The banner is loaded into the content ad container; AdLoader receives a null layout if the
    // id is absent.
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadBanner(this, adLayout);
    // Routes the hardware volume keys to the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // -1 tells applyToolbarColor to take the tint from the theme until a swatch arrives.
    applyToolbarColor(-1);
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    // A background of -1 means the swatch had no colour, so the controls and header keep their
    // current backgrounds; the text colour below is still applied, and -1 there also falls back to
    // the theme.
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;

      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
      layout = (LinearLayout) findViewById(R.id.episode_header);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColor(textColor);
  }

  private void applyToolbarColor(int baseColor) {
    // -1 selects the theme's toolbar colour. If the theme attribute resolves to 0, tintColor keeps
    // its previous value, which at first is 0xDFFFFFFF.
    if (baseColor == -1) {
      int themeId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        tintColor = ThemeUtils.getColor(ThemeUtils.resolveAttribute(this, themeId));
      }
    } else {
      tintColor = baseColor;
    }

    ImageView button = (ImageView) findViewById(R.id.play);
    if (button != null) {
      // SRC_IN keeps the icon's own shape and alpha and replaces its colour with the tint.
      button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageView) findViewById(R.id.pause);
    if (button != null) {
      button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView;
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(tintColor);
    }
    textView = (TextView) findViewById(R.id.status_text);
    if (textView != null) {
      textView.setTextColor(tintColor);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(tintColor);
    }
    textView = (TextView) findViewById(R.id.track_text);
    if (textView != null) {
      textView.setTextColor(tintColor);
    }
    textView = (TextView) findViewById(R.id.date_text);
    if (textView != null) {
      textView.setTextColor(tintColor);
    }
  }

  /**
   * Builds the menu from cache and playback state. Items that are not remote, or have a cache
   * entry per isDownloaded, get only play, pause and stop. Otherwise the download, cancel and
   * stream choices come first. Nothing beyond the title is added until both the cache service
   * and a playlist exist.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    // Each entry below goes through addMenuItem, so an id added in two branches appears once.
    super.onCreateContextMenu(menu, view, menuInfo);
    if (menu != null) {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
      if (cacheService != null && playlist != null) {
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null || !item.isRemote() || cacheService.isDownloaded(getCurrentUri())) {
          if (audioService != null) {
            // Play is offered unless this screen's track is the one the service is playing right
            // now; a paused or stopped current track still gets play.
            if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
              addMenuItem(menu, AUDIO_PLAY, R.string.audio_context_menu_play);
            }
            if (isCurrentTrackPlaying() && audioService.isPlaying()) {
              addMenuItem(menu, AUDIO_PAUSE, R.string.audio_context_menu_pause);
            }
            // Stop is offered only for this track while it is playing or paused.
            if (isCurrentTrackPlaying() &&
                    (audioService.isPlaying() || audioService.isPaused())) {
              addMenuItem(menu, AUDIO_STOP, R.string.audio_context_menu_stop);
            }
          } else {
            // With no audio service, isCurrentTrackPlaying is false, so the condition
            // short-circuits before isPlaying and play is always added.
            if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
              addMenuItem(menu, AUDIO_PLAY, R.string.audio_context_menu_play);
            }
          }
        } else {
          // Download choices need the switch on and a cache state outside QUEUED, DOWNLOADING,
          // DOWNLOADED and PLAYING; for example NONE or CANCELLED qualifies.
          if (downloadsEnabled && isDownloadable(getCurrentUri())) {
            addMenuItem(menu, AUDIO_PLAY_DOWNLOAD, R.string.audio_context_menu_download_and_play);
            addMenuItem(menu, AUDIO_DOWNLOAD, R.string.audio_context_menu_download);
          }
          if (isDownloadQueued(getCurrentUri())) {
            addMenuItem(menu, AUDIO_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
          }
          // Streaming is offered unless the item is already streaming, downloading, downloaded,
          // playing or paused in the cache.
          boolean showStream = true;
          String uri = getCurrentUri();
          if (cacheService != null) {
            CacheState cacheState = cacheService.getType(uri);
            if (cacheState == CacheState.STREAMING ||
                    cacheState == CacheState.DOWNLOADING ||
                    cacheState == CacheState.DOWNLOADED ||
                    cacheState == CacheState.PLAYING ||
                    cacheState == CacheState.PAUSED) {
              showStream = false;
            }
          }
          if (showStream) {
            addMenuItem(menu, AUDIO_STREAM, R.string.audio_context_menu_stream);
          }
          // Both pause and stop short-circuit on isCurrentTrackPlaying, which is false whenever
          // the audio service is null.
          if (isCurrentTrackPlaying() && audioService.isPlaying()) {
            addMenuItem(menu, AUDIO_PAUSE, R.string.audio_context_menu_pause);
          }
          if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
            addMenuItem(menu, AUDIO_STOP, R.string.audio_context_menu_stop);
          }
        }
        // Rewind appears only once the bar has moved past 0.
        if (seekBar != null && seekBar.getProgress() > 0) {
          addMenuItem(menu, AUDIO_REWIND, R.string.audio_context_menu_rewind);
        }
        // Delete is offered whenever the cache holds the file, whichever branch ran above.
        if (cacheService.isDownloaded(getCurrentUri())) {
          addMenuItem(menu, AUDIO_DELETE, R.string.audio_context_menu_delete);
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
    case AUDIO_PLAY:
      // Plain play uses the preferred mode from onStart; AUDIO_STREAM below forces STREAM.
      playEpisode(playerType);
      getActivityTitleForAnalytics();
      Analytics.sendEvent("Podcast Episode", "Play", "Podcast26915");
      handled = true;
      break;
    case AUDIO_PAUSE:
      // Pause acts only when the service is on this screen's track; pausePlayback checks the same
      // condition again.
      if (isCurrentTrackPlaying()) {
        pausePlayback();
      }
      handled = true;
      break;
    case AUDIO_STOP:
      // Stop is sent as an intent only when the service holds this playlist, so it does not stop
      // playback started from another list.
      if (isPlaylistActive()) {
        startService(new Intent("com.mivorio.dev628627.app685498.audio.action.STOP", null,
                getApplicationContext(), AudioService.class));
      }
      handled = true;
      break;
    case AUDIO_REWIND:
      if (isPlaylistActive()) {
        // Seeks the service to 0 and clears the saved position of the playlist's current item,
        // which can differ from the shown track. The bar and label reset only when the shown track
        // is the one the service is on.
        audioService.seekTo(0);
        if (cacheService != null && playlist != null) {
          AudioItem audioItem = playlist.getCurrentItem();
          if (audioItem != null) {
            cacheService.putInt(audioItem.uri, 0);
          }
        }
        if (getSeekBar() != null && isCurrentTrackPlaying()) {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
      }
      handled = true;
      break;
    case AUDIO_PLAY_DOWNLOAD:
      // Bound: direct call. Unbound: a DOWNLOAD intent with AUTOPLAY true. Playback then starts in
      // AudioCacheServiceReceiver when a DOWNLOADED or ALREADY_IN_CACHE broadcast for this uri
      // carries AUTOPLAY true.
      if (cacheService != null) {
        cacheService.startDownload(getCurrentUri(), false, true);
      } else {
        Intent intent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", getCurrentUri());
        intent.putExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", true);

        startService(intent);
      }
      getActivityTitleForAnalytics();
      Analytics.sendEvent("Podcast Episode", "Play", "Podcast26915");
      handled = true;
      break;
    case AUDIO_DOWNLOAD:
      // Same as above but with autoplay off in both the direct call's last argument and the
      // intent's AUTOPLAY extra, so the receiver only marks the item DOWNLOADED.
      if (cacheService != null) {
        cacheService.startDownload(getCurrentUri(), false, false);
      } else {
        Intent intent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", getCurrentUri());
        intent.putExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", false);

        startService(intent);
      }
      handled = true;
      break;
    case AUDIO_CANCEL_DOWNLOAD:
      // Cancelling needs the bound cache service; there is no intent path, so while unbound the
      // choice does nothing but is still reported as handled.
      if (cacheService != null) {
        cacheService.cancelDownload(getCurrentUri());
      }
      handled = true;
      break;
    case AUDIO_STREAM:
      playEpisode(PlaybackMode.STREAM);
      getActivityTitleForAnalytics();
      Analytics.sendEvent("Podcast Episode", "Play", "Podcast26915");
      handled = true;
      break;
    case AUDIO_DELETE:
      if (cacheService != null) {
        // Bound: direct delete. Unbound: a DELETE intent. The DELETED broadcast then updates the
        // status and menu.
        cacheService.deleteItem(getCurrentUri());
      } else {
        Intent intent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DELETE", null,
                getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", getCurrentUri());

        startService(intent);
      }
      handled = true;
      break;
    default:
      // Ids not created here go to the base class, which decides whether they are handled.
      return super.onContextItemSelected(item);
    }
    return handled;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void onNewIntent(Intent newIntent) {
    if (newIntent != null) {
      // setIntent makes later getIntent calls in onStart see the new extras.
      setIntent(newIntent);

      // The current playlist is kept when the manager has none; an intent without TRACK_INDEX
      // leaves the shown track unchanged.
      Playlist newPlaylist = Podcast26915_PlaylistManager.getCurrentPlaylist();
      if (newPlaylist != null) {
        playlist = newPlaylist;
      }
      int track = newIntent.getIntExtra("TRACK_INDEX", -1);
      if (track != -1) {
        showTrack(track);
      }
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Stores -1 when nothing is shown; onCreate reads the value back.
    outState.putInt("Track", trackIndex);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Loads the playlist only when none is held, so one adopted from the service in
    // audioConnection survives a restart.
    if (playlist == null) {
      playlist = Podcast26915_PlaylistManager.getCurrentPlaylist();
      playlist = Podcast26915_PlaylistManager.getCurrentPlaylist();
    }
    if (playlist != null) {
      // A known index is redrawn, since the views may be stale after a stop. Otherwise the
      // intent's TRACK_INDEX is used, and -1 shows nothing.
      if (trackIndex != -1) {
        showTrack(trackIndex);
      } else {
        Intent intent = getIntent();
        if (intent != null) {
          int track = intent.getIntExtra("TRACK_INDEX", -1);
          if (track != -1) {
            showTrack(track);
          }
        }
      }
    }

    playerType = PodcastPreferences.getDefaultPlayMode(this);
    // Binds only when neither bound nor already pending. The START intent's PLAYER_TYPE 2 is the
    // same value this screen uses for every play intent, and STATE_CHANGED broadcasts with another
    // type are not applied to this track.
    if (!audioBound && !audioBindRequested) {
      audioBindRequested = true;
      Intent intent = new Intent("com.mivorio.dev628627.app685498.audio.action.START", null,
              getApplicationContext(), AudioService.class);
      intent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);
      bindService(intent, audioConnection, BIND_AUTO_CREATE);
    }
    // Same guard for the cache service. Its connection sets the cache file and refreshes status
    // and menu items once bound.
    if (!cacheBound && !cacheBindRequested) {
      cacheBindRequested = true;
      Intent intent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.START", null,
              getApplicationContext(), AudioCacheService.class);
      bindService(intent, cacheConnection, BIND_AUTO_CREATE);
    }
    if (audioReceiver == null) {
      // Audio service broadcasts this screen reacts to. NOW_PLAYING_TEXT_CHANGED is received but
      // ignored.
      IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app685498.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev628627.app685498.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev628627.app685498.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev628627.app685498.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev628627.app685498.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        registerAppReceiver(audioReceiver, filter);
      }
    }
    if (downloadReceiver == null) {
      // FileDownloader broadcasts carry progress and failure for a uri; the DOWNLOADED action is
      // in the filter but has no branch in FileDownloaderReceiver.
      IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app685498.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev628627.app685498.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.mivorio.dev628627.app685498.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev628627.app685498.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloadReceiver = new FileDownloaderReceiver();
      if (downloadReceiver != null) {
        registerAppReceiver(downloadReceiver, filter);
      }
    }
    if (cacheReceiver == null) {
      // Cache service broadcasts; each is matched against the shown uri except LOADED, which is
      // matched against CACHE_FILE_NAME.
      IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app685498.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.ERROR");
      filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.LOADED");
      filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.DOWNLOADING");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      if (cacheReceiver != null) {
        registerAppReceiver(cacheReceiver, filter);
      }
    }
    // Before the audio service connects this only looks the bar up; audioConnection calls
    // syncSeekBar again once the service is there.
    syncSeekBar();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Persists the cache under CACHE_FILE_NAME, directly when bound or through a SAVE_CACHE
    // intent, before the bindings are dropped.
    if (cacheService != null) {
      cacheService.saveCache(CACHE_FILE_NAME);
    } else {
      Intent intent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.SAVE_CACHE", null,
              getApplicationContext(), AudioCacheService.class);
      intent.putExtra("com.mivorio.dev628627.app685498.extra.FILENAME", CACHE_FILE_NAME);
      startService(intent);
    }
    // Unbinds only a bound service and clears the request flag, so the next onStart binds again.
    if (audioBound) {
      unbindService(audioConnection);
      audioBound = false;
      audioBindRequested = false;
      audioService = null;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBindRequested = false;
      cacheService = null;
    }
    if (audioReceiver != null) {
      unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (downloadReceiver != null) {
      unregisterReceiver(downloadReceiver);
      downloadReceiver = null;
    }
    if (cacheReceiver != null) {
      unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }
    // Cleared so the lazy lookups in getSeekBar and setStatusText find the views again; the null
    // bar also stops seekBarUpdater on its next tick.
    statusText = null;
    seekBar = null;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);

    // Each item may be missing from the menu resource, so these references can be null.
    gotoTrackItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);

    // When sharing is on, the share item is forced onto the action bar with its icon; otherwise it
    // is removed from the menu.
    if (showShare) {
      MenuItem videoItem = menu.findItem(R.id.share);
      if (videoItem != null) {
        videoItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (videoItem != null) {
          videoItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          videoItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
    case R.id.share:
      // With a playlist, body is the title, then artist, album and date in parentheses joined by
      // ", ", then a space and the uri. For title T, artist A, album B and no date it is "T (A, B)
      // " plus the uri. A date that does not parse is left out, so an item whose only detail is
      // such a date gives "T () " plus the uri.
      String body = "";
      String subject = getTitle().toString();
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null) {
          body = audioItem.title;

          String artist = audioItem.artist;
          String album = audioItem.album;
          String date = audioItem.date;

          boolean hasArtist = artist != null && artist.length() > 0;
          boolean hasAlbum = album != null && album.length() > 0;
          boolean hasDate = date != null && date.length() > 0;

          if (hasArtist || hasAlbum || hasDate) {
            body += " (";
            if (hasArtist) {
              body += artist;
              if (hasAlbum) {
                body += ", " + album;
              }
              if (hasDate) {
                Date formattedDate = DateParser.parse(date);
                if (formattedDate != null) {
                  body += ", " + DateUtils.formatDateTime(this, formattedDate.getTime(),
                          DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
              }
            } else if (hasAlbum) {
              body += album;
              if (hasDate) {
                Date formattedDate = DateParser.parse(date);
                if (formattedDate != null) {
                  body += ", " + DateUtils.formatDateTime(this, formattedDate.getTime(),
                          DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
              }
            } else if (hasDate) {
              Date formattedDate = DateParser.parse(date);
              if (formattedDate != null) {
                body += DateUtils.formatDateTime(this, formattedDate.getTime(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
              }
            }
            body += ")";
          }
          body += " ";
          body += audioItem.uri;
        }
      } else {
        // Without a playlist the screen title is shared; with a playlist but no item at trackIndex
        // the body stays empty.
        body = subject;
      }
      Intent sendIntent = new Intent(Intent.ACTION_SEND);
      sendIntent.setType("text/plain");
      // The body is inserted into the listening_to string as its format argument.
      sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, body));
      startActivity(sendIntent);
      handled = true;
      break;
    case R.id.preferences:
      startActivity(new Intent(this, PodcastPreferences.class));
      handled = true;
      break;
    case R.id.stop:
      // Same stop rule as the context menu: only when the service holds this playlist.
      if (isPlaylistActive()) {
        startService(new Intent("com.mivorio.dev628627.app685498.audio.action.STOP", null,
                getApplicationContext(), AudioService.class));
      }
      handled = true;
      break;
    case R.id.rewind:
      // Same rewind steps as the context menu, including clearing the saved position of the
      // playlist's current item.
      if (isPlaylistActive()) {
        audioService.seekTo(0);
        if (cacheService != null && playlist != null) {
          AudioItem audioItem = playlist.getCurrentItem();
          if (audioItem != null) {
            cacheService.putInt(audioItem.uri, 0);
          }
        }
        if (getSeekBar() != null && isCurrentTrackPlaying()) {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
      }
      handled = true;
      break;
    case R.id.download:
      // Downloads without autoplay, directly or through a DOWNLOAD intent.
      if (cacheService != null) {
        cacheService.startDownload(getCurrentUri(), false, false);
      } else {
        Intent intent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", getCurrentUri());
        intent.putExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", false);

        startService(intent);
      }
      handled = true;
      break;
    case R.id.cancel_download:
      // Needs the bound cache service, as in the context menu.
      if (cacheService != null) {
        cacheService.cancelDownload(getCurrentUri());
      }
      handled = true;
      break;
    case R.id.delete:
      if (cacheService != null) {
        cacheService.deleteItem(getCurrentUri());
      } else {
        Intent intent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DELETE", null,
                getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", getCurrentUri());

        startService(intent);
      }
      handled = true;
      break;
    case R.id.goto_current_track:
      // Jumps to the item the playlist marks as current; -1 means none and shows a toast instead.
      if (playlist != null) {
        int index = playlist.getCurrentIndex();
        if (index != -1) {
          showTrack(index);
        } else {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      handled = true;
      break;
    default:
      return super.onOptionsItemSelected(item);
    }
    return handled;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Goto is shown only when the service holds this playlist, it has a current index and that
    // index is not the one on screen.
    if (gotoTrackItem != null) {
      if (playlist != null && audioService != null) {
        boolean active = playlist.isSameAs(audioService.getPlaylist());
        int index = playlist.getCurrentIndex();
        boolean show = active && index != -1 && index != trackIndex;
        gotoTrackItem.setVisible(show);
      } else {
        gotoTrackItem.setVisible(false);
      }
    }
    // Download shows for remote items not yet downloaded whose state allows it. Cancel shows while
    // the state is QUEUED or DOWNLOADING. Delete shows for remote items in the cache.
    if (downloadsEnabled && cacheService != null && playlist != null) {
      String uri = getCurrentUri();
      AudioItem audioItem = playlist.getItem(trackIndex);
      boolean downloadable = audioItem != null && audioItem.isRemote() && !cacheService.isDownloaded(uri);
      if (downloadItem != null) {
        downloadItem.setVisible(downloadable && isDownloadable(uri));
      }
      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(downloadable && isDownloadQueued(uri));
      }
      if (deleteItem != null) {
        deleteItem.setVisible(audioItem != null && audioItem.isRemote() && cacheService.isDownloaded(getCurrentUri()));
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
    // finish runs before the base handler, so the activity closes even if the base implementation
    // would do something else.
    finish();
    super.onBackPressed();
  }

  /**
   * Adds the item only if the id is not yet present, so repeated calls for the same id leave one
   * entry; group and order are NONE.
   */
  private static void addMenuItem(ContextMenu menu, int menuId, int textId) {
    if (menu.findItem(menuId) == null) {
      menu.add(Menu.NONE, menuId, Menu.NONE, textId);
    }
  }

  private boolean isDownloadable(String uri) {
    // False while the cache service is unbound, so no download is offered then.
    boolean downloadable = false;
    if (cacheService != null) {
      CacheState cacheState = cacheService.getType(uri);
      if (cacheState != CacheState.QUEUED &&
              cacheState != CacheState.DOWNLOADING &&
              cacheState != CacheState.DOWNLOADED &&
              cacheState != CacheState.PLAYING) {
        downloadable = true;
      }
    }
    return downloadable;
  }

  private boolean isDownloadQueued(String uri) {
    // True for QUEUED or DOWNLOADING, which is when cancel is offered; false while unbound.
    boolean downloadable = false;
    if (cacheService != null) {
      CacheState cacheState = cacheService.getType(uri);
      if (cacheState == CacheState.QUEUED ||
              cacheState == CacheState.DOWNLOADING) {
        downloadable = true;
      }
    }
    return downloadable;
  }

  /**
   * An empty string stands for no playlist or no item at trackIndex. It never equals a
   * broadcast uri, because the handlers reject empty uris first.
   */
  private String getCurrentUri() {
    AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
    return item != null ? item.uri : "";
  }

  private SeekBar getSeekBar() {
    // Looks the bar up only when not cached; onStop clears the cache so the next call searches
    // again.
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    return seekBar;
  }

  private boolean isPlaylistActive() {
    // True when the service holds this playlist, whatever track it is on.
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  private boolean isCurrentTrackPlaying() {
    // Adds a check that the service's index is the shown one. It does not look at play state, so
    // callers test isPlaying or isPaused themselves.
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
            && audioService.currentTrackIndex == trackIndex;
  }

  private boolean isCurrentTrack(String uri) {
    // Null and empty uris never match, so the empty string getCurrentUri returns with nothing
    // shown matches no broadcast.
    if (uri != null && uri.length() > 0) {
      return uri.equals(getCurrentUri());
    }
    return false;
  }

  private void resetSeekBar() {
    // Zeroes the bar when found and always sets the label to "0:00".
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  private void setCurrentTime(String text) {
    if (currentTimeText == null) {
      currentTimeText = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeText != null) {
      currentTimeText.setText(text);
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

  private void setStatusState(CacheState cacheState) {
    if (statusText == null) {
      statusText = (TextView) findViewById(R.id.status_text);
    }
    if (statusText != null) {
      // STOPPED and READY clear the status line; every other state shows its label.
      if (cacheState != CacheState.STOPPED && cacheState != CacheState.READY) {
        statusText.setText(cacheState.getLabel(this));
      } else {
        statusText.setText("");
      }
    }
  }

  private void setStatusText(String text) {
    if (statusText == null) {
      statusText = (TextView) findViewById(R.id.status_text);
    }
    if (statusText != null) {
      statusText.setText(text);
    }
  }

  private int getSeekPosition() {
    // 0 when there is no bar; otherwise the bar's progress, in whatever units its maximum was set
    // in.
    int position = 0;
    if (getSeekBar() != null) {
      position = seekBar.getProgress();
    }
    return position;
  }

  private void startBlinking() {
    // Needs both the blinker and a cached label; the label is made visible as the blinker starts.
    if (blinker != null && currentTimeText != null) {
      blinker.start();
      currentTimeText.setVisibility(View.VISIBLE);
    }
  }

  private void stopBlinking() {
    // Only stops the ticks; the label keeps the visibility set by the last tick.
    if (blinker != null) {
      blinker.stop();
    }
  }

  /**
   * Each tick toggles the time label between visible and invisible, driven by blinkState.
   */
  private Blinker blinker = new Blinker(new Runnable() {
    @Override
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
   * Exactly one of play and pause is visible, and the row's click listener matches it, so a tap
   * anywhere on the row does what the visible button does.
   */
  private void updatePlayPauseButtons(boolean showPause) {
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
      View.OnClickListener clickListener;
      if (showPause) {
        clickListener = pauseClickListener;
      } else {
        clickListener = playClickListener;
      }
      buttonsView.setOnClickListener(clickListener);
    }
    if (playButton != null) {
      playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }
  }

  private void updateCacheStatus(String uri) {
    // Does nothing while the cache service is unbound.
    if (cacheService != null) {
      setStatusState(cacheService.getType(uri));
    }
  }

  private void updateDownloadMenuItems() {
    // Visibility is changed, and the menu invalidated, only when a value actually differs, so
    // repeated broadcasts do not rebuild the menu each time.
    boolean changed = false;
    if (cacheService != null && playlist != null) {
      String uri = getCurrentUri();
      AudioItem audioItem = playlist.getItem(trackIndex);
      boolean downloadable = audioItem != null && audioItem.isRemote() && !cacheService.isDownloaded(uri);
      if (downloadItem != null) {
        boolean visible = downloadItem.isVisible();
        boolean show = downloadable && isDownloadable(uri);
        if (visible != show) {
          downloadItem.setVisible(show);
          changed = true;
        }
      }
      if (cancelDownloadItem != null) {
        boolean visible = cancelDownloadItem.isVisible();
        // Cancel is shown here only while the state is DOWNLOADING, whereas onPrepareOptionsMenu
        // also shows it for QUEUED; invalidation runs onPrepareOptionsMenu, which sets it again.
        boolean show = downloadable && cacheService != null && cacheService.getType(uri) == CacheState.DOWNLOADING;
        if (visible != show) {
          cancelDownloadItem.setVisible(show);
          changed = true;
        }
      }
      if (deleteItem != null) {
        boolean visible = deleteItem.isVisible();
        boolean show = audioItem != null && audioItem.isRemote() && cacheService.isDownloaded(getCurrentUri());
        if (visible != show) {
          deleteItem.setVisible(show);
          changed = true;
        }
      }
    } else {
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
    }
    if (changed) {
      supportInvalidateOptionsMenu();
    }
  }

  private void updateGotoTrackItem() {
    if (gotoTrackItem != null) {
      boolean visible = gotoTrackItem.isVisible();
      // Shown when the service is bound, an item is shown, the service holds this playlist and its
      // current index differs from the shown one; for example current 3 and shown 5 gives true.
      boolean show = audioService != null && trackIndex != -1 && isPlaylistActive() &&
              !(playlist != null && playlist.getCurrentIndex() == trackIndex) ? true : false;
      if (visible != show) {
        gotoTrackItem.setVisible(show);
        supportInvalidateOptionsMenu();
      }
    }
  }

  /**
   * Sets playback for the shown track by item type. Local files and assets play at once. Remote
   * items play from the cache when isDownloaded reports an entry, stream in STREAM mode, and otherwise
   * are downloaded with autoplay. Any other item, such as a live stream, is not started here.
   */
  private void playEpisode(PlaybackMode mode) {
    // An index the playlist rejects leaves playback unchanged.
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      int seekTo = 0;
      if (audioService != null) {
        // The service gets this playlist, player type 2 and caching before any play intent, so
        // TRACK_INDEX refers to this list.
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setCacheEnabled(true);
      }
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        if (item.isLocalFile() || item.isAsset()) {
          Intent intent = new Intent("com.mivorio.dev628627.app685498.audio.action.PLAY", null,
                  getApplicationContext(), AudioService.class);
          intent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);

          // The bar position is saved for the uri and sent as SEEK_TO, so playback starts where
          // the bar is.
          seekTo = getSeekPosition();
          intent.putExtra("com.mivorio.dev628627.app685498.extra.SEEK_TO", seekTo);
          if (cacheService != null) {
            cacheService.putInt(item.uri, seekTo);
          }

          setStatusState(CacheState.PLAYING);

          startAndBindAudio(intent);
        } else if (item.isRemote()) {
          if (cacheService != null) {
            if (cacheService.isDownloaded(item.uri)) {
              Intent intent = new Intent("com.mivorio.dev628627.app685498.audio.action.PLAY", null,
                      getApplicationContext(), AudioService.class);
              intent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", trackIndex);
              intent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);

              seekTo = getSeekPosition();
              intent.putExtra("com.mivorio.dev628627.app685498.extra.SEEK_TO", seekTo);
              cacheService.putInt(item.uri, seekTo);

              // Labelled STREAMING if the service is already streaming this very track, PLAYING
              // otherwise.
              if (audioService != null &&
                      isCurrentTrack(audioService.getCurrentItem().uri) &&
                      audioService.isStreaming()) {
                setStatusState(CacheState.STREAMING);
              } else {
                setStatusState(CacheState.PLAYING);
              }

              startAndBindAudio(intent);
            } else if (mode == PlaybackMode.STREAM) {
              Intent intent = new Intent("com.mivorio.dev628627.app685498.audio.action.PLAY", null,
                      getApplicationContext(), AudioService.class);
              intent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", trackIndex);
              intent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);

              seekTo = getSeekPosition();
              intent.putExtra("com.mivorio.dev628627.app685498.extra.SEEK_TO", seekTo);
              cacheService.putInt(item.uri, seekTo);

              // The reverse choice: PLAYING if the service is playing this track from the cache,
              // STREAMING otherwise.
              if (audioService != null &&
                      isCurrentTrack(audioService.getCurrentItem().uri) &&
                      audioService.isPlayingFromCache()) {
                setStatusState(CacheState.PLAYING);
              } else {
                setStatusState(CacheState.STREAMING);
              }

              startAndBindAudio(intent);
            } else if (isDownloadable(item.uri)) {
              String uri = item.uri;
              if (uri != null && uri.length() > 0) {
                if (StorageUtils.isExternalStorageAvailable()) {
                  cacheService.putInt(item.uri, getSeekPosition());
                  // A false result from startDownload is reported to the user; the cache state is
                  // left to the service.
                  if (!cacheService.startDownload(uri, false, true)) {
                    Toast.makeText(Podcast26915_Episode.this, R.string.error_unable_to_start_download,
                            Toast.LENGTH_LONG).show();
                  }
                } else {
                  Toast.makeText(Podcast26915_Episode.this, R.string.error_external_storage_not_available,
                          Toast.LENGTH_LONG).show();
                }
              }
            }
          } else {
            Toast.makeText(Podcast26915_Episode.this, R.string.error_unable_to_access_cache,
                    Toast.LENGTH_LONG).show();
          }
        }
      }
    }
  }

  private void showTrack(int newIndex) {
    if (playlist != null) {
      // An index with no item changes nothing, including trackIndex.
      AudioItem item = playlist.getItem(newIndex);
      if (item != null) {
        trackIndex = newIndex;

        String title = item.title;
        String description = item.description;
        String date = "";
        if (item.date != null && item.date.length() > 0) {
          Date formattedDate = DateParser.parse(item.date);
          Date currentDate = new Date();
          if (formattedDate != null) {
            // Relative date with minute resolution and abbreviated units, measured from now; a
            // date that fails to parse is shown as its raw text.
            date = DateUtils.getRelativeTimeSpanString(
                    formattedDate.getTime(),
                    currentDate.getTime(),
                    DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
          } else {
            date = item.date;
          }
        }

        TextView textView;
        textView = (TextView) findViewById(R.id.title_text);
        if (textView != null) {
          textView.setText(title);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
          // The count is shown 1-based: index 2 in a list of 10 passes 3 and 10 to the x_of_y
          // string.
          String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
          if (textView != null) {
            textView.setText(trackText);
            textView.setVisibility(View.VISIBLE);
          }
        } else if (textView != null) {
          textView.setVisibility(View.GONE);
        }

        textView = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
          if (textView != null) {
            textView.setText(date);
            textView.setVisibility(View.VISIBLE);
          }
        } else if (textView != null) {
          textView.setVisibility(View.GONE);
        }

        textView = (TextView) findViewById(R.id.description_text);
        if (textView != null) {
          if (description != null) {
            textView.setText(description);
          } else {
            // A null description shows the no_description text; an empty one is shown as empty.
            textView.setText(getString(R.string.no_description));
          }
        }

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistHeadingLine = (View) findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        String artist = "";
        if (artist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistHeadingLine != null) {
            artistHeadingLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(artist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistHeadingLine != null) {
            artistHeadingLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }

        // Status comes first. A positive duration then sets the bar maximum in
        // milliseconds, so 300 seconds gives 300000, before the saved progress is restored.
        // The live service state applies last and overrides both.
        updateCacheStatus(item.uri);

        if (item.duration > 0) {
          setTotalTime(TimeFormatter.formatDuration(item.duration));
          if (getSeekBar() != null) {
            seekBar.setMax(item.duration * 1000);
          }
        }
        restoreSavedProgress(item.uri);

        // Menu items and goto are refreshed because trackIndex may just have changed.
        updateGotoTrackItem();
        updateDownloadMenuItems();

        // The service's current state sets the buttons, status and blinking. Preparing shows
        // buffering only for remote items that are not cached.
        if (audioService != null) {
          updatePlayPauseButtons(audioService.isPlaying());

          AudioService.PlaybackState state = audioService.getState();
          if (state == AudioService.PlaybackState.Playing) {
            syncSeekBar();
            startBlinking();
            // The cache state wins unless it is NONE, in which case PLAYING or STOPPED is shown.
            setStatusState(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
          } else if (state == AudioService.PlaybackState.Paused) {
            stopBlinking();
            setStatusState(CacheState.PAUSED);
          } else if (state == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            startBlinking();
            setStatusState(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
          } else if (state == AudioService.PlaybackState.Preparing) {
            startBlinking();
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(trackIndex);
              if (audioItem != null && audioItem.isRemote() &&
                      (cacheService == null || !cacheService.isDownloaded(audioItem.uri))) {
                setStatusText(getString(R.string.buffering));
              }
            }
          }
        }

        getActivityTitleForAnalytics();
        // The category includes the app name for analyticsId, and the label is the item title.
        Analytics.sendEvent("Podcast (" + AppInfo.getAppName(this, analyticsId) + ")", "Show Track", title);
      }
    }
  }

  private void syncSeekBar() {
    // The bar is looked up on every call rather than cached, so a cleared field is refilled here.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null && audioService != null) {
      boolean isActive = playlist != null && playlist.isSameAs(audioService.getPlaylist())
              && audioService.currentTrackIndex == trackIndex;
      // For a prepared service on this track, the bar uses the service's duration as its max and
      // its position as progress; non-positive values show "0:00".
      if (audioService.isPrepared() && isActive) {
        seekBar.setMax(audioService.getDuration());

        int duration = audioService.getPosition();
        if (duration > 0) {
          seekBar.setProgress(duration);
          setCurrentTime(TimeFormatter.formatTime(duration));
        } else {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }

        duration = audioService.getDuration();
        if (duration > 0) {
          setTotalTime(TimeFormatter.formatTime(duration));
        } else {
          setTotalTime("0:00");
        }

        if (audioService.isPlaying()) {
          // Starts the once-a-second refresh loop, only while playing.
          seekBar.postDelayed(seekBarUpdater, 1000);
        }
      } else {
        AudioItem audioItem = null;
        if (playlist != null) {
          audioItem = playlist.getItem(trackIndex);
        }
        if (cacheService != null && audioItem != null) {
          // Otherwise the saved position comes from the cache. The max is raised when it is
          // shorter, so a saved 400000 on a bar with max 300000 sets max to 400000 before
          // progress.
          int position = cacheService.getCount(audioItem.uri);
          if (position > 0) {
            if (seekBar.getMax() < position) {
              seekBar.setMax(position);
            }
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.formatTime(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        } else {
          // No cache or no item: progress is zeroed and the label is left unchanged.
          seekBar.setProgress(0);
        }
      }

      // A new listener replaces any earlier one on each call. Only user drags act: they seek the
      // service when it is on this track, update the label and save the position for the shown
      // uri, which playEpisode later sends as SEEK_TO.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          if (fromUser && audioService != null) {
            if (playlist != null && playlist.isSameAs(audioService.getPlaylist())
                    && audioService.currentTrackIndex == trackIndex) {
              audioService.seekTo(progress);
            }
            setCurrentTime(TimeFormatter.formatTime(progress));
            if (cacheService != null) {
              cacheService.putInt(getCurrentUri(), progress);
            }
          }
        }
      });

      // Pause shows only while the service plays this very track.
      updatePlayPauseButtons(audioService.isPlaying() && isActive);
    }
  }

  private Runnable seekBarUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      // Stops on its own once onStop clears the bar or the service is gone.
      if (seekBar != null && audioService != null) {
        if (audioService.isPlaying() || audioService.isPaused()) {
          boolean isActive = playlist != null && playlist.isSameAs(audioService.getPlaylist())
                  && audioService.currentTrackIndex == trackIndex;
          // Position is copied only for this track, but the loop keeps running while the service
          // plays anything.
          if (isActive) {
            int duration = audioService.getPosition();
            if (duration > 0) {
              seekBar.setProgress(duration);
              setCurrentTime(TimeFormatter.formatTime(duration));
            } else {
              seekBar.setProgress(0);
              setCurrentTime("0:00");
            }
          }
          // Reschedules itself every 1000 ms only while playing, so a pause ends the loop after
          // one more tick.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(seekBarUpdater, 1000);
          }
        }
      }
    }
  };

  private CacheState resolveCacheState(String uri, CacheState defaultCacheType) {
    // NONE is the start value, so while unbound the default is returned.
    CacheState cacheState = CacheState.NONE;
    if (cacheService != null) {
      cacheState = cacheService.getType(uri);
    }
    if (cacheState == CacheState.NONE) {
      cacheState = defaultCacheType;
    }
    return cacheState;
  }

  private void restoreSavedProgress(String uri) {
    if (cacheService != null) {
      // Only positive saved positions are applied; 0 leaves the bar as it is. The max is raised
      // first when needed so progress is not clamped.
      int position = cacheService.getCount(uri);
      if (position > 0 && getSeekBar() != null) {
        if (seekBar.getMax() < position) {
          seekBar.setMax(position);
        }
        seekBar.setProgress(position);
        setCurrentTime(TimeFormatter.formatTime(position));
      }
    }
  }

  private void startAndBindAudio(Intent intent) {
    // The intent starts the service so it keeps running after unbinding, then the same intent is
    // used to bind if not bound yet. Once bound, onServiceConnected syncs the bar; if already
    // bound, the bar is synced here.
    startService(intent);

    if (!audioBound) {
      audioBindRequested = true;
      bindService(intent, audioConnection, BIND_AUTO_CREATE);
    } else {
      syncSeekBar();
    }
  }

  private void pausePlayback() {
    // Acts only when the service is on this screen's track. PAUSED is stored in the cache before
    // the PAUSE intent is sent.
    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
            && audioService.currentTrackIndex == trackIndex) {
      if (cacheService != null) {
        cacheService.putType(getCurrentUri(), CacheState.PAUSED);
      }
      startService(new Intent("com.mivorio.dev628627.app685498.audio.action.PAUSE", null,
              getApplicationContext(), AudioService.class));
    }
  }

  private final class PlayClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      // Same action and analytics event as the play entry of the context menu.
      playEpisode(playerType);
      getActivityTitleForAnalytics();
      Analytics.sendEvent("Podcast Episode", "Play", "Podcast26915");
    }
  }

  private final class PauseClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      pausePlayback();
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    // The string resource title used as the analytics title.
    return getString(R.string.Podcast26915_activity_title);
  }

  @Override
  protected void setContentView() {
    // Content view hook used by the base activity.
    setContentView(R.layout.audio_episode_main);
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // STATE_CHANGED applies only for player type 2 with an item matching the playlist's current
      // one, while that current index is the shown track.
      if ("com.mivorio.dev628627.app685498.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.STATE");
        int audioType = intent.getIntExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 0);
        AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev628627.app685498.extra.CURRENT_ITEM");
        if (audioType == 2 &&
                playlist != null && audioItem != null &&
                playlist.getCurrentIndex() == trackIndex &&
                audioItem.matches(playlist.getCurrentItem())) {
          AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
          // Pause is shown only in Playing; every other state shows play.
          updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

          if (playbackState == AudioService.PlaybackState.Playing) {
            syncSeekBar();
            startBlinking();
            setStatusState(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
          } else if (playbackState == AudioService.PlaybackState.Paused) {
            stopBlinking();
            setStatusState(CacheState.PAUSED);
          } else if (playbackState == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            startBlinking();
            setStatusState(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
          } else if (playbackState == AudioService.PlaybackState.Preparing) {
            startBlinking();
            if (playlist != null) {
              AudioItem audioItem2 = playlist.getItem(trackIndex);
              if (audioItem2 != null && audioItem2.isRemote() &&
                      (cacheService == null || !cacheService.isDownloaded(audioItem2.uri))) {
                setStatusText(getString(R.string.buffering));
              }
            }
          }
          // Goto is refreshed only when playback starts.
          if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
            updateGotoTrackItem();
          }
        } else {
          // A change for another track or player resets this screen to a stopped look: bar at 0,
          // play shown, label blinking.
          resetSeekBar();
          updatePlayPauseButtons(false);
          startBlinking();
        }
      } else if ("com.mivorio.dev628627.app685498.broadcast.POSITION_CHANGED".equals(action)) {
        String file = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FILE");
        // A position for the shown uri moves the bar and label and is also saved in the cache, so
        // it survives restarts.
        if (isCurrentTrack(file)) {
          int seekPosition = intent.getIntExtra("com.mivorio.dev628627.app685498.extra.SEEK_POSITION", 0);
          if (getSeekBar() != null) {
            seekBar.setProgress(seekPosition);
            setCurrentTime(TimeFormatter.formatTime(seekPosition));
          }
          if (cacheService != null) {
            cacheService.putInt(file, seekPosition);
          }
        }
      } else if ("com.mivorio.dev628627.app685498.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // ignored on this screen
      } else if ("com.mivorio.dev628627.app685498.broadcast.TRACK_CHANGED".equals(action)) {
        // -1 is the default when the extra is missing.
        int newTrackIndex = intent.getIntExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", -1);
        // Follows the service to its new track in this playlist. An unchanged index skips a
        // full redraw and its analytics event.
        if (newTrackIndex != trackIndex && isPlaylistActive()) {
          showTrack(newTrackIndex);
        }
      } else if ("com.mivorio.dev628627.app685498.broadcast.ERROR".equals(action)) {
        // Errors are shown only while the audio service is bound.
        if (audioService != null) {
          setStatusState(CacheState.ERROR);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.LOADED".equals(action)) {
        String file = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FILENAME");
        // Only a load of this screen's cache file refreshes the download items.
        if (file != null && file.equals(CACHE_FILE_NAME)) {
          updateDownloadMenuItems();
        }
      } else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
        // A download starting for the shown uri refreshes the items, which switches download to
        // cancel.
        if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
          updateDownloadMenuItems();
        }
      } else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.DOWNLOADED".equals(action) ||
              "com.mivorio.dev628627.app685498.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
          // The progress bar is looked up lazily and hidden once the file is complete.
          if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
          }
          if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
          }
          updateDownloadMenuItems();

          // Autoplay after the download records the service position, when the service is
          // on this track, and PLAYING state for the uri before starting. curPosition stays
          // -1 otherwise, and then only the state is stored, keeping the saved position.
          if (intent.getBooleanExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", false)) {
            // The play intent is built before the cache update, but all its extras are added after
            // it.
            Intent playIntent = new Intent("com.mivorio.dev628627.app685498.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            setStatusState(CacheState.PLAYING);

            if (uri != null && cacheService != null && playlist != null) {
              int curPosition = -1;
              if (audioService != null && isCurrentTrackPlaying()) {
                curPosition = audioService.getPosition();
              }
              if (curPosition != -1) {
                cacheService.putItemWithType(uri, curPosition, CacheState.PLAYING);
              } else {
                cacheService.putType(uri, CacheState.PLAYING);
              }
            }
            playIntent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);
            // SEEK_TO comes from the bar, so playback resumes from the position shown when the
            // download finished.
            playIntent.putExtra("com.mivorio.dev628627.app685498.extra.SEEK_TO", getSeekPosition());
            // Same service setup as playEpisode, so TRACK_INDEX refers to this playlist.
            if (audioService != null) {
              audioService.setPlaylist(playlist);
              audioService.playerType = 2;
              audioService.setCacheEnabled(true);
            }
            startAndBindAudio(playIntent);
          } else {
            // Without autoplay the item is marked DOWNLOADED, keeping the service position only
            // when it is on this track.
            setStatusState(CacheState.DOWNLOADED);
            if (uri != null && cacheService != null && playlist != null) {
              int curPosition = -1;
              if (audioService != null && isCurrentTrackPlaying()) {
                curPosition = audioService.getPosition();
              }
              if (curPosition != -1) {
                cacheService.putItemWithType(uri, curPosition, CacheState.DOWNLOADED);
              } else {
                cacheService.putType(uri, CacheState.DOWNLOADED);
              }
            }
          }
        }
      } else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.DELETED".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
          // The deleted text shows for 4500 ms; the posted task then restores a status from the
          // service state or the cache and refreshes the menu items.
          setStatusText(context.getString(R.string.status_deleted));
          if (handler != null) {
            handler.postDelayed(new Runnable()
            {
              @Override
              public void run()
              {
                if (audioService != null) {
                  if (audioService.isPlaying()) {
                    setStatusState(CacheState.PLAYING);
                  } else if (audioService.isPaused()) {
                    setStatusState(CacheState.PAUSED);
                  } else if (cacheService != null) {
                    setStatusState(cacheService.getType(getCurrentUri()));
                  }
                } else if (cacheService != null) {
                  setStatusState(cacheService.getType(getCurrentUri()));
                }
                updateDownloadMenuItems();
              }
            }, 4500);
          }
          Toast.makeText(Podcast26915_Episode.this, context.getString(R.string.downloaded_file_deleted),
                  Toast.LENGTH_LONG).show();
        }
      } else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.CANCELLED".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
          // A cancelled cache download sets the CANCELLED label and refreshes the menu.
          setStatusState(CacheState.CANCELLED);
          updateDownloadMenuItems();
        }
      } else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.ERROR".equals(action)) {
        // The cache ERROR broadcast carries the uri under FILE, not FROM_URI.
        String uri = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FILE");
        if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
          String errorMessage = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.ERROR_MESSAGE");
          // A non-empty message is shown through the error_message string; otherwise the ERROR
          // label is used.
          if (errorMessage != null && errorMessage.length() > 0) {
            setStatusText(context.getString(R.string.error_message, errorMessage));
          } else {
            setStatusState(CacheState.ERROR);
          }
          updateDownloadMenuItems();
        }
      } else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        String file = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FILE");
        if (file != null && file.length() > 0 && file.equals(getCurrentUri())) {
          String status = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.STATUS");
          // The status extra must be a CacheState constant name; valueOf turns it into the state.
          if (status != null) {
            CacheState cacheState = CacheState.valueOf(status);
            setStatusState(cacheState);
            updateDownloadMenuItems();
          }
        }
      }
    }
  }

  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev628627.app685498.FileDownloader.broadcast.PROGRESS".equals(action)) {
        // Progress for the shown uri only.
        String uri = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
          long bytesRead = intent.getLongExtra("com.mivorio.dev628627.app685498.extra.PROGRESS_BYTES", 0);
          long totalBytes = intent.getLongExtra("com.mivorio.dev628627.app685498.extra.TOTAL_BYTES", 0);
          // With a known total, the status shows read of total and the bar tracks both; with total
          // 0 only the bytes read are shown.
          if (totalBytes > 0) {
            String progressStatus = TimeFormatter.formatProgress(context, bytesRead, totalBytes,
                    context.getString(R.string.downloading_x_of_y_bytesize));
            setStatusText(progressStatus);
            // Max and progress both go through the same scaleBytes scale, so their ratio is
            // kept. The bar hides once progress reaches max.
            int max = TimeFormatter.scaleBytes(totalBytes);
            // Computed with the same scaleBytes call as the maximum.
            int progress = TimeFormatter.scaleBytes(bytesRead);
            if (downloadProgress == null) {
              downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
            }
            if (downloadProgress != null) {
              downloadProgress.setMax(max);
              downloadProgress.setProgress(progress);
              downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
            }
          } else {
            setStatusText(TimeFormatter.formatBytes(context, bytesRead,
                    context.getString(R.string.downloading_x_bytesize)));
          }
          updateDownloadMenuItems();
        }
      } else if ("com.mivorio.dev628627.app685498.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
          // A cancelled transfer sets the CANCELLED label and hides the bar.
          setStatusState(CacheState.CANCELLED);
          if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
          }
          if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
          }
          updateDownloadMenuItems();
        }
      } else if ("com.mivorio.dev628627.app685498.FileDownloader.broadcast.ERROR".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
          // The message is shown as for cache errors, and the bar is hidden.
          String errorMessage = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.ERROR_MESSAGE");
          if (errorMessage != null && errorMessage.length() > 0) {
            setStatusText(context.getString(R.string.error_message, errorMessage));
          } else {
            setStatusState(CacheState.ERROR);
          }
          if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
          }
          if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
          }
          updateDownloadMenuItems();
        }
      }
    }
  }

  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder localBinder)
    {
      // The binder is cast to ServiceBinder and the service read from its serviceRef; if that
      // yields null the service stays unbound in this screen's view.
      audioService = (AudioService) ((ServiceBinder) localBinder).serviceRef.get();
      if (audioService != null) {
        audioBound = true;

        // Runs before the playlist reconciliation below, so it compares with the playlist held at
        // this moment.
        syncSeekBar();

        if (playlist != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          // An empty service receives this playlist. If both match, this screen adopts the
          // service's instance so indexes and state agree. A different list replaces the service's
          // only while it is not preparing, playing or paused, so running playback is not
          // interrupted.
          if (servicePlaylist == null || servicePlaylist.size() == 0) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          } else {
            if (playlist.isSameAs(servicePlaylist)) {
              playlist = servicePlaylist;
            } else if (servicePlaylist.state != AudioService.PlaybackState.Preparing &&
                    servicePlaylist.state != AudioService.PlaybackState.Playing &&
                    servicePlaylist.state != AudioService.PlaybackState.Paused) {
              audioService.setPlaylist(playlist);
              audioService.playerType = 2;
            }
          }
          // Rebuilds the menu so goto and download items reflect the new service.
          supportInvalidateOptionsMenu();
          // A paused service on this screen's track must show a steady time label, so
          // blinking stops. The matches check keeps a matching index in another
          // playlist from counting.
          if (audioService != null && playlist.getCurrentIndex() == trackIndex
                  && audioService.playbackState == AudioService.PlaybackState.Paused) {
            // This check is on the playlist's current item against the service's current item.
            AudioItem audioItem = playlist.getCurrentItem();
            if (audioItem != null && audioItem.matches(audioService.getCurrentItem())) {
              stopBlinking();
            }
          }
        } else {
          // With no playlist here, the service's list is adopted only for player type 2 and when
          // this class matches its className or contains its classNameHint; its current item is
          // then shown.
          Playlist servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist != null && servicePlaylist.size() > 0 &&
                  audioService.getPlayerType() == 2) {
            String clazz = getClass().getName();
            if (clazz.equals(servicePlaylist.className) || clazz.contains(servicePlaylist.classNameHint)) {
              playlist = servicePlaylist;
              showTrack(playlist.getCurrentIndex());
            }
          }
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0)
    {
      // Called on unexpected loss; clearing the fields makes each null check treat the service as
      // gone.
      audioBound = false;
      audioService = null;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder localBinder)
    {
      // The cache service is read through the binder's serviceRef like the audio service.
      cacheService = (AudioCacheService) ((ServiceBinder) localBinder).serviceRef.get();
      cacheBound = true;
      if (cacheService != null) {
        // Points the service at this screen's cache file before any state is read.
        cacheService.setCacheFile(CACHE_FILE_NAME);
        if (playlist != null) {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null) {
            updateCacheStatus(item.uri);
            // The saved position is applied only when the service is not on this track; otherwise
            // syncSeekBar shows the live position.
            boolean isActive = false;
            if (audioService != null) {
              isActive = playlist.isSameAs(audioService.getPlaylist())
                      && audioService.currentTrackIndex == trackIndex;
            }
            if (!isActive) {
              restoreSavedProgress(item.uri);
            }
          }
          // Runs once a playlist exists, even when trackIndex has no item, so the items hide or
          // show correctly.
          updateDownloadMenuItems();
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0)
    {
      // Clears the service so later calls take their unbound path.
      cacheBound = false;
      cacheService = null;
    }
  };
}
