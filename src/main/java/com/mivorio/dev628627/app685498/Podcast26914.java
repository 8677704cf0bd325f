/*
 * Shows one podcast's episodes in a RecyclerView and ties the list to a playback service and a
 * download cache service, keeping rows, cache states and playback in step through bound
 * connections and broadcasts. On create, the playlist is either built directly from resource
 * arrays or requested from the playlist manager service, whose PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED broadcast installs it, syncs it with the playback service and refreshes the
 * adapter. onStart binds both services and registers four receivers, and onStop unbinds and
 * unregisters them in a fixed order. Button clicks and context menu choices become intents or
 * direct calls on the services. Track info moves through dialog 3, which starts a fetch, and
 * dialog 2, which shows the result, while ringtone requests pass through write-settings and
 * storage permission steps that keep the request in pendingRequestCode and pendingItemId.
 */
package com.mivorio.dev628627.app685498;

import android.Manifest;
import android.app.Activity;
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
 * Serves as its own click listener for the transport buttons and as the adapter's episode click
 * and context menu listener, so every user action on the list and controls arrives at methods of
 * this activity.
 */
public class Podcast26914 extends MivorioActivity implements View.OnClickListener, EpisodeAdapter.EpisodeClickListener, EpisodeAdapter.ContextMenuListener {

    /**
     * Static, so it is shared by every instance; when false, the Download and Download-and-Play
     * entries are left out of the context menu for items that could be downloaded.
     */
    private static boolean downloadOptionsEnabled = true;
    /**
     * Shared by all instances and used only by isParentReachable with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * These track info fields hold the text of dialog 2: showTrackInfo fills them,
     * onSaveInstanceState saves them, onCreate restores them and onPrepareDialog copies them into
     * the views. showTrackInfo sets artist, album and year to empty strings, so those rows stay
     * hidden unless restored state holds other text.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose track info is being fetched. It is set before showDialog(3) and read by
     * onPrepareDialog; it is saved as a parcelable, and when it is non-null on recreation onCreate
     * loads the playlist with a maximum age of 0.
     */
    AudioItem pendingAudioItem;
    /**
     * The running track info fetch, or null. It is cancelled when the progress dialog is cancelled
     * and in onDestroy, and cleared when results arrive through showTrackInfo.
     */
    TrackInfoTask infoTask;
    /**
     * The stream uri that isNewHtml rejects; volatile so a write from one thread is seen by reads
     * on another. It travels through the saved instance state bundle.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be open; the dialog's OK button and cancel clear it.
     * onPrepareDialog fills the views only while it is set, and a restored true value makes
     * onCreate load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track info ScrollView, read from the live view in
     * onSaveInstanceState and reapplied by onPrepareDialog after layout; showTrackInfo resets it
     * to 0.
     */
    int trackInfoScrollY;
    /**
     * True when the playlist comes from the playlist manager service; it decides whether onStop
     * saves the list and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next audio service connection or refreshList starts playback at track 0;
     * onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingConfig;
    /**
     * -1 means no value yet; onCreate fills it from AppInfo.getAppId and share text passes it to
     * AppInfo.getAppName.
     */
    int themeColor = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null when the menu was not created yet or the refresh entry was
     * removed; the progress helpers fall back to startProgressWhenReady when it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made before the options menu existed, so onCreateOptionsMenu can
     * expand the refresh item once it is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh entry stays in the options menu; set when the playlist is expandable and
     * kept across recreation.
     */
    private boolean needRefreshAction;
    /**
     * The playlist shown in the list. It may be replaced by the service's own instance when both
     * describe the same list, so index and state changes are then shared with the service.
     */
    private Playlist currentPlaylist;
    private CacheStore cacheSource;
    /**
     * -1 in both means no ringtone request is waiting; together they keep the request code and
     * list position while the rationale dialog, the settings screen or the system permission
     * dialog is showing.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * Set when the audio service connects; many methods test it for null before handing the
     * playlist over or building intents from its action strings.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Read from preferences on every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * One toast is created lazily and reused, so repeated shuffle or repeat changes update a
     * single toast's text rather than creating a new toast each time.
     */
    private Toast toast = null;
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * The Pending flags stop a second bindService between the bind call and onServiceConnected;
     * onStop resets both pairs so the next onStart binds again.
     */
    private boolean cacheBound;
    private boolean cacheBindPending;
    private int seekPositionUnset = 0xdfffffff;
    private int durationUnset = 0xdfffffff;
    private boolean audioBound = false;
    private boolean audioBindPending = false;
    /**
     * These flags gate the context menu groups 1, 2 and 3 and the share group 4 in
     * onContextItemSelected; shareAllowed also decides whether the share entry is added to the
     * menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share entry is pinned to the toolbar or removed.
     */
    private boolean shareMenuVisible = true;
    /**
     * Visibility the blinker applies on its next run; it flips after each run.
     */
    private boolean blinkVisible = false;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created when the activity object is constructed, which the framework does on the main
     * thread, so runnables posted here touch views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * The most recently started cache sync; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated layout of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState can
     * read its scroll position.
     */
    private View trackInfoView;
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    // Constants
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    /**
     * Keys for the saved instance state bundle, written in onSaveInstanceState and read back in
     * onCreate; renaming one loses any state saved under the old name.
     */
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    /**
     * Extra key under which setAsSound passes the sound type to SetRingtoneService.
     */
    private static final String RINGTONE_TYPE_EXTRA =
            "com.mivorio.dev628627.app685498.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Sound type codes passed to setAsSound and mapped to names by getSoundTypeName, which throws
     * for any other value.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;
    /**
     * Request code for the write-settings screen; onActivityResult continues the ringtone flow
     * only for this code.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Permission request codes; they equal the context menu groups 1, 2 and 3, which
     * onContextItemSelected passes straight through as the request code.
     */
    private static final int REQUEST_CODE_READ_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_CODE_READ_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_READ_EXTERNAL_STORAGE_ALARM = 3;

