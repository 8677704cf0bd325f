/*
 * Shows a podcast episode list in a RecyclerView, drives playback through a bound AudioService and
 * handles downloads through a bound AudioCacheService. onCreate either builds the playlist from
 * resource arrays at once or asks Podcast26917_PlaylistManager to load or expand it; that result
 * arrives later through PlaylistManagerReceiver, which passes the list to the service and the
 * adapter. onStart binds both services and registers four broadcast receivers, and onStop undoes
 * those steps; the connections and receivers update the shared playlist, audioService and
 * audioCache fields that the menu handlers read. A row's context menu encodes the action in the
 * group id and the row index in the item id, and onContextItemSelected dispatches on both. A
 * track-info flow runs a background task whose result fills the trackInfo fields and opens a
 * dialog, and those fields survive recreation through the saved-state Bundle.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity passes itself to EpisodeAdapter as row-click, context-menu and click listener in
 * updateList, and to TrackInfoMetadataCallback when onPrepareDialog starts a metadata task, so
 * those objects call back into the public methods below.
 */
public class Podcast26917
        extends MivorioActivity
        implements View.OnClickListener, EpisodeAdapter.EpisodeClickListener, EpisodeAdapter.ContextMenuListener, TrackInfoMetadataCallback.Owner
{
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Keys for the instance-state Bundle written in onSaveInstanceState and read back in onCreate.
     * PLAYER_STATE, CURRENT_TRACK and LIST_INDEX are the exception: savePlaybackState writes them
     * to the activity's private SharedPreferences, and updateList reads LIST_INDEX from there to
     * restore the scroll position.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String LIST_INDEX = "listIndex";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_MENU_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    // request codes / menu groups for the three ringtone kinds
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 3;
    /**
     * Category and action strings for the analytics events sent by showTrackInfo, whose label
     * depends on isNewHtml for the item's url.
     */
    private static final String GOOGLE_EVENT_CATEGORY_BACKGROUND_INFO = "Podcast";
    private static final String GOOGLE_ACTION_BACKGROUND_INFO = "Show Track Info";
    /**
     * Managed-dialog ids for showDialog. Id 3 is the indeterminate progress dialog whose
     * onPrepareDialog starts the fetch; id 2 shows the fetched result and is opened by
     * showTrackInfo.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Contents of the track-info dialog, set by showTrackInfo or setTrackInfoFields and read by
     * onPrepareDialog. They are written to the Bundle and restored in onCreate; trackInfoScrollY
     * is the description scroll offset, captured from the live view when the dialog is showing.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null from the moment group 6 is picked until
     * showTrackInfo, resetTrackInfo, a cancel or a failed asset open clears it. It is saved under
     * GETTING_TRACK_INFO, and a restored value makes onCreate pass a max age of 0 instead of a day
     * to loadPlaylist.
     */
    AudioItem pendingItem;
    /**
     * The running track-info task, cancelled with interruption when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Restored from the Bundle and compared by isNewHtml; a live-stream url equal to it skips the
     * network task and shows empty metadata instead.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the resource arrays must be expanded by the
     * playlist manager. It decides whether onCreate loads through the manager, whether onRestart
     * reloads, and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or updateList call starts row 0; onCreate resets it
     * to false on every creation.
     */
    private boolean refreshPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configurationChanging;
    /**
     * The refresh menu item, held only while refreshNeeded was true when the menu was inflated;
     * showRefreshIndicator expands its action view. progressWhenReady records a request made
     * before the item existed so onCreateOptionsMenu can start the indicator once it does.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    private boolean refreshNeeded;
    /**
     * True while the result dialog is open; the OK button and cancel both clear it, and
     * onPrepareDialog fills the dialog's views only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The list shown by the adapter. It is replaced by the service's own instance on connection
     * when the two are isSameAs, and by the manager's list when a load or expansion broadcast
     * arrives.
     */
    private Playlist playlist;
    private CacheStore cachedSource;
    private SeekBar seekBar;
    private String statusText;
    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getAppId, and the share paths pass it
     * to AppInfo.getAppName for their fallback text.
     */
    int accentColor = -1;
    /**
     * Outstanding ringtone request. Going by the code, pendingPermissionType holds a
     * RINGTONE_TYPE_* value and pendingRingtoneType holds the row position. Both are -1 when
     * nothing is pending and are reset after every grant, denial, cancel or direct success.
     */
    private int pendingPermissionType = -1;
    private int pendingRingtoneType = -1;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * One Toast instance, created on first use, reused by setRepeatMode and setShuffleMode so
     * repeated taps replace its text and call show again instead of creating a new toast each
     * time.
     */
    private Toast toast = null;
    private int lastSeekPosition = -536870913;
    private int lastStatusIndex = -536870913;
    private boolean audioBound = false;
    private boolean audioBindPending = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareEnabled gates the context-menu share entry and its handler; shareMenuVisible decides
     * whether onCreateOptionsMenu keeps the toolbar share item.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped on every titleBlinkTask run to alternate the time view between hidden and shown.
     */
    private boolean titleBlinkVisible = false;
    /**
     * A no-argument Handler binds to the looper of the thread that creates it, here the main
     * thread, so runnables posted from task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private AudioService audioService;
    /**
     * cacheBound is set on connection; cacheBindRequested stops a second bind while one is already
     * in flight. onStop clears both after unbinding.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCache;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheRefreshTask cacheTask;
    private View trackInfoView;
    private Dialog trackInfoDialog;
    /**
     * Shared checker used by isParentReachable with the key "material".
     */
    private static ParentChecker helper = new ParentChecker();
    private int lastRotation = -1;
    /**
     * Read by onCreateEpisodeContextMenu; download and download-and-play entries appear only while
     * it is true.
     */
    private static boolean downloadEnabled = true;
    private TextView timeCurrentView;
    private int toolbarColor;
    private TextView trackTitleView;

    /**
     * Binds the activity to AudioService. If the service already holds a non-empty list that
     * isSameAs ours, the activity adopts the service's object so both share one current index and
     * state; if the service holds nothing, our list is handed over. A non-empty service list for
     * another screen is left alone. Either way a cache refresh runs and the menu is invalidated.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service instance, which gives direct method
            // access instead of going through intents.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // From here on this field and the service point at the same Playlist, so
                        // an index change made by either side is seen by the other.
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or absent service list is replaced outright with ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                }
                // The cache states depend on the running item, which is known only once the
                // service is connected.
                startCacheRefresh();
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Triggers onPrepareOptionsMenu again so goto_current_track is shown or hidden against
            // the service that is now bound.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy nulls
            // it.
            audioBound = false;
        }
    };

    /**
     * Binds to AudioCacheService. On connection the cache file is named first, then the service's
     * list gets caching switched on if it matches ours, the adapter receives the store so rows can
     * show download state, and a cache refresh reconciles entries with disk and playback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // AudioCacheServiceReceiver checks for this same file name in a LOADED broadcast and
            // reruns the cache refresh once the file has been read.
            audioCache.setCacheFile("Podcast26917_cache.dat");
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setCacheEnabled(true);
            }
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStore(audioCache);
            }
            startCacheRefresh();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // On disconnect the adapter loses its cache store so rows stop querying a service that
            // is gone.
            cacheBound = false;
            cachedSource = null;
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStore((CacheStore) null);
            }
        }
    };

    /**
     * Each run sets the time view from the flag and then inverts the flag. Starting from false,
     * the first run hides the view, the second shows it, and so on.
     */
    private Blinker titleBlinkTask = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (titleBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Shows the service's playback position on the seek bar and the time view, then schedules
     * itself again one second later, but only while the service reports it is playing, so the loop
     * ends on pause or stop.
     */
    private Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // A local copy is taken because onStop sets seekBar to null.
                final SeekBar bar = seekBar;
                if (bar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 is still passed to the seek bar, but the time view shows
                    // "0:00" instead of a formatted -1.
                    if (pos != -1) {
                        bar.setProgress(pos);
                        // The time view is looked up lazily once and kept in the field for later
                        // runs.
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormatter.formatTime(pos));
                        }
                    } else {
                        bar.setProgress(pos);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        bar.postDelayed(progressTask, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast26917_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }


    /**
     * Returns "podcast_event", the lowercased "Podcast" followed by "_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }


    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * -1 means no colour was extracted, so the previous toolbarColor is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int newColor, int swatchIndex) {
        if (newColor != -1) {
            toolbarColor = newColor;
        }
    }

    /**
     * Sets up the list, restores track-info and menu state from the Bundle, then picks where the
     * playlist comes from: resource arrays built synchronously, a load request to the playlist
     * manager, or, when the manager is already busy from an earlier instance, nothing new.
     * Playback and cache services are not bound here but in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast26917_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // accentColor starts at -1 in every new instance, so this lookup runs once per creation.
        if (accentColor == -1) {
            accentColor = AppInfo.getAppId(this);
        }

        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            // The chained assignment stores the restored flag in both the field and a local.
            // gettingTrackInfo then becomes true when a fetch was pending or the result dialog was
            // showing.
            boolean showing = showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            gettingTrackInfo = pendingItem != null ? true : showing;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // A restored status text, such as an error message from the audio service, is shown
            // again and stored back into statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_MENU_READY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            gettingTrackInfo = false;
        }

        // Cleared on every creation so a restored activity never auto-starts row 0.
        refreshPending = false;
        // Only when the manager is neither loading nor expanding is a new request made, which
        // avoids a second request while the earlier one is still running.
        if (!Podcast26917_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast26917_track_types, R.array.Podcast26917_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: a fresh start with no dialog involvement passes
                // DateUtils.DAY_IN_MILLIS, 86,400,000 ms, as the maximum age; a restore with track
                // info pending or showing passes 0.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Non-expandable lists are built directly from the four parallel resource arrays
                // and shown at once through updateList, with no manager broadcast involved.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast26917/podcast_playlist_685498_628627_26917";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Podcast26917_track_files,
                        R.array.Podcast26917_track_titles,
                        R.array.Podcast26917_track_descriptions,
                        R.array.Podcast26917_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                // On a fresh creation both playlist and audioService are still null, so
                // getPlaybackOrder returns SEQUENTIAL here.
                resourceBuilder.shuffleMode = getPlaybackOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.detailActivityClassName = "com.mivorio.dev628627.app685498.Podcast26917_Episode";
                playlist = resourceBuilder.build();
                updateList();
            }
        } else {
            // The manager is busy with work started by an earlier instance. Its result arrives
            // through PlaylistManagerReceiver once onStart registers it; a fresh start only
            // recomputes the expandable flags, because a restore already carries them.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast26917_track_types, R.array.Podcast26917_track_files);
            }
            // An expansion in progress shows the refresh indicator now, or defers it to menu
            // creation through progressWhenReady.
            if (Podcast26917_PlaylistManager.isExpanding(this)) {
                showRefreshIndicator();
            }
        }

        setVolumeControlStream(3);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation is kept in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Builds share text as "title (artist, album, date) uri", leaving out parts that are empty or,
     * for the date, unparseable. Example: title "Ep 1", artist "Ann", no album and a parseable
     * date gives "Ep 1 (Ann, <formatted date>) <uri>". Without a title only the uri is used, and a
     * null item yields empty text; the result is always wrapped in R.string.listening_to.
     */
    private String describeNowPlaying(com.mivorio.dev628627.app685498.AudioItem item) {
        String shareText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                shareText = title;
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                // The date counts only when DateParser.parse returns non-null, so the later parse
                // calls in the branches below always receive a parseable string.
                boolean hasYear = (date != null && date.length() > 0 && DateParser.parse(date) != null);
                // The parenthesised part is added only when at least one of artist, album or date
                // is present, and commas separate only the parts that exist.
                if (hasArtist || hasAlbum || hasYear) {
                    shareText += " (";
                    if (hasArtist) {
                        shareText += artist;
                        if (hasAlbum) {
                            shareText += ", " + album;
                        }
                        if (hasYear) {
                            shareText += ", " + DateUtils.formatDateTime(
                                    this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        shareText += album;
                        if (hasYear) {
                            shareText += ", " + DateUtils.formatDateTime(
                                    this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (hasYear) {
                            shareText += DateUtils.formatDateTime(
                                    this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    shareText += ")";
                }
                // The title is non-empty on this branch, so a space always precedes the uri.
                if (shareText.length() > 0) {
                    shareText += " ";
                }
                shareText += item.uri;
            } else {
                // The title variable is reused to test the uri; the share text falls back to the
                // uri alone when it is non-empty.
                title = item.uri;
                if (title != null && title.length() > 0) {
                    shareText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, shareText);
    }

    /**
     * Negative indexes are ignored. The current playlist is published through the manager's static
     * setter before the detail activity starts; the launch itself is handed to ActivityLauncher
     * and runs through AdLoader.showInterstitial.
     */
    @Override
    public void onEpisodeClick(int index) {
        if (index >= 0) {
            Intent detailIntent = new Intent(this, Podcast26917_Episode.class);
            // FLAG_ACTIVITY_CLEAR_TOP brings an existing detail activity in the task to the top
            // rather than stacking another instance above it.
            detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            detailIntent.putExtra("TRACK_INDEX", index);
            Podcast26917_PlaylistManager.setCurrentPlaylist(playlist);
            final Intent i = detailIntent;
            AdLoader.showInterstitial(this, new ActivityLauncher(this, i));
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreateEpisodeContextMenu(ContextMenu menu, int rowId) {
        final int position = rowId;

        if (playlist != null && playlist.isValidIndex(position)) {
            com.mivorio.dev628627.app685498.AudioItem aItem = playlist.getItem(position);
            if (aItem != null) {
                menu.setHeaderTitle(aItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCache != null) {
                AudioItem item = aItem;

                boolean isMediaStorageManagementEnabled = downloadEnabled;
                // The first branch covers remote items not yet downloaded; the else branch covers
                // local files and items already downloaded, which are played from disk.
                if (item != null && item.isRemote() && !item.isLocalFile() && !audioCache.isDownloaded(item.uri)) {
                    // only show download UI if you can actually download
                    if (isMediaStorageManagementEnabled) {
                        boolean available = true;
                        String url = item.uri;
                        if (audioCache != null) {
                            CacheItem.CacheState state = audioCache.getType(url);
                            // Downloading is offered only when the cache state is none of QUEUED,
                            // DOWNLOADING, DOWNLOADED or PLAYING. Download-and-play is further
                            // hidden while the item is STREAMING.
                            available = (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING);
                        } else {
                            available = false;
                        }
                        if (available) {
                            if (audioCache.getType(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String url = item.uri;
                    // Cancel is offered only while the cache reports DOWNLOADING for this url.
                    boolean isDownloading = audioCache != null && audioCache.getType(url) == CacheItem.CacheState.DOWNLOADING;
                    if (isDownloading) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    String url2 = item.uri;
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean available = false;
                    if (audioCache != null) {
                        CacheItem.CacheState state = audioCache.getType(url2);
                        available = (state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING);
                    }
                    if (available) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // A row counts as current only when the service holds a list isSameAs ours and
                    // the row is that list's current index; the pause, stop and rewind choices
                    // below depend on it.
                    boolean isCurrent = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position);

                    // The remote branch asks the service directly whether it is playing or paused.
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // getCount returns the stored resume point for the url: playTrack sends it
                        // as SEEK_TO and group 18 writes 0 to it. Rewind is offered for a
                        // non-current row only when that value is above 0.
                        int audioItemCount = audioCache.getCount(item.uri);
                        if (audioItemCount > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // The local branch reads the playlist's own state field instead of querying
                    // the service.
                    boolean isCurrent = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position);

                    AudioService.PlaybackState playbackState = playlist.state;
                    // Play is offered unless this row is current and already Playing.
                    if (!isCurrent || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        // Pause covers Preparing as well as Playing; stop is offered in any state
                        // except Stopped.
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int audioItemCount = audioCache.getCount(item.uri);
                        if (audioItemCount > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete is offered only for items the cache reports as downloaded.
                    if (item != null && audioCache.isDownloaded(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share uses group 4 and is added whether or not the cache is bound.
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent shareIntent = null;
        boolean handled = false;

        final int position = item.getItemId();
        // An item id of -1 is not a row position, so the base class handles that item.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 reuse the RINGTONE_TYPE_* values, so the constant names appear as case
        // labels beside the literal codes.
        switch (item.getGroupId()) {
            // Share sends the text from describeNowPlaying through an ACTION_SEND chooser-free
            // intent, with the app name as fallback text; a missing playlist or item shows an
            // error toast instead.
            case 4:
                handled = true;

                if (shareEnabled) {
                    if (playlist != null) {
                        com.mivorio.dev628627.app685498.AudioItem itemObject = playlist.getItem(position);
                        if (itemObject != null) {
                            String shareText = describeNowPlaying(itemObject);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Setting a ringtone needs two grants in turn: WRITE_SETTINGS, checked here through
            // canWriteSettings, and then storage permission, checked inside
            // setRingtoneWithPermission.
            case RINGTONE_TYPE_RINGTONE:
                handled = true;

                // Each ringtone kind is also gated by its own allowed flag.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RINGTONE_TYPE_RINGTONE, position);
                    } else {
                        requestSettingsPermission(RINGTONE_TYPE_RINGTONE, position);
                    }
                }
                break;

            case RINGTONE_TYPE_NOTIFICATION:
                handled = true;

                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RINGTONE_TYPE_NOTIFICATION, position);
                    } else {
                        requestSettingsPermission(RINGTONE_TYPE_NOTIFICATION, position);
                    }
                }
                break;

            case RINGTONE_TYPE_ALARM:
                handled = true;

                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RINGTONE_TYPE_ALARM, position);
                    } else {
                        requestSettingsPermission(RINGTONE_TYPE_ALARM, position);
                    }
                }
                break;

            // Stores the item and opens the progress dialog; its onPrepareDialog starts the actual
            // fetch for pendingItem.
            case 6:
                handled = true;
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        item2.type.isLiveStream();
                        pendingItem = item2;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;

            // Download and play. Only remote, non-live items qualify. With the cache bound the
            // download is started directly; otherwise an explicit DOWNLOAD intent starts the cache
            // service with FROM_URI and AUTOPLAY true. Playback starts later in
            // AudioCacheServiceReceiver when a DOWNLOADED or ALREADY_IN_CACHE broadcast carries
            // AUTOPLAY true.
            case 11:
                handled = true;

                if (playlist != null) {
                    AudioItem item5 = playlist.getItem(position);
                    if (item5 != null && item5.isRemote() && !item5.type.isLiveStream()) {
                        if (audioCache != null) {
                            audioCache.startDownload(item5.uri, false, true);
                        } else {
                            // The intent targets AudioCacheService explicitly by class, so it
                            // works even when no binding exists.
                            Intent intent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", item5.uri);
                            intent.putExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", true);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.sendEvent("Podcast", "Play", "Podcast26917");
                    }
                }
                break;

            // Plain download: the same two routes as group 11, with AUTOPLAY false in both.
            case 12:
                handled = true;

                if (playlist != null) {
                    com.mivorio.dev628627.app685498.AudioItem itemObject = playlist.getItem(position);
                    if (itemObject != null && itemObject.isRemote() && !itemObject.type.isLiveStream()) {
                        if (audioCache != null) {
                            audioCache.startDownload(itemObject.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", itemObject.uri);
                            intent.putExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancel is sent only while the cache service is bound; without it nothing happens.
            case 13:
                handled = true;

                if (playlist != null && audioCache != null) {
                    com.mivorio.dev628627.app685498.AudioItem itemObject = playlist.getItem(position);
                    if (itemObject != null) {
                        audioCache.cancelDownload(itemObject.uri);
                    }
                }
                break;

            // Stream and play, groups 14 and 15, both go through playTrack, which resumes from the
            // stored position when the cache is bound.
            case 14:
                handled = true;

                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.sendEvent("Podcast", "Play", "Podcast26917");
                break;

            case 15:
                handled = true;

                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.sendEvent("Podcast", "Play", "Podcast26917");
                break;

            // Pause and stop act only when the service holds this list and the row is its current
            // track. The command goes as a start intent built from the service's own action string
            // and class.
            case 16:
                handled = true;

                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                handled = true;

                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Rewind. For the current track the service seeks to 0 and the stored resume point is
            // reset; for any other row only the stored point is reset, which requires the cache.
            // The list redraws only when something changed.
            case 18:
                handled = true;

                if (audioService != null && playlist != null) {
                    boolean updateList = false;
                    // The row must be the current index of a list the service also holds for the
                    // seek to apply.
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position);
                    if (isCurrentTrack) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        audioService.seekTo(0);
                        if (audioCache != null) {
                            audioCache.putInt(playlist.getUri(position), 0);
                        }
                        updateList = true;
                    } else if (audioCache != null) {
                        audioCache.putInt(playlist.getUri(position), 0);
                        updateList = true;
                    }

                    if (updateList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Delete removes the cached download through the bound service, or by an explicit
            // DELETE intent otherwise. The DELETED broadcast that follows produces a toast in
            // AudioCacheServiceReceiver.
            case 19:
                handled = true;
                if (playlist != null) {
                    AudioItem item6 = playlist.getItem(position);
                    if (item6 != null) {
                        if (audioCache != null) {
                            audioCache.deleteItem(item6.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", item6.uri);
                            startService(intent);
                        }
                    }
                }
                break;
        }

        return handled || super.onContextItemSelected(item);
    }

    /**
     * Starts playback of one row. The playlist's current index is moved first, then the item is
     * read from the adapter, the list is handed to the service and a play intent is sent with
     * TRACK_INDEX and, when the cache holds a value, SEEK_TO. Nothing is sent while audioService
     * is null or the adapter has no item at that position.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // Setting the index before the service receives the list lets the service see the
            // right current row.
            playlist.setCurrentIndex(position);
        }

        EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", position);

                // Example: a stored resume point of 0 still sends SEEK_TO 0; only a negative value
                // leaves the extra out.
                if (audioCache != null) {
                    int seekPosition = audioCache.getCount(item.uri);
                    if (seekPosition >= 0) {
                        intent.putExtra("com.mivorio.dev628627.app685498.extra.SEEK_TO", seekPosition);
                    }
                }

                startService(intent);

                // Cleared so the next setTrackTitle looks the view up again.
                trackTitleView = null;

                // When the connection was lost but the service reference remains, the play intent
                // is reused to bind again.
                if (!audioBound) {
                    audioBindPending = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Records the request, then checks storage permission. Without it, either a rationale dialog
     * asks first or the permission is requested directly, with the RINGTONE_TYPE_* value as
     * request code; the answer arrives in onRequestPermissionsResult, which reads
     * pendingRingtoneType as the row. With the permission the ringtone is set at once and the
     * pending fields are cleared.
     */
    private void setRingtoneWithPermission(int ringtoneType, int position) {
        pendingPermissionType = ringtoneType;
        pendingRingtoneType = position;
        // The position is stored before any request so the later callback knows which row was
        // meant.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The rationale path requests the permission only after the user presses OK, using
            // pendingPermissionType, which holds the same value as ringtoneType.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Display a dialog with rationale.
                String message = getString(R.string.file_save_permission_request);
                // OK requests the permission; Cancel and any other button clear the pending
                // request.
                DialogInterface.OnClickListener saveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: //yes
                                ActivityCompat.requestPermissions(Podcast26917.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE: //no
                                pendingPermissionType = -1;
                                pendingRingtoneType = -1;
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }};
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener () {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showPermissionRationale(message, saveListener, cancelListener);
            } else {
                // Nope, request the permission directly.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // we already have permission, go ahead:
            switch (ringtoneType) {
                // Maps the menu's RINGTONE_TYPE_* codes onto RingtoneManager's type constants,
                // which setRingtone and getRingtoneTypeName expect.
                case RINGTONE_TYPE_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RINGTONE_TYPE_NOTIFICATION:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RINGTONE_TYPE_ALARM:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared here because no permission callback will follow.
            pendingPermissionType = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Both buttons share one listener, which switches on the button id it receives; a back-press
     * or outside tap goes to the cancel listener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Request codes 1 to 3 are the RINGTONE_TYPE_* values used in setRingtoneWithPermission. An
     * empty or denied result does nothing; other codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_TYPE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case RINGTONE_TYPE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case RINGTONE_TYPE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every code, including ones handed to the base
        // class.
        pendingPermissionType = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Asks the playlist manager to load its saved JSON file, passing the maximum age. The answer
     * comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand the
     * list from resources instead.
     */
    private void loadPlaylist(long expiryMillis) {
        Intent intent = new Intent("com.mivorio.dev628627.app685498.Podcast26917.PlaylistManager.action.LOAD", null, this, Podcast26917_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME", "Podcast26917_playlist.json");
        intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryMillis);
        startService(intent);
    }

    /**
     * Checks in order that external storage is mounted, that the playlist and row exist, and that
     * the item is not a live stream, with a toast for each failure. The item, playlist folder and
     * RingtoneManager type then go to SetRingtoneService, whose result broadcasts reach
     * SetRingtoneReceiver.
     */
    private void setRingtone(int position, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            com.mivorio.dev628627.app685498.AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams are refused with a message naming the requested kind through
                    // getRingtoneTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager tp = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // Only TYPE_RINGTONE is refused on a device whose TelephonyManager reports
                        // PHONE_TYPE_NONE. Example: such a device with TYPE_ALARM gives !(true) ||
                        // true, which is true; with TYPE_RINGTONE it gives false || false. A null
                        // TelephonyManager always allows.
                        boolean setAllowed = !(tp != null && tp.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) || ringtoneType != RingtoneManager.TYPE_RINGTONE;
                        if (setAllowed) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev628627.app685498.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev628627.app685498.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev628627.app685498.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Takes RingtoneManager type constants, not RINGTONE_TYPE_* codes, and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Stores the text in statusText first so it is saved in the Bundle even when the view cannot
     * be found.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Inflates the menu, then keeps or removes the share and refresh items according to
     * shareMenuVisible and refreshNeeded. A refresh that began before the menu existed starts its
     * indicator here, once refreshMenuItem is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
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
        // refreshMenuItem is set only when the item stays in the menu, so showRefreshIndicator and
        // hideRefreshIndicator never touch a removed item.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * goto_current_track is visible only while the service holds a list isSameAs ours and that
     * list has a current index other than -1.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if (playlist != null && audioService != null) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                item.setVisible(isSame && currentIndex != -1);
            } else {
                item.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. The track-info view
     * is kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can read its
     * scroll position.
     */
    @Override
    protected Dialog onCreateDialog(int id){
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                // Kept so applyTrackInfo can refill the dialog while it is showing.
                trackInfoDialog = dialog;
                break;

            case DIALOG_GET_TRACK_INFO:
                // The progress dialog only displays a message; the fetch is started each time it
                // is shown, in onPrepareDialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancel stops the running task and removes the dialog so the next request builds
                // a fresh one. When no task is running this listener does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }});
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog, after onCreateDialog, so for id 3 each showing launches a new
        // fetch.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section's heading, divider and text are hidden together when its value is
                // null or empty. The artist, album and year values set by showTrackInfo are always
                // empty, so those sections stay hidden after a stream fetch.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            // An empty or null title is shown as the track_has_no_title string
                            // rather than hiding the section.
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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

                    View description_heading = trackInfoView.findViewById(R.id.description_heading);
                    View description_line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (description_heading != null) {
                            description_heading.setVisibility(View.VISIBLE);
                        }
                        if (description_line != null) {
                            description_line.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The scroll is posted to the ScrollView so it runs after the new
                            // description text has been laid out, restoring the offset saved
                            // before recreation.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (description_heading != null) {
                            description_heading.setVisibility(View.GONE);
                        }
                        if (description_line != null) {
                            description_line.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GET_TRACK_INFO:
                // Picks the fetch by item kind. Live streams use StreamInfoTask, unless the url
                // equals lastBadHtml, in which case the result dialog opens at once with empty
                // metadata. Asset items read metadata through MetadataLoader from an asset file
                // descriptor, and any other item uses StreamTrackInfoTask with its uri.
                final AudioItem requestedItem = pendingItem;
                if (requestedItem != null) {
                    if (requestedItem.type.isLiveStream()) {
                        // isNewHtml returns false for a null url as well, so such an item also
                        // goes straight to the empty-result dialog.
                        if (isNewHtml(requestedItem.uri)) {
                            pendingItem = requestedItem;
                            final StreamInfoTask newTask = new StreamInfoTask(new TrackResultListener(this, requestedItem));
                            infoTask = newTask;
                            newTask.execute(new String[]{requestedItem.uri});
                        } else {
                            // don't perform duplicate task
                            showTrackInfo(requestedItem, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = requestedItem;
                        // Asset items are opened from the APK's assets, relative to the playlist
                        // folder when one is set.
                        if (requestedItem.isAsset()) {
                            final MetadataLoader newTask = new MetadataLoader(new TrackInfoMetadataCallback(this, requestedItem));
                            infoTask = newTask;
                            try {
                                String url = requestedItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3";
                                // a null or empty folder leaves "ep1.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                newTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                // A failed open clears the pending fetch, so nothing is saved
                                // under GETTING_TRACK_INFO, and TrackInfoFallbackRunnable is
                                // posted to the handler, as the no-item case below is.
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFallbackRunnable(this, requestedItem));
                                }
                            }
                        } else {
                            // Both metadata tasks report through TrackInfoMetadataCallback, which
                            // calls back into this activity's public track-info methods.
                            final StreamTrackInfoTask newTask = new StreamTrackInfoTask(new TrackInfoMetadataCallback(this, requestedItem));
                            infoTask = newTask;
                            newTask.execute(new String[]{requestedItem.uri});
                        }
                    }
                } else {
                    // With no pending item, for example after a restore that lost it, the progress
                    // dialog is removed with a toast on the next loop pass rather than while it is
                    // still being prepared.
                    if (handler != null) {
                        handler.post(new UnableToGetTrackInfoRunnable(this));
                    }
                    // The error event is sent for every preparation that finds no pending item.
                    Analytics.sendGoogleEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * Ends the fetch at once by clearing infoTask and pendingItem, then posts the UI work to the
     * main thread: the progress dialog is removed, the fields are filled from the item and the
     * stream metadata, and the result dialog is shown. Artist, album and year are always set to
     * empty here.
     */
    void showTrackInfo(final com.mivorio.dev628627.app685498.AudioItem item, final TrackMetadata trackInfo) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            // Posting lets callers on other threads use this method, since the dialog calls must
            // run on the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing rather than dismissing discards the managed progress dialog so a
                    // later request recreates it and its cancel listener.
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // TrackMetadata.empty() is compared by reference; an empty result keeps only
                    // the item's own title and clears the trackInfoShoutcast text.
                    if (trackInfo != null && (trackInfo != TrackMetadata.empty())) {
                        String eol = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            // Example: item title "Morning" and song title "Intro" give "Morning",
                            // two line separators, then "Intro". A song title of length 0 leaves
                            // the item title alone.
                            trackInfoTitle = item.title + eol + eol + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero streamStatus reads as online. The five lines hold status,
                        // current and unique listeners, peak, maximum and bitrate, joined by the
                        // platform line separator.
                        String status = trackInfo.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, trackInfo.bitrate);

                        trackInfoShoutcast = status + eol + currentListeners + eol + peakListeners + eol + maxListeners + eol + bitrate;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description always comes from the playlist item, not from the fetched
                    // metadata.
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // The fields and showingTrackInfo are set first because showDialog calls
                    // onPrepareDialog, which reads them to fill the views.
                    showDialog(DIALOG_TRACK_INFO);

                    // The event label depends on whether the url equals lastBadHtml.
                    if (isNewHtml(item.uri)) {
                        Analytics.sendGoogleEvent(GOOGLE_EVENT_CATEGORY_BACKGROUND_INFO, GOOGLE_ACTION_BACKGROUND_INFO, "Valid 7.html");
                    } else {
                        Analytics.sendGoogleEvent(GOOGLE_EVENT_CATEGORY_BACKGROUND_INFO, GOOGLE_ACTION_BACKGROUND_INFO, "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Ends the pending fetch, as showTrackInfo does first.
     */
    public void resetTrackInfo() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Sets all six fields without touching the dialog; applyTrackInfo pushes them into an open
     * dialog afterwards.
     */
    public void setTrackInfoFields(String title, String artist, String album, String year, String shoutcast, String description) {
        trackInfoTitle = title;
        trackInfoArtist = artist;
        trackInfoAlbum = album;
        trackInfoYear = year;
        trackInfoShoutcast = shoutcast;
        trackInfoDescription = description;
    }

    /**
     * Pushes the track info fields to dialog 2 when it is already open.
     */
    public void applyTrackInfo() {
        // onPrepareDialog fills the views only while showingTrackInfo is true, so that flag must
        // already be set for this refill to have an effect.
        if (trackInfoDialog != null && trackInfoDialog.isShowing()) {
            onPrepareDialog(DIALOG_TRACK_INFO, trackInfoDialog);
        }
    }

    /**
     * onPrepareDialog reads this flag before filling the result dialog's views, and
     * onSaveInstanceState saves it.
     */
    public void setShowingTrackInfo(boolean showing) {
        showingTrackInfo = showing;
    }

    /**
     * A new result opens scrolled to the top, as in showTrackInfo.
     */
    public void prepareTrackInfoView() {
        // onPrepareDialog posts a scroll to this offset whenever a description is present.
        trackInfoScrollY = 0;
    }

    /**
     * Example: with lastBadHtml "a" the url "b" gives true and "a" gives false; a null url always
     * gives false.
     */
    private boolean isNewHtml(String url) {
         return (url != null && !url.equals(lastBadHtml));
    }

    // true when the cached download for this url is present on disk
    private boolean isCachedFileOnDisk(String url) {
        return audioCache != null && url != null && url.length() > 0 && new File(audioCache.getPath(url)).exists();
    }

    /**
     * Menu items that are not recognised, and the shuffle and repeat items while there is no
     * playlist, fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.preferences:
                handled = true;
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            case R.id.share:
                handled = true;

                String shareText = "";
                // While the service is active its now-playing text is used, unless it equals the
                // no_track placeholder, followed by the current item's uri. Otherwise the
                // playlist's current item is described, and an empty result falls back to the app
                // name.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    com.mivorio.dev628627.app685498.AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the service is absent or inactive and the playlist has a
                    // current index.
                    shareText = describeNowPlaying(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(sendIntent);
                break;

            // Scroll position and playback state are saved before the expansion starts, so
            // updateList can restore LIST_INDEX when PLAYLIST_EXPANDED delivers the new list.
            case R.id.refresh:
                handled = true;
                // savePlaybackState writes the first fully visible row, the play state name and
                // the current index.
                savePlaybackState();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.sendEvent("Podcast", "Refresh", "Podcast26917");

                Analytics.sendGoogleEvent("Podcast", "Refresh", null);
                break;

            // The menu entries pass a null message, so no toast is shown for them.
            case R.id.shuffle_mode_on:
                if (playlist != null) {
                    handled = true;
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                }
                break;

            case R.id.shuffle_mode_off:
                if (playlist != null) {
                    handled = true;
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            // Stop applies to whatever the service is playing, without checking that it holds this
            // list.
            case R.id.stop:
                handled = true;

                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Opens the detail screen for the current track after the same checks
            // onPrepareOptionsMenu uses; otherwise a no_current_track toast is shown.
            case R.id.goto_current_track:
                handled = true;

                if (playlist != null && audioService != null) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (isSamePlaylist && currentIndex != -1) {
                        Intent detailIntent = new Intent(this, Podcast26917_Episode.class);
                        detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        detailIntent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast26917_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(detailIntent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to the service and the playlist, stores its enum name under REPEAT_MODE in
     * a separate named preference file, and shows a toast only when a non-empty message is given.
     * commit writes synchronously before returning.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // save current repeat state as the default
        SharedPreferences defaultSettings = getSharedPreferences("com.mivorio.dev628627.app685498.SoundBoardActivity", Context.MODE_PRIVATE);
        if (defaultSettings != null) {
            SharedPreferences.Editor editor = defaultSettings.edit();
            if (editor != null) {
                // The name of the enum constant is stored, so it must stay stable to be read back
                // with valueOf.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // The toggle buttons pass a message and get a toast; the menu passes null and gets none.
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

    /**
     * The service's playlist object is updated only when it is isSameAs ours; unlike repeat mode,
     * shuffle mode is not written to preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (isServicePlayingPlaylist()) {
            audioService.getPlaylist().shuffleMode = mode;
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Records the first completely visible row, or 0 when no row is fully visible and the layout
     * manager returns -1, together with the playlist's state name and current index. Called from
     * onPause and before a refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.state.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Going by the code, true whenever the service holds a list isSameAs ours, whether it is
     * playing, paused or stopped.
     */
    private boolean isServicePlayingPlaylist() {
        boolean isSame = false;

        if (audioService != null) {
            if (playlist != null) {
                isSame = playlist.isSameAs(audioService.getPlaylist());
            }
        }

        return isSame;
    }

    // hands a freshly loaded playlist to the service, carrying over the current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service list the new list is installed as is. When the service list equals the
        // field playlist, the index logic is skipped and only the state is copied over. A matching
        // but different list gets the service's current item located in the new list first.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The first check is by reference, the second with isSameAs. A playlist the service
                // holds for another screen fails both checks and is never replaced here.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index counts only while it points, in the new list, at the
                    // item the service reports as current. Otherwise the item is searched in the new list,
                    // first as an item and then by url. The index stays -1 when neither search
                    // finds it.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves the new list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The play state is copied from the service so the new list reports the same state
                // the player is in.
                newPlaylist.state = audioService.getState();
            }
            // Reached whenever the service is bound and the early return did not happen, so the
            // service ends up holding the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Publishes a list built with this screen's id, modes and detail class but without items, then
     * asks the manager to EXPAND the resource arrays and save the result to the JSON file. The
     * expanded list comes back through PLAYLIST_EXPANDED, which also hides the indicator started
     * here.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev628627.app685498.Podcast26917.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast26917_PlaylistManager.class);

        // The builder carries the same id as in onCreate, which isSameAs comparisons between old
        // and new lists rely on.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast26917/podcast_playlist_685498_628627_26917";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev628627.app685498.Podcast26917_Episode";
        Podcast26917_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast26917_track_files);
        intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast26917_track_titles);
        intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast26917_track_descriptions);
        intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast26917_track_types);
        intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME", "Podcast26917_playlist.json");
        intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshIndicator();
    }

    /**
     * Before Android M write-settings access needs no runtime grant, so the result is true; from M
     * on Settings.System.canWrite reports whether the user has granted it.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Write-settings access is granted in a system screen, not through a runtime permission
     * dialog. OK opens that screen for this package with request code 50, and onActivityResult
     * checks the result; the pending fields hold the request until then.
     */
    private void requestSettingsPermission(final int ringtoneType, final int position) {
        pendingPermissionType = ringtoneType;
        pendingRingtoneType = position;

        // Display a dialog with rationale.

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener simpleListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev628627.app685498"));
                        // The code 50 is matched in onActivityResult; the system screen returns no
                        // useful result code, so canWriteSettings is checked again there.
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE: //no
                        pendingPermissionType = -1;
                        pendingRingtoneType = -1;
                        break;

                    default:
                        pendingPermissionType = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }};
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener () {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingRingtoneType = -1;
            }
        };
        showPermissionRationale(message, simpleListener, cancelListener);
    }

    /**
     * After the write-settings screen closes, a granted setting with a pending request resumes
     * setRingtoneWithPermission, which goes on to check storage permission; a refusal clears the
     * pending request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingRingtoneType != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingRingtoneType);
                }
            } else {
                pendingPermissionType = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Any running track-info fetch is cancelled so its completion callbacks do not run against a
     * destroyed activity. The service reference is dropped too; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

    /**
     * Only expandable lists react. A manager status of EXPANDED triggers a fresh expansion and
     * SAVED reloads the file with a day's maximum age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            PlaylistStatus status = Podcast26917_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Binds the audio and cache services unless a bind is already done or in flight, and registers
     * each receiver that onStop unregistered. onStop sets the receiver fields to null, so every
     * start registers new instances.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The preference is reread on every start so a change made in PodcastPreferences takes
        // effect on return.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        bindPlaybackService();

        // The cache binding uses an explicit START action; cacheConnection sets the cache file
        // name once connected.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            boolean result = bindService(new Intent("com.mivorio.dev628627.app685498.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Cache broadcasts drive list redraws, autoplay after download, delete toasts, cache-file
        // reloads and error toasts.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app685498.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                registerAppReceiver(audioCacheReceiver, filter);
            }
        }

        // Audio broadcasts are acted on only while the service holds this list; see
        // AudioServiceReceiver.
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

        // Ringtone results from SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app685498.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev628627.app685498.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerAppReceiver(ringtoneReceiver, filter);
            }
        }

        // Manager results for load, save, expansion and error; saved broadcasts are received but
        // not acted upon.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app685498.Podcast26917.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev628627.app685498.Podcast26917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev628627.app685498.Podcast26917.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev628627.app685498.Podcast26917.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev628627.app685498.Podcast26917.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * audioBindPending stops a second bind between the bind call and onServiceConnected. The
     * binding intent carries the same player type value the rest of the class assigns to
     * playerType.
     */
    private void bindPlaybackService() {
        if (!audioBound && !audioBindPending) {
            audioBindPending = true;
            Intent intent = new Intent("com.mivorio.dev628627.app685498.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);
            boolean result = bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Undoes onStart and saves work. An expandable list is saved unless the manager is already
     * saving or expanding; the cache task is cancelled; both services are unbound; every receiver
     * is unregistered; cached views are dropped; the refresh indicator is collapsed.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipping the save while the manager is busy avoids queuing a save behind its own save or
        // expansion.
        if (playlistExpandable) {
            if (!Podcast26917_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindPending = false;
        }

        // The adapter drops the cache store before the cache service is unbound so rows stop
        // reading from it.
        EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStore((CacheStore) null);
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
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

        // Views are looked up again on the next use, since the layout may have been recreated.
        trackTitleView = null;
        seekBar = null;

        hideRefreshIndicator();
    }

    /**
     * Collapses the refresh action view and clears progressWhenReady so a later menu creation does
     * not start the indicator again.
     */
    private void hideRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Creates the adapter the first time, passing this activity as its three listeners, and
     * afterwards only swaps the list and cache store. It then scrolls back to LIST_INDEX, default
     * 0, and handles a pending start.
     */
    private void updateList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist, audioCache, R.layout.podcast_list_row_podcast26917));
            } else {
                EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCache != null) {
                        adapter.setCacheStore(audioCache);
                    }
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt(LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // A pending start plays the first row only while the service is stopped, or paused
            // on a different list. The flag is cleared either way.
            if (refreshPending && playlist != null && audioService != null) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                // Example: with the service paused on this same list no new start happens; paused
                // on another list, or stopped, row 0 plays.
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * With the refresh item present the action view is expanded at once; otherwise
     * progressWhenReady makes onCreateOptionsMenu start it when the menu is built.
     */
    private void showRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * The list is set as the manager's current playlist before the SAVE request names the JSON
     * file to write it to.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev628627.app685498.Podcast26917.PlaylistManager.action.SAVE", null, this, Podcast26917_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME", "Podcast26917_playlist.json");

        Podcast26917_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Each call builds a new task and overwrites cacheTask, so onStop cancels only the most recent
     * one.
     */
    private void startCacheRefresh() {
        cacheTask = new CacheRefreshTask();
        if (cacheTask != null) {
            cacheTask.execute(new Void[0]);
        }
    }

    /**
     * Precedence is the playlist's mode, then the service's, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode order = null;

        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }


    /**
     * On a background thread, walks the playlist and brings each cache entry in line with the disk
     * and with playback: stale downloaded flags are cleared, queued downloads are restarted, stale
     * playing or streaming states become STOPPED, and the running item gets its live state.
     * onPostExecute redraws the list only when something changed.
     */
    final class CacheRefreshTask extends AsyncTask {
        public CacheRefreshTask() {}

        @Override
        protected Object doInBackground(Object[] unused) {
            boolean changed = false;

            if (playlist != null && audioCache != null) {
                // The downloaded flag survives only while external storage is available and the
                // file exists. Example: an entry marked downloaded whose file was removed gets the
                // flag cleared and sets changed.
                boolean autoDelete = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isWritable();

                int size;
                // Without a bound audio service only the disk check runs, in the else branch.
                if (audioService != null) {

                    boolean isPlaylistRunning = playlist.isSameAs(audioService.getPlaylist());
                    // When the service is playing another list, AudioItem.empty() is used as the
                    // item to match against.
                    com.mivorio.dev628627.app685498.AudioItem runningItem = isPlaylistRunning ? audioService.getCurrentItem() : com.mivorio.dev628627.app685498.AudioItem.empty();
                    size = playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        com.mivorio.dev628627.app685498.AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            boolean isRunningItem = item.matches(runningItem);
                            if (audioCache.hasKey(url)) {
                                CacheItem data = audioCache.getItem(url);
                                if (data.downloaded && !(autoDelete && isCachedFileOnDisk(url))) {
                                    audioCache.putBoolean(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = data.state;
                                // A QUEUED entry restarts its download only while storage is
                                // writable and the item is remote and not a live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCache.startDownload(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!isPlaylistRunning || !isRunningItem)) {
                                    // PLAYING or STREAMING is left in place only for the running
                                    // item of this running list; any other such entry becomes
                                    // STOPPED.
                                    audioCache.putType(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // runs last so it overrides the states set above
                            if (isPlaylistRunning && isRunningItem) {
                                // The running item gets STREAMING or PLAYING depending on the
                                // service, or PAUSED when paused; a stopped running item keeps the
                                // state set above.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCache.putType(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCache.putType(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCache.putType(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No service bound: only the downloaded-flag check against the disk runs.
                    size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        com.mivorio.dev628627.app685498.AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (audioCache.hasKey(url) && audioCache.getItem(url).downloaded
                                    && !(autoDelete && isCachedFileOnDisk(url))) {
                                audioCache.putBoolean(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            // The changed flag is boxed because the raw AsyncTask passes results as Object.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {}

        /**
         * Runs on the main thread, so the adapter is touched only here and not from
         * doInBackground.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            // A cancelled task skips the redraw.
            if (!isCancelled()) {
                if (changed.booleanValue()) {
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
     * Both ringtone result actions are received and take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev628627.app685498.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev628627.app685498.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * LOADED and EXPANDED install the manager's current list, reset repeat to OFF, pass it to the
     * service and the adapter, and rebuild the menu; LOADED also saves it. NOT_LOADED starts an
     * expansion from resources, and an ERROR with status ERROR_EXPANDING hides the refresh
     * indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean serviceUsesPlaylist = true;
            String action = intent.getAction();

            // serviceUsesPlaylist is decided before the list is replaced: it becomes false with no
            // service, or when the service holds a list that is not isSameAs the current one.
            // Example: the service playing another screen's list leaves it untouched.
            if ("com.mivorio.dev628627.app685498.Podcast26917.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceUsesPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The shuffle mode is read before playlist is replaced, so the outgoing list's
                // mode carries over to the new one.
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loaded = Podcast26917_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current track and state over to the new list before
                    // the adapter shows it.
                    syncServicePlaylist(playlist);
                    updateList();
                    // A freshly loaded list is written back to the JSON file.
                    savePlaylist();
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev628627.app685498.Podcast26917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the list is rebuilt from the resource arrays.
                refreshPlaylist();
            } else if ("com.mivorio.dev628627.app685498.Podcast26917.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceUsesPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loaded = Podcast26917_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The indicator is hidden even when the manager returned no list.
                hideRefreshIndicator();
            } else if (!"com.mivorio.dev628627.app685498.Podcast26917.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev628627.app685498.Podcast26917.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus constant name, since Enum.valueOf
                // throws IllegalArgumentException for any other string.
                String statusName = intent.getStringExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts: status changes redraw the list, a finished or
     * already-cached download with AUTOPLAY plays that row, a deletion of one of this list's urls
     * shows a toast, loading this screen's cache file reruns the cache refresh, and errors show
     * their message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                       "com.mivorio.dev628627.app685498.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // The url is matched against this playlist, so downloads for other screens are
                // ignored.
                String url = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    int index = -1;
                    if (playlist != null) {
                        index = playlist.indexOfUri(url);
                    }
                    if (index != -1 && intent.getBooleanExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", false)) {
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                        }

                        // An explicit PLAY intent is sent even when the service is not bound, and
                        // bindPlaybackService then reconnects so the activity sees the playback.
                        Intent svcIntent = new Intent("com.mivorio.dev628627.app685498.audio.action.PLAY", null, Podcast26917.this, AudioService.class);
                        svcIntent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", index);
                        svcIntent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);
                        startService(svcIntent);
                        bindPlaybackService();
                    }
                }
            } else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.DELETED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
                if (url != null && url.length() > 0 && playlist != null && playlist.indexOfUri(url) != -1) {
                    Toast.makeText(Podcast26917.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.LOADED".equals(action)) {
                // Only this screen's cache file triggers a refresh; other files loaded by the same
                // service are ignored.
                String filename = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FILENAME");
                if (filename != null && filename.equals("Podcast26917_cache.dat")) {
                    startCacheRefresh();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast26917.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service holds a list isSameAs ours. State changes
     * redraw rows, position changes update the seek bar and time view, and errors replace the
     * track title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isServicePlayingPlaylist()) {
                if ("com.mivorio.dev628627.app685498.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.mivorio.dev628627.app685498.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 0);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev628627.app685498.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing extra reads as position 0, and nothing is updated while
                        // seekBar is null.
                        int position = intent.getIntExtra("com.mivorio.dev628627.app685498.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);

                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormatter.formatTime(position));
                        }
                    }
                } else if ("com.mivorio.dev628627.app685498.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev628627.app685498.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev628627.app685498.broadcast.ERROR".equals(action)) {
                    // setTrackTitle stores the message in statusText, so it is saved and shown
                    // again after recreation.
                    String message = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Runs on every pause so the scroll and playback state are stored before the activity can
        // be stopped or killed.
        savePlaybackState();

        configurationChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the pending item only when present, so a missing key restores as null. The scroll
     * offset is read from the live view only while the result dialog is showing; otherwise the key
     * is not written and onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // A local copy is read once so the null check and the put see the same value.
        final com.mivorio.dev628627.app685498.AudioItem pendingItemCopy = pendingItem;
        if (pendingItemCopy != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingItemCopy);
        }
        savedInstanceState.putString(LAST_BAD_7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // The menu flags are saved so a restored activity rebuilds the refresh item and indicator
        // the same way.
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_MENU_READY, progressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);

        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Handles the player buttons. Play, pause and stop need a bound service. Previous and next are
     * sent to the service when it holds this list, and otherwise only move this list's cursor and
     * redraw. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Podcast26917.this, audioService.getClass());
                    // TRACK_INDEX is the playlist's current index, which can be -1 when no row is
                    // current; it stays 0 only when there is no playlist.
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.sendEvent("Podcast", "Play", "Podcast26917");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Podcast26917.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Podcast26917.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds this list it moves the track itself and its broadcasts
                // redraw the rows.
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Podcast26917.this, audioService.getClass()));
                } else {
                    // Without the service on this list only the local cursor moves and no playback
                    // starts.
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Podcast26917.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Podcast26917.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Podcast26917.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the tap turns shuffle off.
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Example: ONE_TRACK moves to ALL_TRACKS with the repeating_all_songs toast;
                // without a playlist the cycle starts from OFF.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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
}
