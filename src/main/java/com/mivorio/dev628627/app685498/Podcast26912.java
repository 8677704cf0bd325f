/*
 * Shows a podcast's episode list in a RecyclerView and drives playback, downloads and per-track
 * actions through two bound services: AudioService plays audio and AudioCacheService tracks
 * downloaded files, cache states and saved positions. The playlist is either built directly from
 * resource arrays or, when expandable, obtained from Podcast26912_PlaylistManager, which loads a
 * saved JSON file or expands the default list and reports back by broadcast. onStart binds both
 * services and registers four broadcast receivers, and onStop saves the playlist, cancels the
 * cache sync and undoes the bindings and registrations. Each service connection starts a
 * CacheSyncTask that reconciles cache entries with the playlist in the background before the rows
 * are redrawn. Context menu items carry the track position as their item id and a group id that
 * selects the action.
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
 * EpisodeAdapter calls back into this activity for row clicks (onEpisodeClick) and for building a
 * row's context menu (onCreateEpisodeContextMenu), and View clicks from the player controls arrive
 * in onClick.
 */
public class Podcast26912 extends MivorioActivity
    implements View.OnClickListener, EpisodeAdapter.EpisodeClickListener, EpisodeAdapter.ContextMenuListener
{
    // Track info dialog
    static final int SHOW_TRACK_INFO = 2;
    // Progress dialog
    static final int SHOW_PROGRESS = 3;

    // Context menu group IDs
    private static final int CONTEXT_GROUP_ID_SET_RINGTONE      = 1;
    /**
     * Each group id becomes a MenuItem group in onCreateEpisodeContextMenu, and
     * onContextItemSelected switches on it, with the item id carrying the track position.
     */
    private static final int CONTEXT_GROUP_ID_SET_NOTIFICATION  = 2;
    private static final int CONTEXT_GROUP_ID_SET_ALARM         = 3;
    private static final int CONTEXT_GROUP_ID_SHARE             = 4;
    private static final int CONTEXT_GROUP_ID_GET_TRACK_INFO    = 6;
    private static final int CONTEXT_GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_ID_DOWNLOAD_ONLY     = 12;
    private static final int CONTEXT_GROUP_ID_CANCEL_DOWNLOAD   = 13;
    private static final int CONTEXT_GROUP_ID_STREAM_ITEM       = 14;
    private static final int CONTEXT_GROUP_ID_PLAY_TRACK        = 15;
    private static final int CONTEXT_GROUP_ID_PAUSE             = 16;
    private static final int CONTEXT_GROUP_ID_STOP              = 17;
    private static final int CONTEXT_GROUP_ID_REWIND            = 18;
    private static final int CONTEXT_GROUP_ID_DELETE            = 19;

    /**
     * Reacts to AudioCacheService broadcasts; it is registered in onStart and unregistered in
     * onStop, so these updates arrive only while the activity is started.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCachingEnabled();

            String action = intent.getAction();
            // A status change only redraws the rows, so they reflect the changed cache state of
            // whatever item changed.
            if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "com.mivorio.dev628627.app685498.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // FROM_URI names the track the broadcast is about; a missing or empty value makes
                // the broadcast a no-op.
                String fromUriString = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
                if ((fromUriString != null) && (fromUriString.length() > 0))
                {
                    // -1 means the URI is not in this activity's playlist, so a download that
                    // belongs to another list never starts playback here.
                    int index = -1;
                    if (playlist != null)
                    {
                        index = playlist.indexOfUri(fromUriString);
                    }
                    if (index != -1)
                    {
                        // Only downloads requested with AUTOPLAY true start playback; the
                        // download-only menu action sends false, so a finished plain download
                        // changes nothing here.
                        if (intent.getBooleanExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", false))
                        {
                            // The item is in the playlist and should start playing. If there is an audio service,
                            // first update the playlist.
                            if (audioService != null)
                            {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setCacheEnabled(isCachingEnabled());
                            }

                            // Start the audio service
                            Intent playIntent = new Intent("com.mivorio.dev628627.app685498.audio.action.PLAY", null, Podcast26912.this, AudioService.class);
                            // TRACK_INDEX is the playlist index found above, and PLAYER_TYPE 2
                            // matches the playerType this class assigns to the service everywhere
                            // else.
                            playIntent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);
                            startService(playIntent);

                            // Bind to service
                            bindAudioService();
                        }
                    }

                }
            }
            else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.DELETED".equals(action))
            {
                // A deletion is only announced when the deleted file belongs to this playlist.
                String fromUriString = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
                if ((fromUriString != null) && (fromUriString.length() > 0))
                {
                    if ((playlist != null) && (playlist.indexOfUri(fromUriString) != -1))
                    {
                        Toast.makeText(Podcast26912.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.LOADED".equals(action))
            {
                // LOADED can name any cache file; only the file this activity hands to the cache
                // service in cacheConnection triggers a sync and redraw.
                String cacheFile = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FILENAME");
                if ((cacheFile != null) && (cacheFile.equals("Podcast26912_cache.dat")))
                {
                    // Sync the cached file status with the playlist
                    startCacheSync();

                    // Refresh the UI
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.CANCELLED".equals(action))
            {
                // Nothing needed here
            }
            else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.ERROR".equals(action))
            {
                // The service's error text is shown as is; a missing or empty message is ignored.
                String errorMessage = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.ERROR_MESSAGE");
                if ((errorMessage != null) && (errorMessage.length() > 0))
                {
                    Toast.makeText(Podcast26912.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }

    } // end of AudioCacheServiceReceiver

    /**
     * Reacts to AudioService broadcasts while the activity is started; playback of a different
     * playlist is filtered out by the check below.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore broadcasts unless the service is playing this playlist
            if (!isPlaylistPlaying())
            {
                return;
            }

            if ("com.mivorio.dev628627.app685498.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.mivorio.dev628627.app685498.extra.STATE");
                intent.getIntExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev628627.app685498.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates move the seek bar and the time text only while a seek bar view
                // is held; otherwise nothing is drawn.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev628627.app685498.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
                else
                {
                    isPlayerUiEnabled();
                }
            }
            else if ("com.mivorio.dev628627.app685498.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingTextEnabled();
            }
            else if ("com.mivorio.dev628627.app685498.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing needed here
            }
            else if ("com.mivorio.dev628627.app685498.broadcast.ERROR".equals(action))
            {
                // setStatusText also stores the message in statusText, so onSaveInstanceState
                // keeps the error across recreation.
                String errorMessage = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setStatusText(errorMessage);
                }
            }
        }

    } // end of AudioServiceReceiver

    /**
     * Receives SetRingtoneService results; both handled actions take no action here, so success or
     * failure is not shown by this activity.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev628627.app685498.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing needed here
            }
            else if ("com.mivorio.dev628627.app685498.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing needed here
            }
        }
    }

    /**
     * Receives the playlist manager's results for the LOAD, EXPAND and SAVE requests this activity
     * starts, and installs a new playlist when one is ready.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev628627.app685498.Podcast26912.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Cache whether the audio service has this playlist loaded
                boolean fixPlayer = false;
                // Computed before the playlist field is replaced, because the comparison must be
                // against the list the activity showed until now: if the service had no list or
                // that same list, it is moved onto the new one below.
                if (audioService != null)
                {
                    Playlist playerList = audioService.getPlaylist();
                    fixPlayer = ((playerList == null) || playerList.isSameAs(playlist));
                }

                // Repeat mode always resets to OFF, while shuffle is read from the current
                // playlist before it is replaced, since getShuffleMode reads the playlist field.
                final Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The playlist was loaded, so display it
                Playlist loadedPlaylist = Podcast26912_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Copies the service's current index and playback state into the new list and
                    // hands the list to the service, keeping the highlighted row in step with what
                    // is playing.
                    updateServicePlaylist(Podcast26912.this, playlist);
                    refreshAdapter();
                    // Writes the freshly loaded list back through the manager's SAVE action under
                    // the same file name.
                    savePlaylist();
                    if (fixPlayer)
                    {
                        // fixPlayer can only be true when audioService was non-null while
                        // computing it.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isAutoPlayEnabled();
                    // isPlayerUiEnabled, isAutoPlayEnabled and isCachingEnabled are fixed
                    // switches; the menu is invalidated so the goto item's visibility is
                    // recomputed against the new list.
                    isPlayerUiEnabled();
                    isCachingEnabled();
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev628627.app685498.Podcast26912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // We can't load the playlist yet, so load the default and expand it
                expandPlaylist();
            }
            else if ("com.mivorio.dev628627.app685498.Podcast26912.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Cache whether the audio service has this playlist loaded
                boolean fixPlayer = false;
                if (audioService != null)
                {
                    Playlist playerList = audioService.getPlaylist();
                    fixPlayer = ((playerList == null) || playerList.isSameAs(playlist));
                }

                final Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The playlist was expanded, so display it
                Playlist loadedPlaylist = Podcast26912_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(Podcast26912.this, playlist);
                    refreshAdapter();
                    if (fixPlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isCachingEnabled();
                    supportInvalidateOptionsMenu();
                }

                // Stop the refresh spinner
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev628627.app685498.Podcast26912.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // The playlist has been saved
            }
            else if ("com.mivorio.dev628627.app685498.Podcast26912.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String extra = intent.getStringExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.STATUS");
                if (extra != null)
                {
                    // The STATUS extra must be the name of a PlaylistStatus constant; valueOf
                    // throws IllegalArgumentException for any other string.
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
                    switch (status)
                    {
                        // Only a failed expansion stops the spinner; other error statuses leave
                        // the UI as it is.
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        } // end of onReceive()

    } // end of PlaylistManagerReceiver

    /**
     * Reconciles each track's cache entry with the files on disk and with the player's actual
     * state, returning whether any entry was written so onPostExecute redraws only then. It is
     * started by startCacheSync from both service connections and from the cache LOADED broadcast,
     * and onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        public CacheSyncTask()
        {
        }

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            // Set whenever any cache entry is written, whether a download flag or a playback
            // state.
            boolean removedDownload = false;

            // With either the playlist or the cache service missing there is nothing to reconcile,
            // and the task reports no change.
            if ((playlist != null) && (cacheService != null))
            {
                // Long playlists can take a while to sync, so this runs on a background thread.

                // Cache the user's preferences
                boolean useSdCard = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isWritable();

                if (audioService != null)
                {
                    // Check if the player is using this playlist
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service is playing another list, each item is matched against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem audioItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    // Iterate over the playlist and sync with the cache service
                    int trackCount = playlist.size();
                    // isCancelled is checked on every track, so a cancel from onStop ends a long
                    // pass early instead of finishing the list.
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String audioUri = item.uri;
                            boolean isCurrentItem = item.matches(audioItem);

                            // Mark items as not downloaded if they're on the sd card
                            // when the user doesn't want them there or if the file doesn't exist.
                            if (cacheService.hasKey(audioUri))
                            {
                                CacheItem cacheItem = cacheService.getItem(audioUri);
                                // A downloaded entry is flagged as not downloaded unless storage
                                // is available and the cached file exists; for example, with
                                // external storage unavailable every downloaded entry in the list
                                // is reset.
                                if (cacheItem.downloaded && !(useSdCard && canDownloadFile(audioUri)))
                                {
                                    cacheService.putBoolean(audioUri, false);
                                    removedDownload = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries resume downloading when storage is writable; live
                                // streams and non-remote items are never sent to the downloader.
                                if (autoDownload && (status == CacheItem.CacheState.QUEUED))
                                {
                                    // Start the download
                                    if (item.isRemote() && !item.type.isLiveStream())
                                    {
                                        cacheService.startDownload(item.uri, false, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
                                {
                                    // Reset items that show as active but aren't playing
                                    if (!playingThisPlaylist || !isCurrentItem)
                                    {
                                        cacheService.putType(audioUri, CacheItem.CacheState.STOPPED);
                                        removedDownload = true;
                                    }
                                }
                            }

                            // Set the player state if this is the current track
                            // and the player is using this playlist.
                            if (playingThisPlaylist && isCurrentItem)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        cacheService.putType(audioUri, CacheItem.CacheState.STREAMING);
                                        removedDownload = true;
                                    }
                                    else
                                    {
                                        cacheService.putType(audioUri, CacheItem.CacheState.PLAYING);
                                        removedDownload = true;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    cacheService.putType(audioUri, CacheItem.CacheState.PAUSED);
                                    removedDownload = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // No audio service, so only check the downloaded files
                    int trackCount = playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String audioUri = item.uri;

                            // Mark items as not downloaded if they're on the sd card
                            // when the user doesn't want them there or if the file doesn't exist.
                            if (cacheService.hasKey(audioUri) && cacheService.getItem(audioUri).downloaded
                                && !(useSdCard && canDownloadFile(audioUri)))
                            {
                                cacheService.putBoolean(audioUri, false);
                                removedDownload = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(removedDownload);
        } // end of doInBackground()

        @Override
        protected final void onPostExecute(Boolean refresh)
        {
            // A cancelled task or a pass with no writes leaves the list untouched.
            if (!isCancelled() && refresh && (recyclerView != null))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        } // end of onPostExecute()

        @Override
        protected final void onCancelled()
        {
        } // end of onCancelled()

    } // end of CacheSyncTask

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The list currently shown; it can be replaced by playlist manager broadcasts or by the
     * service's own instance when both describe the same list.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays describe a list that the playlist manager must load or expand;
     * it chooses between that path and a static list built in onCreate, and survives recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshAdapter or audio service connection plays track 0 and then clears
     * it.
     */
    private boolean pendingStartPlayback;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * cacheBindRequested and cacheBound together keep onStart from binding the cache service
     * twice; both are cleared in onStop.
     */
    private boolean cacheBindRequested;
    private boolean cacheBound;
    private AudioCacheService cacheService;

    private CacheStore cacheSource;
    private AudioCacheServiceReceiver cacheReceiver;
    private CacheSyncTask cacheSyncTask;

    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner request made before the refresh item exists, so onCreateOptionsMenu can
     * start it later; saved across recreation.
     */
    private boolean refreshSpinnerPending;
    /**
     * Set only in onCreateOptionsMenu and null whenever the menu has no refresh item, which is how
     * the spinner methods decide whether they can act.
     */
    private MenuItem refreshItem;

    private String statusText;
    /**
     * Updated from onToolbarSwatchReady whenever the reported color is not -1.
     */
    private int toolbarColor;

    /**
     * -1 until onCreate fills it from AppInfo.getAppId; used to look up the app name for share
     * text.
     */
    int themeIndex = -1;

    /**
     * pendingRequestType (1 ringtone, 2 notification, 3 alarm) and pendingTrackIndex carry a
     * ringtone request across the permission screens; -1 means nothing is pending, and both are
     * reset when the request completes or is refused.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * One Toast is kept and reused, so repeated shuffle or repeat taps replace the message instead
     * of queueing more toasts.
     */
    private Toast toast = null;
    private int pendingFlags = -536870913;
    private int pendingMask = -536870913;
    /**
     * audioServiceBound and audioBindRequested guard bindAudioService and playTrack against
     * duplicate binds; onStop resets both.
     */
    private boolean audioServiceBound = false;
    private boolean audioBindRequested = false;
    /**
     * The ringtone, notification and alarm context actions run only when their flag is true.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    /**
     * contextShareEnabled adds Share to every row's context menu; optionsShareEnabled keeps the
     * share action in the toolbar.
     */
    private boolean contextShareEnabled = true;
    private boolean optionsShareEnabled = true;
    /**
     * Static switch that lets the context menu offer download actions.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Looked up lazily by setStatusText and cleared in playTrack and onStop, so it is found again
     * in the current layout.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread; dialog work is posted to it so it runs after
     * the current callback has returned.
     */
    private final Handler handler = new Handler();
    /**
     * Each run flips the current-time view between visible and invisible, so successive runs make
     * it blink.
     */
    private Blinker blinker = new Blinker(new Runnable()
        {
            @Override
            public void run()
            {
                if (timeCurrentView != null)
                {
                    if (blinkVisible)
                    {
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
    /**
     * While the service is playing it moves the seek bar and time text, then posts itself again
     * one second later; once playback stops it stops rescheduling.
     */
    private Runnable progressUpdater = new Runnable()
        {
            @Override
            public void run()
            {
                if (audioService != null)
                {
                    if (seekBar != null)
                    {
                        int position = audioService.getPosition();
                        // A position of -1 from the service still reaches the seek bar, but the
                        // time text shows 0:00.
                        if (position != -1)
                        {
                            seekBar.setProgress(position);
                            setCurrentTimeText(formatTime(position));
                        }
                        else
                        {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }

                        if (audioService.isPlaying())
                        {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                    else
                    {
                        isPlayerUiEnabled();
                    }
                }
            }
        };

    /**
     * Display rotation read in onCreate; stays -1 when no display is available.
     */
    private int rotation = -1;

    // Track info
    private View infoDialogView;
    private Dialog infoDialog;
    /**
     * Description scroll offset, saved with the instance state and reapplied when the info dialog
     * is prepared; a fresh result resets it to 0.
     */
    int infoScrollY;
    /**
     * The info* strings are what the info dialog shows; setTrackInfo fills them and
     * onSaveInstanceState keeps them.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * True from showTrackInfo until the info dialog is dismissed or cancelled; saved so the dialog
     * content returns after recreation, and it also changes the playlist load age in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * The track whose metadata fetch is running or about to start; it is parcelled into the saved
     * state so the fetch can be restarted when the progress dialog is recreated.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata fetch, kept so cancel, onDestroy and the callbacks can stop or forget
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a live stream's URI by isNewBadHtml; a stream whose URI equals it is shown
     * without fetching stream data.
     */
    volatile String lastBadHtml;

    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Read from the podcast preferences on every onStart.
     */
    private PlaybackMode streamMode = PlaybackMode.STREAM;

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    } // end of setContentView()

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activity class names come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared ParentChecker with the "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast26912_activity_title);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request 50 is the system write-settings screen opened by requestWriteSettingsPermission;
        // when it returns with permission granted and a request pending, the flow continues to the
        // storage permission check, otherwise the pending request is forgotten.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestType != -1) && (pendingTrackIndex != -1))
                {
                    checkStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        // The base class still sees every result, including request 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast26912_activity_title);

        // Use the RecyclerView for the list
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row content changes never resize the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeIndex is only filled once, so a value set before onCreate is kept.
        if (themeIndex == -1)
        {
            themeIndex = AppInfo.getAppId(this);
        }

        // Restores what onSaveInstanceState wrote; the keys must match exactly, including
        // "LastBad7Html".
        if (savedInstanceState != null)
        {
            // Track info
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pendingTrack makes the recreated progress dialog start the fetch again in
            // onPrepareDialog.
            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored error or status message is put straight back into the track title view.
            if (statusText != null)
            {
                setStatusText(statusText);
            }

            refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Playback is never started automatically by a fresh creation.
        pendingStartPlayback = false;
        // When the manager is already loading or expanding, for example across a configuration
        // change, no new request is sent; the playlist receiver registered in onStart will pick up
        // the result.
        if (!Podcast26912_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast26912_track_types, R.array.Podcast26912_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Load the saved playlist or expand the default playlist
                long maxAgeMillis = 0;
                if (!showingTrackInfo && (pendingTrack == null))
                {
                    maxAgeMillis = 1000 * 60 * 60 * 24;
                }
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // Create a static playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast26912/podcast_playlist_685498_628627_26912";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
                    this,
                    R.array.Podcast26912_track_files,
                    R.array.Podcast26912_track_titles,
                    R.array.Podcast26912_track_descriptions,
                    R.array.Podcast26912_track_types
                );
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.detailActivityClassName = "com.mivorio.dev628627.app685498.Podcast26912_Episode";
                playlist = resourceBuilder.build();
                // This can run before the cache service connects, so the adapter may start without
                // a cache store; cacheConnection supplies it later.
                refreshAdapter();
            } // end of check for expandable playlist
        }
        else
        {
            // Restore the status of the expandable playlist
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast26912_track_types, R.array.Podcast26912_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Check whether the playlist is currently being refreshed
            if (Podcast26912_PlaylistManager.isExpanding(this))
            {
                // If the menu does not exist yet this only records the request, and
                // onCreateOptionsMenu starts the spinner once the refresh item is available.
                startRefreshSpinner();
            }
        } // end of check for existing playlist

        // Turn on the music volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up banner ad
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Cache the rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // A still-running metadata fetch is cancelled so it does not deliver results to a
        // destroyed activity; the service reference is dropped as well.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Use the menu.xml file to create the options menu
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Customize the share button
        if (optionsShareEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists; a spinner requested before the
        // menu existed is started now that refreshItem is set.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerPending)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class finishes building the menu through its own three-argument overload.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Go to current track is visible only when the service is playing this same list and the
        // list has a current index; supportInvalidateOptionsMenu calls elsewhere make this
        // recompute.
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null)
        {
            if ((playlist != null) && (audioService != null))
            {
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                gotoItem.setVisible(playingThisPlaylist && (index != -1));
            }
            else
            {
                gotoItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean isConsumed = false;

        Intent intent = null;

        switch (item.getItemId())
        {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                isConsumed = true;
                break;
            case R.id.share:
                String nowPlaying = "";

                // Get the current track
                if ((audioService != null) && (audioService.isActive()))
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    nowPlaying = formatNowPlaying(playlist.getCurrentItem());
                }

                // When nothing could be described, the share text names the app instead.
                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);

                isConsumed = true;
                break;
            case R.id.goto_current_track:
                boolean showWarning = true;
                // Opens the episode screen for the track the service is playing; anything else,
                // including no bound service, shows the no_current_track toast.
                if ((playlist != null) && (audioService != null))
                {
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (playingThisPlaylist && (index != -1))
                    {
                        Intent audioIntent = new Intent(this, Podcast26912_Episode.class);

                        // Set the back button to return to this activity
                        audioIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        // Get the current episode
                        audioIntent.putExtra("TRACK_INDEX", index);

                        // Hand the playlist to the playlist manager
                        Podcast26912_PlaylistManager.setPlaylist(playlist);

                        // Launch episode view
                        startActivity(audioIntent);
                        showWarning = false;
                    }
                }
                if (showWarning)
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                isConsumed = true;
                break;
            // Shuffle items are consumed only when a playlist exists; otherwise they fall through
            // to the base class.
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleOn = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null)
                {
                    setShuffleMode(shuffleOn, null);
                    isConsumed = true;
                }
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleOff = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null)
                {
                    setShuffleMode(shuffleOff, null);
                    isConsumed = true;
                }
                break;
            // Repeat items set the mode on the playlist, pass it on to the service and persist it,
            // without showing a toast.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    playlist.repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(playlist.repeatMode, null);
                    isConsumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(playlist.repeatMode, null);
                    isConsumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(playlist.repeatMode, null);
                    isConsumed = true;
                }
                break;
            case R.id.refresh:
                // Do this now, before the activity pauses.
                savePosition();

                // Expand the playlist. Also shows the refresh spinner
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.sendEvent("Podcast", "Refresh", "Podcast26912");
                Analytics.sendGoogleEvent("Podcast", "Refresh", null);

                isConsumed = true;
                break;
            // Stop goes through the service's own stop action; without a bound service the item is
            // still consumed and nothing happens.
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                isConsumed = true;
                break;
        }

        // Items not handled above, or not consumed, go to the base class.
        return isConsumed || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean isConsumed;
        Intent intent = null;

        int id = item.getItemId();

        // An id of -1 never comes from this activity's track items, so it is handed to the base
        // class untouched.
        if (id != -1)
        {
            int groupId = item.getGroupId();
            switch (groupId)
            {
                // Ringtone type codes 1, 2 and 3 become request codes and are later mapped to
                // ringtone types 1, 2 and 4 in setAsRingtone. Without permission to write system
                // settings the user is first sent to that screen, and onActivityResult resumes
                // from there.
                case CONTEXT_GROUP_ID_SET_RINGTONE:
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            checkStoragePermission(1, id);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                case CONTEXT_GROUP_ID_SET_NOTIFICATION:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            checkStoragePermission(2, id);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                case CONTEXT_GROUP_ID_SET_ALARM:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            checkStoragePermission(3, id);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                // Shares the selected track's description rather than the playing one; a missing
                // playlist or item only shows an error toast.
                case CONTEXT_GROUP_ID_SHARE:
                    if (contextShareEnabled)
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null)
                            {
                                String nowPlaying = formatNowPlaying(audioItem);
                                if (nowPlaying.length() == 0)
                                {
                                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                // Only records the track and shows the progress dialog; onPrepareDialog for that
                // dialog starts the actual fetch.
                case CONTEXT_GROUP_ID_GET_TRACK_INFO:
                    // Get the track's metadata
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if ((audioItem != null))
                        {
                            audioItem.type.isLiveStream();
                            pendingTrack = audioItem;
                            showDialog(SHOW_PROGRESS);
                        }
                    }
                    break;
                // Downloads only remote, non-live items. With the cache service bound,
                // startDownload gets true as its third argument (false in the download-only case);
                // without it, a DOWNLOAD intent with AUTOPLAY true is sent, and the DOWNLOADED
                // broadcast later starts playback in AudioCacheServiceReceiver.
                case CONTEXT_GROUP_ID_DOWNLOAD_AND_PLAY:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.startDownload(audioItem.uri, false, true);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.sendEvent("Podcast", "Play", "Podcast26912");
                        }
                    }
                    break;
                case CONTEXT_GROUP_ID_DOWNLOAD_ONLY:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.startDownload(audioItem.uri, false, false);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the item is consumed and
                // nothing happens.
                case CONTEXT_GROUP_ID_CANCEL_DOWNLOAD:
                    if ((playlist != null) && (cacheService != null))
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Streaming and playing share playTrack; what actually happens depends on the
                // cache state the service finds for the item.
                case CONTEXT_GROUP_ID_STREAM_ITEM:
                    playTrack(id);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.sendEvent("Podcast", "Play", "Podcast26912");
                    break;
                case CONTEXT_GROUP_ID_PLAY_TRACK:
                    playTrack(id);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.sendEvent("Podcast", "Play", "Podcast26912");
                    break;
                case CONTEXT_GROUP_ID_PAUSE:
                    // Pause and stop act only when the service is playing this same list and the
                    // chosen row is its current item.
                    if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(id))
                    {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);

                        // Pause playback
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case CONTEXT_GROUP_ID_STOP:
                    if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(id))
                    {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);

                        // Stop playback
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case CONTEXT_GROUP_ID_REWIND:
                    // For the playing track the player seeks to 0 and the saved position is
                    // cleared; for any other track only the saved position is reset to 0, which
                    // playTrack later passes as SEEK_TO.
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean rewound;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(id))
                        {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.putInt(playlist.getUri(id), 0);
                            }
                            rewound = true;
                        }
                        // Not playing this playlist, but may have a cached position
                        else if (cacheService != null)
                        {
                            cacheService.putInt(playlist.getUri(id), 0);
                            rewound = true;
                        }
                        else
                        {
                            rewound = false;
                        }

                        if (rewound)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletion goes through the bound cache service or, without it, a DELETE intent;
                // the DELETED broadcast then shows a toast if the file was in this playlist.
                case CONTEXT_GROUP_ID_DELETE:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteItem(audioItem.uri);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DELETE",
                                                                 null,
                                                                 getApplicationContext(),
                                                                 AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the base class's answer directly instead of reporting
                    // the item as consumed.
                    return super.onContextItemSelected(item);
            } // end of switch (groupId)
            isConsumed = true;
        }
        else
        {
            isConsumed = super.onContextItemSelected(item);
        }

        return isConsumed;

    } // end of onContextItemSelected()

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        android.support.v7.app.AlertDialog.Builder builder = null;

        switch (id)
        {
            // Built once per dialog instance; the OK button and a cancel both clear
            // showingTrackInfo so the dialog is not brought back after recreation.
            case SHOW_TRACK_INFO:
                // Create the layout for the dialog
                LayoutInflater factory = LayoutInflater.from(this);
                infoDialogView = factory.inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this);

                // Set the dialog's layout in the dialog builder
                builder.setView(infoDialogView);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });

                // Create the dialog from the builder
                dialog = infoDialog = builder.create();
                break;

            case SHOW_PROGRESS:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                // Cancelling cancels the running fetch and removes the dialog, so the next
                // showDialog(SHOW_PROGRESS) builds a new one; with no task running the cancel does
                // nothing more.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(SHOW_PROGRESS);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;

    } // end of onCreateDialog()

    @Override
    protected void onPause()
    {
        super.onPause();

        // Save the list position
        savePosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case SHOW_TRACK_INFO:
                // Every section below follows one rule: heading, divider and text are shown when
                // the value is non-empty and set to GONE otherwise, so an empty field leaves no
                // blank row.
                if (showingTrackInfo && (infoDialogView != null))
                {
                    // Title
                    TextView textView = (TextView)infoDialogView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        if ((infoTitle != null) && (infoTitle.length() > 0))
                        {
                            textView.setText(infoTitle);
                        }
                        else
                        {
                            // An empty or missing title is replaced by the track_has_no_title
                            // string rather than hidden.
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View zlineView;
                    View zheadingView;

                    // Artist
                    zheadingView = infoDialogView.findViewById(R.id.artist_heading);
                    zlineView = infoDialogView.findViewById(R.id.artist_line);
                    textView = (TextView)infoDialogView.findViewById(R.id.artist_text);
                    if ((infoArtist != null) && (infoArtist.length() > 0))
                    {
                        if (zheadingView != null)
                        {
                            zheadingView.setVisibility(View.VISIBLE);
                        }
                        if (zlineView != null)
                        {
                            zlineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(infoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (zheadingView != null)
                        {
                            zheadingView.setVisibility(View.GONE);
                        }
                        if (zlineView != null)
                        {
                            zlineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    zheadingView = infoDialogView.findViewById(R.id.album_heading);
                    zlineView = infoDialogView.findViewById(R.id.album_line);
                    textView = (TextView)infoDialogView.findViewById(R.id.album_text);
                    if ((infoAlbum != null) && (infoAlbum.length() > 0))
                    {
                        if (zheadingView != null)
                        {
                            zheadingView.setVisibility(View.VISIBLE);
                        }
                        if (zlineView != null)
                        {
                            zlineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(infoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (zheadingView != null)
                        {
                            zheadingView.setVisibility(View.GONE);
                        }
                        if (zlineView != null)
                        {
                            zlineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    zheadingView = infoDialogView.findViewById(R.id.year_heading);
                    zlineView = infoDialogView.findViewById(R.id.year_line);
                    textView = (TextView)infoDialogView.findViewById(R.id.year_text);
                    if ((infoYear != null) && (infoYear.length() > 0))
                    {
                        if (zheadingView != null)
                        {
                            zheadingView.setVisibility(View.VISIBLE);
                        }
                        if (zlineView != null)
                        {
                            zlineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(infoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (zheadingView != null)
                        {
                            zheadingView.setVisibility(View.GONE);
                        }
                        if (zlineView != null)
                        {
                            zlineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast name/bitrate
                    zheadingView = infoDialogView.findViewById(R.id.shoutcast_heading);
                    zlineView = infoDialogView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)infoDialogView.findViewById(R.id.shoutcast_text);
                    if ((infoShoutcast != null) && (infoShoutcast.length() > 0))
                    {
                        if (zheadingView != null)
                        {
                            zheadingView.setVisibility(View.VISIBLE);
                        }
                        if (zlineView != null)
                        {
                            zlineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(infoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (zheadingView != null)
                        {
                            zheadingView.setVisibility(View.GONE);
                        }
                        if (zlineView != null)
                        {
                            zlineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    zheadingView = infoDialogView.findViewById(R.id.description_heading);
                    zlineView = infoDialogView.findViewById(R.id.description_line);
                    textView = (TextView)infoDialogView.findViewById(R.id.description_text);
                    if ((infoDescription != null) && (infoDescription.length() > 0))
                    {
                        if (zheadingView != null)
                        {
                            zheadingView.setVisibility(View.VISIBLE);
                        }
                        if (zlineView != null)
                        {
                            zlineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(infoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after this preparation has returned,
                            // once the new description text is in the view; infoScrollY is read
                            // when the runnable runs.
                            final ScrollView scrollView = (ScrollView)infoDialogView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, infoScrollY);
                                        }
                                    });
                            }
                        }
                    }
                    else
                    {
                        if (zheadingView != null)
                        {
                            zheadingView.setVisibility(View.GONE);
                        }
                        if (zlineView != null)
                        {
                            zlineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                } // end of check for infoDialogView
                break;

            // Runs each time the progress dialog is shown, including when it is recreated with a
            // pendingTrack restored from saved state, so the fetch starts again then. The metadata
            // listeners (TrackInfoCallback, MetadataLoadCallback) clear trackInfoTask and
            // pendingTrack.
            case SHOW_PROGRESS:
                final AudioItem item = pendingTrack;
                if (item != null)
                {
                    // A live stream whose URI differs from lastBadHtml gets its stream data
                    // fetched in the background; one equal to lastBadHtml is shown at once with
                    // TrackMetadata.empty().
                    if (item.type.isLiveStream())
                    {
                       if (isNewBadHtml(item.uri))
                       {
                           // Get the shoutcast data in background
                           pendingTrack = item;
                           StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackInfoCallback(this, item));
                           trackInfoTask = streamInfoTask;
                           streamInfoTask.execute(new String[] { item.uri });
                       }
                       else
                       {
                           showTrackInfo(item, TrackMetadata.empty());
                       }
                    }
                    else
                    {
                        // Get the ID3 data
                        pendingTrack = item;
                        MetadataLoadCallback listener = new MetadataLoadCallback(this, item);
                        if (item.isAsset())
                        {
                            MetadataLoader metadataLoader = new MetadataLoader(listener);
                            trackInfoTask = metadataLoader;
                            try
                            {
                                String filename = item.uri;
                                // Asset paths are prefixed with the playlist's folder when it has
                                // one; for example, folder "audio" and URI "ep1.mp3" open
                                // "audio/ep1.mp3", and an empty folder opens "ep1.mp3".
                                String playlistAudioFolder = (playlist != null) ? playlist.folder : null;
                                String path = ((playlistAudioFolder != null) && !"".equals(playlistAudioFolder))
                                              ? playlistAudioFolder + "/" + filename : filename;
                                metadataLoader.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                // The fallback is posted rather than run inline, so removeDialog
                                // and showDialog in TrackInfoFallback run after onPrepareDialog
                                // has returned.
                                if (handler != null)
                                {
                                    handler.post(new TrackInfoFallback(this, item));
                                }
                            }
                        }
                        else
                        {
                            StreamTrackInfoTask streamTrackInfoTask = new StreamTrackInfoTask(listener);
                            trackInfoTask = streamTrackInfoTask;
                            streamTrackInfoTask.execute(new String[] { item.uri });
                        }
                    }
                }
                else
                {
                    // Preparing the progress dialog without a pending track posts
                    // TrackInfoErrorTask and records the failure in analytics.
                    if (handler != null)
                    {
                        handler.post(new TrackInfoErrorTask(this));
                    }
                    Analytics.sendGoogleEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            default:
                break;
        }

    } // end of onPrepareDialog()

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1, 2 and 3 are the ringtone type codes passed as request codes;
        // grantResults[0] == 0 is PERMISSION_GRANTED, and code 3 maps to ringtone type 4.
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == 0))
                {
                    setAsRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == 0))
                {
                    setAsRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == 0))
                {
                    setAsRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared on every result, whether granted, refused or for another
        // request code.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists refresh on restart: an EXPANDED status expands again, SAVED
        // reloads the saved file if under 24 hours old, and any other status leaves the list as it
        // is.
        if (playlistExpandable)
        {
            AdLoader.onActivityRestart();

            PlaylistStatus status = Podcast26912_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                // Expand the playlist.
                expandPlaylist();

            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Get the playlist if it's new enough
                loadPlaylist(24 * 60 * 60 * 1000);
            }

        } // end of expandable check
    } // end of onRestart()

    @Override
    protected void onResume()
    {
        super.onResume();
    } // end of onResume()

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Track info
        if (pendingTrack != null)
        {
            // A pending fetch is saved so the recreated progress dialog restarts it in
            // onPrepareDialog.
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is only written while the info dialog is shown; otherwise onCreate
        // reads the default of 0.
        if (showingTrackInfo && (infoDialogView != null))
        {
            View scrollView = infoDialogView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Get the preferences
        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service
        bindAudioService();

        // Bind to the cache service if we aren't already bound or binding
        if (!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;
            bindService(new Intent("com.mivorio.dev628627.app685498.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Subscribe to cache service events
        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app685498.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
            {
                registerAppReceiver(cacheReceiver, filter);
            }
        }

        // Subscribe to audio service events
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app685498.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev628627.app685498.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev628627.app685498.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev628627.app685498.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev628627.app685498.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                registerAppReceiver(audioReceiver, filter);
            }
        }

        // Register a receiver to get the results of setting ringtones
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app685498.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev628627.app685498.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerAppReceiver(ringtoneReceiver, filter);
            }
        }

        // Register a receiver to get the results of the playlist manager
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app685498.Podcast26912.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev628627.app685498.Podcast26912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev628627.app685498.Podcast26912.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev628627.app685498.Podcast26912.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev628627.app685498.Podcast26912.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerAppReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Sameness comes from Playlist.isSameAs, so the service may hold a different object for the
     * same list.
     */
    private boolean isPlaylistPlaying()
    {
        return ((audioService != null) &&
                (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Hands activityList to the service and, when the service already has the same list, carries
     * its current track and state over. A service list that is neither equal to activity.playlist
     * nor the same list as activityList stops the method early, so the service keeps playing the
     * other list.
     */
    private static void updateServicePlaylist(final Podcast26912 activity, final Playlist activityList)
    {
        if ((activity.audioService != null) && (activityList != null))
        {
            Playlist serviceList = activity.audioService.getPlaylist();
            if (serviceList != null)
            {
                if (!serviceList.equals((Object)activity.playlist))
                {
                    if (!serviceList.isSameAs(activityList))
                    {
                        return;
                    }

                    // Example: the service's index is 3, but item 3 in the new list is not the
                    // service's current item because the list changed; the item is then searched
                    // by identity, then by URI, and if found at 5 the list's current index becomes
                    // 5.
                    int current_track = serviceList.getCurrentIndex();
                    // The service's own index is trusted only when it points, in the activity's
                    // list, at the item the service is actually playing. Otherwise the track is looked up in the
                    // activity's list, first by item and then by URI.
                    if ((current_track == -1) ||
                        !AudioItem.areSame(activityList.getItem(current_track),
                                           activity.audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = activity.audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            current_track = activityList.indexOf(serviceItem);

                            // Maybe it's the same file under a different path
                            if (current_track == -1)
                            {
                                current_track = activityList.indexOfUri(serviceItem.uri);
                            }
                        }
                        else
                        {
                            current_track = -1;
                        }
                    }

                    // Don't highlight an invalid track
                    if (activityList.isValidIndex(current_track))
                    {
                        activityList.setCurrentIndex(current_track);
                    }
                } // end of checking the current track
                // The service's playback state is copied even when the current index was not
                // recomputed, so the menu code reading playlist.state sees the live state.
                activityList.state = activity.audioService.getState();
            } // end of service playlist is valid

            activity.audioService.setPlaylist(activityList);
            activity.audioService.playerType = 2;
        } // end of service is valid
    } // end of updateServicePlaylist()

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist in case it changed
        if (playlistExpandable && !Podcast26912_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cancel the sync if it is still running
        if (cacheSyncTask != null)
        {
            // Stops a sync still running in the background so it does not touch the list after the
            // services are released.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Remove the audio service link
        if (audioServiceBound)
        {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
        }

        // The adapter drops its cache store before the cache service is unbound, so it holds no
        // reference to the service afterwards.
        EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.setCacheStore((CacheStore)null);
        }

        // Remove the cache service link
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        // Unregister the cache broadcast receiver
        if (cacheReceiver != null)
        {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister the ringtone set broadcast receiver
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Remove references to views
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    } // end of onStop()

    @Override
    protected void onToolbarSwatchReady(int audioWidgetBackgroundColor, int quantity)
    {
        // -1 means no color was reported, and the previous toolbar color is kept.
        if (audioWidgetBackgroundColor != -1)
        {
            toolbarColor = audioWidgetBackgroundColor;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    } // end of onUserLeaveHint()

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Create a new adapter with the data, or update the existing one.
    private void refreshAdapter()
    {
        if (recyclerView != null)
        {
            // The first call creates the adapter with this activity as context, click listener and
            // context menu listener; later calls only swap in the new playlist.
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new EpisodeAdapter(this,
                                                           this,
                                                           this,
                                                           playlist,
                                                           cacheService,
                                                           R.layout.podcast_list_row_podcast26912));
            }
            else
            {
                EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    // Just replace the data
                    adapter.setPlaylist(playlist);
                    // A null cache service leaves the adapter's current store in place instead of
                    // clearing it.
                    if (cacheService != null)
                    {
                        adapter.setCacheStore(cacheService);
                    }
                }
            }

            // Scroll to the previous position
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                // listIndex is the row saved by savePosition; with nothing saved the list starts
                // at row 0.
                int position = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(position);
                }
            }

            // Start playing if playback is pending
            if (pendingStartPlayback && (playlist != null) && (audioService != null))
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Pending playback starts track 0 only when the service is stopped, or paused on a
                // different list, so playback already running is not interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
                pendingStartPlayback = false;
            }
        }

    } // end of refreshAdapter()

    /**
     * True when the cache service is bound, the URI is non-empty and the path the cache service
     * assigns to that URI names an existing file; CacheSyncTask uses it to check downloads.
     */
    private boolean canDownloadFile(final String audioUri)
    {
        return (cacheService != null) && (audioUri != null) && (audioUri.length() > 0)
               && new File(cacheService.getPath(audioUri)).exists();

    } // end of canDownloadFile()

    private static String formatTime(int position)
    {
        return TimeFormatter.formatTime(position);
    }

    private void setCurrentTimeText(String text)
    {
        // The view is looked up once and reused until it is cleared.
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    private void playTrack(int trackIndex)
    {
        // The current index is set before the service gets the list, so the highlighted row and
        // the requested track agree.
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem audioItem = null;
        EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            // The item is taken from the adapter at the same position; without an adapter, item or
            // bound service only the current index changes.
            audioItem = (AudioItem)adapter.getItem(trackIndex);
        }
        if ((audioItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", trackIndex);
            if (cacheService != null)
            {
                // getCount returns the cache's saved position for the item; any non-negative value
                // is sent as SEEK_TO, so a rewound track with 0 starts from the beginning.
                int seekPosition = cacheService.getCount(audioItem.uri);
                if (seekPosition >= 0)
                {
                    playIntent.putExtra("com.mivorio.dev628627.app685498.extra.SEEK_TO", seekPosition);
                }
            }
            startService(playIntent);
            trackTitleView = null;
            // When the service is not bound yet, the play intent also binds to it and
            // onServiceConnected completes the setup.
            if (!audioServiceBound)
            {
                audioBindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();

        // Play sends the playlist's current index as TRACK_INDEX, or 0 when there is no playlist.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);
                startService(playIntent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.sendEvent("Podcast", "Play", "Podcast26912");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // When the service is playing this list, previous and next go to the service;
            // otherwise only the list's own current index moves and the rows are redrawn, without
            // starting playback.
            if (isPlaylistPlaying())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlaylistPlaying())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode mode;
            String toast;
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, using the same mode lookup as the
            // rest of the class.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                mode = Playlist.ShuffleMode.SHUFFLE;
                toast = getString(R.string.audio_shuffle_is_on);
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                toast = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(mode, toast);
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode; for example, a tap while on ONE_TRACK switches to ALL_TRACKS.
            Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode)
            {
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

    private void savePosition()
    {
        if (layoutManager != null)
        {
            // Determine the index of the first visible item in the list.
            // If this fails, default to starting at the very top.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }

            // Save the position where the user left off
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        // The player state name and current index are stored beside the row index
                        // in the activity's private preferences; commit writes them synchronously.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setStatusText(String text)
    {
        // The text is stored even when no view is available, so it can be saved and shown later.
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Builds share text: the title, then artist, album and formatted date in parentheses, then the
     * URI, all wrapped in the listening_to string. For example, title "T", artist "A", no album
     * and a parsable date give "T (A, <short date>) <uri>". With no title only the URI is used,
     * and with neither the wrapped text is empty.
     */
    private String formatNowPlaying(AudioItem item)
    {
        String track = "";
        if (item != null)
        {
            if ((item.title != null) && (item.title.length() > 0))
            {
                track = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean hasArtist = ((artist != null) && (artist.length() > 0)) ? true : false;
                boolean hasAlbum = ((album != null) && (album.length() > 0)) ? true : false;
                // A date counts only when DateParser can parse it; an unparsable date is left out
                // rather than shown raw.
                boolean hasYear = ((year != null) && (year.length() > 0) && (DateParser.parse(year) != null)) ? true : false;

                if (hasArtist || hasAlbum || hasYear)
                {
                    track += " (";
                    if (hasArtist)
                    {
                        track += artist;
                        if (hasAlbum)
                        {
                            track = track + ", " + album;
                        }
                        if (hasYear)
                        {
                            year = DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            track = track + ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        track += album;
                        if (hasYear)
                        {
                            year = DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            track = track + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        year = DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        track += year;
                    }
                    track += ")";
                }

                // Append the track's address
                track = ((track.length() > 0) ? track + " " : track) + item.uri;
            }
            else if ((item.uri != null) && (item.uri.length() > 0))
            {
                track = item.uri;
            }
        }
        return getString(R.string.listening_to, track);
    }

    /**
     * Compares against TrackMetadata.empty() by identity, so only that exact instance counts as "no
     * metadata". Artist, album and year are always emptied, which hides their rows in
     * onPrepareDialog.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        if ((metadata != null) && (metadata != TrackMetadata.empty()))
        {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title from the stream is added under the item title after a blank
            // line; otherwise the title is the item's alone.
            if (metadata.getSongTitle().length() > 0)
            {
                infoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            }
            else
            {
                infoTitle = item.title;
            }
            // Builds the stream summary on separate lines: status (online when streamStatus is
            // non-zero), current and unique listeners, peak, max and bitrate.
            infoShoutcast = new StringBuilder()
                .append((metadata.streamStatus != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                .append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                .toString();
        }
        else
        {
            infoTitle = item.title;
            infoShoutcast = "";
        }
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        // The description always comes from the playlist item, never from the fetched metadata.
        infoDescription = item.description;
    }

    /**
     * Called when a fetch finishes; the task and pending track are forgotten at once, while the
     * dialog switch is posted to the main thread, where the progress dialog is removed before the
     * info dialog is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null)
        {
            handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(SHOW_PROGRESS);

                        // Display the dialog
                        setTrackInfo(audioItem, metadata);
                        // A fresh result always opens scrolled to the top.
                        infoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(SHOW_TRACK_INFO);

                        // Only the analytics label depends on isNewBadHtml here; the dialog is
                        // shown either way.
                        if (isNewBadHtml(audioItem.uri))
                        {
                            Analytics.sendGoogleEvent("Podcast", "Show Track Info", "Valid 7.html");
                        }
                        else
                        {
                            Analytics.sendGoogleEvent("Podcast", "Show Track Info", "Invalid 7.html");
                        }
                    }
                });
        }
    }

    /** The fetch is over: forgets the task and the pending track, as showTrackInfo does. */
    void clearTrackInfoState()
    {
        trackInfoTask = null;
        pendingTrack = null;
    }

    /** Pushes the track info fields to dialog 2 when it is already open. */
    void applyTrackInfoFields()
    {
        // Refilling is done only while the info dialog exists and is showing; otherwise the next
        // showDialog prepares it anyway.
        if ((infoDialog != null) && infoDialog.isShowing())
        {
            onPrepareDialog(SHOW_TRACK_INFO, infoDialog);
        }
    }

    /** A fresh result opens scrolled to the top, as in showTrackInfo. */
    void prepareTrackInfoDialog()
    {
        infoScrollY = 0;
    }

    /**
     * Shuffle mode comes from the playlist first, then from the service, and falls back to
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Every newly installed playlist starts with repeat OFF, whatever was saved before.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    // Feature switches fixed for this activity
    private static boolean isPlayerUiEnabled()
    {
        return false;
    }

    private static boolean isNowPlayingTextEnabled()
    {
        return false;
    }

    private static boolean isCachingEnabled()
    {
        return true;
    }

    private static boolean isAutoPlayEnabled()
    {
        return false;
    }

    /**
     * Sets the mode on the service and the playlist, persists its name under REPEAT_MODE in the
     * "com.mivorio.dev628627.app685498.SoundBoardActivity" preferences file, and shows msg when it
     * is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app685498.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
        {
            if (msg != null && msg.length() > 0)
            {
                if (toast == null)
                {
                    toast = Toast.makeText(Podcast26912.this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null)
                {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    /**
     * The service's list is changed only when it plays this same list; unlike the repeat mode,
     * shuffle is not persisted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
    {
        if (isPlaylistPlaying())
        {
            audioService.getPlaylist().shuffleMode = shuffleMode;
        }
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(Podcast26912.this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(msg);
            toast.show();
        }
    }

    private void checkStoragePermission(int requestType, int index)
    {
        // The pending values are stored first, because the rationale dialog and
        // onRequestPermissionsResult read them later.
        pendingRequestType = requestType;
        pendingTrackIndex = index;

        // A result other than 0 (PERMISSION_GRANTED) means external storage cannot be written yet.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // -1 is the positive button and -2 the negative one; only the positive
                        // button requests the permission, using the ringtone type code as the
                        // request code.
                        switch (which)
                        {
                            case -2:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Podcast26912.this,
                                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestType);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestType);
            }
        }
        else
        {
            // With permission already granted the ringtone is set immediately, mapping type code 3
            // to ringtone type 4, and the pending request is cleared.
            switch (requestType)
            {
                case 1:
                    setAsRingtone(index, 1);
                    break;
                case 2:
                    setAsRingtone(index, 2);
                    break;
                case 3:
                    setAsRingtone(index, 4);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves both buttons, and its which argument tells OK (-1) from Cancel
        // (-2); cancelling the dialog goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean canWriteSettings()
    {
        boolean allowed;
        // Writing system settings needs explicit user consent only from API 23; earlier versions
        // always allow it.
        if (Build.VERSION.SDK_INT >= 23)
        {
            allowed = Settings.System.canWrite(this);
        }
        else
        {
            allowed = true;
        }
        return allowed;
    }

    private void requestWriteSettingsPermission(int requestType, int index)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = index;
        // OK opens the system screen for granting this package write-settings access with request
        // code 50, which returns to onActivityResult; Cancel or dismissing the dialog forgets the
        // pending request.
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case -2:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev628627.app685498"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * type is the ringtone type (1 ringtone, 2 notification, 4 alarm); the work is done by
     * SetRingtoneService, which receives the item, the playlist folder and the type.
     */
    private void setAsRingtone(int index, int type)
    {
        // "mounted" is the value Environment reports when external storage is mounted.
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = ((AudioItem) (playlist.isValidIndex(index) ? playlist.getItem(index) : null));
                if (item != null)
                {
                    // Live streams cannot become ringtones; the toast names the requested type.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                            getRingtoneTypeName(type)
                        }), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        TelephonyManager tm = (TelephonyManager)getSystemService("phone");
                        // A phone type of 0 is PHONE_TYPE_NONE, so a device without a phone radio
                        // can still set notification and alarm sounds but not a ringtone.
                        boolean isPhone = !(tm != null && tm.getPhoneType() == 0);
                        if (isPhone || type != 1)
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev628627.app685498.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev628627.app685498.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev628627.app685498.SetRingtoneService.RINGTONE_TYPE", type);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
                getRingtoneTypeName(type)
            }), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps ringtone types 1, 2 and 4 to display names and throws IllegalArgumentException for any
     * other value, so callers must map type code 3 to 4 first.
     */
    private String getRingtoneTypeName(int type)
    {
        String ringtoneTypeName;
        switch (type)
        {
        case 1:
            ringtoneTypeName = getString(R.string.ringtone);
            break;

        case 2:
            ringtoneTypeName = getString(R.string.notification_sound);
            break;

        case 4:
            ringtoneTypeName = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return ringtoneTypeName;
    }

    private static String getAnalyticsEvent()
    {
        // Always returns "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    private void expandPlaylist()
    {
        // The manager receives an id-only playlist through its static slot plus the resource ids
        // of the four track arrays; SAVE_AFTER_EXPANDING makes it write the result to the playlist
        // file, and the result arrives as PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.mivorio.dev628627.app685498.Podcast26912.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast26912_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast26912/podcast_playlist_685498_628627_26912";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;

        builder.detailActivityClassName = "com.mivorio.dev628627.app685498.Podcast26912_Episode";

        Podcast26912_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast26912_track_files);
        intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast26912_track_titles);
        intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast26912_track_descriptions);
        intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast26912_track_types);
        intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME", "Podcast26912_playlist.json");
        intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner starts with the request and is stopped by the playlist receiver when
        // expansion succeeds or reports ERROR_EXPANDING.
        startRefreshSpinner();
    }

    /** Start the refresh action's progress animation, or remember to start it once the action exists */
    private void startRefreshSpinner()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinnerPending = false;
        }
        else
        {
            refreshSpinnerPending = true;
        }
    }

    /** Stop the refresh action's progress animation */
    private void stopRefreshSpinner()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinnerPending = false;
    }

    private void loadPlaylist(long maxAge)
    {
        // The manager reports back with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; a not-loaded
        // result makes the receiver expand the default list instead.
        Intent intent = new Intent("com.mivorio.dev628627.app685498.Podcast26912.PlaylistManager.action.LOAD", null, this, Podcast26912_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME", "Podcast26912_playlist.json");
        intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev628627.app685498.Podcast26912.PlaylistManager.action.SAVE", null, Podcast26912.this, Podcast26912_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME", "Podcast26912_playlist.json");
        // The list is placed in the manager's static slot before the SAVE intent is sent, so the
        // save writes this list.
        Podcast26912_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /** Sync the cached file status with the playlist */
    private void startCacheSync()
    {
        // Each call starts a new task and keeps it in cacheSyncTask for onStop to cancel.
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null)
        {
            cacheSyncTask.execute();
        }
    }

    /** Creates and binds to the audio service */
    private void bindAudioService()
    {
        // The START action binds without playing; onServiceConnected sets audioServiceBound, and
        // onStop clears both flags.
        if (!audioServiceBound && !audioBindRequested)
        {
            audioBindRequested = true;

            // Start the audio service (connection is invoked after binding)
            Intent playIntent = new Intent("com.mivorio.dev628627.app685498.audio.action.START", null, Podcast26912.this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private boolean isNewBadHtml(String filename)
    {
        // True when filename is non-null and differs from lastBadHtml; a null filename gives
        // false, and while lastBadHtml is null every non-null URI gives true.
        boolean isNew = ((filename != null) && !filename.equals(lastBadHtml)) ? true : false;
        return isNew;
    }

    // Defines callbacks for service binding, passed to bindService
    private ServiceConnection audioConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service instance is taken from the ServiceBinder's serviceRef.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            audioServiceBound = true;
            isPlayerUiEnabled();

            if ((playlist != null) && (audioService != null))
            {
                // Use the service's playlist if it is the same as ours, otherwise
                // hand our playlist to the service.
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty list that is the same as ours, the
                // activity adopts the service's instance so both share one object; a different
                // non-empty list is left alone, and a null or empty one is replaced with ours.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(isCachingEnabled());
                        isCachingEnabled();
                        EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(isCachingEnabled());
                }
                isCachingEnabled();

                // Sync the cached file status with the playlist
                startCacheSync();

                if (pendingStartPlayback)
                {
                    playTrack(0);
                    pendingStartPlayback = false;
                }

            } // end of check for playlist && service

            // The goto item's visibility depends on the service, so the menu is rebuilt once it
            // connects.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the bound flag is cleared; audioService keeps its last value.
            audioServiceBound = false;
        }

    }; // end of audioConnection

    // Defines callbacks for service binding, passed to bindService
    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Like the audio connection, the instance comes from the binder's serviceRef.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            // Load the cache data
            cacheService.setCacheFile("Podcast26912_cache.dat");
            isCachingEnabled();

            // Caching is switched on in the service only when it plays this same list.
            if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())))
            {
                audioService.setCacheEnabled(true);
            }

            EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheStore(cacheService);
            }

            // Sync the cached file status with the playlist
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // The adapter loses its cache store so rows no longer read from the disconnected
            // service.
            cacheSource = null;
            isCachingEnabled();

            // Remove the cache service from the adapter
            EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheStore((CacheStore)null);
            }
        }

    }; // end of cacheConnection

    @Override
    public final void onEpisodeClick(int position) {
      // Negative positions are ignored; the playlist is placed in the manager's static slot before
      // the episode screen is opened.
      if (position >= 0) {
        Intent i = new Intent(this, Podcast26912_Episode.class);

        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        i.putExtra("TRACK_INDEX", position);

        // Hand the playlist to the playlist manager
        Podcast26912_PlaylistManager.setPlaylist(playlist);

        ActivityLauncher activityLauncher = new ActivityLauncher(this, i);
        // The launch is wrapped in an ActivityLauncher and handed to AdLoader.showInterstitial
        // instead of calling startActivity directly.
        AdLoader.showInterstitial(this, activityLauncher);
      }
    }

    /**
     * Builds a row's menu from its cache state: items appear only for a valid position, and
     * without a bound cache service only Share is offered. Remote items not yet downloaded get
     * download, stream and transport actions; local or downloaded items get play, transport and
     * delete actions. Every item's id is the row position.
     */
    @Override
    public final void onCreateEpisodeContextMenu(ContextMenu menu, int position) {
        boolean isCurrentTrack = true;
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null)
            {
                // Remote, non-local items that are not downloaded take this branch; everything
                // else, including a null item, takes the branch below.
                if ((audioItem != null) && audioItem.isRemote() && !audioItem.isLocalFile()
                    && !cacheService.isDownloaded(audioItem.uri))
                {
                    // This is a remote file that is not in the cache
                    if (downloadsEnabled)
                    {
                        CacheItem.CacheState state = cacheService.getType(audioItem.uri);
                        // Downloading is offered unless the item is queued, downloading,
                        // downloaded or playing; Download and play is also withheld while it is
                        // streaming.
                        boolean canDownload = (cacheService != null) &&
                                              (state != CacheItem.CacheState.QUEUED) &&
                                              (state != CacheItem.CacheState.DOWNLOADING) &&
                                              (state != CacheItem.CacheState.DOWNLOADED) &&
                                              (state != CacheItem.CacheState.PLAYING);

                        if (canDownload)
                        {
                            if (cacheService.getType(audioItem.uri) != CacheItem.CacheState.STREAMING)
                            {
                                menu.add(CONTEXT_GROUP_ID_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(CONTEXT_GROUP_ID_DOWNLOAD_ONLY, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Check if a download is in progress
                    boolean isDownloading = (cacheService != null) &&
                                            (cacheService.getType(audioItem.uri) == CacheItem.CacheState.DOWNLOADING);

                    if (isDownloading)
                    {
                        menu.add(CONTEXT_GROUP_ID_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState status = cacheService.getType(audioItem.uri);
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean notStreamingOrDownloading = (cacheService != null) &&
                                                        (status != CacheItem.CacheState.STREAMING) &&
                                                        (status != CacheItem.CacheState.DOWNLOADING) &&
                                                        (status != CacheItem.CacheState.DOWNLOADED) &&
                                                        (status != CacheItem.CacheState.PLAYING);

                    if (notStreamingOrDownloading)
                    {
                        menu.add(CONTEXT_GROUP_ID_STREAM_ITEM, position, 0, R.string.audio_context_menu_stream);
                    }

                    // A row counts as current only when the service plays this same list and the
                    // row is that list's current item; isCurrentTrack starts true and is only ever
                    // cleared.
                    if (!((audioService != null) && playlist.isSameAs(audioService.getPlaylist())) ||
                        !playlist.isCurrent(position))
                    {
                        isCurrentTrack = false;
                    }

                    if (isCurrentTrack && audioService.isPlaying())
                    {
                        menu.add(CONTEXT_GROUP_ID_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }

                    // For the current track, Stop appears while playing or paused and Rewind only
                    // past position 0; for other rows Rewind appears when the cache holds a saved
                    // position above 0.
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(CONTEXT_GROUP_ID_STOP, position, 0, R.string.audio_context_menu_stop);
                        if ((audioService != null) && (audioService.getPosition() > 0))
                        {
                            menu.add(CONTEXT_GROUP_ID_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getCount(audioItem.uri) > 0)
                    {
                        menu.add(CONTEXT_GROUP_ID_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } // end of not cached
                else
                {
                    if (!((audioService != null) && playlist.isSameAs(audioService.getPlaylist())) ||
                        !playlist.isCurrent(position))
                    {
                        isCurrentTrack = false;
                    }

                    // This branch reads the state copied into the playlist by
                    // updateServicePlaylist instead of asking the service directly.
                    AudioService.PlaybackState playerState = playlist.state;

                    // If this isn't the currently playing track, add "Play"
                    if (!isCurrentTrack || (playerState != AudioService.PlaybackState.Playing))
                    {
                        menu.add(CONTEXT_GROUP_ID_PLAY_TRACK,
                                 position,
                                 0,
                                 R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrack)
                    {
                        // The current track can be paused while playing or preparing, and stopped
                        // in any state other than Stopped.
                        if ((playerState == AudioService.PlaybackState.Playing) ||
                            (playerState == AudioService.PlaybackState.Preparing))
                        {
                            menu.add(CONTEXT_GROUP_ID_PAUSE,
                                     position,
                                     0,
                                     R.string.audio_context_menu_pause);
                        }

                        if (playerState != AudioService.PlaybackState.Stopped)
                        {
                            menu.add(CONTEXT_GROUP_ID_STOP,
                                     position,
                                     0,
                                     R.string.audio_context_menu_stop);
                        }

                        if ((audioService != null) && (audioService.getPosition() > 0))
                        {
                            menu.add(CONTEXT_GROUP_ID_REWIND,
                                     position,
                                     0,
                                     R.string.audio_context_menu_rewind);
                        }
                    }
                    else
                    {
                        if (cacheService.getCount(audioItem.uri) > 0)
                        {
                            menu.add(CONTEXT_GROUP_ID_REWIND,
                                     position,
                                     0,
                                     R.string.audio_context_menu_rewind);
                        }
                    }

                    // Add the delete item if the file is in the cache
                    if ((audioItem != null) && cacheService.isDownloaded(audioItem.uri))
                    {
                        menu.add(CONTEXT_GROUP_ID_DELETE,
                                 position,
                                 0,
                                 R.string.audio_context_menu_delete);
                    }
                } // end of cached check
            } // end of cache service check

            // Share is added last, after every cache-dependent item, and appears even when the
            // cache service is unbound.
            if (contextShareEnabled)
            {
                menu.add(CONTEXT_GROUP_ID_SHARE,
                         position,
                         0,
                         R.string.audio_context_menu_share);
            }
        } // end of valid index check

    } // end of onCreateEpisodeContextMenu()

}