    /**
     * Each run toggles the current time label between visible and invisible; nothing toggles while
     * the label has not been looked up yet.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // When blinkVisible is true the label is shown and the flag flips to false, so the
                // following run hides it.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Keeps the seek bar in step with playback while the service is playing
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            // Reads the position from the bound service and shows it on the seek bar and the time
            // label; nothing happens without a service or a seek bar.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 from getPosition means no position, and the label then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reschedules itself every 1000 ms only while the service is playing; once
                    // playback stops the chain ends and something must post the runnable again to
                    // restart it.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text as the title, an optional parenthesised list of artist, album and
     * formatted date, then a space and the uri. For example, title "Ep 1", artist "Ann", no album
     * and a parseable date give "Ep 1 (Ann, <date>) <uri>". With an empty title only the uri is
     * used, and with a null item the text is empty; in every case the result passes through the
     * listening_to string resource, so it is never returned bare.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                nowPlaying = title;
                String author = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.date;
                boolean hasAuthor = ((author != null) && (author.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                // A date counts only when DateParser.parse accepts it; a string it rejects is left
                // out rather than printed raw, and parse is called again at each formatting point
                // below.
                boolean hasYear = ((year != null) && (year.length() > 0) && (DateParser.parse(year) != null));
                if (hasAuthor || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasAuthor) {
                        nowPlaying += author;
                        if (hasAlbum) {
                            nowPlaying += (", " + album);
                        }
                        if (hasYear) {
                            // The date is formatted by DateUtils.formatDateTime with the flags
                            // value given here, the same in all three branches.
                            nowPlaying += (", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(year).getTime(), 524304));
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += (", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(year).getTime(), 524304));
                        }
                    } else if (hasYear) {
                        nowPlaying += DateUtils.formatDateTime(this,
                                DateParser.parse(year).getTime(), 524304);
                    }
                    nowPlaying += ")";
                }
                // nowPlaying already holds the non-empty title at this point, so a space always
                // separates the title part from the uri.
                if (nowPlaying.length() > 0) {
                    nowPlaying += " ";
                }
                nowPlaying += audioItem.uri;
            } else if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                nowPlaying = audioItem.uri;
            }
        }
        // The built text is inserted into the listening_to format string.
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * Ensures storage permission before setting a track as a sound. With the permission granted it
     * maps request code 1, 2 or 3 to sound type 1, 2 or 4 and calls setAsSound at once; otherwise
     * it shows a rationale or asks directly, and the result arrives in onRequestPermissionsResult
     * under the same request code.
     */
    private void ensureStorageAndSave(int requestCode, int itemId) {
        // Stored first because the dialog listeners and onRequestPermissionsResult read these
        // fields, not the method's arguments.
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The platform reports true here after the user has denied the permission before, so
            // an explanation is shown first and the system dialog is asked for only if the user
            // confirms.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Building the RationaleDialog for requesting permissions
                String rationale = getString(R.string.file_save_permission_request);
                // showRationaleDialog attaches this listener to both buttons, so the switch tells
                // them apart: the positive button requests the permission with the stored code,
                // and the negative button falls to the default branch and clears the pending
                // request.
                DialogInterface.OnClickListener onPositiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Trigger proper permission dialog
                                ActivityCompat.requestPermissions(Podcast26914.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };
                // Back or a touch outside the dialog also drops the pending request, so a later
                // permission result cannot act on it.
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                };
                showRationaleDialog(rationale, onPositiveListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            // Returns before saving; the sound is set only later, in onRequestPermissionsResult,
            // once the grant arrives.
            return;
        }
        // Permission is already available, so it is safe to save
        switch (requestCode) {
            case REQUEST_CODE_READ_EXTERNAL_STORAGE_RINGTONE:
                setAsSound(itemId, RINGTONE_TYPE_RINGTONE);
                break;
            case REQUEST_CODE_READ_EXTERNAL_STORAGE_NOTIFICATION:
                setAsSound(itemId, RINGTONE_TYPE_NOTIFICATION);
                break;
            case REQUEST_CODE_READ_EXTERNAL_STORAGE_ALARM:
                setAsSound(itemId, RINGTONE_TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after use so a later callback cannot repeat this save.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Asks the playlist manager service to load the playlist from its JSON file, passing the
     * maximum age as an extra; onCreate passes 0 while track info was in progress and 86400000 ms,
     * one day, otherwise. The outcome returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * second triggers expandPlaylist.
     */
    private void loadPlaylist(long millisecondsOldest) {
        Intent serviceIntent = new Intent("com.mivorio.dev628627.app685498.Podcast26914.PlaylistManager.action.LOAD", null,
                Podcast26914.this, Podcast26914_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME", "Podcast26914_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecondsOldest);
        startService(serviceIntent);
    }

    /**
     * Receives fetched metadata for an item and shows dialog 2. It clears the fetch state at once,
     * then does all field and dialog work in a runnable posted to the handler, so it runs on the
     * thread that created the activity whatever thread delivers the result.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismisses and discards the managed progress dialog, so the next
                    // showDialog(3) creates a new one.
                    removeDialog(3);
                    String separator = System.getProperty("line.separator");
                    // Both null and the reference returned by TrackMetadata.empty() take the plain
                    // path, which shows only the item title and no station block.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String icyMetadata = metadata.getSongTitle();
                        // With a song title in the stream metadata, the title becomes the item
                        // title, two line separators, then that song title.
                        if (icyMetadata.length() > 0) {
                            trackTitle = item.title + separator + separator + icyMetadata;
                        } else {
                            trackTitle = item.title;
                        }
                        String statusString = "";
                        // A non-zero stream status selects the online text; the station block then
                        // lists listener counts, peak, maximum and bitrate on five lines.
                        if (metadata.streamStatus != 0) {
                            statusString = getString(R.string.metadata_status_online);
                        } else {
                            statusString = getString(R.string.metadata_status_offline);
                        }
                        trackShoutcast = statusString + separator +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // Artist, album and year are emptied, so onPrepareDialog hides those three
                    // sections for a fresh fetch.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // A newly shown result starts at the top of its scroll view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The first showDialog(2) creates the dialog through onCreateDialog; every
                    // call then runs onPrepareDialog, which copies the fields set above into the
                    // views.
                    showDialog(2);
                    // The analytics label records whether the item's uri differed from
                    // lastBadHtml.
                    if (isNewHtml(item.uri)) {
                        Analytics.sendGoogleEvent("Podcast", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.sendGoogleEvent("Podcast", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Ends a track info fetch, as showTrackInfo does first.
     */
    void clearTrackInfoDialog() {
        // Clearing infoTask also makes the progress dialog's cancel listener do nothing, since it
        // acts only when infoTask is non-null.
        infoTask = null;
        pendingAudioItem = null;
    }

    /**
     * Nothing to push here: showDialog(2) runs onPrepareDialog, which puts the track info fields
     * into the dialog's views.
     */
    void prepareTrackInfoDialog() {
    }

    /**
     * A newly opened dialog starts at the top, as in showTrackInfo.
     */
    void hideTrackInfoLoading() {
        trackInfoScrollY = 0;
    }

    /**
     * Returns false for a null uri or one equal to lastBadHtml. For example, uri "a" with
     * lastBadHtml null gives true, and uri "a" with lastBadHtml "a" gives false.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Applies a repeat mode to the service, whichever playlist it holds, and to the current
     * playlist, saves the mode's name under REPEAT_MODE in a private preferences file, then shows
     * the message in the reused toast when one is given. Menu choices pass null and show no toast,
     * while the repeat button passes text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev628627.app685498.SoundBoardActivity",
                Activity.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously and returns only when the write has finished.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0) &&
                (message != null) && (message.length() > 0)) {
            // The toast is created once with empty text and reused afterwards.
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
     * Changes the shuffle mode on the service's playlist only when it describes the current
     * playlist, unlike setRepeatMode, and does not store it in preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The service is non-null here because isPlayingCurrentPlaylist checks it first.
        if (isPlayingCurrentPlaylist()) {
            audioService.getPlaylist().shuffleMode = mode;
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
        }
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Handles broadcasts from the cache service: status changes redraw the rows, finished
     * downloads may start playback, deletions and errors show toasts, and a load of this
     * activity's cache file starts a cache sync.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // The recycler view is set in onCreate, before onStart registers this receiver, so
                // it is non-null here.
                RecyclerView.Adapter cacheAdapter = recyclerView.getAdapter();
                if (cacheAdapter != null) {
                    cacheAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev628627.app685498.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Both a finished download and an already cached file are handled alike: the uri
                // is looked up in the current playlist.
                String uri = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    int itemIndex = ((currentPlaylist != null) ?
                            currentPlaylist.indexOfUri(uri) : -1);
                    // -1 means no playlist or an item from another list, so only this list's items
                    // start playing, and only when the AUTOPLAY extra is true, as the
                    // download-and-play fallback intent sets it.
                    if ((itemIndex != -1) &&
                            intent.getBooleanExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", false)) {
                        if (audioService != null) {
                            // The playlist is given to a connected service before the play intent,
                            // so the index in the intent refers to this list.
                            audioService.setPlaylist(currentPlaylist);
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                        }
                        Intent serviceIntent = new Intent("com.mivorio.dev628627.app685498.audio.action.PLAY", null,
                                Podcast26914.this, AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", itemIndex);
                        serviceIntent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);
                        startService(serviceIntent);
                        // Binds if needed; it does nothing when already bound or while a bind is
                        // pending.
                        startAndBindAudioService();
                    }
                }
            } else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    int itemIndex = ((currentPlaylist != null) ?
                            currentPlaylist.indexOfUri(uri) : -1);
                    // The deletion toast is shown only for items of the current list.
                    if (itemIndex != -1) {
                        Toast.makeText(Podcast26914.this, R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FILENAME");
                // Only the load of this activity's cache file, the same name set on the service
                // when it connects, triggers a sync and a redraw.
                if ((fileName != null) && fileName.equals("Podcast26914_cache.dat")) {
                    cacheTask = new CacheSyncTask();
                    if (cacheTask != null) {
                        cacheTask.execute();
                    }
                    RecyclerView.Adapter cacheAdapter = recyclerView.getAdapter();
                    if (cacheAdapter != null) {
                        cacheAdapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do for a cancelled download
            } else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.ERROR_MESSAGE");
                if ((error != null) && (error.length() > 0)) {
                    Toast.makeText(Podcast26914.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * When the cache service connects, it is told which cache file to use, playback caching is
     * switched on if the playback service plays this list, the adapter receives the cache store
     * and a sync task reconciles cache entries with files and playback state.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and its serviceRef read, so the service must
            // return that binder type; another type would throw ClassCastException here.
            AudioCacheService countingService =
                    (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheService = countingService;
            cacheBound = true;
            // Set before the sync task below is started, which queries this service by uri.
            audioCacheService.setCacheFile("Podcast26914_cache.dat");
            if ((audioService != null) && (currentPlaylist != null) &&
                    (currentPlaylist.isSameAs(audioService.getPlaylist()))) {
                audioService.setCacheEnabled(true);
            }
            // The adapter may still be null if refreshList has not run; it then gets the cache
            // store when refreshList creates it.
            EpisodeAdapter cacheAdapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (cacheAdapter != null) {
                cacheAdapter.setCacheStore(audioCacheService);
            }
            cacheTask = new CacheSyncTask();
            if (cacheTask != null) {
                cacheTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Called when the service's process goes away, not on unbindService; the adapter loses
            // its cache store so rows stop querying it.
            cacheBound = false;
            cacheSource = null;
            EpisodeAdapter cacheAdapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (cacheAdapter != null) {
                cacheAdapter.setCacheStore((CacheStore) null);
            }
        }
    };

    /**
     * On connect the service and activity agree on one playlist: an empty service receives the
     * current playlist, and a service already holding the same list lends its instance to the
     * activity and adapter.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            AudioService playerService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            audioService = playerService;
            audioBound = true;
            // Set local playlist to be the playlist in the audio service if compatible.
            // Service takes priority over activity for playlists.
            if ((currentPlaylist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one receives the current playlist with
                // player type 2 and caching on.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // Service has no playlist (or no items), so put current playlist on the service
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                } else if (currentPlaylist.isSameAs(servicePlaylist)) {
                    currentPlaylist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    EpisodeAdapter mediaAdapter = (EpisodeAdapter) recyclerView.getAdapter();
                    if (mediaAdapter != null) {
                        mediaAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // A new sync task runs after each connection to set the cache state of the playing
                // item.
                cacheTask = new CacheSyncTask();
                if (cacheTask != null) {
                    cacheTask.execute();
                }
                // A pending refresh starts track 0 now that the service is available.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can show or hide the current-track
            // entry using the service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag changes; audioService keeps its last reference.
            audioBound = false;
        }
    };

    /**
     * Installs playlists sent by the playlist manager: loaded and expanded lists replace
     * currentPlaylist and are synced with the service and shown, a failed load starts an
     * expansion, and an expansion error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev628627.app685498.Podcast26914.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed from the old currentPlaylist before it is replaced. It is true when no
                // service is bound or the service holds a different non-null list, so the
                // hand-over below runs only when a service exists and holds either no list or the
                // old current list.
                boolean servicePlaylistIsCurrent = (((audioService != null) &&
                        (audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(currentPlaylist)) ||
                        (audioService == null));
                // Repeat is reset to OFF on every load, while shuffle keeps the mode of the
                // previous list, or the service's, or SEQUENTIAL.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The list is read from the manager's static current playlist rather than from the
                // intent.
                Playlist playlist = Podcast26914_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // Synced with the service before the adapter is refreshed, so the current
                    // index shown is already the service's.
                    syncPlaylistFromService(currentPlaylist);
                    refreshList();
                    // A loaded list is written back to its file through the manager.
                    savePlaylist();
                    if (!servicePlaylistIsCurrent) {
                        // The service is non-null here, since a null service made the flag true.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev628627.app685498.Podcast26914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev628627.app685498.Podcast26914.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as for a loaded list but without saving, since the expansion
                // was started with SAVE_AFTER_EXPANDING, and the refresh progress ends afterwards.
                boolean servicePlaylistIsCurrent = (((audioService != null) &&
                        (audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(currentPlaylist)) ||
                        (audioService == null));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Podcast26914_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncPlaylistFromService(currentPlaylist);
                    refreshList();
                    if (!servicePlaylistIsCurrent) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev628627.app685498.Podcast26914.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No specific action
            } else if ("com.mivorio.dev628627.app685498.Podcast26914.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra(
                        "com.mivorio.dev628627.app685498.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is no PlaylistStatus
                    // constant; only ERROR_EXPANDING ends the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's success and error actions but takes no action on
     * either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev628627.app685498.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No specific action
            } else if ("com.mivorio.dev628627.app685498.SetRingtoneService.ERROR".equals(action)) {
                // No specific action
            }
        }
    }

    /**
     * Acts on playback broadcasts only while the service holds the current playlist, so broadcasts
     * about another list change nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev628627.app685498.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 0);
                    // Any state change redraws every row so the adapter can show the new state.
                    RecyclerView.Adapter mediaAdapter = recyclerView.getAdapter();
                    if (mediaAdapter != null) {
                        mediaAdapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev628627.app685498.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A broadcast without a position sets the seek bar and label to 0.
                        int position = intent.getIntExtra("com.mivorio.dev628627.app685498.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                } else if ("com.mivorio.dev628627.app685498.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // No specific action
                } else if ("com.mivorio.dev628627.app685498.broadcast.TRACK_CHANGED".equals(action)) {
                    // No specific action
                } else if ("com.mivorio.dev628627.app685498.broadcast.ERROR".equals(action)) {
                    // Playback errors replace the track title text and are kept in statusText,
                    // which is saved across recreation.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Keeps the text for the saved instance state and shows it in the track title view, looking
     * the view up again after onStop has cleared the reference.
     */
    private void setStatusText(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Looks the time label up lazily and ignores the call when the layout has no such view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Reconciles cache entries with the files on disk and with what the service is playing, then
     * redraws the list only if something changed. doInBackground reads activity fields on a worker
     * thread, and a cancelled task stops between items.
     */
    final class CacheSyncTask extends AsyncTask {

        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if ((currentPlaylist != null) && (audioCacheService != null)) {
                // Both storage checks are read once per run; when the first is false every
                // downloaded entry counts as missing and is unmarked below.
                final boolean cachePreservedWithoutSdCard =
                        StorageUtils.isExternalStorageAvailable();
                final boolean autoDownload =
                        StorageUtils.isWritable();
                if (audioService != null) {
                    // For another list the service item is AudioItem.empty(), and the checks below
                    // also require servicePlaylistIsCurrent, so no row of this list is marked as
                    // playing.
                    boolean servicePlaylistIsCurrent = currentPlaylist.isSameAs(audioService.getPlaylist());
                    AudioItem serviceItem = (servicePlaylistIsCurrent ?
                            audioService.getCurrentItem() : AudioItem.empty());
                    int itemCount = currentPlaylist.size();
                    for (int index = 0; (index < itemCount) && !isCancelled(); index++) {
                        AudioItem item = currentPlaylist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentItem = item.matches(serviceItem);
                            // Only uris that already have a cache entry are reconciled in this
                            // block.
                            if (audioCacheService.hasKey(uri)) {
                                CacheItem metaData = audioCacheService.getItem(uri);
                                if (metaData.downloaded) {
                                    // A downloaded entry keeps its flag only when storage is
                                    // available, the uri is non-empty and the file at the cache
                                    // path exists; otherwise the flag is cleared and the list
                                    // marked changed.
                                    boolean fileExists = ((cachePreservedWithoutSdCard &&
                                            ((audioCacheService != null) && (uri != null) && (uri.length() > 0) &&
                                                    (new File(audioCacheService.getPath(uri)).exists()))));
                                    if (!fileExists) {
                                        audioCacheService.putBoolean(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = metaData.state;
                                // A QUEUED entry starts downloading when storage is writable, but
                                // only for remote items that are not live streams.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.startDownload(item.uri,
                                                false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    // Only the item that the service is playing keeps a playing state
                                    if (!servicePlaylistIsCurrent || !currentItem) {
                                        // Items that are not the service's current item lose a
                                        // stale PLAYING or STREAMING state.
                                        audioCacheService.putType(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // This runs whether or not the uri had an entry: the playing item is
                            // marked STREAMING or PLAYING by the service's mode, a paused item
                            // PAUSED, and a stopped item is left unchanged.
                            if (servicePlaylistIsCurrent && currentItem) {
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
                } else { // no audio service
                    // Without a service only the downloaded flags are checked; playback states are
                    // left unchanged.
                    int itemCount = currentPlaylist.size();
                    for (int index = 0; (index < itemCount) && !isCancelled(); index++) {
                        AudioItem item = currentPlaylist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (audioCacheService.hasKey(uri)) {
                            CacheItem metaData = audioCacheService.getItem(uri);
                            if (metaData.downloaded) {
                                boolean fileExists =
                                        (cachePreservedWithoutSdCard &&
                                                ((audioCacheService != null) && (uri != null) && (uri.length() > 0) &&
                                                        (new File(audioCacheService.getPath(uri)).exists())));
                                if (!fileExists) {
                                    audioCacheService.putBoolean(uri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // The flag is boxed as Boolean because the raw AsyncTask passes results as Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The framework does not call onPostExecute for a cancelled task; the extra
            // isCancelled check also skips a redraw when nothing changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue()) {
                if (recyclerView != null) {
                    RecyclerView.Adapter mediaAdapter = recyclerView.getAdapter();
                    if (mediaAdapter != null) {
                        mediaAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Opens the episode screen for a row. The index goes in the intent, while the playlist is
     * published through the manager's static setter, and the start goes through
     * AdLoader.showInterstitial with an ActivityLauncher; negative positions are ignored.
     */
    @Override
    public final void onEpisodeClick(int position) {
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast26914_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            // The episode screen receives only an index, so the list must be published before it
            // starts.
            Podcast26914_PlaylistManager.setCurrentPlaylist(currentPlaylist);
            AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
        }
    }

    /**
     * Picks the shuffle mode from the current playlist, else from the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Rebuilds the playlist from resource arrays in the manager service. An empty list with this
     * activity's id, source and modes is published first, then an EXPAND intent passes the array
     * ids and file name; the result arrives as PLAYLIST_EXPANDED or as an ERROR with
     * ERROR_EXPANDING, and both end the progress shown here.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev628627.app685498.Podcast26914.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast26914_PlaylistManager.class);
        // The id string matches the one used when onCreate builds the list directly.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast26914/podcast_playlist_685498_628627_26914";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev628627.app685498.Podcast26914_Episode";
        Podcast26914_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast26914_track_files);
        serviceIntent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast26914_track_titles);
        serviceIntent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast26914_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast26914_track_types);
        serviceIntent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME", "Podcast26914_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The application context is used for the intent, and the refresh progress starts right
        // after sending it.
        startService(serviceIntent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use with the playlist and a cache service that may still be
     * null, otherwise updates the existing adapter, then restores the saved scroll position and
     * may start playback for a pending refresh.
     */
    private void refreshList() {
        if (recyclerView != null) {
            RecyclerView.Adapter mediaAdapter = recyclerView.getAdapter();
            if (mediaAdapter == null) {
                // The activity serves as context, episode click listener and context menu listener
                // for the rows.
                mediaAdapter = new EpisodeAdapter(this, this, this, currentPlaylist,
                        audioCacheService, R.layout.podcast_list_row_podcast26914);
                recyclerView.setAdapter(mediaAdapter);
            } else {
                EpisodeAdapter episodeAdapter = (EpisodeAdapter) mediaAdapter;
                if (episodeAdapter != null) {
                    episodeAdapter.setPlaylist(currentPlaylist);
                    if (audioCacheService != null) {
                        episodeAdapter.setCacheStore(audioCacheService);
                    }
                }
            }
            // Restore scroll position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            // The position saved by saveListPosition is restored; 0 is used when nothing was
            // saved.
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending refresh is handled only once both the playlist and the service exist.
            if (refreshPending && (currentPlaylist != null) && (audioService != null)) {
                boolean servicePlaylistIsCurrent = currentPlaylist.isSameAs(audioService.getPlaylist());
                // Playback starts at track 0 when the service is stopped or paused on another
                // list; for example, a service paused on this list keeps its place.
                if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistIsCurrent)) {
                    playTrackAt(0);
                }
                // Cleared inside the branch, so with no service yet the flag waits for the service
                // connection to handle it.
                refreshPending = false;
            }
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist's state name and current index, into
     * this activity's own preferences; a list with no fully visible row stores 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.state.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a list that is the same as the current one, whether or not it is
     * playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) && (currentPlaylist != null) &&
                (currentPlaylist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * From API 23 writing system settings needs a separate user grant, checked with
     * Settings.System.canWrite; older versions always return true here.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise the request waits in
     * startProgressWhenReady until the menu is created.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred request is cleared even when there is no item to collapse.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Publishes the current playlist through the manager's static setter, then asks the manager to
     * save it to the JSON file.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev628627.app685498.Podcast26914.PlaylistManager.action.SAVE", null,
                this, Podcast26914_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME", "Podcast26914_playlist.json");
        Podcast26914_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(serviceIntent);
    }

    /**
     * Binds the playback service with BIND_AUTO_CREATE; binding creates the service if needed but
     * does not deliver the START intent to onStartCommand. The two flags make repeated calls
     * harmless until onStop resets them.
     */
    private void startAndBindAudioService() {
        if (!audioBound && !audioBindPending) {
            audioBindPending = true;
            Intent intent = new Intent("com.mivorio.dev628627.app685498.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the write-settings screen, the decision rests on canWriteSettings rather than
     * the result code: with access granted the pending request continues to the storage check,
     * otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both values must still be set; a cancelled dialog or finished request leaves
                // them at -1.
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    ensureStorageAndSave(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Pins the share entry with an icon or removes it, keeps the refresh entry only when
     * needRefreshAction is set, and applies a progress request that came before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem menuItem = (MenuItem) menu.findItem(
                    R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept for the progress helpers; with the entry removed the reference
        // is null so they only touch the flag.
        if (needRefreshAction) {
            refreshMenuItem = (MenuItem) menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through MivorioActivity's three-argument onCreateOptionsMenu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Managed dialogs: id 2 is the track info sheet and id 3 the progress dialog shown while info
     * loads. Each is created once and reused by later showDialog calls until removeDialog discards
     * it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // Inflated without a parent and kept in a field, since onPrepareDialog and
                // onSaveInstanceState look up its views later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear the flag, so onPrepareDialog and
                                // onSaveInstanceState stop treating the dialog as open.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(Podcast26914.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch with interruption,
                // drops the pending item and removes the dialog, so a later request gets a fresh
                // one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface d) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingAudioItem = null;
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

    /**
     * Runs on each showDialog. For dialog 2 it copies the track info fields into the views; for
     * dialog 3 it starts the fetch that fits the pending item, or reports a missing item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The views are filled only while the dialog is marked open and its layout has been
            // inflated.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView dialogTitle = (TextView) trackInfoView.findViewById(
                            R.id.title_text);
                    if (dialogTitle != null) {
                        if ((trackTitle != null) && (trackTitle.length() > 0)) {
                            dialogTitle.setText(trackTitle);
                        } else {
                            dialogTitle.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Artist
                    View artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = (View) trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Every section below follows one rule: heading, divider and text are shown
                    // together when the field has text and all set to GONE otherwise, so an empty
                    // field takes no space.
                    if ((trackArtist != null) && (trackArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackArtist);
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
                    // Album
                    View albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = (View) trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackAlbum);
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
                    // Year
                    View yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = (View) trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackYear != null) && (trackYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackYear);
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
                    // Shoutcast
                    View shoutcastHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackShoutcast);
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
                    // Description
                    View descriptionHeading = (View) trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = (View) trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackDescription != null) && (trackDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is applied in a posted runnable so it happens after
                            // layout, when the ScrollView knows its content height; applied at
                            // once it could be clamped to 0.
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
            }
        } else if (id == 3) {
            // Picks one of three fetches: live streams query the station unless their uri equals
            // lastBadHtml, asset items read tags from the packaged file, and any other item is
            // read from its uri.
            final AudioItem item = pendingAudioItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Stream
                    if (isNewHtml(item.uri)) {
                        // pendingAudioItem stays set while a fetch runs, so onSaveInstanceState
                        // can carry the request across recreation.
                        pendingAudioItem = item;
                        // The stream task is constructed with a Podcast26914$15 built from this
                        // activity and the item, and is kept in infoTask so it can be cancelled.
                        StreamInfoTask streamTask = new StreamInfoTask(new Podcast26914$15(this, item));
                        infoTask = streamTask;
                        streamTask.execute(item.uri);
                    } else {
                        // Show info with no valid metadata.
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingAudioItem = item;
                    if (item.isAsset()) {
                        MetadataLoader loader = new MetadataLoader(new Podcast26914$16(this, item));
                        infoTask = loader;
                        try {
                            String assetName = item.uri;
                            // Asset names are prefixed with the playlist folder when it is
                            // non-empty: folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3",
                            // and an empty or null folder leaves the uri as the name.
                            String assetPath = (currentPlaylist != null) ? currentPlaylist.folder : null;
                            if (assetPath != null && !"".equals(assetPath)) {
                                assetName = assetPath + "/" + assetName;
                            }
                            // openFd throws IOException for a missing asset and for one stored
                            // compressed in the package.
                            AssetFileDescriptor fileDescriptor = getAssets().openFd(assetName);
                            loader.execute(fileDescriptor);
                        } catch (IOException e) {
                            // On failure the fetch state is cleared and a Podcast26914$17 built
                            // from this activity and the item is posted to the handler.
                            e.printStackTrace();
                            infoTask = null;
                            pendingAudioItem = null;
                            if (handler != null) {
                                handler.post(new Podcast26914$17(this, item));
                            }
                        }
                    } else {
                        // Items that are neither assets nor live streams are read from their uri
                        // by StreamTrackInfoTask.
                        StreamTrackInfoTask remoteLoader = new StreamTrackInfoTask(new Podcast26914$16(this, item));
                        infoTask = remoteLoader;
                        remoteLoader.execute(item.uri);
                    }
                }
            } else {
                // Without a pending item a Podcast26914$18 is posted and an analytics error event
                // is sent.
                if (handler != null) {
                    handler.post(new Podcast26914$18(this));
                }
                Analytics.sendGoogleEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Cancels any running fetch and drops the item and service references once the activity is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
    }

    /**
     * Options are handled in one switch; the share and preferences entries set an intent that is
     * started after the switch, and unhandled entries reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        switch (item.getItemId()) {
            // The episode screen opens only when the service holds this list and the list has a
            // current index; otherwise a toast reports that there is no current track.
            case R.id.goto_current_track:
                if ((currentPlaylist != null) && (audioService != null)) {
                    boolean servicePlaylistIsCurrent = (currentPlaylist.isSameAs(
                            audioService.getPlaylist()));
                    int currentTrackIndex = currentPlaylist.getCurrentIndex();
                    if (servicePlaylistIsCurrent && (currentTrackIndex != -1)) {
                        Intent intention = new Intent(this,
                                Podcast26914_Episode.class);
                        intention.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intention.putExtra("TRACK_INDEX",
                                currentTrackIndex);
                        Podcast26914_PlaylistManager.setCurrentPlaylist(
                                currentPlaylist);
                        startActivity(intention);
                    } else {
                        Toast.makeText(this, R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // Without a playlist the repeat and shuffle entries are not marked handled and
                // fall through to the superclass.
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                if (currentPlaylist != null) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                if (currentPlaylist != null) {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Share selected
                String nowPlaying = "";
                // Prefers the service's now-playing text when the service is active and the text
                // is neither empty nor the no_track string, then appends the current item's uri.
                if ((audioService != null) && audioService.isActive()) {
                    String artistAndTitle = audioService.getNowPlayingText();
                    if ((artistAndTitle != null) &&
                            (artistAndTitle.length() > 0) &&
                            !artistAndTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, artistAndTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        // If the text was rejected, nowPlaying is still empty and receives just
                        // the uri with no leading space.
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item2.uri;
                    }
                } else if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1)) {
                    // With the service inactive, the text is built from the list's current item
                    // when it has one.
                    nowPlaying = buildNowPlayingText(currentPlaylist.getCurrentItem());
                }
                // The app name fallback applies only when neither branch produced text, for
                // example with no active service and no current index.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                handled = true;
                break;
            case R.id.refresh:
                // Save the list position in case the list is cleared and rebuilt
                saveListPosition();
                // The position is saved first so refreshList can scroll back after the expanded
                // list replaces the adapter's data.
                expandPlaylist();
                buildAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.sendEvent("Podcast", "Refresh", "Podcast26914");
                Analytics.sendGoogleEvent("Podcast", "Refresh", null);
                handled = true;
                break;
            // The stop intent uses the service's own stop action string and runtime class.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.preferences:
                handled = true;
                intent = new Intent(this, PodcastPreferences.class);
        }
        if (intent != null) {
            startActivity(intent);
        }
        // The superclass is consulted only for entries not handled here.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saving the list position on every pause means a return from the episode screen, or a
     * recreation, scrolls back to the same row.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * The current-track entry is visible only when the service holds this list and the list has a
     * current index, the same test the entry applies when chosen.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = (MenuItem) menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            if ((currentPlaylist != null) && (audioService != null)) {
                boolean servicePlaylistIsCurrent = (currentPlaylist.isSameAs(
                        audioService.getPlaylist()));
                int currentTrackIndex = currentPlaylist.getCurrentIndex();
                menuItem.setVisible((servicePlaylistIsCurrent && (currentTrackIndex != -1)));
            } else {
                menuItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The system returns only the request code, so the list position comes from pendingItemId
     * stored when the request began; the sound is set only when the first result is a grant.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_READ_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_READ_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_READ_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every request code, granted or not.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * After the activity comes back from being stopped, an expandable list is refreshed from the
     * manager's status: EXPANDED triggers a new expansion, SAVED a load of a list no older than
     * one day, and any other status nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast26914_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks the activity as retaining its configuration before returning the superclass value.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info request, dialog fields and refresh flags for recreation; the pending
     * item is stored only when non-null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingAudioItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingAudioItem);
        }
        outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll position is read from the live view only while the dialog is showing;
        // otherwise no scroll key is written and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
                }
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * On each start the play mode is read, both services are bound unless already bound or
     * pending, and the four receivers are registered when their fields are null; onStop reverses
     * each step so every start registers exactly once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        startAndBindAudioService();
        // Uses the same flag pair as startAndBindAudioService to avoid a second bind before the
        // connection callback.
        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            Intent intent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.START", null,
                    this, AudioCacheService.class);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app685498.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.ERROR");
            // A broadcast matches when each of its categories is in the filter, so adding
            // CATEGORY_DEFAULT lets broadcasts match with or without that category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                registerAppReceiver(audioCacheReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter asFilter = new IntentFilter("com.mivorio.dev628627.app685498.broadcast.STATE_CHANGED");
            asFilter.addAction("com.mivorio.dev628627.app685498.broadcast.NOW_PLAYING_TEXT_CHANGED");
            asFilter.addAction("com.mivorio.dev628627.app685498.broadcast.POSITION_CHANGED");
            asFilter.addAction("com.mivorio.dev628627.app685498.broadcast.TRACK_CHANGED");
            asFilter.addAction("com.mivorio.dev628627.app685498.broadcast.ERROR");
            asFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, asFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter rlFilter = new IntentFilter("com.mivorio.dev628627.app685498.SetRingtoneService.RINGTONE_SET");
            rlFilter.addAction("com.mivorio.dev628627.app685498.SetRingtoneService.ERROR");
            rlFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerAppReceiver(ringtoneReceiver, rlFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev628627.app685498.Podcast26914.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev628627.app685498.Podcast26914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev628627.app685498.Podcast26914.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev628627.app685498.Podcast26914.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev628627.app685498.Podcast26914.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the sync
     * task, unbinds both services, unregisters the receivers and drops view references.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipping the save while the manager is busy avoids a second save request during an
        // expansion that already saves.
        if (playlistExpandable) {
            if (!Podcast26914_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding resets both flags so the next onStart binds again.
        if (audioBound) {
            unbindService(audioServiceConnection);
            audioBound = false;
            audioBindPending = false;
        }
        // The adapter drops its cache store before the cache service is unbound, so rows hold no
        // reference to the unbound service.
        EpisodeAdapter mediaAdapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (mediaAdapter != null) {
            mediaAdapter.setCacheStore((CacheStore) null);
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindPending = false;
        }
        // Each receiver field is nulled after unregistering, which onStart needs to register it
        // again.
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
        // The views are looked up again on demand, as setStatusText and setCurrentTimeText do.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A swatch value of -1 is ignored and the previous toolbar color kept.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int alpha) {
        if (rgb != -1) {
            toolbarColor = rgb;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast26914_activity_title);
    }

    /**
     * Plays the row at a position: the list's current index is set, the adapter's item is read,
     * and with both an item and a service the list is handed to the service and a play intent is
     * sent with the index and, when the cache holds one, a saved position. Without an adapter or a
     * service nothing is sent.
     */
    private void playTrackAt(int position) {
        AudioItem audioItem = null;
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }
        // The item comes from the adapter, so the adapter must already hold this playlist.
        EpisodeAdapter mediaAdapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (mediaAdapter != null) {
            audioItem = (AudioItem) mediaAdapter.getItem(position);
        }
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                    Podcast26914.this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", position);
            // Resume from the position kept in the cache
            if (audioCacheService != null) {
                // getCount returns the saved position for the uri, and only values of 0 or more
                // are sent as SEEK_TO.
                int seekPosition = audioCacheService.getCount(audioItem.uri);
                if (seekPosition >= 0) {
                    serviceIntent.putExtra("com.mivorio.dev628627.app685498.extra.SEEK_TO", seekPosition);
                }
            }
            startService(serviceIntent);
            // Dropped so the title view is looked up again the next time status text is shown.
            trackTitleView = null;
            // When not yet bound, the play intent itself is used to bind.
            if (!audioBound) {
                audioBindPending = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Sets a playlist item as ringtone, notification or alarm sound through SetRingtoneService.
     * External storage must be mounted, the index valid and the item not a live stream, and a
     * ringtone is refused on devices without a phone; each refusal shows a long toast.
     */
    private void setAsSound(int itemId, int mediaType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem audioItem = null;
            if (currentPlaylist != null) {
                if (currentPlaylist.isValidIndex(itemId)) {
                    audioItem = currentPlaylist.getItem(itemId);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(mediaType)), Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager manager = (TelephonyManager) getSystemService(
                                Context.TELEPHONY_SERVICE);
                        // A null manager counts as a device with phone service; only
                        // PHONE_TYPE_NONE blocks a ringtone, while notification and alarm sounds
                        // are still allowed.
                        boolean connectedWithoutPhone = (((manager != null) &&
                                (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)));
                        if (connectedWithoutPhone && (mediaType == RINGTONE_TYPE_RINGTONE)) {
                            // A ringtone is not set on a device without phone service
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev628627.app685498.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev628627.app685498.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            intent.putExtra(RINGTONE_TYPE_EXTRA, mediaType);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(mediaType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps sound type 1, 2 or 4 to its display name and throws IllegalArgumentException for any
     * other value.
     */
    private String getSoundTypeName(int type) {
        String name = "";
        switch (type) {
            case RINGTONE_TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RINGTONE_TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Asks for system write-settings access before a ringtone request. The request is stored, a
     * rationale dialog shows, and the positive button opens the system settings screen for this
     * package, whose return reaches onActivityResult under REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        // Building the direct intent for requesting Write Settings permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev628627.app685498"));
                        // This screen exists from API 23; the method is reached only when
                        // canWriteSettings returned false, which happens only from API 23 on.
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };
        showRationaleDialog(getString(R.string.write_settings_permission_request),
                onClickListener,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Builds an unmanaged dialog in which the same listener serves OK and Cancel, so it must
     * compare the button with BUTTON_POSITIVE; the cancel listener covers back and outside
     * touches.
     */
    private void showRationaleDialog(String message, DialogInterface.OnClickListener onPositiveClick, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onPositiveClick)
                .setNegativeButton(android.R.string.cancel, onPositiveClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Prepares a freshly loaded list for the service and then gives it to the service. For
     * example, with the service on index 3 and the new list holding the playing item at 3, the
     * index stays 3; after a reorder that moved the item to 5, the search finds 5. The service's
     * state is copied whenever it holds a list.
     */
    private void syncPlaylistFromService(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            // Service takes priority over activity for playlists.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The current index is carried over only when the service holds a list that is
                // neither equal to currentPlaylist nor unrelated to the new one. The service's own
                // index is kept when the new list's item there is the one the service is playing. Otherwise the new
                // list is searched for that item, then for its uri. The result is applied only if
                // it is a valid index.
                if (!servicePlaylist.equals((Object) currentPlaylist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // -1 means the service list has no current item, which starts the search by
                    // item.
                    int sourceIndex = servicePlaylist.getCurrentIndex();
                    if ((sourceIndex == -1) || !AudioItem.areSame(newPlaylist.getItem(sourceIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentMediaItem = audioService.getCurrentItem();
                        if (currentMediaItem != null) {
                            sourceIndex = newPlaylist.indexOf(currentMediaItem);
                            if (sourceIndex == -1) { // Might be a different item at same Url
                                sourceIndex = newPlaylist.indexOfUri(currentMediaItem.uri);
                            }
                        } else {
                            sourceIndex = -1;
                        }
                    }
                    // An index still -1 or out of range leaves the new list's own index unchanged.
                    if (newPlaylist.isValidIndex(sourceIndex)) {
                        newPlaylist.setCurrentIndex(sourceIndex);
                    }
                }
                // The list's state copies the service's, so rows show the real playback state.
                newPlaylist.state = audioService.getState();
            }
            // The new list replaces the service's list even when the service had none.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Builds the context menu for a row. The group id names the action and the item id carries the
     * row position, which onContextItemSelected uses to dispatch. An invalid position adds nothing
     * at all.
     */
    @Override
    public final void onCreateEpisodeContextMenu(ContextMenu menu, int position) {
        if ((currentPlaylist != null) && currentPlaylist.isValidIndex(position)) {
            final AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                // This branch covers items that cannot be downloaded or already are; the other
                // branch handles remote items not yet on disk.
                if ((item == null) || !item.isRemote() || item.isLocalFile() ||
                        audioCacheService.isDownloaded(item.uri)) {
                    // The row is current only when the service holds this list and this position
                    // is the list's current one.
                    boolean mediaIsCurrent = ((audioService != null) &&
                            currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrent(position));
                    // Item can't be downloaded or is already downloaded
                    AudioService.PlaybackState state =
                            currentPlaylist.state;
                    // Play is offered unless this exact row is playing.
                    if (!mediaIsCurrent || (state != AudioService.PlaybackState.Playing)) {
                        menu.add(15, position, Menu.NONE,
                                R.string.audio_context_menu_play);
                    }
                    // Pause is offered while playing or preparing, Stop in any state but Stopped,
                    // and Rewind once the position has passed 0.
                    if (mediaIsCurrent) {
                        if ((state == AudioService.PlaybackState.Playing) ||
                                (state == AudioService.PlaybackState.Preparing)) {
                            menu.add(16, position, Menu.NONE,
                                    R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, Menu.NONE,
                                    R.string.audio_context_menu_stop);
                        }
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, position, Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getCount(item.uri) > 0) {
                        // Might have cache position from a download cancellation, too.
                        menu.add(18, position, Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                    if ((item != null) && audioCacheService.isDownloaded(item.uri)) {
                        menu.add(19, position, Menu.NONE,
                                R.string.audio_context_menu_delete);
                    }
                } else {
                    // Item can be downloaded
                    if (downloadOptionsEnabled) {
                        // Download entries are offered unless the item is queued, downloading,
                        // downloaded or playing; while streaming only plain Download appears. For
                        // example, state STREAMING gives Download but not Download-and-Play.
                        CacheItem.CacheState downloadState = audioCacheService.getType(item.uri);
                        boolean downloadable = (audioCacheService != null) &&
                                (downloadState != CacheItem.CacheState.QUEUED) &&
                                (downloadState != CacheItem.CacheState.DOWNLOADING) &&
                                (downloadState != CacheItem.CacheState.DOWNLOADED) &&
                                (downloadState != CacheItem.CacheState.PLAYING);
                        if (downloadable) {
                            if (audioCacheService.getType(
                                    item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, Menu.NONE,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, Menu.NONE,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only during an active download.
                    boolean downloading = (audioCacheService != null) &&
                            (audioCacheService.getType(item.uri) ==
                                    CacheItem.CacheState.DOWNLOADING);
                    if (downloading) {
                        menu.add(13, position, Menu.NONE,
                                R.string.audio_context_menu_cancel_download);
                    }
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    CacheItem.CacheState streamState = audioCacheService.getType(item.uri);
                    boolean streamable = (audioCacheService != null) &&
                            (streamState != CacheItem.CacheState.STREAMING) &&
                            (streamState != CacheItem.CacheState.DOWNLOADING) &&
                            (streamState != CacheItem.CacheState.DOWNLOADED) &&
                            (streamState != CacheItem.CacheState.PLAYING);
                    if (streamable) {
                        menu.add(14, position, Menu.NONE,
                                R.string.audio_context_menu_stream);
                    }
                    boolean mediaIsCurrent = ((audioService != null) &&
                            currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrent(position));
                    // Unlike the first branch, Pause here needs the service to be playing, not
                    // merely preparing.
                    if (mediaIsCurrent && audioService.isPlaying()) {
                        // Can only pause if playing
                        menu.add(16, position, Menu.NONE,
                                R.string.audio_context_menu_pause);
                    }
                    if (mediaIsCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, Menu.NONE,
                                R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getCount(item.uri) > 0) {
                        // Might have cache position from a download cancellation, too.
                        menu.add(18, position, Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                }
            }
            // Share is added for every valid row when sharing is allowed.
            if (shareAllowed) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators; actions that need the
     * service do nothing until it is bound.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the current list to the service and starts its current index, or 0
            // without a list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 2;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX",
                            currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);
                    startService(serviceIntent);
                    buildAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.sendEvent("Podcast", "Play", "Podcast26914");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds this list, previous goes to the service; otherwise only
                // the list's own index moves and the rows redraw, with no playback started.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (currentPlaylist != null) {
                    currentPlaylist.moveToPrevious();
                    RecyclerView.Adapter mediaAdapter = recyclerView.getAdapter();
                    if (mediaAdapter != null) {
                        mediaAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Next follows the same rule as previous, advancing the list with the MANUAL
                // reason when the service is not involved.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (currentPlaylist != null) {
                    currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter mediaAdapter = recyclerView.getAdapter();
                    if (mediaAdapter != null) {
                        mediaAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle toggle switches SEQUENTIAL to SHUFFLE and any other mode to
                // SEQUENTIAL, with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a
                // list it reads as OFF and sets ONE_TRACK on the service only.
                Playlist.RepeatMode repeatMode = (currentPlaylist != null) ?
                        currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position and the group id the action, as set when the menu was built;
     * unknown groups and an item id of -1 go to the superclass, and everything else reports
     * handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent = null;
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                // Each sound type first needs write-settings access; the group number is used
                // directly as the request code, matching the storage request codes.
                case 1: // Ringtone
                    if (ringtoneAllowed) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(1, trackIndex);
                        } else {
                            ensureStorageAndSave(1, trackIndex);
                        }
                    }
                    break;
                case 2: // Notification Sound
                    if (notificationAllowed) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(2, trackIndex);
                        } else {
                            ensureStorageAndSave(2, trackIndex);
                        }
                    }
                    break;
                case 3: // Alarm Sound
                    if (alarmAllowed) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(3, trackIndex);
                        } else {
                            ensureStorageAndSave(3, trackIndex);
                        }
                    }
                    break;
                // Shares text built from the chosen row's item, with a toast when the list or the
                // item is missing.
                case 4: // Share
                    if (shareAllowed) {
                        // Share the selected track
                        if (currentPlaylist != null) {
                            // buildNowPlayingText always wraps its text in the listening_to
                            // string, so the app name fallback below applies only to an empty
                            // result.
                            AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying =
                                            getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Stores the item and shows the progress dialog, whose onPrepareDialog starts the
                // fetch.
                case 6: // Track Info
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingAudioItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Remote, non-live items are downloaded through the bound cache service; if it is
                // not bound, a DOWNLOAD intent with AUTOPLAY true is sent, and the cache receiver
                // starts playback when the DOWNLOADED broadcast arrives.
                case 11: // Download and Play
                    if (currentPlaylist != null) {
                        AudioItem item2 = currentPlaylist.getItem(trackIndex);
                        if ((item2 != null) && item2.isRemote()) {
                            if (!item2.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    // The same bound-service call as plain Download except the
                                    // last argument is true.
                                    audioCacheService.startDownload(item2.uri, false, true);
                                } else { // unable to bind
                                    Intent serviceIntent = new Intent(
                                            "com.mivorio.dev628627.app685498.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI",
                                            item2.uri);
                                    serviceIntent.putExtra(
                                            "com.mivorio.dev628627.app685498.extra.AUTOPLAY", true);
                                    startService(serviceIntent);
                                }
                                buildAnalyticsEvent();
                                getActivityTitleForAnalytics();
                                Analytics.sendEvent("Podcast", "Play", "Podcast26914");
                            }
                        }
                    }
                    break;
                // Same path as Download-and-Play with AUTOPLAY false, so the finished download
                // does not start playback.
                case 12: // Download
                    if (currentPlaylist != null) {
                        AudioItem item2 = currentPlaylist.getItem(trackIndex);
                        if ((item2 != null) && item2.isRemote()) {
                            if (!item2.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item2.uri, false,
                                            false);
                                } else { // unable to bind
                                    Intent serviceIntent = new Intent(
                                            "com.mivorio.dev628627.app685498.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI",
                                            item2.uri);
                                    serviceIntent.putExtra(
                                            "com.mivorio.dev628627.app685498.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                    break;
                // A download can be cancelled only through a bound cache service; unbound, the
                // choice does nothing.
                case 13: // Cancel Download
                    if ((currentPlaylist != null) && (audioCacheService != null)) {
                        AudioItem item2 = currentPlaylist.getItem(trackIndex);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                // Stream and Play both go through playTrackAt.
                case 14: // Stream
                    playTrackAt(trackIndex);
                    buildAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.sendEvent("Podcast", "Play", "Podcast26914");
                    break;
                case 15: // Play
                    playTrackAt(trackIndex);
                    buildAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.sendEvent("Podcast", "Play", "Podcast26914");
                    break;
                // Pause and Stop act only when the chosen row is the current item of the list the
                // service holds.
                case 16: // Pause
                    if ((audioService != null) && (currentPlaylist != null) &&
                            (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrent(trackIndex))) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17: // Stop
                    if ((audioService != null) && (currentPlaylist != null) &&
                            (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrent(trackIndex))) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Rewind resets the playing row to 0 in the service and the saved cache position;
                // for another row it only stores 0 under its uri with putInt. The rows redraw when
                // anything changed.
                case 18: // Rewind
                    if ((audioService != null) && (currentPlaylist != null)) {
                        boolean dataChanged = false;
                        // Caching and player type are set again before seeking, as for pause and
                        // stop.
                        if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrent(trackIndex)) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.putInt(
                                        currentPlaylist.getUri(trackIndex), 0);
                            }
                            dataChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.putInt(
                                    currentPlaylist.getUri(trackIndex), 0);
                            dataChanged = true;
                        }
                        if (dataChanged) {
                            RecyclerView.Adapter mediaAdapter = recyclerView.getAdapter();
                            if (mediaAdapter != null) {
                                mediaAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletion goes through the bound cache service, or a DELETE intent when unbound;
                // the DELETED broadcast then shows a toast.
                case 19: // Delete
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else { // unable to bind
                                Intent serviceIntent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI",
                                        audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            // An item id of -1 carries no row position, so the superclass handles it.
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns "podcast_event": "Podcast" lowercased plus "_event".
     */
    private static String buildAnalyticsEvent() {
        String analyticsEvent = "Podcast".toLowerCase() + "_event";
        return analyticsEvent;
    }

    /**
     * The empty body replaces the superclass method, so its code does not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets up the list, restores saved state, then obtains the playlist: directly from resource
     * arrays when the list is not expandable, or through the playlist manager otherwise. It ends
     * by routing volume keys, loading the banner and recording the rotation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast26914_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true); // Size of Items doesn't change
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the color as not yet read.
        if (themeColor == -1) {
            themeColor = AppInfo.getAppId(this);
        }
        boolean isExpanding = false;
        // Only a recreated activity restores these fields; a fresh start keeps their defaults.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
            // Track info for the pending item may be being loaded
            pendingAudioItem =
                    (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            // A restored pending item means track info was loading, which makes the playlist load
            // below ask for a maximum age of 0.
            if (pendingAudioItem != null) {
                isExpanding = true;
            }
            trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        // A recreation never carries over a pending refresh.
        refreshPending = false;
        // When the manager is not already loading or expanding, the list is either loaded through
        // it or built here; when it is busy, its broadcast will deliver the list later.
        if (!Podcast26914_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast26914_track_types, R.array.Podcast26914_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // For example, a restored open dialog or pending item passes 0; otherwise 86400000
                // ms, one day, is passed.
                loadPlaylist(showingTrackInfo || isExpanding ? 0L : 86400000L);
            } else {
                Playlist.PlaylistBuilder builder = (new Playlist.PlaylistBuilder(this));
                builder.id = "Podcast26914/podcast_playlist_685498_628627_26914";
                builder = builder.fromResources(this,
                        R.array.Podcast26914_track_files, R.array.Podcast26914_track_titles,
                        R.array.Podcast26914_track_descriptions, R.array.Podcast26914_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClassName = "com.mivorio.dev628627.app685498.Podcast26914_Episode";
                currentPlaylist = builder.build();
                refreshList();
            }
        } else {
            // A fresh start during a manager load still needs the expandable flag and the refresh
            // entry.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast26914_track_types, R.array.Podcast26914_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running shows the refresh progress, deferred until the menu
            // exists if needed.
            if (Podcast26914_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Remember the initial rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
