/*
 * Shows a podcast's episodes in a RecyclerView and drives playback, downloads, ringtone setting
 * and track-info dialogs through bound services and broadcasts. onCreate either builds the
 * playlist from resource arrays or asks Podcast26913_PlaylistManager to load or expand it; the
 * answer arrives as a broadcast to PlaylistManagerReceiver, which adopts the list, syncs it to
 * AudioService and refreshes the adapter. onStart binds AudioService and AudioCacheService and
 * registers four receivers, and onStop reverses each of those steps. Context-menu items carry the
 * row position as their item id and an action group id, and CacheSyncTask reconciles cache states
 * with the player in the background.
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
 * The activity is its own click, context-menu and track-info callback, so EpisodeAdapter and
 * TrackInfoMetadataCallback call straight back into this instance. Most state lives in plain
 * fields for the life of the instance; onSaveInstanceState and onCreate carry the track-info,
 * refresh and status fields across recreation.
 */
public class Podcast26913 extends MivorioActivity implements View.OnClickListener, EpisodeAdapter.EpisodeClickListener, EpisodeAdapter.ContextMenuListener, TrackInfoMetadataCallback.Owner {

    /**
     * Every load, save and expand request carries this name under the same FILENAME extra, so all
     * three manager actions read or write one file.
     */
    private static final String PLAYLIST_FILENAME = "Podcast26913_playlist.json";
    /**
     * Set on the cache service as soon as it connects. The LOADED broadcast handler compares
     * against it, so only this list's cache file triggers a resync.
     */
    private static final String CACHE_FILENAME = "Podcast26913_cache.dat";
    /**
     * Group ids choose the action in onContextItemSelected, while the menu item id carries the row
     * position. Groups 1 to 3 are also used as requestPermissions request codes, which is how
     * onRequestPermissionsResult tells the three ringtone kinds apart.
     */
    private static final int CONTEXT_GROUP_SET_TO_RINGTONE = 1;
    private static final int CONTEXT_GROUP_SET_TO_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_SET_TO_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE_THIS_TRACK = 4;
    private static final int CONTEXT_GROUP_GET_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_JUST_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_STREAM = 14;
    private static final int CONTEXT_GROUP_PLAY = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_REWIND_TO_START = 18;
    private static final int CONTEXT_GROUP_DELETE = 19;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Extra key that carries the row index to Podcast26913_Episode, from both the episode click
     * and the go-to-current-track menu item.
     */
    private static final String EXTRA_TRACK_INDEX = "TRACK_INDEX";
    /**
     * The three action strings are sent to Podcast26913_PlaylistManager by loadPlaylist,
     * expandPlaylist and savePlaylist.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev628627.app685498.Podcast26913.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev628627.app685498.Podcast26913.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev628627.app685498.Podcast26913.PlaylistManager.action.SAVE";

    /**
     * Null until onCreate builds it or a LOADED or EXPANDED broadcast delivers it. When the audio
     * service already holds a matching list, the field is replaced by the service's own instance
     * so both share one current index.
     */
    private Playlist playlist;

    /**
     * A single Toast is reused, so rapid shuffle or repeat taps replace its text instead of
     * queuing several toasts.
     */
    private Toast toast = null;

    /**
     * Starts at -1 and is filled from AppInfo.getAppId in onCreate. The share paths use it to name
     * the app when no track text is available.
     */
    int nameResId = -1;

    /**
     * Static, so it is shared by every instance; it gates the download and download-and-play
     * context entries.
     */
    private static boolean showDownloadOptions = true;

    /**
     * shareEnabled adds the per-track share entry to the context menu, and shareVisible keeps the
     * share action pinned in the toolbar instead of removing it.
     */
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * Screen rotation read from the default display at the end of onCreate; stays -1 if no display
     * is returned.
     */
    private int displayRotation = -1;

