/*
 * Shows one podcast's episodes in a RecyclerView and drives their playback through a bound
 * AudioService, while a bound AudioCacheService holds per-uri download state, saved positions and
 * cached file paths. onCreate either builds the playlist straight from four resource arrays or,
 * when Playlist.isExpandable says so, asks Podcast26915_PlaylistManager to load or expand it, and
 * that manager's broadcasts later replace the playlist field and the adapter's data. onStart binds
 * both services and registers four broadcast receivers; onStop saves the playlist, cancels the
 * cache sync task, clears the adapter's cache store and unbinds and unregisters them. The playlist
 * field is shared by the adapter, the service and the manager, and when the service already holds
 * an equal list this screen adopts the service's instance. Row context menus and toolbar items
 * become service intents, cache calls, a ringtone chain behind two permission steps, or a track
 * info dialog filled by background tasks.
 */
package com.mivorio.dev628627.app685498;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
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

/**
 * The adapter built in updateAdapter receives this activity as its click and context menu
 * listener, so row taps land in onEpisodeClick and long presses in onCreateEpisodeContextMenu.
 */
public class Podcast26915 extends MivorioActivity
        implements View.OnClickListener,
        EpisodeAdapter.EpisodeClickListener,
        EpisodeAdapter.ContextMenuListener {

  /**
   * Static, so it is shared by every instance; it gates only the download entries that
   * onCreateEpisodeContextMenu adds for remote, not yet downloaded rows.
   */
  private static boolean cacheEnabled = true;
  /**
   * Used only by isParentReachable, with the fixed argument "material".
   */
  private static ParentChecker appHelper = new ParentChecker();

  /**
   * Given to cacheService.setCacheFile on every cache connection, and the LOADED broadcast is
   * acted on only when its FILENAME extra equals this name, so a cache file loaded for another
   * screen does not trigger a resync here.
   */
  private static final String CACHE_FILE_NAME = "Podcast26915_cache.dat";

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private SeekBar seekBar;
  private TextView titleView;
  private TextView currentTimeView;
  /**
   * The last text written into the track title view; it is saved and restored with the instance
   * state so an error status survives recreation.
   */
  private String statusText;
  private View trackInfoView;
  /**
   * Together with permissionItemId, carries the ringtone kind (1 ringtone, 2 notification, 3
   * alarm) and the playlist row across the permission dialogs, the system settings round trip and
   * onRequestPermissionsResult; -1 in either means nothing is pending.
   */
  private int permissionType = -1;
  private int permissionItemId = -1;
  private AudioService audioService;
  private PlaybackMode playerType = PlaybackMode.STREAM;
  private Playlist playlist;
  private CacheStore playbackSource;
  private boolean retainingInstance;
  /**
   * One Toast reused by setShuffleMode and setRepeatMode, so quick repeated taps change the text
   * of the same toast instead of stacking new ones.
   */
  private Toast toast = null;
  private boolean cacheBound;
  /**
   * Set before bindService and checked in onStart, so a second onStart cannot issue another bind
   * while the first is still pending; onStop clears it with cacheBound.
   */
  private boolean cacheBinding;
  private AudioCacheService cacheService;
  private AudioCacheServiceReceiver cacheReceiver;
  private CacheSyncTask cacheTask;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private int cachedWidth = 0xdfffffff;
  private int cachedHeight = 0xdfffffff;
  private boolean serviceBound = false;
  /**
   * Blocks a second bind in startAudioService between the bindService call and onServiceConnected,
   * when serviceBound is still false.
   */
  private boolean serviceStarting = false;
  /**
   * These three gate context menu groups 1, 2 and 3; while one is false, that selection is
   * consumed in onContextItemSelected without any action.
   */
  private boolean canSetRingtone = false;
  private boolean canSetNotificationSound = false;
  private boolean canSetAlarmSound = false;
  private boolean shareEnabled = true;
  /**
   * Decides in onCreateOptionsMenu whether the share toolbar item is forced to show as an action
   * or removed from the menu.
   */
  private boolean showShareAction = true;
  private boolean blinkVisible = false;
  /**
   * Records that a refresh animation was asked for before refreshItem existed; onCreateOptionsMenu
   * starts the animation once the menu is built, and the flag is saved across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Keeps the refresh toolbar item in the menu; it is set only for expandable playlists.
   */
  private boolean needRefreshAction;
  private MenuItem refreshItem;
  private boolean playlistExpandable;
  /**
   * When true, the first track is played once the service connects or the adapter is next updated;
   * both places reset it to false after use.
   */
  private boolean pendingAutoPlay;

  /**
   * Created with the activity on the main thread; it posts dialog work so it runs after the
   * current lifecycle or dialog callback returns.
   */
  final private Handler handler = new Handler();
  /**
   * Each run flips currentTimeView between visible and invisible, keeping the phase in
   * blinkVisible; starting from false, the first run hides the view and the second shows it.
   */
  private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Saved state is read before the playlist is chosen because showingTrackInfo and a restored
    // pendingTrack change the maximum age used for loading.
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Podcast26915_activity_title);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // -1 is the unset marker; the id is fetched once per instance and later feeds the app name
    // used in share text.
    if (analyticsId == -1) {
      analyticsId = AppInfo.getAppId(this);
    }

    boolean startedTrackInfoTask = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_PROPERTY);
      lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_PROPERTY);
      pendingTrack = savedInstanceState.getParcelable(GETTING_TRACK_INFO_PROPERTY);
      // A restored pendingTrack means a track info fetch was running when the old instance went
      // away; onPrepareDialog restarts that fetch from this field.
      if (pendingTrack != null) {
        startedTrackInfoTask = true;
      }
      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_PROPERTY);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_PROPERTY);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_PROPERTY);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_PROPERTY);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_PROPERTY);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_PROPERTY);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_POS, 0);

      statusText = savedInstanceState.getString(STATUS_TEXT_PROPERTY);
      if (statusText != null) {
        setStatusText(statusText);
      }

      // These three are restored here, but playlistExpandable is recomputed below unless the
      // playlist manager is already busy.
      startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_PROPERTY);
      needRefreshAction = savedInstanceState.getBoolean(REFRESH_ACTION_NEEDED_PROPERTY);
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_PROPERTY);
    }

    // Cleared on each create, so autoplay only happens when something in this instance sets it
    // again.
    pendingAutoPlay = false;

    // When the manager is already loading or expanding, an earlier instance started that work and
    // its broadcast will deliver the playlist, so only the flags are settled here.
    if (!Podcast26915_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
              R.array.Podcast26915_track_types,
              R.array.Podcast26915_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // 86400000 ms is 24 hours, sent as the MAX_AGE_MILLISECS extra of the load request.
        long maxAge = 86400000L;
        // While the info dialog is shown or its fetch was running, the load is requested with a
        // maximum age of 0.
        if (showingTrackInfo || startedTrackInfoTask) {
          maxAge = 0L;
        }
        startPlaylistLoad(maxAge);
      } else {
        // A non-expandable list is built synchronously from the files, titles, descriptions and
        // types arrays, with the same id, source, repeat mode and detail class that
        // refreshPlaylist uses.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast26915/podcast_playlist_685498_628627_26915";
        Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Podcast26915_track_files,
                R.array.Podcast26915_track_titles,
                R.array.Podcast26915_track_descriptions,
                R.array.Podcast26915_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
        // In a fresh instance both playlist and audioService are still null here, since binding
        // only starts in onStart, so getShuffleMode falls through to SEQUENTIAL.
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.detailActivityClassName = "com.mivorio.dev628627.app685498.Podcast26915_Episode";
        playlist = resourceBuilder.build();
        // The adapter is created while cacheService is usually still null; the cache connection
        // hands it the store once the service binds.
        updateAdapter();
      }
    } else {
      // With no saved state the flags are worked out from the resource arrays; with saved state
      // the restored values are kept.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
                R.array.Podcast26915_track_types,
                R.array.Podcast26915_track_files);
        needRefreshAction = playlistExpandable;
      }
      // Only an expansion in progress shows the refresh animation; a plain load does not.
      if (Podcast26915_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Makes the hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadBanner(this, adLayout);

    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Re-read on each start so a preference changed in PodcastPreferences applies when the user
    // comes back.
    playerType = PodcastPreferences.getDefaultPlayMode(this);

    // The audio service is bound before the cache service, but their connection callbacks may
    // arrive in either order, which is why both callbacks call startCacheSync.
    startAudioService();

    // The bind intent carries the cache START action; BIND_AUTO_CREATE creates the service if it
    // is not running.
    if (!cacheBound) {
      if (!cacheBinding) {
        cacheBinding = true;
        Intent cacheIntent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.START", null,
                this, AudioCacheService.class);
        bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
      }
    }

    // Each receiver is registered only when its field is null, and onStop unregisters it and nulls
    // the field, so a start after a stop registers it exactly once.
    if (cacheReceiver == null) {
      // Seven cache actions are listened for; AudioCacheServiceReceiver decides per action whether
      // to redraw rows, autoplay, toast or resync.
      IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app685498.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.LOADED");
      filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      if (cacheReceiver != null) {
        registerAppReceiver(cacheReceiver, filter);
      }
    }

    if (audioServiceReceiver == null) {
      // AudioServiceReceiver drops all five of these actions unless the service is playing this
      // screen's playlist.
      IntentFilter svcFilter =
              new IntentFilter("com.mivorio.dev628627.app685498.broadcast.STATE_CHANGED");
      svcFilter.addAction("com.mivorio.dev628627.app685498.broadcast.NOW_PLAYING_TEXT_CHANGED");
      svcFilter.addAction("com.mivorio.dev628627.app685498.broadcast.POSITION_CHANGED");
      svcFilter.addAction("com.mivorio.dev628627.app685498.broadcast.TRACK_CHANGED");
      svcFilter.addAction("com.mivorio.dev628627.app685498.broadcast.ERROR");
      svcFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerAppReceiver(audioServiceReceiver, svcFilter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter ringtoneFilter =
              new IntentFilter("com.mivorio.dev628627.app685498.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.mivorio.dev628627.app685498.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerAppReceiver(ringtoneReceiver, ringtoneFilter);
      }
    }

    if (playlistReceiver == null) {
      // These five manager results drive PlaylistManagerReceiver, which swaps in the loaded or
      // expanded playlist and stops the refresh animation.
      IntentFilter playlistFilter =
              new IntentFilter("com.mivorio.dev628627.app685498.Podcast26915.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.mivorio.dev628627.app685498.Podcast26915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.mivorio.dev628627.app685498.Podcast26915.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.mivorio.dev628627.app685498.Podcast26915.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.mivorio.dev628627.app685498.Podcast26915.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerAppReceiver(playlistReceiver, playlistFilter);
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable lists are refreshed on return: a stored EXPANDED status re-runs the
    // expansion, SAVED reloads with a 24 hour maximum age, and any other status changes nothing.
    if (playlistExpandable) {
      AdLoader.onActivityRestart();
      PlaylistStatus status = Podcast26915_PlaylistManager.getStoredStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        refreshPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        long maxAge = 86400000L;
        startPlaylistLoad(maxAge);
      }
    }
  }

  @Override
  protected void onStop() {
    super.onStop();

    // The playlist is saved before the services are unbound; it is skipped while the manager is
    // saving or expanding, since refreshPlaylist already asks for a save after expanding.
    if (playlistExpandable) {
      if (!Podcast26915_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    // The sync task reads cacheService and audioService on a background thread, so it is cancelled
    // before the cache service is unbound below.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    if (serviceBound) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceStarting = false;
    }

    // The adapter's cache store is cleared before unbinding so rows stop reading state from a
    // service this screen no longer holds.
    EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      adapter.setCacheStore((CacheStore) null);
    }

    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBinding = false;

    }
    if (cacheReceiver != null) {
      unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }

    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Dropping the view references makes setStatusText look the title view up again after the next
    // start.
    titleView = null;
    seekBar = null;

    // Also clears startProgressWhenReady, so a stopped screen does not restart the animation when
    // the menu is rebuilt.
    stopRefreshAnimation();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Stores the first fully visible row, which updateAdapter scrolls back to.
    saveListPosition();
    retainingInstance = false;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Written only when a fetch is pending, because onCreate treats the mere presence of this key
    // as a fetch to resume.
    if (pendingTrack != null) {
      outState.putParcelable(GETTING_TRACK_INFO_PROPERTY, pendingTrack);
    }

    outState.putString(LAST_BAD_HTML_PROPERTY, lastBadHtml);
    outState.putBoolean(SHOWING_TRACK_INFO_PROPERTY, showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is shown; otherwise no offset
    // is written and onCreate falls back to 0.
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          trackInfoScrollY = scrollView.getScrollY();
          outState.putInt(TRACK_INFO_SCROLL_POS, trackInfoScrollY);
        }
      }
    }
    outState.putString(TRACK_INFO_TITLE_PROPERTY, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM_PROPERTY, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST_PROPERTY, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR_PROPERTY, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST_PROPERTY, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION_PROPERTY, trackInfoDescription);
    outState.putBoolean(START_PROGRESS_WHEN_READY_PROPERTY, startProgressWhenReady);
    outState.putBoolean(REFRESH_ACTION_NEEDED_PROPERTY, needRefreshAction);
    outState.putBoolean(PLAYLIST_EXPANDABLE_PROPERTY, playlistExpandable);
    outState.putString(STATUS_TEXT_PROPERTY, statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onClick(View view) {
    // Play, pause and stop do nothing while the service is unbound; prev and next still move the
    // local current index.
    if (view != null) {
      int viewId = view.getId();
      if (viewId == R.id.play) {
        if (audioService != null) {
          // The playlist is handed over before the intent so the TRACK_INDEX extra refers to this
          // list; a null playlist sends index 0.
          audioService.setPlaylist(playlist);
          // Player type 2 is set on the service field and in the PLAYER_TYPE extra, the same value
          // used by every play path in this class.
          audioService.playerType = 2;

          Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          playIntent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX",
                  playlist != null ? playlist.getCurrentIndex() : 0);
          playIntent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);
          startService(playIntent);
          String listenEventName = getAnalyticsEventName();
          String activityTitle = getActivityTitleForAnalytics();
          Analytics.sendEvent("Podcast", "Play", "Podcast26915");
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
      } else if (viewId == R.id.prev) {
        // When the service plays this list, prev and next are forwarded to it; otherwise only the
        // local current index moves and the rows redraw, with no playback started.
        if (isPlayingThisPlaylist()) {
          Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(prevIntent);
        } else {
          if (playlist != null) {
            playlist.moveToPrevious();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(nextIntent);
        } else {
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.indicator_shuffle) {
        // Toggles between the two modes using getShuffleMode, so with no playlist and no service
        // the first tap turns shuffle on.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        String message = "";
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          mode = Playlist.ShuffleMode.SHUFFLE;
          message = getString(R.string.audio_shuffle_is_on);
        } else {
          mode = Playlist.ShuffleMode.SEQUENTIAL;
          message = getString(R.string.audio_shuffle_is_off);
        }
        setShuffleMode(mode, message);
      } else if (viewId == R.id.indicator_repeat) {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a null playlist counts as OFF, so
        // the first tap then selects ONE_TRACK.
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
      }
    }
  }

  @Override
  public void onEpisodeClick(int position) {
    // Negative positions, such as RecyclerView's -1 for a row that is no longer bound, are
    // ignored.
    if (position >= 0) {
      Intent intent = new Intent(this, Podcast26915_Episode.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("TRACK_INDEX", position);
      // The detail screen receives only the index in its extras; the playlist itself is published
      // through the manager's static setCurrentPlaylist before launch.
      Podcast26915_PlaylistManager.setCurrentPlaylist(playlist);
      ActivityLauncher activityLauncher = new ActivityLauncher(this, intent);
      // The launch is handed to AdLoader.showInterstitial together with an ActivityLauncher that
      // wraps the intent.
      AdLoader.showInterstitial(this, activityLauncher);
    }
  }

  @Override
  public void onCreateEpisodeContextMenu(ContextMenu menu, int position) {
    // Each entry uses its action constant as the group id and the row position as the item id,
    // which is how onContextItemSelected recovers both; invalid rows and a null playlist get no
    // menu.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // Without a bound cache service no playback entries are added, and only share can appear.
      if (cacheService != null) {
        // This branch covers rows that are null, not cacheable, local, or for which isDownloaded holds.
        // They get playback controls only, plus delete when isDownloaded holds.
        if (item == null || !item.isRemote() || item.isLocalFile() ||
                cacheService.isDownloaded(item.uri)) {
          boolean isCurrent = false;
          if (audioService != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            // A row is current only when the service holds a list that isSameAs this one and this
            // row is that list's current index.
            isCurrent = playlist.isSameAs(audioServicePlaylist) && playlist.isCurrent(position);
          }
          // The state comes from the screen's playlist, which is the service's own instance
          // whenever the connection adopted it.
          AudioService.PlaybackState state = playlist.state;

          // Play is offered unless this row is current and playing; a current, paused row gets
          // Play, Stop and, if its position is past 0, Rewind.
          if (!isCurrent || state != AudioService.PlaybackState.Playing) {
            menu.add(AUDIO_PLAY, position, 0, R.string.audio_context_menu_play);
          }
          if (isCurrent) {
            if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
              menu.add(AUDIO_PAUSE, position, 0, R.string.audio_context_menu_pause);
            }
            if (state != AudioService.PlaybackState.Stopped) {
              menu.add(AUDIO_STOP, position, 0, R.string.audio_context_menu_stop);
            }
            if (audioService != null && audioService.getPosition() > 0) {
              menu.add(AUDIO_REWIND, position, 0, R.string.audio_context_menu_rewind);
            }
          } else if (cacheService.getCount(item.uri) > 0) {
            menu.add(AUDIO_REWIND, position, 0, R.string.audio_context_menu_rewind);
          }
          if (item != null && cacheService.isDownloaded(item.uri)) {
            menu.add(AUDIO_DELETE, position, 0, R.string.audio_context_menu_delete);
          }
        } else {
          // Remote rows that are neither local nor downloaded reach this branch and get download,
          // cancel and stream entries chosen from their cache state.
          if (cacheEnabled) {
            String uri = item.uri;
            boolean canDownload = false;
            if (cacheService != null) {
              CacheItem.CacheState type = cacheService.getType(uri);
              // Downloading is offered unless the row is queued, downloading, downloaded or
              // playing; download and play is further held back while the row is streaming.
              canDownload = type != CacheItem.CacheState.QUEUED &&
                      type != CacheItem.CacheState.DOWNLOADING &&
                      type != CacheItem.CacheState.DOWNLOADED &&
                      type != CacheItem.CacheState.PLAYING;
            }
            if (canDownload) {
              if (cacheService.getType(item.uri) != CacheItem.CacheState.STREAMING) {
                menu.add(AUDIO_PLAY_DOWNLOAD, position, 0, R.string.audio_context_menu_download_and_play);
              }
              menu.add(AUDIO_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            }
          }

          boolean isDownloading = false;
          if (cacheService != null) {
            CacheItem.CacheState type = cacheService.getType(item.uri);
            isDownloading = type == CacheItem.CacheState.DOWNLOADING;
          }
          // Cancel appears only in the DOWNLOADING state, so a queued row has no cancel entry.
          if (isDownloading) {
            menu.add(AUDIO_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
          }

          // Streaming is offered unless the row is already streaming, downloading, downloaded or
          // playing, so queued and stopped rows get it.
          boolean canStream = false;
          if (cacheService != null) {
            CacheItem.CacheState type = cacheService.getType(item.uri);
            canStream = type != CacheItem.CacheState.STREAMING &&
                    type != CacheItem.CacheState.DOWNLOADING &&
                    type != CacheItem.CacheState.DOWNLOADED &&
                    type != CacheItem.CacheState.PLAYING;
          }
          if (canStream) {
            menu.add(AUDIO_STREAM, position, 0, R.string.audio_context_menu_stream);
          }

          boolean isCurrent = false;
          if (audioService != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            isCurrent = playlist.isSameAs(audioServicePlaylist) && playlist.isCurrent(position);
          }

          // This branch reads the live state from the service's isPlaying and isPaused rather than
          // from playlist.state.
          if (isCurrent && audioService.isPlaying()) {
            menu.add(AUDIO_PAUSE, position, 0, R.string.audio_context_menu_pause);
          }

          if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
            menu.add(AUDIO_STOP, position, 0, R.string.audio_context_menu_stop);

            if (audioService != null && audioService.getPosition() > 0) {
              menu.add(AUDIO_REWIND, position, 0, R.string.audio_context_menu_rewind);
            }
          } else {
            if (cacheService.getCount(item.uri) > 0) {
              menu.add(AUDIO_REWIND, position, 0, R.string.audio_context_menu_rewind);
            }
          }
        }
      }

      // Share is added for every valid row while shareEnabled holds, with or without a cache
      // service.
      if (shareEnabled) {
        menu.add(AUDIO_SHARE, position, 0, R.string.audio_context_menu_share);
      }

    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    int itemId = menuItem.getItemId();
    // An item id of -1 is not a row position, so such items go to the superclass.
    if (itemId == -1) {
      return super.onContextItemSelected(menuItem);
    }

    switch (menuItem.getGroupId()) {
      // Groups 1 to 3 share one chain: settings write access first, then storage permission, then
      // setAsRingtone. For group 2 on API 23 without write access, the settings screen opens,
      // onActivityResult calls requestStoragePermission(2, row), and a granted permission ends in
      // setAsRingtone(row, TYPE_NOTIFICATION).
      case 1:
        if (canSetRingtone) {
          if (canWriteSettings()) {
            requestStoragePermission(1, itemId);
          } else {
            requestWriteSettingsPermission(1, itemId);
          }
        }
        break;
      case 2:
        if (canSetNotificationSound) {
          if (canWriteSettings()) {
            requestStoragePermission(2, itemId);
          } else {
            requestWriteSettingsPermission(2, itemId);
          }
        }
        break;
      case 3:
        if (canSetAlarmSound) {
          if (canWriteSettings()) {
            requestStoragePermission(3, itemId);
          } else {
            requestWriteSettingsPermission(3, itemId);
          }
        }
        break;
      case AUDIO_SHARE:
        if (shareEnabled) {
          Intent sendIntent = null;
          if (playlist != null) {
            AudioItem item = playlist.getItem(itemId);
            if (item != null) {
              String shareText = buildNowPlayingText(item);
              // An empty share text falls back to the listening_to string filled with the app
              // name.
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to,
                        AppInfo.getAppName(this, analyticsId));
              }
              sendIntent = new Intent(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                      Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (sendIntent != null) {
            startActivity(sendIntent);
          }
        }
        break;
      // pendingTrack must be set before showDialog, because onPrepareDialog for the progress
      // dialog starts the fetch from that field.
      case 6:
        if (playlist != null) {
          AudioItem item = playlist.getItem(itemId);
          if (item != null) {
            item.type.isLiveStream();
            pendingTrack = item;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;
      // Both paths ask for autoplay: the bound call passes true as its third argument where plain
      // download passes false, and the fallback intent sets AUTOPLAY, which
      // AudioCacheServiceReceiver acts on once DOWNLOADED or ALREADY_IN_CACHE arrives.
      case AUDIO_PLAY_DOWNLOAD:
        if (playlist != null) {
          AudioItem item = playlist.getItem(itemId);
          // Local items and live streams are skipped, matching the rows for which the menu offers
          // downloading.
          if (item != null && item.isRemote() && !item.type.isLiveStream()) {
            if (cacheService != null) {
              cacheService.startDownload(item.uri, false, true);
            } else {
              Intent downloadIntent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", item.uri);
              downloadIntent.putExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", true);
              startService(downloadIntent);
            }
            String listenEventName = getAnalyticsEventName();
            String activityTitle = getActivityTitleForAnalytics();
            Analytics.sendEvent("Podcast", "Play", "Podcast26915");
          }
        }
        break;
      case AUDIO_DOWNLOAD:
        if (playlist != null) {
          AudioItem item = playlist.getItem(itemId);
          if (item != null && item.isRemote() && !item.type.isLiveStream()) {
            if (cacheService != null) {
              cacheService.startDownload(item.uri, false, false);
              // The break leaves the switch, so the intent fallback below runs only when the cache
              // service is not bound.
              break;
            }
            Intent downloadIntent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", item.uri);
            downloadIntent.putExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", false);
            startService(downloadIntent);
          }
        }
        break;
      case AUDIO_CANCEL_DOWNLOAD:
        if (playlist != null && cacheService != null) {
          AudioItem item = playlist.getItem(itemId);
          if (item != null) {
            cacheService.cancelDownload(item.uri);
          }
        }
        break;
      // Stream and play both go through playTrack, which seeks to the cache's saved position when
      // one exists.
      case AUDIO_STREAM: {
        playTrack(itemId);
        String listenEventName = getAnalyticsEventName();
        String activityTitle = getActivityTitleForAnalytics();
        Analytics.sendEvent("Podcast", "Play", "Podcast26915");
        break;
      }
      case AUDIO_PLAY: {
        playTrack(itemId);
        String listenEventName = getAnalyticsEventName();
        String activityTitle = getActivityTitleForAnalytics();
        Analytics.sendEvent("Podcast", "Play", "Podcast26915");
        break;
      }
      case AUDIO_PAUSE:
        // Pause and stop act only on the current row of the same playlist, so a menu left open on
        // another row does nothing.
        if (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
          audioService.playerType = 2;
          audioService.setCacheEnabled(true);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      case AUDIO_STOP:
        if (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
          audioService.playerType = 2;
          audioService.setCacheEnabled(true);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      case AUDIO_REWIND:
        // Rewinding the current row seeks the service to 0 and zeroes the saved position; any
        // other row only has its saved position zeroed, which needs the cache service.
        if (audioService != null && playlist != null) {
          boolean rewound;
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.putInt(playlist.getUri(itemId), 0);
            }
            rewound = true;
          } else if (cacheService != null) {
            cacheService.putInt(playlist.getUri(itemId), 0);
            rewound = true;
          } else {
            rewound = false;
          }
          // Rows are redrawn only when a rewind happened, so a changed saved position shows at
          // once.
          if (rewound) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case AUDIO_DELETE:
        if (playlist != null) {
          AudioItem item = playlist.getItem(itemId);
          if (item != null) {
            if (cacheService != null) {
              // The bound service deletes directly; otherwise a DELETE intent starts the service,
              // and either way the DELETED broadcast produces the toast.
              cacheService.deleteItem(item.uri);
              break;
            }
            Intent deleteIntent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DELETE",
                    null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", item.uri);
            startService(deleteIntent);
          }
        }
        break;
      default:
        return super.onContextItemSelected(menuItem);
    }
    // Every handled group returns true, even when its preconditions failed and nothing was done.
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem gotoTrackItem = menu.findItem(R.id.goto_current_track);
    if (gotoTrackItem != null) {
      // Go to current track is visible only when the service holds an equal list that has a
      // current index.
      if (playlist != null && audioService != null) {
        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
        int currentIndex = playlist.getCurrentIndex();
        gotoTrackItem.setVisible(isCurrent && currentIndex != -1);
      } else {
        gotoTrackItem.setVisible(false);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast26915_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast";
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return appHelper.isReachable(this, "material");
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.preferences:
        Intent intent = new Intent(this, PodcastPreferences.class);
        startActivity(intent);

        handled = true;
        break;
      case R.id.share:
        String shareText = "";
        // An active service gives the now playing text plus the current uri, e.g. text "Ep 1" and
        // uri "a.mp3" give the listening_to string for "Ep 1", a space, then "a.mp3"; the no_track
        // placeholder is left out.
        if (audioService != null && audioService.isActive()) {
          String text = audioService.getNowPlayingText();
          if (text != null && text.length() > 0 &&
                  !text.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, text);
          }
          AudioItem item1 = audioService.getCurrentItem();
          if (item1 != null) {
            if (shareText.length() > 0) {
              shareText += " ";
            }
            shareText += item1.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareText = buildNowPlayingText(playlist.getCurrentItem());
        }

        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to,
                  AppInfo.getAppName(this, analyticsId));
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(sendIntent);

        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent doneIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(doneIntent);
        }

        handled = true;
        break;
      case R.id.refresh:
        // The list position is saved first so updateAdapter can scroll back once the expanded
        // playlist arrives.
        saveListPosition();

        refreshPlaylist();

        String refreshEventName = getAnalyticsEventName();
        String activityTitle = getActivityTitleForAnalytics();
        Analytics.sendEvent("Podcast", "Refresh", "Podcast26915");
        Analytics.sendGoogleEvent("Podcast", "Refresh", null);
        handled = true;
        break;
      case R.id.shuffle_mode_on:
        Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffle, null);
        handled = true;
        break;
      case R.id.shuffle_mode_off:
        shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffle, null);
        handled = true;
        break;
      case R.id.repeat_mode_off:
        // Repeat items count as handled only with a playlist; otherwise the superclass receives
        // them.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      // Opens the same detail screen as a row tap, but directly, without the interstitial, and
      // only for the track the service is on.
      case R.id.goto_current_track:
        boolean isCurrent = false;
        if (playlist != null && audioService != null) {
          isCurrent = playlist.isSameAs(audioService.getPlaylist());
          int currentIndex = playlist.getCurrentIndex();
          if (isCurrent && currentIndex != -1) {
            Intent intent1 = new Intent(this, Podcast26915_Episode.class);
            intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent1.putExtra("TRACK_INDEX", currentIndex);
            Podcast26915_PlaylistManager.setCurrentPlaylist(playlist);
            startActivity(intent1);
          } else {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }

        handled = true;
        break;
    }

    return handled ? true : super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

    // The share item is either forced to show as an action with its icon or removed from the menu
    // entirely.
    if (showShareAction) {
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

    // refreshItem is kept only when the refresh item stays, and an animation requested earlier
    // starts now that the item exists.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);

      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  private void startAudioService() {
    // Binding uses the START action and player type 2 with BIND_AUTO_CREATE, which creates the
    // service if it is not running.
    if (!serviceBound && !serviceStarting) {
      serviceStarting = true;
      Intent playIntent = new Intent("com.mivorio.dev628627.app685498.audio.action.START", null, this,
              AudioService.class);
      playIntent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);

      bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }
  }

  private ServiceConnection audioConnection = new ServiceConnection() {
    @SuppressWarnings("unchecked")
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      // The service comes from the binder's serviceRef, and that get() can yield null, so every
      // later use checks audioService.
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // An empty service takes this screen's playlist. When the service already holds the same
        // playlist by isSameAs, this screen switches to the service's instance, so the
        // current index and playback state shown in the rows are the service's own.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setCacheEnabled(true);
        } else if (playlist.isSameAs(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.playerType = 2;
          audioService.setCacheEnabled(true);
          EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }

        // The sync runs after the playlist is settled so it compares rows against the list the
        // service actually plays.
        startCacheSync();

        // Autoplay waits here when the service was not yet bound at the time it was requested.
        if (pendingAutoPlay) {
          playTrack(0);
          pendingAutoPlay = false;
        }
      }

      // Rebuilds the options menu so the go to current track item's visibility uses the newly
      // bound service.
      supportInvalidateOptionsMenu();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; the audioService reference stays set until onDestroy.
      serviceBound = false;
    }
  };

  private void startCacheSync() {
    // Each call starts a fresh task and keeps only the newest in cacheTask, the one onStop
    // cancels.
    cacheTask = new CacheSyncTask();
    if (cacheTask != null) {
      cacheTask.execute(new Void[0]);
    }
  }

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      cacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;
      // The cache file is set before the adapter and the sync task read from this service.
      cacheService.setCacheFile(CACHE_FILE_NAME);

      // Caching is enabled on the playback side only when the service is playing this screen's
      // list.
      if (audioService != null && playlist != null) {
        if (playlist.isSameAs(audioService.getPlaylist())) {
          audioService.setCacheEnabled(true);
        }
      }

      EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheStore(cacheService);
      }

      startCacheSync();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;

      // Clears the store the rows read from, as onStop does, so they stop querying a disconnected
      // service.
      playbackSource = null;
      EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheStore((CacheStore) null);
      }
    }
  };

  private void playTrack(int index) {
    if (playlist != null) {
      // The index is set before the intent so the playlist handed to the service already points at
      // the chosen row; it moves even when no playback follows.
      playlist.setCurrentIndex(index);
    }
    EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      // The item is read from the adapter at the same index, and a null item or an unbound service
      // means nothing is played.
      item = (AudioItem) adapter.getItem(index);
    }
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setCacheEnabled(true);

      Intent playIntent = new Intent(audioService.getPlayAction(), null,
              this, audioService.getClass());
      playIntent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", index);

      if (cacheService != null) {
        // A saved position of 0 or more becomes SEEK_TO, so a row rewound to 0 starts from the
        // beginning.
        int position = cacheService.getCount(item.uri);
        if (position >= 0) {
          playIntent.putExtra("com.mivorio.dev628627.app685498.extra.SEEK_TO", position);
        }
      }
      startService(playIntent);

      titleView = null;

      // When the service is not bound yet, the same play intent is used to bind, so the connection
      // callback runs its setup after playback starts.
      if (!serviceBound) {
        serviceStarting = true;
        bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // STATUS_CHANGE only redraws the rows, which read their state from the cache store.
      if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.DOWNLOADED".equals(action) ||
              "com.mivorio.dev628627.app685498.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        // A downloaded uri that is not in this playlist, or a download without the AUTOPLAY flag,
        // is ignored.
        String fromUri = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          int index = -1;
          if (playlist != null) {
            index = playlist.indexOfUri(fromUri);
          }
          if (index != -1 &&
                  intent.getBooleanExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", false)) {
            if (audioService != null) {
              audioService.setPlaylist(playlist);
              audioService.playerType = 2;
              audioService.setCacheEnabled(true);
            }

            // The PLAY intent is sent whether or not the service is bound, and startAudioService
            // then binds it if needed.
            Intent playIntent = new Intent("com.mivorio.dev628627.app685498.audio.action.PLAY", null,
                    Podcast26915.this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", index);
            playIntent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);

            startService(playIntent);
            startAudioService();
          }
        }
      } else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.DELETED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          // The toast is shown only for uris belonging to this playlist, since the broadcast
          // reaches every registered screen.
          if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
            Toast.makeText(Podcast26915.this, R.string.downloaded_file_deleted,
                    Toast.LENGTH_LONG).show();
          }
        }
      } else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.LOADED".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FILENAME");
        // A LOADED cache file means stored states may have changed, so the rows are resynced and
        // redrawn.
        if (fileName != null && fileName.equals(CACHE_FILE_NAME)) {
          startCacheSync();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      } else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.CANCELLED".equals(action)) {
      } else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.ERROR".equals(action)) {
        // Empty error messages produce no toast.
        String errorMessage = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.ERROR_MESSAGE");
        if (errorMessage != null && errorMessage.length() > 0) {
          Toast.makeText(Podcast26915.this, errorMessage, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Every action is dropped unless the service plays this list, so another screen's playback
      // cannot move this screen's seek bar or status.
      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("com.mivorio.dev628627.app685498.broadcast.STATE_CHANGED".equals(action)) {
        intent.getStringExtra("com.mivorio.dev628627.app685498.extra.STATE");
        intent.getIntExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 0);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev628627.app685498.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates only touch the UI while a seek bar reference is set.
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.mivorio.dev628627.app685498.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
        }
      }
      else if ("com.mivorio.dev628627.app685498.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev628627.app685498.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev628627.app685498.broadcast.ERROR".equals(action)) {
        // A service error replaces the track title text and is kept in statusText for the saved
        // state.
        String errorMessage = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setStatusText(errorMessage);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev628627.app685498.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev628627.app685498.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev628627.app685498.Podcast26915.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Whether the service follows this screen is decided before the playlist field is
        // replaced, so it compares against the old list; a service with no list counts as
        // following.
        boolean isCurrent = audioService != null &&
                (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        // getShuffleMode is read before the assignment below, so the loaded list takes the old
        // list's shuffle mode, and repeat always starts OFF.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist newPlaylist = Podcast26915_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          applyServicePlaylist(playlist);
          updateAdapter();
          // A list that arrives from loading is saved again here; the expanded case below relies
          // on the expansion request's own save.
          savePlaylist();

          if (isCurrent) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
      } else if ("com.mivorio.dev628627.app685498.Podcast26915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // With no saved playlist to load, the list is rebuilt by expanding the resource arrays.
        refreshPlaylist();
      } else if ("com.mivorio.dev628627.app685498.Podcast26915.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean isCurrent = audioService != null &&
                (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist newPlaylist = Podcast26915_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          applyServicePlaylist(playlist);
          updateAdapter();

          if (isCurrent) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }

        stopRefreshAnimation();
      } else if ("com.mivorio.dev628627.app685498.Podcast26915.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev628627.app685498.Podcast26915.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // Enum.valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
          // constant; only ERROR_EXPANDING stops the animation.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Runs off the main thread and reconciles cache records with the files on storage and with the
   * service's current track, returning a Boolean that says whether any record changed.
   */
  final class CacheSyncTask extends AsyncTask {

    public CacheSyncTask() {
    }

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean needUpdate = false;

      if (playlist != null && cacheService != null) {
        // Both storage checks are made once per run; a writable store lets queued downloads start
        // again.
        boolean externalStorageAvailable = StorageUtils.isExternalStorageAvailable();
        boolean autoDownload = StorageUtils.isWritable();

        if (audioService != null) {
          boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
          // When the service plays another list, a placeholder item stands in as current, and
          // isCurrent false already keeps the current-row update below from running.
          AudioItem currentItem = isCurrent ? audioService.getCurrentItem() : AudioItem.empty();

          int count = playlist.size();
          for (int i = 0; i < count; i++) {
            if (isCancelled()) {
              break;
            }

            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrentItem = item.matches(currentItem);

              if (cacheService.hasKey(uri)) {
                CacheItem cacheItem = cacheService.getItem(uri);
                // A downloaded record whose file is missing, or whose storage is unavailable,
                // loses its downloaded flag, so unmounted storage clears the flag on every
                // downloaded row.
                if (cacheItem.downloaded) {
                  boolean fileExists = externalStorageAvailable && isCachedFilePresent(uri);
                  if (!fileExists) {
                    cacheService.putBoolean(uri, false);
                    needUpdate = true;
                  }
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued remote, non-live rows are started again without autoplay.
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (item.isRemote() && !item.type.isLiveStream()) {
                    cacheService.startDownload(item.uri, false, false);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING ||
                        state == CacheItem.CacheState.STREAMING) &&
                        (!isCurrent || !isCurrentItem)) {
                  cacheService.putType(uri, CacheItem.CacheState.STOPPED);
                  needUpdate = true;
                }
              }

              // The current row takes STREAMING or PLAYING from the service, or PAUSED; a stopped
              // service leaves its record unchanged.
              if (isCurrent && isCurrentItem) {
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    cacheService.putType(uri, CacheItem.CacheState.STREAMING);
                    needUpdate = true;
                  } else {
                    cacheService.putType(uri, CacheItem.CacheState.PLAYING);
                    needUpdate = true;
                  }
                } else if (audioService.isPaused()) {
                  cacheService.putType(uri, CacheItem.CacheState.PAUSED);
                  needUpdate = true;
                }
              }
            }
          }
        } else {
          // Without a service, only the file presence check runs.
          int count = playlist.size();
          for (int i = 0; i < count; i++) {
            if (isCancelled()) {
              break;
            }

            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;

              if (cacheService.hasKey(uri)) {
                CacheItem cacheItem = cacheService.getItem(uri);
                if (cacheItem.downloaded) {
                  boolean fileExists = externalStorageAvailable && isCachedFilePresent(uri);
                  if (!fileExists) {
                    cacheService.putBoolean(uri, false);
                    needUpdate = true;
                  }
                }
              }
            }
          }
        }
      }

      return new Boolean(needUpdate);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean needUpdate = (Boolean) result;
      // The rows are redrawn only when the run was not cancelled and changed at least one record.
      if (!isCancelled() && needUpdate && recyclerView != null) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  private boolean isCachedFilePresent(String uri) {
    // A null or empty uri, or a missing cache service, counts as no file; otherwise the path comes
    // from cacheService.getPath.
    return cacheService != null && uri != null && uri.length() > 0
            && new File(cacheService.getPath(uri)).exists();
  }

  /**
   * Builds "title (artist, album, date) uri" inside the listening_to string, with each missing
   * part dropped; e.g. title "Ep 3", artist "Host", no album and a parseable date give "Ep 3
   * (Host, <short date>) " followed by the uri. With no title only the uri is used, and a null
   * item leaves the inner text empty.
   */
  private String buildNowPlayingText(AudioItem item) {
    String nowPlaying = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.date;

        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        // A date counts only when DateParser can parse it, so an unparseable date string is left
        // out rather than printed raw.
        boolean hasYear = year != null && year.length() > 0 && DateParser.parse(year) != null;

        if (hasArtist || hasAlbum || hasYear) {
          title += " (";
          if (hasArtist) {
            title += artist;
            if (hasAlbum) {
              title += ", " + album;
            }
            if (hasYear) {
              title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                      DateUtils.FORMAT_SHOW_DATE |
                              DateUtils.FORMAT_ABBREV_ALL);
            }
          } else if (hasAlbum) {
            title += album;
            if (hasYear) {
              title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                      DateUtils.FORMAT_SHOW_DATE |
                              DateUtils.FORMAT_ABBREV_ALL);
            }
          } else if (hasYear) {
            title += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                    DateUtils.FORMAT_SHOW_DATE |
                            DateUtils.FORMAT_ABBREV_ALL);
          }
          title += ")";
        }
        if (title.length() > 0) {
          nowPlaying += title + " ";
        }
        nowPlaying += item.uri;
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          nowPlaying += item.uri;
        }
      }
    }

    return getString(R.string.listening_to, nowPlaying);
  }

  /**
   * True only when the service is bound and isSameAs holds for its list and this screen's.
   */
  private boolean isPlayingThisPlaylist() {
    boolean isPlaying = false;
    if (audioService != null) {
      if (playlist != null) {
        if (playlist.isSameAs(audioService.getPlaylist())) {
          isPlaying = true;
        }
      }
    }

    return isPlaying;
  }

  private void setStatusText(String text) {
    // The text is stored even when the view cannot be found, so it is still saved with the
    // instance state.
    statusText = text;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  private void setCurrentTimeText(String text) {
    // The time view is looked up once and then kept.
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // A position of -1 is still sent to the seek bar, but the time text shows "0:00".
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.formatTime(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }

          // The runnable reposts itself on the seek bar every 1000 ms while the service plays, and
          // the loop ends on the first run that finds playback stopped or no seek bar.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        }
      }
    }
  };

  private void requestStoragePermission(int type, int id) {
    // The pending kind and row go into fields first, because the dialog, system prompt and result
    // callbacks run later and read them from there.
    permissionType = type;
    permissionItemId = id;

    if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

      // When the platform asks for a rationale, the request goes out only after OK; any other
      // answer or a cancel clears the pending fields.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                      case DialogInterface.BUTTON_POSITIVE:
                        // The request code is the ringtone kind, 1 to 3, which
                        // onRequestPermissionsResult maps back to a RingtoneManager type.
                        ActivityCompat.requestPermissions(Podcast26915.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                permissionType);
                        break;
                      case DialogInterface.BUTTON_NEGATIVE:
                        permissionType = -1;
                        permissionItemId = -1;
                        break;
                      default:
                        permissionType = -1;
                        permissionItemId = -1;
                        break;
                    }
                  }
                }, new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    permissionType = -1;
                    permissionItemId = -1;
                  }
                });


      } else {
        ActivityCompat.requestPermissions(this, new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
    } else {
      // With the permission already granted, the sound is set at once and the pending fields are
      // cleared.
      switch (type) {
        case 1:
          setAsRingtone(id, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsRingtone(id, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      permissionType = -1;
      permissionItemId = -1;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[],
                                         int[] grantResults) {
    switch (requestCode) {
      case 1:
        // An empty result array, which comes from an interrupted request, sets nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(permissionItemId, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(permissionItemId, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // The pending fields are cleared for every request code, including those passed to the
    // superclass.
    permissionType = -1;
    permissionItemId = -1;
  }

  private boolean canWriteSettings() {
    boolean writeSettings = true;
    // Before API 23 writing system settings needs no runtime grant, so the check is skipped there.
    if (Build.VERSION.SDK_INT >= 23) {
      writeSettings = Settings.System.canWrite(this);
    }

    return writeSettings;
  }

  private void requestWriteSettingsPermission(int type, int id) {
    permissionType = type;
    permissionItemId = id;

    showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // OK opens the system screen for granting settings write access to this
                    // package; its result returns to onActivityResult under request code 50.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev628627.app685498"));
                    startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    permissionType = -1;
                    permissionItemId = -1;
                    break;
                  default:
                    permissionType = -1;
                    permissionItemId = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                permissionType = -1;
                permissionItemId = -1;
              }
            });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
      // resultCode is not used; write access is checked directly, and when granted the chain moves
      // on to the storage permission with the stored kind and row.
      if (canWriteSettings()) {
        if (permissionType != -1 && permissionItemId != -1) {
          requestStoragePermission(permissionType, permissionItemId);
        }
      } else {
        permissionType = -1;
        permissionItemId = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener onButtonClickListener,
                                    DialogInterface.OnCancelListener onCancelListener) {
    // One listener serves both buttons, telling them apart by the which argument.
    new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onButtonClickListener)
            .setNegativeButton(android.R.string.cancel, onButtonClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
  }

  private void setAsRingtone(int index, int type) {
    String status = Environment.getExternalStorageState();
    // External storage must be mounted before anything else is checked; otherwise the toast names
    // the sound kind.
    if (Environment.MEDIA_MOUNTED.equals(status)) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        }
        if (item != null) {
          // Live streams cannot become a sound, so they get a toast naming the kind.
          if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
          } else {
            TelephonyManager telephoneService
                    = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // Ringtones need a phone radio; notification and alarm sounds do not, so a device
            // reporting PHONE_TYPE_NONE can still set those two.
            boolean isPhone = telephoneService != null &&
                    telephoneService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
            if (isPhone || type != RingtoneManager.TYPE_RINGTONE) {
              // SetRingtoneService receives the item, the playlist's folder and the
              // RingtoneManager type.
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev628627.app685498.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.mivorio.dev628627.app685498.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.mivorio.dev628627.app685498.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            } else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
              getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
              Toast.LENGTH_LONG).show();
    }
  }

  private String getRingtoneTypeName(int type) {
    String typeName = "";

    switch (type) {
      case RingtoneManager.TYPE_ALARM:
        typeName = getString(R.string.alarm_sound);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeName = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_RINGTONE:
        typeName = getString(R.string.ringtone);
        break;
      default:
        // Only the three RingtoneManager types are accepted; callers in this class pass nothing
        // else.
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    return typeName;
  }

  private void refreshPlaylist() {
    Intent intent = new Intent("com.mivorio.dev628627.app685498.Podcast26915.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Podcast26915_PlaylistManager.class);

    // A playlist built without fromResources, but with the same id, source, modes and detail
    // class, is published to the manager before the EXPAND request.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = "Podcast26915/podcast_playlist_685498_628627_26915";
    builder.source = Playlist.PlaylistSource.MANUAL;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.detailActivityClassName = "com.mivorio.dev628627.app685498.Podcast26915_Episode";
    Playlist scratchList = builder.build();
    Podcast26915_PlaylistManager.setCurrentPlaylist(scratchList);

    // The expansion reads the same four arrays as the direct build in onCreate and is told to save
    // to the json file afterwards, so the reply comes as PLAYLIST_EXPANDED.
    intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILES_RES_ID",
            R.array.Podcast26915_track_files);
    intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Podcast26915_track_titles);
    intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Podcast26915_track_descriptions);
    intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Podcast26915_track_types);
    intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME",
            "Podcast26915_playlist.json");
    intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    startRefreshAnimation();
  }

  private void updateAdapter() {
    if (recyclerView != null) {
      // The adapter is created only once; later calls just swap its playlist and, when bound, its
      // cache store.
      if (recyclerView.getAdapter() == null) {

        recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist, cacheService,
                R.layout.podcast_list_row_podcast26915));
      } else {
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
          if (cacheService != null) {
            adapter.setCacheStore(cacheService);
          }
        }
      }

      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        // Scrolls to the row saveListPosition stored, or to the top when none was stored.
        int index = preferences.getInt("listIndex", 0);

        if (layoutManager != null) {
          layoutManager.scrollToPosition(index);
        }
      }

      if (pendingAutoPlay && playlist != null && audioService != null) {
        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
        // Autoplay starts the first track only when the service is stopped, or paused on a
        // different list, so it never interrupts something playing.
        if (audioService.isStopped()
                || (audioService.isPaused() && !isCurrent)) {
          playTrack(0);
        }

        pendingAutoPlay = false;
      }
    }
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    if (shuffleMode == null) {
      // The mode comes from this playlist first, then from the service, and finally defaults to
      // SEQUENTIAL.
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    // The service's list and this list are both updated; after the connection adopted the
    // service's instance they are the same object.
    if (isPlayingThisPlaylist()) {
      audioService.getPlaylist().shuffleMode = shuffleMode;
    }
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      toast.setText(message);
      toast.show();
    }
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode,
                             String message) {
    if (audioService != null) {
      // Unlike shuffle, the repeat mode is also stored under REPEAT_MODE in a shared preferences
      // file; commit writes it synchronously.
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    SharedPreferences sharedPreferences =
            getSharedPreferences("com.mivorio.dev628627.app685498.SoundBoardActivity",
                    Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      if (message != null && message.length() > 0) {
        if (toast == null) {
          toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
          toast.setText(message);
          toast.show();
        }
      }
    }
  }

  private void saveListPosition() {
    if (layoutManager != null) {
      // -1 means no row is fully visible, for example an empty list, and is stored as 0.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }

      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            // The playback state name and current index are stored with the list position whenever
            // a playlist exists.
            editor.putString("playerState", playlist.state.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev628627.app685498.Podcast26915.PlaylistManager.action.SAVE", null,
            this, Podcast26915_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME",
            "Podcast26915_playlist.json");
    // The manager saves the playlist published here, so it is published right before the SAVE
    // request.
    Podcast26915_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Hands a new list to the service, carrying over the playing index and the playback state so the
   * service continues on the same track. For example, the service's old list is at index 4 on item
   * X and the new list holds X at 6: the item at 4 is not X, so indexOf finds 6 and that becomes
   * current.
   */
  private void applyServicePlaylist(Playlist serviceList) {
    if (audioService != null && serviceList != null) {
      Playlist oldList = audioService.getPlaylist();
      if (oldList != null) {
        // When the service's list differs from this screen's playlist, the current index is
        // carried over, but only if isSameAs holds for the two lists. A service holding
        // another playlist is left alone, and the method returns without handing anything over.
        if (!oldList.equals(playlist)) {
          if (!oldList.isSameAs(serviceList)) {
            return;
          }
          int index = oldList.getCurrentIndex();
          // The old index is trusted only if it points, in the new list, at the item the service is playing.
          // Otherwise the playing item is looked up in the new list, first as an item and then by
          // its uri. A track missing from the new list leaves the new list's own index in place.
          if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = serviceList.indexOf(currentItem);
              if (index == -1) {
                index = serviceList.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (serviceList.isValidIndex(index)) {
            serviceList.setCurrentIndex(index);
          }
        }
        // The state is copied whenever the service already held a list, including when the index
        // was not carried over.
        serviceList.state = audioService.getState();
      }

      audioService.setPlaylist(serviceList);
      audioService.playerType = 2;
    }
  }

  private void startPlaylistLoad(long maxAgeMillis) {
    // Answered by PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter falls back to
    // refreshPlaylist.
    Intent intent = new Intent("com.mivorio.dev628627.app685498.Podcast26915.PlaylistManager.action.LOAD", null,
            this, Podcast26915_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME",
            "Podcast26915_playlist.json");
    intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
    startService(intent);
  }

  private void startRefreshAnimation() {
    // Before the menu exists only the request is recorded, and onCreateOptionsMenu replays it.
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressWhenReady = false;
  }

  private static String getAnalyticsEventName() {
    // Produces "podcast_event".
    return ("Podcast").toLowerCase() + "_event";
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int createdSwatch) {
    // -1 means no swatch color, and the previous toolbar color is kept.
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Cancelling the fetch and dropping pendingTrack keeps a late result from opening a dialog on
    // a destroyed screen.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrack = null;
    audioService = null;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Dialog 2 shows the fields fillTrackInfo stored, and dialog 3 starts the fetch that produces
    // them.
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo) {
        if (trackInfoView != null) {
          TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleTextView != null) {
            // An empty title is replaced with the track_has_no_title string instead of hiding the
            // title.
            if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
              titleTextView.setText(getString(R.string.track_has_no_title));
            } else {
              titleTextView.setText(trackInfoTitle);
            }
          }

          // Each section below follows one pattern: heading, line and text are shown when the
          // field is non-empty and set to GONE otherwise, so empty sections take no space.
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
              artistTextView.setText(trackInfoArtist);
              artistTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
              artistTextView.setVisibility(View.GONE);
            }
          }

          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumTextView != null) {
              albumTextView.setText(trackInfoAlbum);
              albumTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumTextView != null) {
              albumTextView.setVisibility(View.GONE);
            }
          }

          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearTextView != null) {
              yearTextView.setText(trackInfoYear);
              yearTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearTextView != null) {
              yearTextView.setVisibility(View.GONE);
            }
          }

          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastTextView != null) {
              shoutcastTextView.setText(trackInfoShoutcast);
              shoutcastTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastTextView != null) {
              shoutcastTextView.setVisibility(View.GONE);
            }
          }

          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionTextView != null) {
              descriptionTextView.setText(trackInfoDescription);
              descriptionTextView.setVisibility(View.VISIBLE);

              // The scroll is posted so it runs after the dialog has laid out its text; it uses
              // the restored offset or 0 after showTrackInfo, and only when a description is
              // shown.
              final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scroll != null) {
                scroll.post(new Runnable() {
                  @Override
                  public void run() {
                    scroll.scrollTo(0, trackInfoScrollY);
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
            if (descriptionTextView != null) {
              descriptionTextView.setVisibility(View.GONE);
            }
          }
        }
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      final AudioItem item = pendingTrack;
      if (item != null) {
        // A live stream whose uri differs from lastBadHtml is queried with StreamInfoTask; for the
        // same uri the dialog opens at once with empty metadata.
        if (item.type.isLiveStream()) {
          if (isNewBadHtml(item.uri)) {
            // Kept set while the fetch runs so onSaveInstanceState can store it and a new instance
            // can restart the fetch.
            pendingTrack = item;

            StreamInfoTask streamInfoTask = new StreamInfoTask(new McResultListener(this, item));
            trackInfoTask = streamInfoTask;
            streamInfoTask.execute(new String[]{item.uri});
          } else {
            showTrackInfo(item, TrackMetadata.empty());
          }
        } else {
          pendingTrack = item;

          // Bundled assets are read through an AssetFileDescriptor; any other uri goes through
          // StreamTrackInfoTask.
          if (item.isAsset()) {
            MetadataLoader loader = new MetadataLoader(new MdCallback(this, item));
            trackInfoTask = loader;

            try {
              String uri = item.uri;
              String folder = playlist != null ? playlist.folder : null;
              if (folder != null && !"".equals(folder)) {
                // The playlist folder is prefixed, e.g. folder "ep" and uri "a.mp3" open
                // "ep/a.mp3"; a null or empty folder leaves the uri unchanged.
                uri = folder + "/" + uri;
              }

              loader.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
            } catch (IOException e) {
              e.printStackTrace();
              // On an unreadable asset the info dialog still follows, with title and description
              // only, posted so it runs after this prepare call.
              trackInfoTask = null;
              pendingTrack = null;
              if (handler != null) {
                handler.post(new MdError(this, item));
              }
            }
          } else {
            StreamTrackInfoTask streamTrackInfoTask = new StreamTrackInfoTask(new MdCallback(this, item));
            trackInfoTask = streamTrackInfoTask;
            streamTrackInfoTask.execute(new String[]{item.uri});
          }
        }
      } else {
        // With no pending track the progress dialog is removed with an error toast; the removal
        // is posted so it runs after this prepare call returns.
        if (handler != null) {
          handler.post(new ForceToastShow(this));
        }

        Analytics.sendGoogleEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
      }
    }
  }

  private boolean isNewBadHtml(String uri) {
    boolean isNew = false;
    if (uri != null) {
      // A null uri never counts as new, and while lastBadHtml is null every non-null uri does.
      isNew = !uri.equals(lastBadHtml);
    }

    return isNew;
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case DIALOG_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(this);
        // The inflated view is kept in a field because onPrepareDialog fills it and
        // onSaveInstanceState reads its scroll offset.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialogInterface,
                                      int which) {
                    // OK and cancel both clear the flag so a closed dialog is not reopened after
                    // recreation.
                    showingTrackInfo = false;
                  }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialogInterface) {
                    showingTrackInfo = false;
                  }
                })
                .create();
        break;
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            // Cancelling the progress dialog stops the fetch and removes the dialog, so the next
            // showDialog builds a fresh one and runs onPrepareDialog again.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrack = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  private void fillTrackInfo(AudioItem item, TrackMetadata trackMetadata) {
    String title = "";
    String shoutcast = "";

    String separator = System.getProperty("line.separator");
    // Metadata counts only when it is not the TrackMetadata.empty() instance, compared by
    // identity.
    if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
      if (trackMetadata.getSongTitle().length() > 0) {
        // A song title is placed after a blank line, e.g. item "Live" and song "Song" give "Live",
        // two line separators, then "Song".
        title = item.title + separator + separator + trackMetadata.getSongTitle();
      } else {
        title = item.title;
      }
      String online = trackMetadata.streamStatus != 0 ?
              getString(R.string.metadata_status_online) :
              getString(R.string.metadata_status_offline);

      // The stream block holds five lines: online or offline status, current and unique listeners,
      // peak listeners, maximum listeners and bitrate.
      shoutcast = online + separator + getString(R.string.metadata_current_listeners,
              trackMetadata.currentListeners,
              trackMetadata.uniqueListeners) +
              separator + getString(R.string.metadata_peak_listeners,
              trackMetadata.peakListeners) +
              separator + getString(R.string.metadata_max_listeners,
              trackMetadata.maxListeners) +
              separator + getString(R.string.metadata_bitrate,
              trackMetadata.bitrate);
    } else {
      title = item.title;
      shoutcast = "";
    }


    // Artist, album and year are stored empty, so onPrepareDialog hides those three sections.
    String artist = "";
    String albumName = "";
    String date = "";

    trackInfoTitle = title;
    trackInfoArtist = artist;
    trackInfoAlbum = albumName;
    trackInfoYear = date;
    trackInfoShoutcast = shoutcast;
    trackInfoDescription = item.description;
  }

  void showTrackInfo(final AudioItem item,
                             final TrackMetadata trackMetadata) {
    // Clearing these first means a cancel of the progress dialog after the result arrived no
    // longer cancels a finished task.
    trackInfoTask = null;
    pendingTrack = null;
    if (handler != null) {
      // Posted so it runs after the caller returns, which matters when the caller is
      // onPrepareDialog itself; the progress dialog is removed before the info dialog is shown.
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);

          fillTrackInfo(item, trackMetadata);

          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          // The analytics label depends on whether the uri differs from lastBadHtml.
          if (isNewBadHtml(item.uri)) {
            Analytics.sendGoogleEvent("Podcast", "Show Track Info", "Valid 7.html");
          } else {
            Analytics.sendGoogleEvent("Podcast", "Show Track Info", "Invalid 7.html");
          }
        }
      });
    }
  }

  /**
   * Clears the running fetch and its pending track, as showTrackInfo does first.
   */
  void stopRetrieveTrackMetadata() {
    trackInfoTask = null;
    pendingTrack = null;
  }

  /**
   * The track info fields are written into dialog 2 by onPrepareDialog when showDialog follows, so
   * there is nothing more to apply here.
   */
  void resolveTrackInfoArt() {
  }

  /**
   * Starts the next track info dialog at the top, as showTrackInfo does.
   */
  void dismissCurrentPopup() {
    trackInfoScrollY = 0;
  }

  /**
   * Bundle keys shared by onSaveInstanceState and onCreate; renaming one loses that value across
   * recreation.
   */
  private static final String GETTING_TRACK_INFO_PROPERTY = "GettingTrackInfo";
  private static final String LAST_BAD_HTML_PROPERTY = "LastBad7Html";
  private static final String SHOWING_TRACK_INFO_PROPERTY = "ShowingTrackInfo";
  private static final String TRACK_INFO_TITLE_PROPERTY = "TrackInfoTitle";
  private static final String TRACK_INFO_ALBUM_PROPERTY = "TrackInfoAlbum";
  private static final String TRACK_INFO_ARTIST_PROPERTY = "TrackInfoArtist";
  private static final String TRACK_INFO_YEAR_PROPERTY = "TrackInfoYear";
  private static final String TRACK_INFO_SHOUTCAST_PROPERTY = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DESCRIPTION_PROPERTY = "TrackInfoDescription";
  private static final String START_PROGRESS_WHEN_READY_PROPERTY = "StartProgressWhenActionReady";
  private static final String REFRESH_ACTION_NEEDED_PROPERTY = "NeedRefreshAction";
  private static final String PLAYLIST_EXPANDABLE_PROPERTY = "PlaylistIsExpandable";
  private static final String TRACK_INFO_SCROLL_POS = "TrackInfoScrollY";
  private static final String STATUS_TEXT_PROPERTY = "StatusText";

  /**
   * Request code for the settings write screen, kept apart from the permission request codes 1 to
   * 3.
   */
  private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

  /**
   * Managed dialog ids: 2 is the info dialog and 3 the progress dialog shown while fetching.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Context menu group ids; they must not collide with the ringtone groups 1 to 3, share 4 or info
   * 6 that onContextItemSelected also dispatches on.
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
  private static final int AUDIO_SHARE = 4;

  /**
   * -1 until onCreate fills it from AppInfo.getAppId.
   */
  int analyticsId = -1;

  /**
   * Written by fillTrackInfo, read by onPrepareDialog and carried through the saved instance
   * state.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  int trackInfoScrollY;

  private int rotation = -1;

  /**
   * The item whose info is being fetched; it is null when no fetch is pending.
   */
  AudioItem pendingTrack;
  /**
   * The running fetch, cancelled by the progress dialog's cancel listener and by onDestroy.
   */
  TrackInfoTask trackInfoTask;
  volatile String lastBadHtml;
  /**
   * True while the info dialog is open; it is saved so the dialog's scroll offset is captured, and
   * both dialog buttons clear it.
   */
  boolean showingTrackInfo;

  private int toolbarColor;
}
