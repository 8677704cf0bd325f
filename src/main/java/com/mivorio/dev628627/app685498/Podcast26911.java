/*
 * Shows a podcast's episode list in a RecyclerView and drives playback through a bound
 * AudioService and downloads through a bound AudioCacheService. onCreate either builds the
 * playlist straight from resource arrays or, when the list is expandable, asks
 * Podcast26911_PlaylistManager to load or expand it; the manager answers with broadcasts and
 * passes the result through its static cached playlist. onStart binds both services and registers
 * four broadcast receivers, and onStop undoes all of it, so the service references are only live
 * between those two callbacks. Per-episode context-menu choices lead to playback commands, cache
 * actions, sharing, a track-info dialog, or a permission chain that ends in setting the file as a
 * system sound. CacheSyncTask reconciles cache records with files on disk and with the service's
 * current track, and redraws the list when anything changed.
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
 * Serves as its own click listener for the transport buttons and as the EpisodeAdapter's listener,
 * so row taps arrive in onEpisodeClick and long-press menus are built in
 * onCreateEpisodeContextMenu.
 */
public class Podcast26911 extends MivorioActivity
        implements View.OnClickListener, EpisodeAdapter.EpisodeClickListener, EpisodeAdapter.ContextMenuListener {
    /**
     * Static, so every instance shares it; onCreateEpisodeContextMenu offers the download entries
     * only while it is true.
     */
    private static boolean downloadEnabled = true;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getAppId, and the share actions
     * pass it to AppInfo.getAppName for their fallback text.
     */
    int themeColor = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) that waits while a permission dialog or
     * the write-settings screen is open; -1 means nothing is waiting.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track the pending request applies to, or -1; it is reset together with
     * pendingRequestCode after every outcome.
     */
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * A single Toast reused by setRepeatMode and setShuffleMode, so quick repeated toggles replace
     * the text on screen instead of queuing new toasts.
     */
    private Toast toast = null;
    private int defaultPosition = -536870913;
    private int defaultDuration = -536870913;
    /**
     * Set only once onServiceConnected has run; onStop unbinds only when it is true.
     */
    private boolean audioBound = false;
    /**
     * Set as soon as bindService is called, so a second onStart or playTrackAt before the
     * connection callback does not bind again.
     */
    private boolean audioBindRequested = false;
    /**
     * The three sound-setting groups in onContextItemSelected (1, 2 and 3) only act when their
     * matching flag is true.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * Controls whether group 4 (share) is added to the context menu and handled when chosen.
     */
    private boolean shareInContextMenu = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean shareInMenu = true;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers it only when null, and onStop unregisters it and sets it back to null.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Recreated and run on each service connection and on the cache LOADED broadcast, and
     * cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Same pattern as the audio flags: cacheBindRequested guards against a double bind, cacheBound
     * marks a live connection.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Inflated in onCreateDialog(2); onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold what dialog 2 displays; they are written to the saved-state bundle
     * so the dialog can be refilled after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The episode whose details are being fetched for dialog 3; context-menu group 6 sets it
     * before showDialog(3), and it is cleared when the result arrives or the fetch is cancelled.
     */
    AudioItem pendingTrack;
    /**
     * The running fetch task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Compared with track URIs by isNewHtml; it is restored from and written to the saved-state
     * bundle under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is loaded and expanded through the playlist manager rather than built
     * directly from resources; it decides whether onRestart and onStop talk to the manager.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played as soon as both the playlist and the audio service are
     * available.
     */
    private boolean autoPlayOnLoad;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only when the options menu exists and the refresh item was kept, so the spinner
     * helpers must cope with it being null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 is on screen; both its OK button and its cancel listener clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheStore cacheSource;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private int toolbarColor;
    private String statusText;
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread even when showTrackInfo is called from a loader callback.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation captured at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Receives the AudioService instance through the ServiceBinder and lines its playlist up with
     * the activity's.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through its serviceRef reference, so this connection
            // only works for an in-process AudioService.
            Podcast26911.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Podcast26911.this.audioBound = true;

            // Nothing is handed over until the activity has a playlist; for an expandable list
            // that arrives later through PlaylistManagerReceiver.
            if ((Podcast26911.this.playlist != null) && (Podcast26911.this.audioService != null)) {
                final Playlist servicePlaylist = Podcast26911.this.audioService.getPlaylist();

                // If the service already holds a non-empty list, the activity adopts it only when
                // it is the same playlist, which keeps the service's current index and state; a
                // different list in the service is left untouched.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (Podcast26911.this.playlist.isSameAs(servicePlaylist)) {
                        Podcast26911.this.playlist = servicePlaylist;
                        Podcast26911.this.audioService.playerType = 2;
                        Podcast26911.this.audioService.setCacheEnabled(true);
                        final EpisodeAdapter adapter1 = (EpisodeAdapter) Podcast26911.this.recyclerView.getAdapter();
                        if (adapter1 != null) {
                            // The adapter is pointed at the service's instance so row highlighting
                            // follows the index the service advances.
                            adapter1.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist simply receives the activity's list,
                    // with player type 2 and caching enabled, as in playTrackAt.
                    Podcast26911.this.audioService.setPlaylist(Podcast26911.this.playlist);
                    Podcast26911.this.audioService.playerType = 2;
                    Podcast26911.this.audioService.setCacheEnabled(true);
                }

                // With the service now reachable, the sync task can also correct the playing,
                // streaming and paused markers of the current track.
                Podcast26911.this.cacheSyncTask = new CacheSyncTask();
                if (Podcast26911.this.cacheSyncTask != null) {
                    Podcast26911.this.cacheSyncTask.execute();
                }

                // Playing waits for this point because playTrackAt needs a non-null audioService
                // to send anything.
                if (Podcast26911.this.autoPlayOnLoad) {
                    Podcast26911.this.playTrackAt(0);
                    Podcast26911.this.autoPlayOnLoad = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu re-evaluates the
            // go-to-current-track item against the now connected service.
            Podcast26911.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy
            // sets it to null.
            Podcast26911.this.audioBound = false;
        }
    };

    /**
     * Receives the AudioCacheService, points it at this activity's cache file and gives it to the
     * adapter so rows can show download state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Podcast26911.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Podcast26911.this.cacheBound = true;

            // This name must match the one the LOADED branch of AudioCacheServiceReceiver checks,
            // or the sync and redraw after the cache file loads would not happen.
            Podcast26911.this.audioCacheService.setCacheFile("Podcast26911_cache.dat");

            if ((Podcast26911.this.audioService != null) && (Podcast26911.this.playlist != null)) {
                final Playlist audioPlaylist = Podcast26911.this.audioService.getPlaylist();

                // Caching on the audio service is switched on only when it is already playing this
                // activity's list.
                if (Podcast26911.this.playlist.isSameAs(audioPlaylist)) {
                    Podcast26911.this.audioService.setCacheEnabled(true);
                }
            }

            final EpisodeAdapter adapter = (EpisodeAdapter) Podcast26911.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStore(Podcast26911.this.audioCacheService);
            }

            // Runs a fresh sync now that cache records can be read; if the audio service is not
            // yet bound, the task only checks downloaded files.
            Podcast26911.this.cacheSyncTask = new CacheSyncTask();
            if (Podcast26911.this.cacheSyncTask != null) {
                Podcast26911.this.cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Removes the cache store from the adapter so rows stop reading from a service that is
            // gone.
            Podcast26911.this.cacheBound = false;
            Podcast26911.this.cacheSource = null;
            final EpisodeAdapter adapter = (EpisodeAdapter) Podcast26911.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStore((CacheStore) null);
            }
        }
    };

    /**
     * Each run flips the current-time label between visible and invisible, so repeated runs make
     * it blink; nothing happens while the label has not been looked up yet.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Podcast26911.this.timeCurrentView != null) {
                if (Podcast26911.this.blinkVisible) {
                    Podcast26911.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Podcast26911.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }

                Podcast26911.this.blinkVisible = !Podcast26911.this.blinkVisible;
            }
        }
    });

    /**
     * Polls the service position into the seek bar and time label and reposts itself every 1000 ms
     * while the service is playing; once playback stops, or onStop sets seekBar to null, the loop
     * ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast26911.this.audioService != null) {
                if (Podcast26911.this.seekBar != null) {
                    final int position = Podcast26911.this.audioService.getPosition();

                    // -1 from getPosition means no position is available, so the label shows
                    // "0:00" instead of a formatted time.
                    if (position != -1) {
                        Podcast26911.this.seekBar.setProgress(position);

                        if (Podcast26911.this.timeCurrentView == null) {
                            // The time label is looked up lazily and cached, since onStop clears
                            // the other view references and the layout may not hold this view.
                            Podcast26911.this.timeCurrentView = (TextView) Podcast26911.this.findViewById(R.id.time_current);
                        }

                        if (Podcast26911.this.timeCurrentView != null) {
                            Podcast26911.this.timeCurrentView.setText(TimeFormatter.formatTime(position));
                        }
                    } else {
                        Podcast26911.this.seekBar.setProgress(position);

                        if (Podcast26911.this.timeCurrentView == null) {
                            Podcast26911.this.timeCurrentView = (TextView) Podcast26911.this.findViewById(R.id.time_current);
                        }

                        if (Podcast26911.this.timeCurrentView != null) {
                            Podcast26911.this.timeCurrentView.setText("0:00");
                        }
                    }

                    if (Podcast26911.this.audioService.isPlaying()) {
                        Podcast26911.this.seekBar.postDelayed(Podcast26911.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        // Called by the MivorioActivity base class to install the layout before onCreate continues
        // with findViewById.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The recycler view gets a linear layout manager here; the adapter itself is only attached
        // once a playlist exists, in refreshList.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast26911_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; the -1 sentinel keeps an already set value.
        if (themeColor == -1) {
            themeColor = AppInfo.getAppId(this);
        }

        // True when a track-info fetch was in progress when the state was saved; it switches the
        // playlist load below to a zero maximum age.
        boolean hasTrackInfo = false;

        if (savedInstanceState != null) {
            // Restores everything onSaveInstanceState wrote, including the contents of the
            // track-info dialog and the spinner and refresh flags.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                hasTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the last status or error text back into the title label of the recreated
                // layout.
                setStatusText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        autoPlayOnLoad = false;

        // If the manager is already loading or expanding, a new request is not sent; its result
        // arrives later through PlaylistManagerReceiver.
        if (!Podcast26911_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast26911_track_types,
                    R.array.Podcast26911_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // The maximum file age is DateUtils.DAY_IN_MILLIS (86,400,000 ms) normally, and 0
                // when the track-info dialog was showing or being fetched.
                startPlaylistLoad(!showingTrackInfo && !hasTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays and
                // shown at once, so no manager round trip or spinner is needed.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same id and settings as the builder in expandPlaylist, so both ways of obtaining
                // the list yield playlists with matching identity and detail activity.
                builder.id = "Podcast26911/podcast_playlist_685498_628627_26911";
                final Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                        R.array.Podcast26911_track_files,
                        R.array.Podcast26911_track_titles,
                        R.array.Podcast26911_track_descriptions,
                        R.array.Podcast26911_track_types);
                // Shuffle mode comes from getShuffleMode, which at this point falls back to the
                // service's mode or SEQUENTIAL because playlist is still null.
                trackBuilder.source = Playlist.PlaylistSource.MANUAL;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.detailActivityClassName = "com.mivorio.dev628627.app685498.Podcast26911_Episode";
                playlist = trackBuilder.build();

                refreshList();
            }
        } else {
            // On a fresh start the expandable flag must still be computed; after recreation the
            // value restored from the bundle is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast26911_track_types,
                        R.array.Podcast26911_track_files);
                needRefresh = playlistExpandable;
            }

            // Shows the spinner only for an expansion in progress; a plain load does not show it.
            if (Podcast26911_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads a banner into the layout's ad container.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Attaches an EpisodeAdapter on first call and afterwards just swaps in the current playlist
     * and cache store, so it can be called each time a playlist arrives.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // The cache service may still be null here; cacheConnection supplies it to the
                // adapter later.
                recyclerView.setAdapter(new EpisodeAdapter(this, this, this,
                        playlist,
                        audioCacheService,
                        R.layout.podcast_list_row_podcast26911));
            } else {
                final EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setCacheStore(audioCacheService);
                    }
                }
            }

            // Scrolls back to the first fully visible row that savePosition stored under
            // "listIndex", or to row 0 if none was stored.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final int firstItem = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstItem);
                }
            }

            // Auto-play starts track 0 only when the service is stopped, or paused on a different
            // list, so a paused episode of this podcast is not restarted; the flag is cleared
            // either way.
            if (autoPlayOnLoad && (playlist != null) && (audioService != null)) {
                final boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
                    playTrackAt(0);
                }

                autoPlayOnLoad = false;
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving the pending track makes onCreate treat the recreated activity as still fetching
        // track info.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // field keeps its last value and is saved with the rest.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Saved so onCreate can call setStatusText and show the same text again.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only expandable playlists re-check the manager's status: an EXPANDED status triggers a new
     * expansion and a SAVED status a reload limited to a one-day-old file.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            final PlaylistStatus status = Podcast26911_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds the services and registers the receivers; onStop reverses every step, so each start
     * and stop pair leaves no binding or receiver behind.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        startAudioService();

        // Bound with BIND_AUTO_CREATE through an explicit START action; the request flag stays set
        // until onStop unbinds.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE);
        }

        // Cache broadcasts cover downloads, deletions, status changes, cache-file loading and
        // errors; all are handled in AudioCacheServiceReceiver.
        if (cacheReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app685498.AudioCache.broadcast.DOWNLOADED");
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

        // Playback broadcasts are handled in AudioServiceReceiver, which ignores them unless the
        // service is playing this activity's list.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app685498.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app685498.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev628627.app685498.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerAppReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist manager results arrive here; without this receiver a load or expansion started
        // in onCreate would never reach the list.
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app685498.Podcast26911.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev628627.app685498.Podcast26911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev628627.app685498.Podcast26911.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev628627.app685498.Podcast26911.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev628627.app685498.Podcast26911.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the scroll row, playback state and current index every time the activity leaves
        // the foreground.
        savePosition();

        configChanging = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Writes the playlist back through the manager unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Podcast26911_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) makes the task's loop stop at its next isCancelled check and skips
        // onPostExecute.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        // The adapter drops its cache store before the cache service is unbound, so no row reads
        // from it afterwards.
        final EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStore((CacheStore) null);
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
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

        // Forces setStatusText and the progress code to look the views up again after the next
        // start.
        trackTitleView = null;
        seekBar = null;

        // Also clears progressWhenReady, so a stopped activity does not replay an old spinner
        // request.
        hideRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops a running track-info fetch so its callback does not come back to a destroyed
        // activity.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        pendingTrack = null;
        audioService = null;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" tag.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast26911_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress before returning the base class's retained
        // object.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) there is no runtime write-settings check, so the answer is true there.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * If the menu is not built yet, the request is only recorded in progressWhenReady and
     * onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Starts a full rebuild of the playlist in Podcast26911_PlaylistManager; the result comes back
     * as a PLAYLIST_EXPANDED broadcast, or an ERROR broadcast with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev628627.app685498.Podcast26911.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast26911_PlaylistManager.class);

        // The builder gets no tracks here; it seeds the manager's static cached playlist with the
        // id, modes and detail activity that the expanded list should carry.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast26911/podcast_playlist_685498_628627_26911";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev628627.app685498.Podcast26911_Episode";
        Podcast26911_PlaylistManager.setCachedPlaylist(builder.build());

        // The manager receives resource ids rather than data and reads the arrays itself; with
        // SAVE_AFTER_EXPANDING set it also writes the JSON file.
        intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast26911_track_files);
        intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast26911_track_titles);
        intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast26911_track_descriptions);
        intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast26911_track_types);
        intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME", "Podcast26911_playlist.json");
        intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Asks the manager to read the saved JSON playlist if it is no older than maxAgeMillis;
     * PLAYLIST_LOADED delivers the list, while PLAYLIST_NOT_LOADED makes the receiver call
     * expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev628627.app685498.Podcast26911.PlaylistManager.action.LOAD", null, this, Podcast26911_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME", "Podcast26911_playlist.json");
        intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both the service and the playlist exist and the service holds the same
        // list.
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Picks the current shuffle mode from the activity's playlist first, then from the service,
     * and otherwise SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode retVal = null;
        boolean newShuffle = (retVal == null);

        if (newShuffle) {
            if (playlist != null) {
                retVal = playlist.shuffleMode;
            } else if (audioService != null) {
                retVal = audioService.getShuffleMode();
            } else {
                retVal = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return retVal;
    }

    /**
     * Persists scroll position, playback state and current index in the activity's private
     * preferences; refreshList reads "listIndex" back.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) occurs when no row is fully visible, for example while the list is
            // empty, and is stored as row 0.
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }

            final SharedPreferences mainPreferences = getPreferences(MODE_PRIVATE);
            if (mainPreferences != null) {
                final SharedPreferences.Editor mainEditor = mainPreferences.edit();
                if (mainEditor != null) {
                    mainEditor.putInt("listIndex", firstItem);

                    if (playlist != null) {
                        mainEditor.putString("playerState", playlist.state.name());
                        mainEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // goes further into the background.
                    mainEditor.commit();
                }
            }
        }
    }

    /**
     * Passes the playlist through the manager's static cache and has the manager write it to the
     * same JSON file that startPlaylistLoad reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev628627.app685498.Podcast26911.PlaylistManager.action.SAVE", null, this, Podcast26911_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME", "Podcast26911_playlist.json");
        Podcast26911_PlaylistManager.setCachedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Binds to the audio service once; the PLAYER_TYPE extra of 2 matches the playerType this
     * activity sets on the service everywhere else.
     */
    private void startAudioService() {
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev628627.app685498.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);

            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
    }

    private boolean isNewHtml(final String html) {
        // A null string gives false; any other string counts as new unless it equals lastBadHtml.
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * Checks the storage permission and, when it is granted, sets the sound right away; request
     * codes 1, 2 and 3 map to sound types 1, 2 and 4, so code 3 for track 5 ends in
     * setTrackAsSound(5, 4), an alarm sound.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform suggests an explanation, a confirmation comes first and OK asks
            // for the permission with the stored request code; Cancel, back or any other button
            // just drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast26911.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The answer arrives in onRequestPermissionsResult, which uses pendingTrackIndex
                // because the request code carries only the sound type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setTrackAsSound(trackIndex, 1);
                    break;

                case 2:
                    setTrackAsSound(trackIndex, 2);
                    break;

                case 3:
                    setTrackAsSound(trackIndex, 4);
                    break;

                default:
                    break;
            }

            // Once the sound has been set there is nothing left pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String confirmText, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(confirmText)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package with request
     * code 50; onActivityResult resumes the chain from there.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev628627.app685498"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After returning from the settings screen, a granted write permission moves on to the
        // storage permission with the stored code and index, while a refusal drops the pending
        // request.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 come from requestStoragePermission; an empty grantResults array, as
     * on an interrupted request, sets nothing, and every code clears the pending fields.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, 1);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, 2);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // Hands a newly loaded playlist to the audio service, carrying over the service's current track and state
    // when the service is playing an equivalent list.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // A playlist is handed to the service only while it is bound and the new list is non-null.
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // When the service holds the very object the activity uses, no index needs
                // carrying over; when it holds an unrelated list, the method returns without
                // touching the service.
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept only when the new list has the service's current
                    // item at that index; otherwise the item is searched by object and then by
                    // URI, for example an index of 3 whose item moved to slot 4 after expansion is
                    // recovered as 4.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if ((trackIndex == -1) || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        final AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index that is still -1 or out of range leaves the new list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The playback state is copied whenever the service has a playlist, so row markers
                // in the new list match what the service is doing.
                newPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Selects the track in the activity's playlist, hands the list to the service and sends it a
     * play command; a track with a position stored in the cache service resumes there.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        // The play command needs a non-null adapter item and a bound service; otherwise only the
        // selection changes.
        final AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", position);

            if (audioCacheService != null) {
                // getCount returns the stored position in milliseconds for this URI; a value of 0
                // or more is sent as the SEEK_TO extra, so an episode stopped at 90000 resumes at
                // 1:30.
                final int position_mSec = audioCacheService.getCount(item.uri);
                if (position_mSec >= 0) {
                    intent.putExtra("com.mivorio.dev628627.app685498.extra.SEEK_TO", position_mSec);
                }
            }

            startService(intent);

            // Forces the title label to be looked up again on the next status update.
            trackTitleView = null;

            // The play intent doubles as the bind intent when the connection was lost, so the
            // activity reconnects to the service it just started.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Returns the display name for sound types 1 (ringtone), 2 (notification) and 4 (alarm); any
     * other value throws IllegalArgumentException.
     */
    private String soundTypeName(int ringtoneType) {
        String retVal = null;

        switch (ringtoneType) {
            case 1:
                retVal = getString(R.string.ringtone);
                break;

            case 2:
                retVal = getString(R.string.notification_sound);
                break;

            case 4:
                retVal = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return retVal;
    }

    /**
     * Passes the chosen track to SetRingtoneService after checking, in order, mounted external
     * storage, an existing playlist, a valid index, a non-live item and, for ringtones, a phone
     * radio; each failed check shows its own toast.
     */
    private void setTrackAsSound(int index, int ringtoneType) {
        final String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(index) ? (AudioItem) playlist.getItem(index) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // A null TelephonyManager counts as having a phone; only a reported
                        // PHONE_TYPE_NONE blocks the ringtone type, while notification and alarm
                        // sounds are allowed without a phone.
                        boolean hasPhone = !((telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE));

                        if (!hasPhone && (ringtoneType == 1)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev628627.app685498.SetRingtoneService.AUDIO_ITEM", item);
                            // The service also gets the playlist folder, which the track URI is
                            // relative to.
                            intent.putExtra("com.mivorio.dev628627.app685498.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev628627.app685498.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Builds share text of the form "title (artist, album, date) uri" inside the listening_to
     * string; for title "Ep 1" with artist "Host" and no album or usable date it yields "Ep 1
     * (Host) " followed by the URI.
     */
    private String describeTrack(AudioItem audioItem) {
        String retVal;

        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.date;

                final boolean hasArtist = ((artist != null) && (artist.length() > 0));
                final boolean hasAlbum = ((album != null) && (album.length() > 0));
                // A date counts only when DateParser can parse it; unparseable dates are left out
                // of the parentheses.
                final boolean hasYear = ((year != null) && (year.length() > 0) && (DateParser.parse(year) != null));

                boolean hasSomething = hasArtist || hasAlbum || hasYear;
                if (hasSomething) {
                    String details = title + " (";

                    if (hasArtist) {
                        details = details + artist;

                        if (hasAlbum) {
                            details = details + ", " + album;
                        }

                        if (hasYear) {
                            // The parsed date is shown as a date with abbreviated month and
                            // weekday names in the device locale.
                            details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        details = details + album;

                        if (hasYear) {
                            details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        details = details + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    title = details + ")";
                }

                final String fsp = " ";

                // The title is never empty at this point, so a single space always separates it
                // from the URI.
                retVal = ((title.length() > 0) ? title + fsp : title) + audioItem.uri;
            } else {
                // Without a title the URI alone is used, and with neither the placeholder gets an
                // empty string.
                String fileName = audioItem.uri;
                final boolean hasFileName = ((fileName != null) && (fileName.length() > 0));

                if (hasFileName) {
                    retVal = audioItem.uri;
                } else {
                    retVal = "";
                }
            }
        } else {
            retVal = "";
        }

        return getString(R.string.listening_to, retVal);
    }

    /**
     * Fills the track-info fields from the item and the optional stream metadata and shows dialog
     * 2; the work is posted to uiHandler because loader callbacks may call this off the UI thread.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        trackInfoLoader = null;
        pendingTrack = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                public void run() {
                    // Removing dialog 3 dismisses the progress dialog whether or not it is still
                    // showing.
                    removeDialog(3);

                    // The empty marker is compared by identity, so only the exact object
                    // TrackMetadata.empty() returns counts as no metadata.
                    if ((trackMetadata != null) && (trackMetadata != TrackMetadata.empty())) {
                        final String separator = System.getProperty("line.separator");
                        if (trackMetadata.getSongTitle().length() > 0) {
                            // With a current song, the title becomes the episode title, a blank
                            // line, and then the song title.
                            trackInfoTitle = audioItem.title + separator + separator + trackMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // A streamStatus of 0 is shown as offline and any other value as online,
                        // followed by the listener counts and the bitrate, one per line.
                        trackInfoShoutcast = ((trackMetadata.streamStatus == 0) ? getString(R.string.metadata_status_offline) : getString(R.string.metadata_status_online)) +
                                separator +
                                getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) +
                                separator +
                                getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) +
                                separator +
                                getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) +
                                separator +
                                getString(R.string.metadata_bitrate, trackMetadata.bitrate);

                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A fresh dialog starts scrolled to the top; only a recreated dialog uses a
                    // restored offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // The analytics label depends only on whether the URI differs from
                    // lastBadHtml.
                    if (isNewHtml(audioItem.uri)) {
                        Analytics.sendGoogleEvent("Podcast", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.sendGoogleEvent("Podcast", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Drops the running fetch and its item so the next showDialog(3) starts from scratch.
     */
    void clearTrackInfoState() {
        trackInfoLoader = null;
        pendingTrack = null;
    }

    // The fields reach dialog 2's views in onPrepareDialog(2), which the showDialog(2) that follows runs.
    void applyTrackInfoFields() {
    }

    void prepareTrackInfoDialog() {
        // Resets the saved scroll offset so the next dialog opens at the top.
        trackInfoScrollY = 0;
    }

    /**
     * Applies the repeat mode to the service and the activity's playlist, stores it under
     * REPEAT_MODE in a separate preferences file, and shows the text as a toast only when
     * non-empty; the menu items pass null and stay silent.
     */
    private void setRepeatMode(final Playlist.RepeatMode newRepeatMode, final String newRepeatText) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        final SharedPreferences soundBoardPreferences = getSharedPreferences("com.mivorio.dev628627.app685498.SoundBoardActivity", MODE_PRIVATE);
        if (soundBoardPreferences != null) {
            final SharedPreferences.Editor editor = soundBoardPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        if ((newRepeatText != null) && (newRepeatText.length() > 0)) {
            if ((newRepeatText != null) && (newRepeatText.length() > 0)) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(newRepeatText);
                    toast.show();
                }
            }
        }
    }

    /**
     * The service's playlist is changed only while it plays this list, so another podcast's
     * shuffle setting is left alone.
     */
    private void setShuffleMode(final Playlist.ShuffleMode newShuffleMode, final String newShuffleText) {
        if (isPlayingThisPlaylist()) {
            audioService.getPlaylist().shuffleMode = newShuffleMode;
        }

        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
        }

        if ((newShuffleText != null) && (newShuffleText.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            toast.setText(newShuffleText);
            toast.show();
        }
    }

    private void setStatusText(final String newStatusText) {
        // Stored even when the label is missing, so onSaveInstanceState can carry it across
        // recreation.
        statusText = newStatusText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(newStatusText);
        }
    }

    private static String buildEventName() {
        // Always returns "podcast_event".
        return ("Podcast".toLowerCase() + "_event");
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is filled from the trackInfo fields, and dialog 3 starts the fetch that
        // eventually calls showTrackInfo.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Each section shows its heading, divider line and text together when the field is
                // non-empty, and hides all three with GONE otherwise, so no empty heading stays
                // visible.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            textView.setText(trackInfoTitle);
                        } else {
                            // A missing or empty title is replaced by the "no title" string rather
                            // than hidden.
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View headingTextView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (headingTextView != null) {
                            headingTextView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingTextView != null) {
                            headingTextView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingTextView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (headingTextView != null) {
                            headingTextView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingTextView != null) {
                            headingTextView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingTextView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (headingTextView != null) {
                            headingTextView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingTextView != null) {
                            headingTextView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (headingTextView != null) {
                            headingTextView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingTextView != null) {
                            headingTextView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingTextView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (headingTextView != null) {
                            headingTextView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling earlier would be clamped to the old content height.
                            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        ((ScrollView) scrollView).scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingTextView != null) {
                            headingTextView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Picks a loader by item kind: live streams with a URI other than lastBadHtml use
                // StreamInfoTask, other live streams go straight to showTrackInfo with empty
                // metadata, assets use MetadataLoader and remote files use StreamTrackInfoTask.
                if (pendingTrack != null) {
                    if (pendingTrack.type.isLiveStream()) {
                        if (isNewHtml(pendingTrack.uri)) {
                            final StreamInfoTask streamInfoTask = new StreamInfoTask(new Podcast26911$15(this, pendingTrack));
                            trackInfoLoader = streamInfoTask;

                            streamInfoTask.execute(pendingTrack.uri);
                        } else {
                            showTrackInfo(pendingTrack, TrackMetadata.empty());
                        }
                    } else {
                        final MetadataCallback listener = new Podcast26911$16(this, pendingTrack);

                        if (pendingTrack.isAsset()) {
                            final MetadataLoader metadataLoader = new MetadataLoader(listener);
                            trackInfoLoader = metadataLoader;
                            try {
                                String fileName = pendingTrack.uri;
                                // Asset paths are relative to the playlist folder when it is set,
                                // so folder "audio" and URI "ep1.mp3" open "audio/ep1.mp3".
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    fileName = playlist.folder + "/" + fileName;
                                }

                                AssetFileDescriptor fileDescriptor = getAssets().openFd(fileName);
                                metadataLoader.execute(fileDescriptor);
                            } catch (final IOException e) {
                                // If the asset cannot be opened, the fetch state is cleared and a
                                // fallback runnable is posted to the UI thread instead of leaving
                                // the progress dialog open.
                                e.printStackTrace();
                                final Runnable fallback = new Podcast26911$17(this, pendingTrack);
                                trackInfoLoader = null;
                                pendingTrack = null;

                                if (uiHandler != null) {
                                    uiHandler.post(fallback);
                                }
                            }
                        } else {
                            final StreamTrackInfoTask streamTrackInfoTask = new StreamTrackInfoTask(listener);
                            trackInfoLoader = streamTrackInfoTask;

                            streamTrackInfoTask.execute(pendingTrack.uri);
                        }
                    }
                } else {
                    if (uiHandler != null) {
                        // Without an item there is nothing to fetch; a runnable is posted and an
                        // analytics event records the case.
                        uiHandler.post(new Podcast26911$18(this));
                    }

                    Analytics.sendGoogleEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                // Dialog 2 is created once and reused by showDialog, so the inflated view held in
                // trackInfoView stays valid for onPrepareDialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;

            case 3:
                // The indeterminate progress dialog shown while track info loads; cancelling it
                // stops a running loader and removes the dialog so it is recreated next time.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrack = null;
                            removeDialog(3);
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

    @Override
    public boolean onCreateOptionsMenu(final Menu theMenu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, theMenu);

        // The share item is forced into the toolbar with its own icon; when sharing is disabled it
        // is removed.
        if (shareInMenu) {
            final MenuItem item = theMenu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            theMenu.removeItem(R.id.share);
        }

        // The refresh item is kept only for lists that need it; a spinner request made before the
        // menu existed is shown now.
        if (needRefresh) {
            refreshMenuItem = theMenu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            theMenu.removeItem(R.id.refresh);
        }

        // Finished by the base class overload that takes the inflater and the menu.
        return super.onCreateOptionsMenu(menuInflater, theMenu, true);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean retVal = false;

        switch (item.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                retVal = true;
                break;

            case R.id.goto_current_track:
                // Opens the episode screen for the current track only when the service plays this
                // list and an index is selected; otherwise a toast says there is no current track.
                if ((playlist != null) && (audioService != null)) {
                    final boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
                    final int currentTrackIndex = playlist.getCurrentIndex();
                    if (isCurrentList && (currentTrackIndex != -1)) {
                        Intent intent = new Intent(this, Podcast26911_Episode.class);

                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrackIndex);

                        // The detail activity gets the playlist through the manager's static
                        // cache, with only the index passed in the intent.
                        Podcast26911_PlaylistManager.setCachedPlaylist(playlist);

                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                retVal = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                retVal = true;
                break;

            case R.id.refresh:
                // The scroll position is stored before expansion replaces the playlist and
                // refreshList scrolls back to it.
                savePosition();
                expandPlaylist();
                final String eventName = buildEventName();
                final String eventAction = getActivityTitleForAnalytics();
                Analytics.sendEvent("Podcast", "Refresh", "Podcast26911");
                Analytics.sendGoogleEvent("Podcast", "Refresh", null);
                retVal = true;
                break;

            case R.id.share:
                String text = "";

                // Share text comes from the service's now-playing text plus the current URI while
                // the service is active, else from describeTrack for the playlist's current item,
                // else from the app name.
                if ((audioService != null) && audioService.isActive()) {
                    final String audioText = audioService.getNowPlayingText();
                    // The service's "no track" text is not shared as if it were a title.
                    if ((audioText != null) && (audioText.length() > 0) && !audioText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, audioText);
                    }

                    final AudioItem currentAudioItem = audioService.getCurrentItem();
                    if (currentAudioItem != null) {
                        final String fsp = " ";
                        if (text.length() > 0) {
                            text = text + fsp;
                        }
                        text = text + currentAudioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    final AudioItem audioItem = playlist.getCurrentItem();
                    text = describeTrack(audioItem);
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }

                final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);

                startActivity(intent);
                retVal = true;
                break;

            // The repeat and shuffle items act only when a playlist exists; otherwise they fall
            // through to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retVal = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retVal = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retVal = true;
                }
                break;

            case R.id.shuffle_mode_on: {
                final Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    setShuffleMode(newShuffleMode, null);
                    retVal = true;
                }
                break;
            }

            case R.id.shuffle_mode_off: {
                final Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    setShuffleMode(newShuffleMode, null);
                    retVal = true;
                }
                break;
            }

            default:
                break;
        }

        // Items this activity did not handle go to the base class.
        return retVal || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean retVal = false;

        // onCreateEpisodeContextMenu adds each entry with the action as group id and the row
        // position as item id, so the item id is the track index and the group id the action.
        final int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            retVal = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                case 1:
                    // Groups 1 to 3 first need the write-settings permission and then the storage
                    // permission; the request code passed on selects the sound type.
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    retVal = true;
                    break;

                case 2:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    retVal = true;
                    break;

                case 3:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    retVal = true;
                    break;

                // Groups 14 (stream) and 15 (play) both start the track through playTrackAt.
                case 14:
                case 15:
                    playTrackAt(trackIndex);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.sendEvent("Podcast", "Play", "Podcast26911");
                    retVal = true;
                    break;

                case 16:
                    // Pause and stop act only when the chosen row is the current track of the list
                    // the service plays.
                    if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    retVal = true;
                    break;

                case 17:
                    if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    retVal = true;
                    break;

                // Rewind seeks the playing track to 0, and for any track resets the position
                // stored in the cache service to 0 so the next play starts from the beginning; the
                // list is redrawn afterwards.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean updateList = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUri(trackIndex), 0);
                            }

                            updateList = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.putInt(playlist.getUri(trackIndex), 0);
                            updateList = true;
                        }

                        if (updateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    retVal = true;
                    break;

                // Shares the chosen episode with the same text describeTrack builds for the
                // options menu.
                case 4:
                    if (shareInContextMenu) {
                        Intent intent = null;

                        if (playlist != null) {
                            final AudioItem item1 = (AudioItem) playlist.getItem(trackIndex);
                            if (item1 != null) {
                                String text = describeTrack(item1);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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
                    retVal = true;
                    break;

                // Starts the track-info flow: the item goes into pendingTrack and showDialog(3)
                // makes onPrepareDialog start the matching loader.
                case 6:
                    if (playlist != null) {
                        final AudioItem item1 = (AudioItem) playlist.getItem(trackIndex);
                        if (item1 != null) {
                            final boolean streaming = item1.type.isLiveStream();

                            pendingTrack = item1;
                            showDialog(3);
                        }
                    }
                    retVal = true;
                    break;

                // Downloads a remote, non-live episode and asks for playback when it is done;
                // without a bound cache service the request goes to the service as an intent with
                // AUTOPLAY true, which AudioCacheServiceReceiver then acts on.
                case 11:
                    if (playlist != null) {
                        final AudioItem audioItem = (AudioItem) playlist.getItem(trackIndex);
                        if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true);
                            } else {
                                final Intent intent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                            Analytics.sendEvent("Podcast", "Play", "Podcast26911");
                        }
                    }
                    retVal = true;
                    break;

                // Same as group 11 but only downloads, with autoplay false.
                case 12:
                    if (playlist != null) {
                        final AudioItem audioItem = (AudioItem) playlist.getItem(trackIndex);
                        if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, false);
                            } else {
                                final Intent intent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    retVal = true;
                    break;

                // Cancelling needs a bound cache service; there is no intent fallback for it.
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        final AudioItem audioItem = (AudioItem) playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    retVal = true;
                    break;

                // Deletes the downloaded file directly when the cache service is bound, or through
                // a DELETE intent otherwise; a DELETED broadcast then shows a toast.
                case 19:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                final Intent intent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    retVal = true;
                    break;

                default:
                    // Unknown groups are returned to the base class at once.
                    return super.onContextItemSelected(item);
            }
        }

        return retVal;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu theMenu) {
        final MenuItem item = theMenu.findItem(R.id.goto_current_track);
        if (item != null) {
            // The go-to-current-track item shows only when the service plays this list and an
            // index is selected.
            if ((playlist != null) && (audioService != null)) {
                final boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
                final int currentTrackIndex = playlist.getCurrentIndex();
                item.setVisible(isCurrentList && (currentTrackIndex != -1));
            } else {
                item.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(theMenu);
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();

            // Play sends the playlist's current index, or 0 without a playlist, to the service
            // together with player type 2.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);

                    startService(intent);

                    final String eventName = buildEventName();
                    final String eventAction = getActivityTitleForAnalytics();
                    Analytics.sendEvent("Podcast", "Play", "Podcast26911");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, previous and next are sent to it; otherwise
                // only the activity's own selection moves and the list is redrawn, with nothing
                // played.
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as
                // shuffled and is switched off.
                final Playlist.ShuffleMode newShuffleMode = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                final String shuffleText = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? getString(R.string.audio_shuffle_is_on) : getString(R.string.audio_shuffle_is_off);
                setShuffleMode(newShuffleMode, shuffleText);
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                final Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
        // Negative positions are ignored; other rows open the episode screen after an interstitial
        // ad, with the playlist passed through the manager's static cache.
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast26911_Episode.class);

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);

            Podcast26911_PlaylistManager.setCachedPlaylist(playlist);

            AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
        }
    }

    @Override
    public void onCreateEpisodeContextMenu(ContextMenu contextMenu, int position) {
        // Builds the row's menu: download, cancel, stream, pause, stop and rewind for remote
        // episodes not yet downloaded, and play, pause, stop, rewind and delete for the rest;
        // without a bound cache service only the header and share are added.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                if ((item != null) && item.isRemote() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri)) {
                    if (Podcast26911.downloadEnabled) {
                        String cacheKey = item.uri;
                        boolean canBeQueued = false;
                        if (audioCacheService != null) {
                            final CacheItem.CacheState cacheState = audioCacheService.getType(cacheKey);

                            // Queueing is offered only when the cache state is none of QUEUED,
                            // DOWNLOADING, DOWNLOADED or PLAYING; "download and play" is also left
                            // out while the item is STREAMING.
                            if (!((cacheState == CacheItem.CacheState.QUEUED) ||
                                    (cacheState == CacheItem.CacheState.DOWNLOADING) ||
                                    (cacheState == CacheItem.CacheState.DOWNLOADED) ||
                                    (cacheState == CacheItem.CacheState.PLAYING))) {
                                canBeQueued = true;
                            }
                        }

                        if (canBeQueued) {
                            if (audioCacheService.getType(item.uri) != CacheItem.CacheState.STREAMING) {
                                contextMenu.add(
                                        11,
                                        position,
                                        0,
                                        R.string.audio_context_menu_download_and_play);
                            }

                            contextMenu.add(
                                    12,
                                    position,
                                    0,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel appears only while the cache reports DOWNLOADING.
                    boolean isDownloading = false;
                    String cacheKey = item.uri;
                    if (audioCacheService != null) {
                        final CacheItem.CacheState cacheState = audioCacheService.getType(cacheKey);
                        isDownloading = (cacheState == CacheItem.CacheState.DOWNLOADING);
                    }

                    if (isDownloading) {
                        contextMenu.add(
                                13,
                                position,
                                0,
                                R.string.audio_context_menu_cancel_download);
                    }

                    boolean isStreaming = false;
                    String cacheKey2 = item.uri;
                    if (audioCacheService != null) {
                        final CacheItem.CacheState cacheState = audioCacheService.getType(cacheKey2);
                        // Despite its name, this flag is true when the state is none of STREAMING,
                        // DOWNLOADING, DOWNLOADED or PLAYING, and it offers the stream entry.
                        isStreaming = !((cacheState == CacheItem.CacheState.STREAMING) ||
                                (cacheState == CacheItem.CacheState.DOWNLOADING) ||
                                (cacheState == CacheItem.CacheState.DOWNLOADED) ||
                                (cacheState == CacheItem.CacheState.PLAYING));
                    }

                    if (isStreaming) {
                        contextMenu.add(
                                14,
                                position,
                                0,
                                R.string.audio_context_menu_stream);
                    }

                    // With no service both flags are false, so the audioService calls below are
                    // never reached with a null service.
                    boolean isCurrentTrackList = (audioService != null) && playlist.isSameAs(audioService.getPlaylist());
                    boolean isCurrentTrack = isCurrentTrackList && playlist.isCurrent(position);

                    if (isCurrentTrack && audioService.isPlaying()) {
                        contextMenu.add(
                                16,
                                position,
                                0,
                                R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        contextMenu.add(
                                17,
                                position,
                                0,
                                R.string.audio_context_menu_stop);

                        // Rewind for the current track depends on the live playback position; for
                        // other tracks it depends on the position stored in the cache service.
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            contextMenu.add(
                                    18,
                                    position,
                                    0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getCount(item.uri) > 0) {
                        contextMenu.add(
                                18,
                                position,
                                0,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isCurrentTrackList = (audioService != null) && playlist.isSameAs(audioService.getPlaylist());
                    boolean isCurrentTrack = isCurrentTrackList && playlist.isCurrent(position);
                    // This branch reads the playback state stored on the activity's playlist
                    // rather than asking the service.
                    AudioService.PlaybackState playbackState = playlist.state;

                    // Play is offered unless the row is the current track and already Playing, so
                    // a paused or stopped current track can be started again.
                    if (!isCurrentTrack || (playbackState != AudioService.PlaybackState.Playing)) {
                        contextMenu.add(
                                15,
                                position,
                                0,
                                R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrack) {
                        // Pause is offered for Playing or Preparing; stop for any state but
                        // Stopped.
                        if ((playbackState == AudioService.PlaybackState.Playing) || (playbackState == AudioService.PlaybackState.Preparing)) {
                            contextMenu.add(
                                    16,
                                    position,
                                    0,
                                    R.string.audio_context_menu_pause);
                        }

                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(
                                    17,
                                    position,
                                    0,
                                    R.string.audio_context_menu_stop);
                        }

                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            contextMenu.add(
                                    18,
                                    position,
                                    0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getCount(item.uri) > 0) {
                        contextMenu.add(
                                18,
                                position,
                                0,
                                R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only for episodes the cache service reports as downloaded.
                    if ((item != null) && audioCacheService.isDownloaded(item.uri)) {
                        contextMenu.add(
                                19,
                                position,
                                0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareInContextMenu) {
                contextMenu.add(
                        4,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reconciles cache records with storage and playback on a background thread: it clears
     * downloaded flags whose file is missing, restarts queued downloads, resets stale playing or
     * streaming markers and marks the current track; a true result makes onPostExecute redraw the
     * list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected final Boolean doInBackground(final Void... params) {
            boolean retVal = false;

            if ((playlist != null) && (audioCacheService != null)) {
                // When external storage is unavailable, hasFile stays false, so every record
                // marked downloaded has its flag cleared.
                final boolean canDelete = StorageUtils.isExternalStorageAvailable();
                final boolean canDownload = StorageUtils.isWritable();

                if (audioService != null) {
                    final boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
                    // For a different list an empty item stands in as the current one, and
                    // isCurrentTrack is only acted on together with isCurrentList.
                    final AudioItem currentAudioItem = isCurrentList
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();

                    final int playlistSize = playlist.size();
                    // isCancelled is checked before each item, so the cancel(true) in onStop ends
                    // the loop between items.
                    for (int index = 0; !isCancelled() && (index < playlistSize); ++index) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            boolean isCurrentTrack = audioItem.matches(currentAudioItem);

                            if (audioCacheService.hasKey(key)) {
                                final CacheItem cacheItem = audioCacheService.getItem(key);
                                boolean hasFile = false;

                                if (cacheItem.downloaded && canDelete) {
                                    hasFile = (audioCacheService != null) && (key != null) && (key.length() > 0) && new File(audioCacheService.getPath(key)).exists();
                                }

                                if (cacheItem.downloaded && !hasFile) {
                                    audioCacheService.putBoolean(key, false);
                                    retVal = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued downloads restart only when storage is writable, and only
                                // for remote, non-live items.
                                if (canDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.startDownload(audioItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING marker on anything other than the
                                    // service's current track of this list is stale and becomes
                                    // STOPPED.
                                    if (!isCurrentList || !isCurrentTrack) {
                                        audioCacheService.putType(key, CacheItem.CacheState.STOPPED);
                                        retVal = true;
                                    }
                                }
                            }

                            // The current track is marked STREAMING or PLAYING while the service
                            // plays, or PAUSED while it is paused; when stopped its marker is left
                            // as it is.
                            if (isCurrentList && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.putType(key, CacheItem.CacheState.STREAMING);
                                        retVal = true;
                                    } else {
                                        audioCacheService.putType(key, CacheItem.CacheState.PLAYING);
                                        retVal = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.putType(key, CacheItem.CacheState.PAUSED);
                                    retVal = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded-file check is done, since
                    // playback markers cannot be verified.
                    final int playlistSize = playlist.size();
                    for (int index = 0; !isCancelled() && (index < playlistSize); ++index) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            if (audioCacheService.hasKey(key)) {
                                final CacheItem cacheItem = audioCacheService.getItem(key);
                                boolean hasFile = false;
                                if (cacheItem.downloaded && canDelete) {
                                    hasFile = (audioCacheService != null) && (key != null) && (key.length() > 0) && new File(audioCacheService.getPath(key)).exists();
                                }

                                if (cacheItem.downloaded && !hasFile) {
                                    audioCacheService.putBoolean(key, false);
                                    retVal = true;
                                }
                            }
                        }
                    }
                }
            }

            // The flag is boxed to match the AsyncTask result type.
            return new Boolean(retVal);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Boolean result) {
            // A cancelled task does not redraw; otherwise the list refreshes only when a record
            // actually changed.
            if (!isCancelled()) {
                if (result) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns cache-service broadcasts into list redraws, autoplay after a download, deletion and
     * error toasts, and a new sync once this activity's cache file has loaded.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev628627.app685498.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // The broadcast names the downloaded URI; it is acted on only when it belongs to
                // this playlist and the AUTOPLAY extra is true.
                String playableUri = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");

                if ((playableUri != null) && (playableUri.length() > 0)) {
                    int index = (playlist != null) ? playlist.indexOfUri(playableUri) : -1;

                    if ((index != -1) && intent.getBooleanExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", false)) {
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                        }

                        // Playback starts through the service's fixed PLAY action, and
                        // startAudioService then binds if the activity is not yet connected.
                        final Intent playIntent = new Intent("com.mivorio.dev628627.app685498.audio.action.PLAY", null, Podcast26911.this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);

                        Podcast26911.this.startService(playIntent);
                        Podcast26911.this.startAudioService();
                    }
                }
            } else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.DELETED".equals(action)) {
                String playableUri = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");

                if ((playableUri != null) && (playableUri.length() > 0)) {
                    // Only deletions of this podcast's episodes produce a toast.
                    if (((playlist != null) ? playlist.indexOfUri(playableUri) : -1) != -1) {
                        Toast.makeText(Podcast26911.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FILENAME");
                // Other activities may load their own cache files through the same service; only
                // "Podcast26911_cache.dat" triggers the sync here.
                if ((filename != null) && filename.equals("Podcast26911_cache.dat")) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.ERROR_MESSAGE");
                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    Toast.makeText(Podcast26911.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Mirrors playback broadcasts into the list, seek bar and status text; everything is ignored
     * unless the service is playing this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev628627.app685498.broadcast.STATE_CHANGED".equals(action)) {
                    final String newState = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.STATE");
                    final int playerType = intent.getIntExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 0);

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev628627.app685498.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The broadcast carries the position, so the seek bar and time label
                        // follow it without polling.
                        final int seekValue = intent.getIntExtra("com.mivorio.dev628627.app685498.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekValue);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }

                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormatter.formatTime(seekValue));
                        }
                    }
                } else if ("com.mivorio.dev628627.app685498.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev628627.app685498.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev628627.app685498.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.ERROR_MESSAGE");
                    // Errors replace the status text in the title label and are saved with it.
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev628627.app685498.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev628627.app685498.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded list replaces the current one and
     * goes to the service, a missing saved file triggers expansion, and an expansion error hides
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev628627.app685498.Podcast26911.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it says whether the service held
                // the old list or none at all.
                final boolean isCurrentList = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the replacement too, so the old list's shuffle mode carries over to
                // the new one; repeat always resets to OFF.
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist cachedPlaylist = Podcast26911_PlaylistManager.getCachedPlaylist();
                if (cachedPlaylist != null) {
                    playlist = cachedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Lets the new list take over the service's current track and state first,
                    // then refreshList shows it with the right row marked.
                    syncServicePlaylist(playlist);

                    refreshList();

                    // A loaded list is written back right away through savePlaylist.
                    savePlaylist();

                    // Hands the list over again when the service was playing the old list or had
                    // none.
                    if (isCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev628627.app685498.Podcast26911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev628627.app685498.Podcast26911.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean isCurrentList = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // An expansion result carries no save step here, since the expand request already
                // asked the manager to save after expanding.
                Playlist cachedPlaylist = Podcast26911_PlaylistManager.getCachedPlaylist();
                if (cachedPlaylist != null) {
                    playlist = cachedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (isCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The spinner is hidden even when the manager supplied no playlist.
                hideRefreshSpinner();
            } else if ("com.mivorio.dev628627.app685498.Podcast26911.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev628627.app685498.Podcast26911.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.STATUS");

                if (statusValue != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