    /**
     * Last status or error text, saved in the bundle and reapplied through setStatusText when the
     * activity is recreated.
     */
    private String statusText;
    /**
     * Created on the thread that builds the activity, so runnables posted from track-info results
     * run there.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean playlistExpandable;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarSwatchColor;
    private CacheStore cacheStore;

    /**
     * startCacheSync replaces this reference on every call, so onStop cancels only the most
     * recently started task.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Static, so one checker is shared by all instances of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the parent class names from R.array.activity_000_classes for the base class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast26913_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        String theme = "material";
        // Passes the fixed theme name "material" to the shared checker.
        return parentChecker.isReachable(this, theme);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast26913_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The rows' content never changes the RecyclerView's own size, so it can skip a full
        // relayout when the adapter is notified.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first onCreate of an instance queries AppInfo, because the field starts at -1.
        if (nameResId == -1) {
            nameResId = AppInfo.getAppId(this);
        }

        // Becomes true when a metadata fetch was pending at save time; the load below then passes
        // a max age of 0 instead of 24 hours.
        boolean checkLoadPlaylist = false;
        if (savedInstanceState != null)
        {
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
            // Restoring the pending item lets the re-shown metadata dialog restart the fetch in
            // onPrepareDialog; getParcelable returns null when nothing was pending.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingTrackItem != null)
            {
                checkLoadPlaylist = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // Reapplies the saved text to the title view right away, because setStatusText finds
            // that view lazily.
            if (statusText != null) {
                setStatusText(statusText);
            }
        }
        refreshPending = false;
        // When the manager is not already loading or expanding, this instance decides how to
        // obtain the list. Otherwise a request from an earlier instance is still running, and its
        // broadcast will deliver the result.
        if (!Podcast26913_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track-type and track-file resource arrays alone,
            // so it is the same on every launch.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast26913_track_types, R.array.Podcast26913_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a normal launch passes MAX_AGE_24_HOURS, which is 86,400,000 ms. A
                // recreation with the track-info dialog open or a fetch pending passes 0.
                loadPlaylist(showingTrackInfo || checkLoadPlaylist ? 0 : MAX_AGE_24_HOURS);
            } else {
                // The non-expandable path builds the list synchronously from the four resource
                // arrays, so the adapter can be filled before any service connects.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This is the same id string that expandPlaylist gives its builder.
                builder.id = "Podcast26913/podcast_playlist_685498_628627_26913";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this,
                        R.array.Podcast26913_track_files,
                        R.array.Podcast26913_track_titles,
                        R.array.Podcast26913_track_descriptions,
                        R.array.Podcast26913_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.MANUAL;
                // On a fresh instance both playlist and audioService are still null, so
                // currentShuffleMode yields SEQUENTIAL here.
                tracksBuilder.shuffleMode = currentShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.detailActivityClassName = "com.mivorio.dev628627.app685498.Podcast26913_Episode";
                playlist = tracksBuilder.build();
                refreshAdapter();
            }
        } else {
            // On first launch the flags are recomputed here. On recreation they were already
            // restored from the bundle, so they are left alone.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast26913_track_types, R.array.Podcast26913_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Resumes the refresh spinner for an expand still in progress; if the menu is not
            // built yet, the request is deferred through startProgressWhenReady.
            if (Podcast26913_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set the volume control to control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the banner into the contentAdLayout container.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager winman = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display disp = winman.getDefaultDisplay();
        if (disp != null) {
            // getRotation returns one of the Surface.ROTATION_* constants.
            displayRotation = disp.getRotation();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and playback state on every pause, so refreshAdapter can
        // scroll back to the same row later.
        saveScrollState();

        // Cleared on each pause and set only while the support library collects the retained
        // instance.
        retainingInstance = false;
    }

    private boolean retainingInstance = false;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a non-configuration instance is being retained, then defers to the support
        // library.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Writes every track-info, refresh and status field so onCreate can rebuild the same
        // dialog and spinner state.
        super.onSaveInstanceState(savedInstanceState);

        // The key is left out when nothing is pending, so the restored value is null and onCreate
        // does not force a fresh load.
        if (pendingTrackItem != null)
        {
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
        }
        savedInstanceState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read live from the dialog's scroll view, so a recreated info dialog
        // reopens at the same place.
        if (showingTrackInfo && trackInfoView != null)
        {
            View v;
            v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * True from the moment the track-info dialog is shown until OK or cancel; onPrepareDialog
     * fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    private Dialog trackInfoDialog;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info was requested. Non-null means a fetch is in progress, or that the
     * metadata dialog should start one when it is prepared.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile, so a value written on any thread is seen by the main-thread reads in
     * isDifferentFromLastHtml.
     */
    volatile String lastBadHtml;
    /**
     * Records a spinner request made before the refresh menu item exists; onCreateOptionsMenu
     * replays it.
     */
    private boolean startProgressWhenReady;
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
     */
    private boolean needRefreshAction;
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000, which fits in an int.
     */
    static final int MAX_AGE_24_HOURS = 24 * 60 * 60 * 1000;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem;
        boolean visible;

        menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null)
        {
            visible = false;
            // Go-to-current-track is visible only when the service holds a list isSameAs ours and
            // that list has a current index. With no service or no playlist it stays hidden.
            if (playlist != null && audioService != null)
            {
                visible = playlist.isSameAs(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                if (visible && currentTrackIndex != -1) {
                    visible = true;
                } else {
                    visible = false;
                }
            }
            menuItem.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // When shareVisible is set, the share item is pinned as an always-shown action with its
        // own icon; otherwise it is removed from the menu entirely.
        if (shareVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item reference is kept only for expandable lists; start and stop refresh
        // animation work through this reference.
        if (needRefreshAction) {
            // Save a reference to the Refresh menu item
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a spinner request that arrived before the menu existed.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /* Called whenever an item in your options menu is selected */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean handled = false;
        String text;

        switch (item.getItemId()) {

            // Shuffle and repeat menu choices pass a null message, so setShuffleMode and
            // setRepeatMode change the mode without showing a toast.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    setShuffleMode(mode, null);
                    handled = true;
                }
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    setShuffleMode(mode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off:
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

            // Opens the episode screen on the track the service is playing.
            // FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance, and the playlist object is
            // handed over through setLoadedPlaylist rather than the intent.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean playingIsInList = playlist.isSameAs(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (playingIsInList && currentTrackIndex != -1) {
                        Intent getCurrentTrack = new Intent(this, Podcast26913_Episode.class);
                        getCurrentTrack.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        getCurrentTrack.putExtra(EXTRA_TRACK_INDEX, currentTrackIndex);
                        Podcast26913_PlaylistManager.setLoadedPlaylist(playlist);
                        startActivity(getCurrentTrack);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            // Saves the scroll row first, so the list can return to it after the expanded playlist
            // replaces the adapter data.
            case R.id.refresh:
                saveScrollState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                Analytics.sendEvent("Podcast", "Refresh", "Podcast26913");
                Analytics.sendGoogleEvent("Podcast", "Refresh", null);
                handled = true;
                break;

            // Sends the service's own stop action to its class, so the service handles stop
            // through its start-command path.
            case R.id.stop:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;

            // Builds share text from the live player when it is active, and from the playlist's
            // current item otherwise.
            case R.id.share:
                if (audioService != null && audioService.isActive()) {
                    text = audioService.getNowPlayingText();
                    // Example: when the now-playing text is "Show 12", text becomes
                    // listening_to("Show 12") followed by a space and the item's uri. When the
                    // text is empty or equals no_track, only the uri remains.
                    if (text == null || text.length() == 0 || text.equals(getString(R.string.no_track))) {
                        text = "";
                    } else {
                        text = getString(R.string.listening_to, text);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += trackItem.uri;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    } else {
                        text = "";
                    }
                }
                // Last fallback: with no track text at all, the shared text names the app through
                // nameResId.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, nameResId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /* Handles item selections */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;
        boolean handled = true;
        Intent intent;

        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // For the three ringtone kinds the system write-settings permission is obtained
                // first, then the storage permission in requestWritePermission. Each step stores
                // the group and row in pendingGroup and pendingId.
                case CONTEXT_GROUP_SET_TO_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestWritePermission(CONTEXT_GROUP_SET_TO_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_GROUP_SET_TO_RINGTONE, index);
                        }
                    }
                    break;

                case CONTEXT_GROUP_SET_TO_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestWritePermission(CONTEXT_GROUP_SET_TO_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_GROUP_SET_TO_NOTIFICATION, index);
                        }
                    }
                    break;

                case CONTEXT_GROUP_SET_TO_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestWritePermission(CONTEXT_GROUP_SET_TO_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_GROUP_SET_TO_ALARM, index);
                        }
                    }
                    break;

                // Shares one row's text without touching playback. When the playlist or the row is
                // missing, a toast is shown and no intent is started.
                case CONTEXT_GROUP_SHARE_THIS_TRACK:
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, nameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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

                // Stores the row's item and shows the progress dialog; onPrepareDialog for
                // DIALOG_METADATA then starts the actual fetch.
                case CONTEXT_GROUP_GET_TRACK_INFO:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();

                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_METADATA);
                        }
                    }
                    break;

                // Plays the row and records a Play analytics event; the stream entry below does
                // exactly the same.
                case CONTEXT_GROUP_PLAY:
                    playTrack(index);
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.sendEvent("Podcast", "Play", "Podcast26913");
                    break;

                // Only remote, non-live items are downloaded. A bound cache service gets the call
                // directly; otherwise a DOWNLOAD intent starts the service. AUTOPLAY true makes
                // AudioCacheServiceReceiver start playback on the DOWNLOADED or ALREADY_IN_CACHE
                // broadcast.
                case CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            boolean isStream = audioItem.isRemote();
                            boolean isLive = isStream && audioItem.type.isLiveStream();
                            if (isStream && ! isLive) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true);
                                } else {
                                    intent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                eventName();
                                getActivityTitleForAnalytics();
                                Analytics.sendEvent("Podcast", "Play", "Podcast26913");
                            }
                        }
                    }
                    break;

                // Same as download-and-play, with autoplay false, so finishing the download does
                // not start playback.
                case CONTEXT_GROUP_JUST_DOWNLOAD:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            boolean isStream = audioItem.isRemote();
                            boolean isLive = isStream && audioItem.type.isLiveStream();
                            if (isStream && ! isLive) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, false);
                                } else {
                                    intent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it the selection does nothing.
                case CONTEXT_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case CONTEXT_GROUP_STREAM:
                    playTrack(index);
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.sendEvent("Podcast", "Play", "Podcast26913");
                    break;

                // Pause acts only when the row is the current item of the list the service is
                // playing; any other row is ignored.
                case CONTEXT_GROUP_PAUSE:
                    if (audioService != null && playlist != null)
                    {
                        boolean currentlyPlaying = false;
                        boolean playingIsInList = playlist.isSameAs(audioService.getPlaylist());
                        if (playingIsInList)
                        {
                            currentlyPlaying = playlist.isCurrent(index);
                        }
                        if (currentlyPlaying)
                        {
                            audioService.playerType = 2;

                            audioService.setCacheEnabled(true);

                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Stop uses the same check as pause: the row must be the current item of the
                // service's list.
                case CONTEXT_GROUP_STOP:
                    if (audioService != null && playlist != null)
                    {
                        boolean playingIsInList = playlist.isSameAs(audioService.getPlaylist());
                        if (playingIsInList && playlist.isCurrent(index))
                        {
                            audioService.playerType = 2;

                            audioService.setCacheEnabled(true);

                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // For the playing row, the player seeks to 0 and the cached value for the uri is
                // also reset. For any other row only the cached value is reset, which needs the
                // bound cache service. The adapter is redrawn so the row reflects the reset.
                case CONTEXT_GROUP_REWIND_TO_START:
                    if (audioService != null && playlist != null)
                    {
                        boolean currentlyPlaying = false;
                        boolean playingIsInList = playlist.isSameAs(audioService.getPlaylist());
                        if (playingIsInList)
                        {
                            currentlyPlaying = playlist.isCurrent(index);
                        }

                        if (currentlyPlaying)
                        {
                            audioService.playerType = 2;

                            audioService.setCacheEnabled(true);

                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUri(index), 0);
                            }

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUri(index), 0);

                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }

                    }
                    break;

                // Removes the downloaded copy, either directly or through a DELETE intent when the
                // cache service is not bound. The DELETED broadcast later shows a toast.
                case CONTEXT_GROUP_DELETE:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                            else
                            {
                                intent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Unknown groups fall through to the base class.
                default:
                    handled = false;
                    break;
            }
        }

        if (!handled)
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Stores the text so it survives recreation, then finds the title view lazily. playTrack and
     * onStop clear the cached view, so the next call looks it up again.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Ids for the managed dialogs used with showDialog and removeDialog: 3 is the progress dialog
     * shown while fetching, 2 is the dialog that shows the result.
     */
    private static final int DIALOG_METADATA = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    private int flagsA = 0xDFFFFFFF;
    private int flagsB = 0xDFFFFFFF;

    private PlaylistManagerReceiver playlistReceiver;

    // Toggles the current time view on and off
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (statusBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                statusBlinkOn = !statusBlinkOn;
            }
        }
    });
    private boolean statusBlinkOn = false;

    /**
     * Shows the player's position on the seek bar and time label, then reposts itself every 1000
     * ms only while the service reports playing, so it stops on pause or stop.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means no position is known: the label shows "0:00" and -1
                    // is passed to setProgress.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast26913.this.seekBarUpdater, 1000L);
                    }
                } else {
                    isVerboseLogging();
                }
            }
        }
    };

    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlaybackMode preferredPlayerType = PlaybackMode.STREAM;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * The binding flag is set when bindService is called and the bound flag when the connection
     * arrives. Checking both stops a second bind while the first is pending; onStop clears both.
     */
    private boolean audioServiceBound = false;
    private boolean audioCacheBound;
    private boolean audioServiceBinding = false;
    private boolean audioCacheBinding;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * These three flags gate the ringtone, notification and alarm context actions in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * Remember which ringtone action and row are waiting for a permission answer. -1 means none,
     * and every outcome resets both.
     */
    private int pendingGroup = -1;
    private int pendingId = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;
            isVerboseLogging();

            if (playlist != null && audioService != null) {
                Playlist currentPlayerPlaylist = audioService.getPlaylist();
                // If the service holds a non-empty list that isSameAs ours, the field switches to
                // the service's own instance so index and state are shared. If it holds nothing or
                // an empty list, ours is pushed to it. A different non-empty list is left playing
                // untouched.
                if (currentPlayerPlaylist != null && currentPlayerPlaylist.size() != 0) {
                    if (playlist.isSameAs(currentPlayerPlaylist)) {
                        playlist = currentPlayerPlaylist;
                        audioService.playerType = 2;
                        // isAutoRefreshEnabled always returns true, so caching is switched on
                        // here.
                        audioService.setCacheEnabled(isAutoRefreshEnabled());
                        isAutoRefreshEnabled();
                        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlayerPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(isAutoRefreshEnabled());
                }
                isAutoRefreshEnabled();
                // With the service now known, the sync task can compare cache states against the
                // live player.
                startCacheSync();
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Rebuilds the options menu so go-to-current-track is re-evaluated against the
            // connected service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the bound flag is cleared; the audioService reference stays set until
            // onDestroy.
            audioServiceBound = false;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Points the cache service at this list's file before anything reads it, and hands it
            // to the adapter as its cache store.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            audioCacheBound = true;

            audioCacheService.setCacheFile(CACHE_FILENAME);
            isAutoRefreshEnabled();

            // Caching on the player is switched on only when the player is playing this list.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setCacheEnabled(true);
            }
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStore(audioCacheService);
            }

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // The adapter loses its cache store when the service disconnects, so rows are drawn
            // without cache data until the next connect.
            audioCacheBound = false;
            cacheStore = null;
            isAutoRefreshEnabled();
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStore((CacheStore) null);
            }
        }
    };

    private static boolean isVerboseLogging() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return false;
    }

    private static boolean isPlaylistLogging() {
        return false;
    }

    private static boolean isAutoRefreshEnabled() {
        // Constant true, so every setCacheEnabled(isAutoRefreshEnabled()) call passes true.
        return true;
    }

    /**
     * True whenever the service's playlist isSameAs ours, whether it is playing, paused or
     * stopped. prev, next and AudioServiceReceiver use it to decide if the player or the local
     * list should react.
     */
    private boolean isCurrentTrackPlaying() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            playing = playlist.isSameAs(audioService.getPlaylist());
        }
        return playing;
    }

    /**
     * Saves the first fully visible row under "listIndex", plus the player state name and current
     * index when a playlist exists. commit writes synchronously before onPause returns.
     */
    private void saveScrollState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list; 0 is stored so the
            // restore scroll stays in range.
            if (position == -1)
            {
                position = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the check passes by
     * default.
     */
    private boolean canWriteSettings() {
        boolean canModifySystem = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canModifySystem = Settings.System.canWrite(this);
        }
        return canModifySystem;
    }

    /**
     * Like setStatusText, this finds the time_current view lazily and keeps it for later calls.
     */
    private void setCurrentTimeText(String durationText) {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(durationText);
        }
    }

    /**
     * Each call executes a new CacheSyncTask; tasks are started on connects and on the cache
     * LOADED broadcast.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * False when the cache service is unbound or the uri is null or empty. Otherwise it checks
     * that the file at the service's path for that uri exists.
     */
    private boolean isCachedFilePresent(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * False for a null uri. True for any uri other than the one last recorded in lastBadHtml, so a
     * marked stream is not fetched again.
     */
    private boolean isDifferentFromLastHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Called when a fetch finishes. It clears the pending state right away, then posts the dialog
     * swap to the handler's thread: the progress dialog is removed, the fields are filled, the
     * scroll is reset to the top and the info dialog is shown. The analytics label depends on
     * whether the uri is the one marked in lastBadHtml.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_METADATA);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    if (isDifferentFromLastHtml(item.uri)) {
                        Analytics.sendGoogleEvent("Podcast", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.sendGoogleEvent("Podcast", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * The split-out track-info callbacks' first step: the fetch is over, so nothing is pending, as
     * showTrackInfo clears first.
     */
    public void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Only stores the six values; applyTrackInfo or the next onPrepareDialog moves them onto the
     * views. The parameter order is title, artist, album, year, shoutcast, description.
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
     * Pushes the track info fields to dialog 2 while it is open. Otherwise
     * showDialog(DIALOG_TRACK_INFO) fills it through onPrepareDialog.
     */
    public void applyTrackInfo() {
        if (trackInfoDialog != null && trackInfoDialog.isShowing()) {
            onPrepareDialog(DIALOG_TRACK_INFO, trackInfoDialog);
        }
    }

    /**
     * Must be true before the dialog is prepared, because onPrepareDialog skips filling while it
     * is false.
     */
    public void setShowingTrackInfo(boolean showing) {
        showingTrackInfo = showing;
    }

    /**
     * New track info always opens scrolled to the top, as in showTrackInfo.
     */
    public void prepareTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /**
     * Example: item title "Ep 4" with song title "Live Set" gives "Ep 4", two line separators,
     * then "Live Set". When the metadata is null or the TrackMetadata.empty() value, only the item
     * title is kept and the stream block is empty.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Builds five lines: online or offline from streamStatus, current and unique
            // listeners, peak, max and bitrate. A streamStatus of 0 shows as offline.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.streamStatus != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared, so onPrepareDialog hides those three rows for every
        // result set here.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * One listener serves both OK and Cancel and tells them apart by the which argument. A
     * back-press cancel goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores the pending action, then asks the user. OK opens the system write-settings screen for
     * this package with request code 50, and onActivityResult continues from there. Cancel or back
     * clears the pending action.
     */
    private void requestWriteSettingsPermission(int group, int id) {
        pendingGroup = group;
        pendingId = id;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev628627.app685498"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            default:
                                pendingGroup = -1;
                                pendingId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingGroup = -1;
                        pendingId = -1;
                    }
                }
        );
    }

    /**
     * Binds with BIND_AUTO_CREATE so the service is created if it is not running. The flags stop a
     * second bind while one is bound or pending.
     */
    private void startAudioService() {
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;

            Intent intent = new Intent("com.mivorio.dev628627.app685498.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid with an item, and
     * not a live stream. Each failure shows its own toast, and success hands the item, folder and
     * type to SetRingtoneService.
     */
    private void setAsRingtone(int contextItemIndex, int ringtoneType) {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            if (playlist != null)
            {
                AudioItem trackItem = null;
                if (playlist.isValidIndex(contextItemIndex))
                {
                    trackItem = playlist.getItem(contextItemIndex);
                }
                if (trackItem != null)
                {
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        boolean goodConnection = true;
                        TelephonyManager tMgr = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
                        // A phone type of NONE blocks only TYPE_RINGTONE; notification and alarm
                        // sounds are still set on such devices.
                        if (tMgr != null && tMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                            goodConnection = false;
                        }
                        if (goodConnection || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev628627.app685498.SetRingtoneService.AUDIO_ITEM", trackItem);
                            intent.putExtra("com.mivorio.dev628627.app685498.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev628627.app685498.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Example: title "Ep", artist "A", album "B" and a date that DateParser can read give "Ep (A,
     * B, date) uri" inside listening_to. With no title the uri is used alone, and with a null item
     * listening_to gets an empty string.
     */
    private String buildNowPlayingText(AudioItem currentTrack) {
        String text = "";
        if (currentTrack != null)
        {
            if (currentTrack.title != null && currentTrack.title.length() > 0)
            {
                text = currentTrack.title;
                boolean haveArtist = currentTrack.artist != null && currentTrack.artist.length() > 0;
                boolean haveAlbum = currentTrack.album != null && currentTrack.album.length() > 0;
                // A date that DateParser cannot read counts as absent, so no empty comma or date
                // is added.
                boolean haveYear = currentTrack.date != null && currentTrack.date.length() > 0 && DateParser.parse(currentTrack.date) != null;

                if (haveArtist || haveAlbum || haveYear) {
                    text += " (";
                    if (haveArtist) {
                        text += currentTrack.artist;

                        if (haveAlbum) {
                            text += ", " + currentTrack.album;
                        }
                        if (haveYear) {
                            text += ", " + DateUtils.formatDateTime(this, DateParser.parse(currentTrack.date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (haveAlbum) {
                            text += currentTrack.album;

                            if (haveYear) {
                                text += ", " + DateUtils.formatDateTime(this, DateParser.parse(currentTrack.date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else {
                            if (haveYear) {
                                text += DateUtils.formatDateTime(this, DateParser.parse(currentTrack.date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    text += ")";
                }
                if (text.length() > 0) {
                    text += " ";
                }
                text += currentTrack.uri;
            }
            else
            {
                if (currentTrack.uri != null && currentTrack.uri.length() > 0)
                {
                    text = currentTrack.uri;
                }
            }
        }
        else
        {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the pending action. Without the storage grant it shows a rationale dialog when the
     * system asks for one, then requests the permission using the group as request code. With the
     * grant it runs the action at once and clears pending.
     */
    private void requestWritePermission(int group, final int id) {
        pendingGroup = group;
        pendingId = id;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case Dialog.BUTTON_POSITIVE:
                                        // Uses pendingGroup, not the group argument, because the
                                        // dialog answer arrives later.
                                        ActivityCompat.requestPermissions(Podcast26913.this, new
                                                String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingGroup);
                                        break;
                                    default:
                                        pendingGroup = -1;
                                        pendingId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGroup = -1;
                                pendingId = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new
                        String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, group);
            }
        }
        else {
            switch (group) {
                case CONTEXT_GROUP_SET_TO_RINGTONE:
                    setAsRingtone(id, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_GROUP_SET_TO_NOTIFICATION:
                    setAsRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_GROUP_SET_TO_ALARM:
                    setAsRingtone(id, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingGroup = -1;
            pendingId = -1;
        }
    }

    private void syncPlaylistToService(Playlist savedPlaylist)
    {
        if (audioService != null && savedPlaylist != null)
        {
            Playlist currentPlayerPlaylist = audioService.getPlaylist();
            if (currentPlayerPlaylist != null)
            {
                // If the service's list equals the current field, the index is already shared and
                // no search is needed; only the state copy below runs.
                if (!currentPlayerPlaylist.equals(playlist)) {
                    if (!currentPlayerPlaylist.isSameAs(savedPlaylist)) {
                        return;
                    }

                    int index = currentPlayerPlaylist.getCurrentIndex();
                    // The service's list matches by content but is a different object, so its
                    // current index may not point at the item actually playing in the newly loaded
                    // list. If it is -1 or the loaded list's item there disagrees with the service's
                    // current item, the index is recomputed against the newly loaded list.
                    if (index == -1 || !AudioItem.areSame(savedPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            // Search by item first, then by uri. Example: the service is at index
                            // 3, but item 3 of the loaded list differs because an episode was
                            // added at the top; indexOf finds the playing episode at 4, which
                            // becomes current.
                            index = savedPlaylist.indexOf(trackItem);
                            if (index == -1)
                            {
                                index = savedPlaylist.indexOfUri(trackItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if (savedPlaylist.isValidIndex(index)) {
                        savedPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied whenever the service holds a playlist, so
                // menus built from playlist.state reflect the player.
                savedPlaylist.state = audioService.getState();
            }
            // Reached when the service has no list, or when it has one whose content matches, so
            // the newly loaded instance becomes the one the service uses.
            audioService.setPlaylist(savedPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Sets the current index on our list, then starts the player through its play action with the
     * row index. It needs both the adapter row and a service reference, otherwise nothing plays.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        AudioItem currentPlayItem = null;
        if (adapter != null)
        {
            currentPlayItem = (AudioItem) adapter.getItem(index);
        }
        if (currentPlayItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", index);
                if (audioCacheService != null) {
                    // The cache service's stored count for the uri is sent as SEEK_TO when it is 0
                    // or more. A negative value sends no seek, so the player uses its own start.
                    int seekTo = audioCacheService.getCount(currentPlayItem.uri);
                    if (seekTo >= 0)
                        intent.putExtra("com.mivorio.dev628627.app685498.extra.SEEK_TO", seekTo);
                }
                startService(intent);
                // Dropping the cached title view makes the next setStatusText look the view up
                // again.
                trackTitleView = null;

                // The play intent is reused as the bind intent, so the service is bound even if
                // the earlier bind from onStart has not connected.
                if (!audioServiceBound) {
                    audioServiceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    private MenuItem refreshMenuItem;

    /**
     * Expands the refresh item's action view, or, before the menu exists, sets
     * startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred request, so a stop that arrives before the menu is built cancels
     * the pending start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void savePlaylist() {
        // The playlist object goes to the manager through its static loaded-playlist slot, not the
        // intent; only the filename travels as an extra.
        Intent intent = new Intent(ACTION_SAVE_PLAYLIST, null, this, Podcast26913_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast26913_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxAge travels as a long extra, so the int constant passed in is widened without loss.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, this, Podcast26913_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist() {
        // The base playlist built here has the same id, modes and detail class as the synchronous
        // path, but no tracks from resources. The resource ids travel as extras, and
        // SAVE_AFTER_EXPANDING lets the manager save once it finishes.
        Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null, getApplicationContext(), Podcast26913_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast26913/podcast_playlist_685498_628627_26913";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev628627.app685498.Podcast26913_Episode";
        Podcast26913_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast26913_track_files);
        intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast26913_track_titles);
        intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast26913_track_descriptions);
        intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast26913_track_types);
        intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    /**
     * The first call creates the adapter with this activity as all three listeners. Later calls
     * swap in the new playlist and cache store. Then the saved "listIndex" row is restored,
     * defaulting to 0.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                EpisodeAdapter adapter = new EpisodeAdapter(this, this, this, playlist, audioCacheService,
                        R.layout.podcast_list_row_podcast26913);
                recyclerView.setAdapter(adapter);
            } else {
                EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setCacheStore(audioCacheService);
                    }
                }
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int index = settings.getInt("listIndex", 0);

                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                // A pending refresh starts track 0 only when the player is stopped, or paused on a
                // different list; a paused matching list is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Each loaded or expanded list starts with repeat OFF, whatever repeat mode was chosen before.
     */
    private static Playlist.RepeatMode repeatModeForLoad() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Changes only the local playlist; the service picks up the mode through the shared instance
     * or the next setPlaylist.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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
     * Precedence is the playlist's mode, then the service's, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Updates the service and the playlist, then stores the mode name under REPEAT_MODE in the
     * SoundBoardActivity preference file. mode.name() needs a non-null mode, and every caller
     * passes a constant.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences soundBoardPreferences = getSharedPreferences("com.mivorio.dev628627.app685498.SoundBoardActivity", MODE_PRIVATE);
        if (soundBoardPreferences != null) {
            SharedPreferences.Editor editor = soundBoardPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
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

    private static String eventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on each start so a change made in PodcastPreferences applies when returning.
        preferredPlayerType = PodcastPreferences.getDefaultPlayMode(this);
        startAudioService();

        // Like startAudioService, the two flags keep a pending or live bind from being repeated.
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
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

        if (audioReceiver == null) {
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app685498.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev628627.app685498.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerAppReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app685498.Podcast26913.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev628627.app685498.Podcast26913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev628627.app685498.Podcast26913.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev628627.app685498.Podcast26913.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev628627.app685498.Podcast26913.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding, so a save does not
        // race the running request.
        if (playlistExpandable && !Podcast26913_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceBound)
        {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStore((CacheStore) null);
        }
        if (audioCacheBound)
        {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
        }

        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next lookups find the views again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists re-sync. An EXPANDED status triggers another expand, SAVED reloads
        // with the 24-hour max age, and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast26913_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_AGE_24_HOURS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int secondaryColor) {
        // -1 means no swatch colour, so the previous colour is kept.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels any running track-info fetch so its callback no longer reaches this instance,
        // and drops the service reference that the disconnect callback leaves set.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handle result from a WRITE_SETTINGS permission request
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingGroup != -1 && pendingId != -1) {
                    requestWritePermission(pendingGroup, pendingId);
                }
            } else {
                pendingGroup = -1;
                pendingId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_GROUP_SET_TO_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case CONTEXT_GROUP_SET_TO_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case CONTEXT_GROUP_SET_TO_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }

        }
        pendingGroup = -1;
        pendingId = -1;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_METADATA:
            {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next request creates a fresh one. Without a running task the
                        // cancel changes nothing.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_METADATA);
                        }
                    }
                });

                break;
            }

            case DIALOG_TRACK_INFO:
            {
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // OK and cancel both clear the flag, so onPrepareDialog stops filling
                            // and a later recreation does not treat the dialog as open.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                trackInfoDialog = dialog;

                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }

        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View heading, line;
                    // show track info
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title falls back to track_has_no_title, so the title
                        // row is never blank.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Each optional section is shown with its heading and separator only when its
                    // text is non-empty; otherwise all three views are GONE. The same pattern
                    // repeats for album, year, stream info and description.
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out;
                                // ScrollView clamps scrollTo to its content size, and an earlier
                                // call would land at the top.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case DIALOG_METADATA:
            {
                // Three paths: live streams use StreamInfoTask, assets use MetadataLoader on a
                // file descriptor, and other items use StreamTrackInfoTask. Each path keeps the
                // task in trackInfoTask so it can be cancelled.
                final AudioItem item = pendingTrackItem;
                if (item != null)
                {
                    if (item.type.isLiveStream()) {
                        // A live stream whose uri is the one marked in lastBadHtml skips the
                        // network fetch and shows empty metadata straight away.
                        if (isDifferentFromLastHtml(item.uri)) {
                            pendingTrackItem = item;
                            // A failed status page marks this stream URI in lastBadHtml (see
                            // TrackInfoResultListener), so the next request for it skips the fetch.
                            StreamInfoTask shoutcastTask = new StreamInfoTask(new TrackInfoResultListener(this, item));
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        if (item.isAsset()) {
                            MetadataLoader assetTask = new MetadataLoader(new TrackInfoMetadataCallback(this, item));
                            trackInfoTask = assetTask;
                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3";
                                // a null or empty folder uses the uri alone.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoErrorRunnable(this, item));
                                }
                            }
                        } else {
                            StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(new TrackInfoMetadataCallback(this, item));
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // Reached when the dialog is shown with no pending item, for example when a
                    // recreation restores the dialog but no item was saved.
                    if (handler != null) {
                        handler.post(new UnableToGetTrackInfoRunnable(this));
                    }
                    // A metadata dialog shown with no pending item is removed with a toast and
                    // logged as an error.
                    Analytics.sendGoogleEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }

    }

    @Override
    public void onCreateEpisodeContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                boolean currentlyPlaying = false;
                // The first branch covers remote items that are not downloaded; the second covers
                // local files and downloaded copies.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !audioCacheService.isDownloaded(audioItem.uri)) {
                    if (showDownloadOptions) {
                        boolean canDownload = false;
                        if (audioCacheService != null) {
                            CacheItem.CacheState downloadState = audioCacheService.getType(audioItem.uri);
                            // Download is offered unless the item is QUEUED, DOWNLOADING,
                            // DOWNLOADED or PLAYING. Download-and-play is also hidden while
                            // STREAMING. Example: a STREAMING item gets only plain download, and
                            // no stream entry.
                            canDownload = downloadState != CacheItem.CacheState.QUEUED && downloadState != CacheItem.CacheState.DOWNLOADING &&
                                    downloadState != CacheItem.CacheState.DOWNLOADED && downloadState != CacheItem.CacheState.PLAYING;
                        }
                        if (canDownload) {
                            if (audioCacheService.getType(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(CONTEXT_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CONTEXT_GROUP_JUST_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    boolean downloading = audioCacheService != null && audioCacheService.getType(audioItem.uri) == CacheItem.CacheState.DOWNLOADING;
                    if (downloading) {
                        menu.add(CONTEXT_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    boolean canStream = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState cacheState = audioCacheService.getType(audioItem.uri);
                        canStream = cacheState != CacheItem.CacheState.STREAMING && cacheState != CacheItem.CacheState.DOWNLOADING &&
                                cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING;
                    }
                    if (canStream) {
                        menu.add(CONTEXT_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }
                    // Counts as current only when the service's list isSameAs ours and this row is
                    // that list's current index.
                    currentlyPlaying = audioService != null && playlist.isSameAs(audioService.getPlaylist());
                    if (currentlyPlaying && playlist.isCurrent(position)) {
                        currentlyPlaying = true;
                    } else {
                        currentlyPlaying = false;
                    }
                    if (currentlyPlaying && audioService.isPlaying()) {
                        menu.add(CONTEXT_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (currentlyPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CONTEXT_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                        // Rewind appears only when the player has a position above 0.
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_GROUP_REWIND_TO_START, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // For rows that are not current, rewind appears when the cache service's
                        // stored count for the uri is above 0.
                        if (audioCacheService.getCount(audioItem.uri) > 0) {
                            menu.add(CONTEXT_GROUP_REWIND_TO_START, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    currentlyPlaying = audioService != null && playlist.isSameAs(audioService.getPlaylist());
                    if (currentlyPlaying && playlist.isCurrent(position)) {
                        currentlyPlaying = true;
                    } else {
                        currentlyPlaying = false;
                    }
                    // Uses the state stored on the playlist, copied from the service in
                    // syncPlaylistToService, instead of asking the service directly.
                    AudioService.PlaybackState playbackState = playlist.state;
                    // Play is offered for every row except the current row while it is playing.
                    if (!currentlyPlaying || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(CONTEXT_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                    }
                    if (currentlyPlaying) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(CONTEXT_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(CONTEXT_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_GROUP_REWIND_TO_START, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getCount(audioItem.uri) > 0) {
                            menu.add(CONTEXT_GROUP_REWIND_TO_START, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    if (audioItem != null && audioCacheService.isDownloaded(audioItem.uri)) {
                        menu.add(CONTEXT_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled) {
                menu.add(CONTEXT_GROUP_SHARE_THIS_TRACK, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onEpisodeClick(int i) {
        if (i >= 0)
        {
            Intent intent = new Intent(this, Podcast26913_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // reuse existing parent to deliver intent
            intent.putExtra(EXTRA_TRACK_INDEX, i);
            Podcast26913_PlaylistManager.setLoadedPlaylist(playlist);
            AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
        }

    }

    @Override
    public void onClick(View v) {
        Intent intent;
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                // Play pushes our list to the service and starts at its current index, or at 0
                // when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.sendEvent("Podcast", "Play", "Podcast26913");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service is playing this list, prev and next go to the player. Otherwise
                // only the local cursor moves and the rows are redrawn, without starting playback.
                if (isCurrentTrackPlaying()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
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
                if (isCurrentTrackPlaying()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
                String message;
                Playlist.ShuffleMode mode;
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new mode.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(mode, message);
            } else if (viewId == R.id.indicator_repeat) {
                // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. With no playlist
                // the cycle starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev628627.app685498.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev628627.app685498.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist-manager results. LOADED and EXPANDED adopt the delivered list, NOT_LOADED
     * falls back to expanding from resources, and ERROR_EXPANDING only stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev628627.app685498.Podcast26913.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's list with
                // the old playlist: true when the service has no list or is on the previous
                // version.
                boolean playingSavedPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = repeatModeForLoad();
                // Shuffle is read before replacement, so the old list's mode carries over; repeat
                // is reset to OFF.
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist savedPlaylist = Podcast26913_PlaylistManager.getLoadedPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistToService(playlist);
                    refreshAdapter();
                    // Writes the loaded list back through the manager so the saved copy follows
                    // the service-synced index and state.
                    savePlaylist();
                    if (playingSavedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isPlaylistLogging();
                    isVerboseLogging();
                    isAutoRefreshEnabled();
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev628627.app685498.Podcast26913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old saved copy leads to a full expand, which starts the
                // spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev628627.app685498.Podcast26913.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev628627.app685498.Podcast26913.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingSavedPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = repeatModeForLoad();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist savedPlaylist = Podcast26913_PlaylistManager.getLoadedPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The expand path does not call savePlaylist, because SAVE_AFTER_EXPANDING
                    // already asks the manager to save.
                    syncPlaylistToService(playlist);
                    refreshAdapter();
                    if (playingSavedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isAutoRefreshEnabled();
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev628627.app685498.Podcast26913.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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
     * Reacts to cache service broadcasts: status changes redraw the rows, finished downloads may
     * start playback, deletions toast, a reload of this list's cache file resyncs, and errors
     * toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoRefreshEnabled();
            String action = intent.getAction();
            if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev628627.app685498.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // The download is matched to a row by uri; a uri not in this playlist starts
                    // nothing.
                    int index = playlist != null ? playlist.indexOfUri(uri) : -1;
                    if (index != -1) {
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", false);
                        if (autoPlay) {

                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setCacheEnabled(isAutoRefreshEnabled());
                            }

                            // Playback starts through an explicit PLAY intent with the row index,
                            // so it works even before the service is bound; startAudioService then
                            // binds if needed.
                            Intent playIntent = new Intent("com.mivorio.dev628627.app685498.audio.action.PLAY", null, Podcast26913.this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);
                            startService(playIntent);
                            startAudioService();
                        }
                    }
                }
            } else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // The deleted-file toast is shown only for uris that belong to this playlist.
                    if (playlist != null && playlist.indexOfUri(uri) != -1) {
                        Toast.makeText(Podcast26913.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FILENAME");
                // Other lists' cache files are ignored; only this activity's file restarts the
                // sync and redraws.
                if (filename != null && filename.equals(CACHE_FILENAME)) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast26913.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is on this list. POSITION_CHANGED moves the
     * seek bar and time label, STATE_CHANGED redraws the rows, and ERROR shows the message as
     * status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentTrackPlaying()) {
                if ("com.mivorio.dev628627.app685498.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.mivorio.dev628627.app685498.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.mivorio.dev628627.app685498.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    isNowPlayingTextEnabled();

                } else if ("com.mivorio.dev628627.app685498.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing SEEK_POSITION extra reads as 0.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev628627.app685498.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    } else {
                        isVerboseLogging();
                    }

                } else if ("com.mivorio.dev628627.app685498.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.mivorio.dev628627.app685498.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Runs off the main thread and reconciles the cache service's per-uri records with the files
     * on storage and the live player. It returns whether anything changed so onPostExecute redraws
     * only then.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                AudioItem currentTrackItem;
                boolean externalStorageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean externalStorageWriteable = StorageUtils.isWritable();

                if (audioService != null) {
                    boolean playingList = playlist.isSameAs(audioService.getPlaylist());
                    if (playingList) {
                        // When the player is on another list, an empty AudioItem stands in as the
                        // current item, so itemIsCurrent is tested against that placeholder.
                        currentTrackItem = audioService.getCurrentItem();
                    } else {
                        currentTrackItem = AudioItem.empty();
                    }

                    int len = playlist.size();
                    // The size is read once, and isCancelled is checked before each item, so a
                    // cancel from onStop stops the loop between items.
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem trackItem = playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean itemIsCurrent = trackItem.matches(currentTrackItem);

                            if (audioCacheService.hasKey(uri)) {
                                CacheItem item = audioCacheService.getItem(uri);
                                // Drop downloads whose file is no longer reachable
                                if (item.downloaded && !(externalStorageAvailable && isCachedFilePresent(uri))) {
                                    audioCacheService.putBoolean(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // A QUEUED download is restarted only when storage is writable and
                                // the item is remote and not live.
                                if (externalStorageWriteable && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isRemote() && !trackItem.type.isLiveStream())
                                    {
                                        audioCacheService.startDownload(trackItem.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record on any row other than the
                                    // player's current item is reset to STOPPED, so at most that
                                    // one row keeps a playing state.
                                    if (!playingList || !itemIsCurrent) {
                                        audioCacheService.putType(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current row's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped player leaves the
                            // record as it was.
                            if (playingList && itemIsCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.putType(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        audioCacheService.putType(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.putType(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no player connected only the downloaded-file check runs; play states
                    // are left alone.
                    int len = playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem trackItem = playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (audioCacheService.hasKey(uri) && audioCacheService.getItem(uri).downloaded
                                    && !(externalStorageAvailable && isCachedFilePresent(uri))) {
                                audioCacheService.putBoolean(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                boolean needToInitializeThings = playlist != null && audioCacheService == null;
                if (needToInitializeThings) {
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (recyclerView != null) {
                    // update button states in list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
