/*
 * Shows one podcast's episode list and drives its playback, downloads and ringtone actions from a
 * RecyclerView screen. The Playlist is either built straight from resource arrays or requested
 * from Podcast26916_PlaylistManager through LOAD, EXPAND and SAVE intents; the list travels
 * through the manager's static holder, and results come back as broadcasts to
 * PlaylistManagerReceiver. onStart binds AudioService and AudioCacheService and registers four
 * receivers, and onStop unbinds and unregisters them. CacheSyncTask reconciles cache entries with
 * files on disk and with what the service is playing. Menu choices become direct service calls or
 * service intents, and track details come from loader tasks into a managed dialog.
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
import java.util.Date;

/**
 * Acts as the click listener for the player buttons in onClick and as both EpisodeAdapter
 * callbacks. A row tap opens the episode screen, and a long press builds the row's context menu,
 * whose item ids carry the row index back to onContextItemSelected.
 */
public class Podcast26916 extends MivorioActivity implements
        View.OnClickListener, EpisodeAdapter.ContextMenuListener, EpisodeAdapter.EpisodeClickListener
{
    /**
     * Static, so the value is shared by every instance of this activity. When false,
     * onCreateEpisodeContextMenu leaves out the two download entries but still offers cancel,
     * stream and the playback entries.
     */
    private static boolean downloadMenuEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it, with the key "material", whether the
     * parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    /**
     * -1 marks the id as not yet known. onCreate fills it from AppInfo.getAppId, and both share
     * paths pass it to AppInfo.getAppName when no track text is available.
     */
    int themeId = -1;

    // Instance data
    protected RecyclerView recyclerView;
    /**
     * Kept so refreshList can scroll to the saved row and savePosition can read the first fully
     * visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The list on screen. It is replaced when the manager delivers a loaded or expanded list, and
     * onServiceConnected swaps in the service's own instance when isSameAs reports the same list,
     * so both sides then hold one object. Many methods can run before any list exists, hence the
     * null checks.
     */
    private Playlist playlist;
    private CacheStore cacheSource;
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTimeText; titleBlinker skips its toggle while the view is
     * still null.
     */
    private TextView currentTimeView;
    /**
     * Found on first use by setStatusText. playTrack and onStop set it back to null, so the next
     * status text looks the view up again.
     */
    private TextView trackTitleView;
    /**
     * Set only by onToolbarSwatchReady, and only when its first argument is not -1.
     */
    private int toolbarColor;

    // Audio service instance state
    private String statusText;

    // Instance state for track info
    private View trackInfoView;
    /**
     * trackInfoView is the dialog content inflated in onCreateDialog and reused by
     * onPrepareDialog. The scroll offset is read from its scroll view in onSaveInstanceState,
     * restored in onCreate and applied after the description is set. showTrackInfo and
     * prepareTrackInfoDialog reset the offset to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog, filled by showTrackInfo and saved under their own keys in
     * onSaveInstanceState. onPrepareDialog hides a section's heading, divider and text whenever
     * its string is null or empty, so the blank artist, album and year values that showTrackInfo
     * sets keep those sections out of view.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. It must be set before showDialog opens the loader
     * dialog, because onPrepareDialog reads it to choose a loader. It is saved as a parcelable and
     * read back in onCreate, and it is cleared when a result arrives, on cancel and in onDestroy.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The loader currently fetching track details. The loader dialog's cancel listener and
     * onDestroy call cancel(true) on it, and showTrackInfo and dismissLoadingState drop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a uri by isNewBad7Html and carried through saved state under
     * "LastBad7Html". Being volatile, a write on any thread is visible to the UI thread.
     */
    volatile String lastBad7Html;

    // Instance state for permissions
    private int permissionRequestCode = -1;
    /**
     * Together with permissionRequestCode, remembers which ringtone action is waiting on a
     * permission across the rationale dialog, the system settings screen and the permission
     * callback. The request code is 1, 2 or 3 for ringtone, notification or alarm, and the action
     * is the list row. A value of -1 in either field means nothing is pending.
     */
    private int permissionAction = -1;

    // Defined values
    private boolean playlistExpandable;
    /**
     * playlistExpandable, computed by Playlist.isExpandable over the track types and files arrays,
     * selects between loading through the manager and building the list from resources. onRestart
     * and onStop only talk to the manager when it is true. needRefreshAction decides whether
     * onCreateOptionsMenu keeps the refresh item. Both survive recreation through saved state.
     */
    private boolean needRefreshAction;

    // Instance state fields
    private boolean refreshProgressPending;
    /**
     * refreshMenuItem exists only after onCreateOptionsMenu. Until then showRefreshProgress sets
     * refreshProgressPending, which onCreateOptionsMenu replays and which is saved under
     * "StartProgressWhenActionReady".
     */
    private MenuItem refreshMenuItem;
    /**
     * When true, the first track is started once both a list and the bound service exist, from
     * refreshList or onServiceConnected. The flag is then cleared so the start happens once.
     * onCreate sets it false.
     */
    private boolean pendingAutoStart;
    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode on every onStart.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * True while the track info dialog should be showing. showTrackInfo sets it right before
     * showDialog, the dialog's OK button and cancel listener clear it, and it is saved so a
     * rebuilt dialog is filled again.
     */
    boolean showingTrackInfo;

    /**
     * A single Toast reused by setRepeatMode and setShuffleMode, so repeated taps on the
     * indicators replace the shown text instead of stacking new toasts.
     */
    private Toast toast = null;

    private int pendingSeekPosition = -536870913;
    private int unsetIndex = -536870913;

    // Services
    private boolean audioServiceBound = false;
    /**
     * audioServiceBinding is set as soon as bindService is called, and audioServiceBound once the
     * connection arrives. startAudioService checks both so a second bind is not issued while one
     * is pending, and onStop clears both when it unbinds.
     */
    private boolean audioServiceBinding = false;
    /**
     * Set from the binder in onServiceConnected. It keeps its reference after onStop unbinds,
     * until onDestroy clears it.
     */
    private AudioService audioService;
    /**
     * Reconciles the activity's list with the service's on connect. A service with no list or an
     * empty one receives this list. A service playing the same list gives its instance to the
     * activity and the adapter, so index and state stay shared. A service playing another list is
     * left alone. Cache sync and the pending auto-start run only when both a list and the service
     * exist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected (ComponentName name, IBinder service)
        {
            // The binder must be a ServiceBinder, or the cast throws ClassCastException; the
            // service object is taken from its serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;

            if (playlist != null && audioService != null)
            {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    // Player type 2 with cache enabled is the same pair that playTrack and the
                    // autoplay handler set when they hand a list over.
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                }
                else if (playlist.isSameAs(audioPlaylist))
                {
                    // With the service's object adopted, a track change made by the service shows
                    // up in this list without copying. The adapter is pointed at the same
                    // instance, so rows redraw from it.
                    playlist = audioPlaylist;
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);

                    EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
                // Each connection starts a fresh CacheSyncTask, so cache entries marked playing or
                // streaming are brought in line with what the service now reports.
                startCacheSync();

                if (pendingAutoStart)
                {
                    // Cleared right after the start so a later reconnect does not restart track 0.
                    playTrack(0);
                    pendingAutoStart = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current-track
            // item now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected (ComponentName name)
        {
            // Only the flag changes here; audioService keeps its last reference until onDestroy.
            audioServiceBound = false;
        }
    };

    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected (ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // Names the cache file this screen uses. The LOADED broadcast handler acts only when
            // its FILENAME extra equals this same name.
            audioCacheService.setCacheFile("Podcast26916_cache.dat");

            // Caching is enabled on the service only when it plays this list, as isSameAs reports.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
            {
                audioService.setCacheEnabled(true);
            }

            // The adapter receives the store so rows can show each episode's download state.
            // onServiceDisconnected and onStop take it away again.
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheStore(audioCacheService);
            }

            // Runs even with no list; doInBackground then finds nothing to do and returns false.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected (ComponentName name)
        {
            cacheServiceBound = false;
            cacheSource = null;

            // The adapter's store is cleared along with the bound flag, as onStop also does.
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheStore(null);
            }
        }
    };

    /**
     * The runnable alternates the time view's visibility on each run. visible starts false, so the
     * first run hides the view, the second shows it, and so on. Nothing happens while the view has
     * not yet been looked up.
     */
    private Blinker titleBlinker = new Blinker(new Runnable()
    {
        private boolean visible = false;

        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (visible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                visible = !visible;
            }
        }
    });

    /**
     * Created together with the activity, so it posts to the main thread. showTrackInfo and
     * onPrepareDialog use it to move loader results and error handling onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Shows the service position on the seek bar and time label, then posts itself again after
     * 1000 ms only while the service is playing, so updates stop by themselves on pause or stop. A
     * position of -1 is shown as 0:00, and setProgress clamps the -1 to the bar's minimum.
     */
    private Runnable seekBarUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Schedule updates
                        seekBar.postDelayed(seekBarUpdater, 1000L); // Every second
                    }
                }
            }
        }
    };
    /**
     * Each receiver is created and registered in onStart only when its field is null, and
     * unregistered and nulled in onStop, so a start without a stop never registers twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;

    /**
     * Reacts only while the service plays this activity's list, so state, position and error
     * broadcasts about another list never touch this screen. A state change redraws every row, a
     * position change moves the seek bar and time label, and an error message replaces the status
     * text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // This guard also means nothing happens while no service is bound.
            if (isPlayingPlaylist())
            {
                if ("com.mivorio.dev628627.app685498.broadcast.STATE_CHANGED".equals(action))
                {
                    intent.getStringExtra("com.mivorio.dev628627.app685498.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev628627.app685498.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // The extra defaults to 0 when absent, which moves the bar to the start.
                        int positionChange = intent.getIntExtra("com.mivorio.dev628627.app685498.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(positionChange);
                        setCurrentTimeText(TimeFormatter.formatTime(positionChange));
                    }
                }
                else if ("com.mivorio.dev628627.app685498.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ||
                        "com.mivorio.dev628627.app685498.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.mivorio.dev628627.app685498.broadcast.ERROR".equals(action))
                {
                    // Only a present message replaces the status text; an error without one leaves
                    // the text as it was.
                    String message = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.ERROR_MESSAGE");
                    if (message != null)
                    {
                        setStatusText(message);
                    }
                }
            }
        }
    }

    /**
     * Registered from onStart to onStop for the ringtone service's result and error actions;
     * neither action changes anything on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev628627.app685498.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev628627.app685498.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives the manager's results. A loaded or expanded list becomes this screen's list with
     * repeat OFF and the current shuffle mode, is passed to the service when that applies, and is
     * redrawn; a loaded list is also saved back. A failed load triggers an expansion, and an
     * expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev628627.app685498.Podcast26916.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // True when a service is bound and it holds either no list or one matching the
                // current list. With no service the result is false, with a service holding a null
                // list it is true, and with a service playing another list it is false. It is
                // computed before playlist is replaced, so it compares against the old list.
                boolean updateService = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist));

                // Every list received here starts with repeat OFF. getShuffleMode still reads the
                // old list at this point, so the shuffle choice carries over to the new list.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands its result over through the same static holder that
                // savePlaylist, expandPlaylist and onEpisodeClick write to.
                Playlist loadedPlaylist = Podcast26916_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may already give the list to the service while keeping
                    // its current track. The setPlaylist call below repeats the hand-over only
                    // when updateService was true.
                    syncServicePlaylist(playlist);

                    refreshList();
                    // Writes the loaded list back to the json file at once. expandPlaylist instead
                    // asks the manager to save after expanding through its SAVE_AFTER_EXPANDING
                    // extra.
                    savePlaylist();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev628627.app685498.Podcast26916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No stored list could be used, so the list is built afresh by expansion, which
                // also shows the refresh progress.
                expandPlaylist();
            }
            else if ("com.mivorio.dev628627.app685498.Podcast26916.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateService = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Podcast26916_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The progress is hidden even when no list came back, so the refresh progress ends
                // together with the expansion.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev628627.app685498.Podcast26916.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.mivorio.dev628627.app685498.Podcast26916.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusValue = intent.getStringExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.STATUS");
                if (statusValue != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING acts, by ending the refresh
                    // progress that expandPlaylist started.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status)
                    {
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
     * Follows the cache service's broadcasts. Status changes redraw the list, and a load of this
     * screen's cache file also reruns cache sync. A finished or already cached download with
     * AUTOPLAY set starts playback of that row. Deletion of one of this list's files shows a
     * toast, and error messages are shown as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev628627.app685498.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // Both outcomes mean the file is now available in the cache, so they share one
                // branch.
                String uri = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    // -1 when there is no list or the uri belongs to another list, and then
                    // nothing is played.
                    int index = playlist != null ? playlist.indexOfUri(uri) : -1;
                    if (index != -1 &&
                            intent.getBooleanExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", false))
                    {
                        Intent autoPlayIntent;
                        if (audioService != null)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                        }
                        // startService delivers the play intent, with the row index and player
                        // type 2, whether or not the activity is bound. startAudioService then
                        // binds if no bind is made or pending.
                        autoPlayIntent = new Intent("com.mivorio.dev628627.app685498.audio.action.PLAY", null,
                                Podcast26916.this, AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", index);
                        autoPlayIntent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);
                        startService(autoPlayIntent);

                        startAudioService();
                    }
                }
            }
            else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.DELETED".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
                // The toast only appears for files of this list; deletions of other lists' files
                // pass silently.
                if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) != -1)
                {
                    Toast.makeText(Podcast26916.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.LOADED".equals(action))
            {
                String cacheName = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FILENAME");
                // Only the file name set by cacheServiceConnection triggers a new sync and redraw.
                if (cacheName != null && cacheName.equals("Podcast26916_cache.dat"))
                {
                    startCacheSync();

                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.mivorio.dev628627.app685498.AudioCache.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.ERROR_MESSAGE");
                // Missing or empty messages show no toast.
                if (message != null && message.length() > 0)
                {
                    Toast.makeText(Podcast26916.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-uri entries with the disk and with the service's
     * playback. doInBackground runs on a background thread and returns whether any entry changed.
     * onPostExecute, on the UI thread, redraws the rows only in that case. The loops test
     * isCancelled for each row, so onStop's cancel(true) ends a pass early.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        public CacheSyncTask()
        {
        }

        @Override
        protected final Boolean doInBackground (Void ... params)
        {
            boolean cacheChanged = false;
            if (playlist != null && audioCacheService != null)
            {
                // Both storage checks are made once per pass rather than once per row.
                boolean externalStorageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean downloadSafe = StorageUtils.isWritable();
                // With a bound service the pass also fixes playback states. Without one, the else
                // branch only clears the downloaded flag of entries whose files are gone.
                if (audioService != null)
                {
                    boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another list, activeItem is AudioItem.empty(), and
                    // playingPlaylist being false already keeps the active-track branch below from
                    // running.
                    AudioItem activeItem = playingPlaylist ?
                            audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = playlist.size();
                    // The count is read once before the loop, and null items are skipped.
                    for (int index = 0; index < count && !isCancelled(); ++index)
                    {
                        AudioItem listItem = playlist.getItem(index);
                        if (listItem != null)
                        {
                            String uri = listItem.uri;
                            boolean isActiveTrack = listItem.matches(activeItem);
                            if (audioCacheService.hasKey(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // An entry that says downloaded is reset when its file is missing
                                // or external storage is unavailable. For example, with storage
                                // unmounted externalStorageAvailable is false, the inner test is
                                // false, and the entry is marked not downloaded without its file
                                // being checked.
                                if (cacheItem.downloaded && !(externalStorageAvailable && cacheFileExists(uri)))
                                {
                                    // Downloaded file is missing
                                    audioCacheService.putBoolean(uri, false);
                                    cacheChanged = true;
                                }

                                // The state is the one read before putBoolean, so the download
                                // flag change above does not affect the checks below.
                                CacheItem.CacheState type = cacheItem.state;

                                // Queued entries start downloading only while storage is writable;
                                // otherwise they stay queued for a later pass. Live streams and
                                // items that are not remote are skipped.
                                if (downloadSafe && type == CacheItem.CacheState.QUEUED)
                                {
                                    // Live streams cannot be downloaded
                                    if (listItem.isRemote() && !listItem.type.isLiveStream())
                                    {
                                        audioCacheService.startDownload(listItem.uri, false, false);
                                    }
                                }
                                else if ((type == CacheItem.CacheState.PLAYING || type == CacheItem.CacheState.STREAMING) &&
                                        (!playingPlaylist || !isActiveTrack))
                                {
                                    // A row still marked playing or streaming that is not the
                                    // service's active track, such as the previous track after the
                                    // service moved on, is reset to STOPPED.
                                    audioCacheService.putType(uri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // The active track of the playing list is marked last, from the
                            // service's live state: streaming or playing while it plays, paused
                            // while paused. This runs whether or not the cache already had an
                            // entry for the uri.
                            if (playingPlaylist && isActiveTrack)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        audioCacheService.putType(uri, CacheItem.CacheState.STREAMING);
                                        cacheChanged = true;
                                    }
                                    else
                                    {
                                        audioCacheService.putType(uri, CacheItem.CacheState.PLAYING);
                                        cacheChanged = true;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.putType(uri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int count = playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index)
                    {
                        AudioItem listItem = playlist.getItem(index);
                        if (listItem != null)
                        {
                            String uri = listItem.uri;
                            if (audioCacheService.hasKey(uri) &&
                                    audioCacheService.getItem(uri).downloaded &&
                                    !(externalStorageAvailable && cacheFileExists(uri)))
                            {
                                audioCacheService.putBoolean(uri, false);
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService audioCacheService1 = audioCacheService;
            }
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onPostExecute (Boolean result)
        {
            // Rows are redrawn only for a pass that was not cancelled, that changed something, and
            // while the recycler exists.
            if (!isCancelled() && result && recyclerView != null)
            {
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Stores the request first, because the rationale dialog and onRequestPermissionsResult read
     * it later. If storage permission is missing, the user is asked, after an explanation when the
     * system recommends one. If it is already granted, the ringtone is set at once and the pending
     * request is cleared.
     */
    private void checkStoragePermission(final int requestCode, final int action)
    {
        permissionRequestCode = requestCode;
        permissionAction = action;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Permission has not been granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // shouldShowRequestPermissionRationale is true when the user refused before
                // without choosing not to be asked again; the dialog then explains the need first.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick (DialogInterface dialog, int which)
                            {
                                // showPermissionDialog passes this same listener for OK and
                                // Cancel, so the button is told apart by which; anything but OK
                                // drops the pending request.
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Do the requested action when permission granted in onRequestPermissionsResult()
                                        ActivityCompat.requestPermissions(
                                                Podcast26916.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    default:
                                        permissionRequestCode = -1;
                                        permissionAction = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel (DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                permissionAction = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                // Do the requested action when permission granted in onRequestPermissionsResult()
            }
        }
        else
        {
            // Permission has already been granted
            switch (requestCode)
            {
                // Request codes map to RingtoneManager types: 1 to TYPE_RINGTONE (1), 2 to
                // TYPE_NOTIFICATION (2) and 3 to TYPE_ALARM (4), the same mapping that
                // onRequestPermissionsResult uses. The action, which is the list row, becomes
                // setRingtone's position.
                case 1:
                    setRingtone(action, 1);
                    break;

                case 2:
                    setRingtone(action, 2);
                    break;

                case 3:
                    setRingtone(action, 4);
                    break;

                default:
                    break;
            }

            // Reached only when the action ran at once. On the other paths the dialog listeners or
            // onRequestPermissionsResult clear these fields.
            permissionRequestCode = -1;
            permissionAction = -1;
        }
    }

    /**
     * Explains the write-settings permission and, on OK, opens the system screen where the user
     * can allow this app to modify system settings. The result returns to onActivityResult under
     * request code 50. Any other choice, or a cancel, clears the stored request.
     */
    private void requestWriteSettingsPermission(
            final int requestCode,
            final int action)
    {
        permissionRequestCode = requestCode;
        permissionAction = action;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick (DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Need to navigate user to App Settings > Modify System Settings > Allow to get to Write Settings Screen
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri scopes the settings screen to this app's entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev628627.app685498"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                permissionRequestCode = -1;
                                permissionAction = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel (DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionAction = -1;
                    }
                });
    }

    /**
     * Applies the mode to the bound service and to this list, and stores its enum name under
     * REPEAT_MODE in the named preferences file. A toast appears only for a non-empty message: the
     * repeat indicator passes one, while the menu items pass null and change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev628627.app685498.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes the change before it returns.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            if (message != null && message.length() > 0)
            {
                // The toast is created once with empty text, and afterwards only its text changes.
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Sets the mode on the service's list when the service plays this list, and on this list, then
     * shows message if it is non-empty. Unlike setRepeatMode, nothing is stored in preferences. A
     * new list takes its mode from getShuffleMode, which reads the current list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (isPlayingPlaylist())
        {
            audioService.getPlaylist().shuffleMode = mode;
        }
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Keeps the text in statusText, which onSaveInstanceState saves and onCreate reapplies. The
     * text is also shown in the track title view, looked up on first use; with no such view in the
     * layout, only the field changes.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks the time view up once and then writes the text; without the view the call does
     * nothing.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * False for a null or empty uri or when no cache service is bound; otherwise File.exists is
     * called on the path the cache service gives for the uri. Called from CacheSyncTask's
     * background thread.
     */
    private boolean cacheFileExists(String uri)
    {
        return audioCacheService != null &&
                uri != null &&
                uri.length() > 0 &&
                new File(audioCacheService.getPath(uri)).exists();
    }

    // Hands the loaded playlist to the audio service, keeping its current track when it plays the same list
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        // Callers assign the loaded list to playlist before calling, so the equals test below asks
        // whether the service already holds that very object. If the service holds a different
        // list that does not match the loaded one, the method returns early and the service keeps
        // playing its own list untouched.
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist activeList = audioService.getPlaylist();
            if (activeList != null)
            {
                if (!activeList.equals(playlist))
                {
                    if (!activeList.isSameAs(loadedPlaylist))
                    {
                        return;
                    }
                    // The current track is carried over from the service's list. For example, the
                    // service list's index 3 may not point, in the loaded list, at the item the
                    // service is playing, say Y. If the loaded list holds Y at 5, the loaded list's current
                    // index becomes 5. The lookup tries the item first and then its uri.
                    int savedCurrentIndex = activeList.getCurrentIndex();
                    if (savedCurrentIndex == -1 ||
                            !AudioItem.areSame(loadedPlaylist.getItem(savedCurrentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem savedCurrentItem = audioService.getCurrentItem();
                        if (savedCurrentItem != null)
                        {
                            savedCurrentIndex = loadedPlaylist.indexOf(savedCurrentItem);
                            if (savedCurrentIndex == -1)
                            {
                                savedCurrentIndex = loadedPlaylist.indexOfUri(savedCurrentItem.uri);
                            }
                        }
                        else
                        {
                            savedCurrentIndex = -1;
                        }
                    }
                    // An index of -1, or any index the loaded list rejects, leaves the loaded
                    // list's current index as it was.
                    if (loadedPlaylist.isValidIndex(savedCurrentIndex))
                    {
                        loadedPlaylist.setCurrentIndex(savedCurrentIndex);
                    }
                }
                // The playback state is copied from the service whenever it has a list, including
                // when it already holds this very object.
                loadedPlaylist.state = audioService.getState();
            }
            // The service ends up with the loaded list whether it had no list, the same object or
            // a matching list; only a non-matching list returns early above.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Moves this list's current index to the row. Then, if a service is bound and the adapter has
     * an item at that row, the list is handed over and the play intent is sent with the row index.
     * With no item or no service, only the index changes. The bind here reuses the play intent,
     * and BIND_AUTO_CREATE creates the service if needed.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            // The index changes even when nothing can be played, so a later press of the play
            // button starts from this row.
            playlist.setCurrentIndex(index);
        }

        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Podcast26916.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX", index);

            if (audioCacheService != null)
            {
                // A non-negative value from getCount for the uri is sent as SEEK_TO. For example,
                // 0 starts at the beginning, while a negative value adds no extra.
                int position = audioCacheService.getCount(item.uri);
                if (position >= 0)
                {
                    intent.putExtra("com.mivorio.dev628627.app685498.extra.SEEK_TO", position);
                }
            }
            startService(intent);

            // Cleared so the next status text looks the view up again.
            trackTitleView = null;
            if (!audioServiceBound)
            {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a list exists, the row is valid, the
     * item is not a live stream and, for a ringtone, that the device has telephony. Each failure
     * shows a toast. Otherwise SetRingtoneService receives the item, the list's folder and the
     * type. For example, position 7 on a list whose isValidIndex rejects 7 gives the
     * could-not-get-item toast.
     */
    private void setRingtone(int position, int ringtoneType)
    {
        boolean noTelephony;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(position) ?
                        playlist.getItem(position) :
                        null;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        String setting = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(Podcast26916.this, setting, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        TelephonyManager telephonyManager;
                        // A null TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE
                        // marks a device without a phone, and even then only type 1, the ringtone,
                        // is refused; notification and alarm sounds go ahead.
                        if ((telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE)) != null &&
                                telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                        {
                            noTelephony = true;
                        }
                        else
                        {
                            noTelephony = false;
                        }

                        if (noTelephony && ringtoneType == 1)
                        {
                            Toast.makeText(Podcast26916.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(Podcast26916.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev628627.app685498.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev628627.app685498.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev628627.app685498.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(Podcast26916.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Podcast26916.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String setting = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(Podcast26916.this, setting, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, and throws
     * IllegalArgumentException for anything else. The callers of setRingtone pass only these three
     * values.
     */
    private String getRingtoneTypeName(int type)
    {
        String typeName;
        switch (type)
        {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Builds the share text: the title, then artist, album and a formatted date in parentheses
     * when present, then the uri, all placed into R.string.listening_to. For example, title Intro
     * with an empty artist, album S1 and a parseable date gives Intro (S1, abbreviated date), a
     * space and the uri. With no title only the uri is used, and with no item the string receives
     * empty text.
     */
    private String describeTrack(AudioItem audioItem)
    {
        String info = "";
        if (audioItem != null)
        {
            info = audioItem.title;
            if (info != null && info.length() > 0)
            {
                // Append artist, album, and date when available
                String artist = audioItem.artist;
                String album = audioItem.album;
                String date = audioItem.date;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                // A date counts only when DateParser.parse accepts it, so an unparseable date is
                // left out entirely. The parse is repeated below for formatting.
                boolean haveDate = (date != null && date.length() > 0 && DateParser.parse(date) != null);
                if (haveArtist || haveAlbum || haveDate)
                {
                    info += " (";
                    if (haveArtist)
                    {
                        info += artist;

                        if (haveAlbum)
                        {
                            info += ", " + album;
                        }
                        if (haveDate)
                        {
                            Date publishDate = DateParser.parse(date);
                            long publishMillis = publishDate.getTime();
                            String datePart = DateUtils.formatDateTime(this, publishMillis,
                                    DateUtils.FORMAT_ABBREV_ALL |
                                            DateUtils.FORMAT_SHOW_DATE);
                            info += ", " + datePart;
                        }
                    }
                    else if (haveAlbum)
                    {
                        info += album;

                        if (haveDate)
                        {
                            Date publishDate = DateParser.parse(date);
                            long publishMillis = publishDate.getTime();
                            String datePart = DateUtils.formatDateTime(this, publishMillis,
                                    DateUtils.FORMAT_ABBREV_ALL |
                                            DateUtils.FORMAT_SHOW_DATE);
                            info += ", " + datePart;
                        }
                    }
                    else if (haveDate)
                    {
                        Date publishDate = DateParser.parse(date);
                        long publishMillis = publishDate.getTime();
                        String datePart = DateUtils.formatDateTime(this, publishMillis,
                                DateUtils.FORMAT_ABBREV_ALL |
                                        DateUtils.FORMAT_SHOW_DATE);
                        info += datePart;
                    }
                    info += ")";
                }
                // info holds at least the title here, so a single space always separates it from
                // the uri.
                info = (info.length() > 0 ? info + " " : info) + audioItem.uri;
            }
            else
            {
                info = audioItem.uri;
                if (info == null || info.length() <= 0)
                {
                    info = "";
                }
                else
                {
                    info = audioItem.uri;
                }
            }
        }

        String description = getString(R.string.listening_to, info);

        return description;
    }

    /**
     * Lowercases Podcast, giving podcast_event.
     */
    private static String getAnalyticsEvent()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * True when a service is bound and its current list matches this one by isSameAs. The
     * receivers, the prev and next buttons and setShuffleMode use it to decide whether to act
     * through the service.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays. The holder first receives a
     * list built with only id, modes and detail screen; the intent carries the resource ids, the
     * json file name and SAVE_AFTER_EXPANDING. The result arrives as PLAYLIST_EXPANDED, or as
     * ERROR with status ERROR_EXPANDING, and both end the refresh progress shown here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev628627.app685498.Podcast26916.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast26916_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast26916/podcast_playlist_685498_628627_26916";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev628627.app685498.Podcast26916_Episode";
        Podcast26916_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast26916_track_files);
        intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast26916_track_titles);
        intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast26916_track_descriptions);
        intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast26916_track_types);
        intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME", "Podcast26916_playlist.json");
        intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Creates the EpisodeAdapter on the first call, with this activity as context and both
     * listeners; later calls point the existing adapter at the current list and cache store. It
     * then scrolls to the row savePosition stored. If an auto-start is pending and a list and
     * service exist, it plays track 0 when the service is stopped, or when it is paused on another
     * list.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
            if (adapter == null)
            {
                recyclerView.setAdapter(new EpisodeAdapter(this, this, this,
                        playlist, audioCacheService, R.layout.podcast_list_row_podcast26916));
            }
            else
            {
                EpisodeAdapter episodeAdapter = (EpisodeAdapter) adapter;
                if (episodeAdapter != null)
                {
                    episodeAdapter.setPlaylist(playlist);
                    if (audioCacheService != null)
                    {
                        episodeAdapter.setCacheStore(audioCacheService);
                    }
                }
            }

            // getPreferences(0) opens this activity's private preferences, the same file that
            // savePosition writes listIndex to.
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null)
            {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Without a list or a bound service the flag stays set, which leaves the start to
            // onServiceConnected.
            if (pendingAutoStart)
            {
                if (playlist != null && audioService != null)
                {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // A service paused on this same list is left paused; one paused on another
                    // list, or stopped, gets track 0. The flag is cleared either way.
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist))
                    {
                        playTrack(0);
                    }
                    pendingAutoStart = false;
                }
            }
        }
    }

    /**
     * Returns this list's shuffle mode, else the service's, else SEQUENTIAL. The list builders
     * and the playlist receiver take their shuffle mode from here.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * list's playback state name and current index, in the activity's private preferences. Called
     * from onPause and before a refresh; refreshList reads listIndex back.
     */
    private void savePosition()
    {
        if (layoutManager != null)
        {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION)
            {
                firstVisibleIndex = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleIndex);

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
     * Asks the manager to write this list to the json file. The static holder is filled before
     * startService, so the manager finds this list when it handles SAVE.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev628627.app685498.Podcast26916.PlaylistManager.action.SAVE", null,
                this, Podcast26916_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME", "Podcast26916_playlist.json");
        Podcast26916_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts a new CacheSyncTask on every call. The field keeps only the newest task, and that is
     * the one onStop cancels.
     */
    private void startCacheSync()
    {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null)
        {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * Binds AudioService with the START action and player type 2. BIND_AUTO_CREATE creates the
     * service if it is not running, and the result arrives in audioServiceConnection.
     */
    private void startAudioService()
    {
        if (!audioServiceBound && !audioServiceBinding)
        {
            audioServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev628627.app685498.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Handles the transport and indicator buttons. Play hands this list to the service and plays
     * its current index, or 0 without a list. Prev and next go through the service only while it
     * plays this list; otherwise they move the list's cursor and redraw, so the next play starts
     * there. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The service takes over this list even if it was playing another one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Podcast26916.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev628627.app685498.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev628627.app685498.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    // Log event
                    String event = getAnalyticsEvent();
                    String appCategory = getActivityTitleForAnalytics();
                    Analytics.sendEvent("Podcast", "Play", "Podcast26916");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Podcast26916.this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, Podcast26916.this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingPlaylist())
                {
                    AudioService service = audioService;

                    Intent intent = new Intent(audioService.getPreviousAction(), null, Podcast26916.this,
                            service.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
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
                if (isPlayingPlaylist())
                {
                    AudioService service = audioService;

                    Intent intent = new Intent(audioService.getNextAction(), null,
                            Podcast26916.this, service.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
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
                // Any mode other than SEQUENTIAL counts as on, so a tap then turns it to
                // SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(shuffleMode, message);
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(shuffleMode, message);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Without a list the cycle starts from OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null) ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        String message1 = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, message1);
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        String message2 = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, message2);
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        String message3 = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, message3);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    // Album Track List event handlers
    @Override
    public final void onEpisodeClick(int index)
    {
        // Negative indexes are ignored. The intent carries only the index, so the list goes to the
        // manager's static holder for the episode screen to read. The launch goes through
        // AdLoader.showInterstitial with the intent wrapped in ActivityLauncher.
        if (index >= 0)
        {
            Intent intent = new Intent(this, Podcast26916_Episode.class);
            // CLEAR_TOP brings an episode screen already in this task to the front and removes the
            // activities above it, rather than stacking another one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);
            Podcast26916_PlaylistManager.setPlaylist(playlist);
            AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
        }
    }

    /**
     * Builds the row's menu with the row index as every item id and the action as group id, which
     * onContextItemSelected switches on. Without a bound cache service, only the header and the
     * share entry are added. Otherwise a remote, non-local item that is not downloaded gets
     * download, cancel and stream entries by cache state, and a local or downloaded item gets
     * play, plus delete when downloaded. Both cases add pause, stop and rewind according to
     * playback.
     */
    @Override
    public final void onCreateEpisodeContextMenu(ContextMenu contextMenu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                // Get track name
                contextMenu.setHeaderTitle(item.title);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null)
            {
                if (item != null &&
                        item.isRemote() &&
                        !item.isLocalFile() &&
                        !audioCacheService.isDownloaded(item.uri))
                {
                    // Add download command
                    if (downloadMenuEnabled)
                    {
                        String uri = item.uri;
                        CacheItem.CacheState cacheState;
                        // The download entries need a state other than queued, downloading,
                        // downloaded or playing. For example, STOPPED offers both download
                        // entries, while STREAMING offers only download, because the next check
                        // leaves out download-and-play.
                        boolean menuItemGood = (audioCacheService != null &&
                                (cacheState = audioCacheService.getType(uri)) != CacheItem.CacheState.QUEUED &&
                                cacheState != CacheItem.CacheState.DOWNLOADING &&
                                cacheState != CacheItem.CacheState.DOWNLOADED &&
                                cacheState != CacheItem.CacheState.PLAYING);
                        if (menuItemGood)
                        {
                            if (audioCacheService.getType(item.uri) != CacheItem.CacheState.STREAMING)
                            {
                                contextMenu.add(MENU_GROUP_DOWNLOAD_AND_START,
                                        index, 0, R.string.audio_context_menu_download_and_play);
                            }

                            contextMenu.add(MENU_GROUP_DOWNLOAD_ONLY,
                                    index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String uri = item.uri;
                    // Cancel appears only while the entry is downloading.
                    boolean menuItemGood = (audioCacheService != null &&
                            audioCacheService.getType(uri) == CacheItem.CacheState.DOWNLOADING);
                    if (menuItemGood)
                    {
                        contextMenu.add(MENU_GROUP_CANCEL_DOWNLOAD,
                                index, 0, R.string.audio_context_menu_cancel_download);
                    }

                    uri = item.uri;
                    CacheItem.CacheState streamState;
                    // Stream is offered unless the entry is streaming, downloading, downloaded or
                    // playing, so a queued or stopped entry gets it.
                    menuItemGood = (audioCacheService != null &&
                            (streamState = audioCacheService.getType(uri)) != CacheItem.CacheState.STREAMING &&
                            streamState != CacheItem.CacheState.DOWNLOADING &&
                            streamState != CacheItem.CacheState.DOWNLOADED &&
                            streamState != CacheItem.CacheState.PLAYING);
                    if (menuItemGood)
                    {
                        // Add play/stream command
                        contextMenu.add(MENU_GROUP_STREAM, index, 0, R.string.audio_context_menu_stream);
                    }

                    // positive means this row is the current track of the list the service is
                    // playing.
                    boolean positive = (audioService != null &&
                            playlist.isSameAs(audioService.getPlaylist()));
                    if (positive)
                    {
                        positive = playlist.isCurrent(index);
                    }

                    if (positive && audioService.isPlaying())
                    {
                        contextMenu.add(MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop is added while the service plays or is paused, with rewind alongside it
                    // only once the position is past 0. For a row that is not current, rewind
                    // depends instead on a positive value from getCount for its uri.
                    if (positive && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        contextMenu.add(MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            contextMenu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getCount(item.uri) > 0)
                    {
                        contextMenu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    // Here playback is judged by the list's own state field, rather than by asking
                    // the service as the remote branch does.
                    boolean positive = (audioService != null &&
                            playlist.isSameAs(audioService.getPlaylist()));
                    if (positive)
                    {
                        positive = playlist.isCurrent(index);
                    }

                    AudioService.PlaybackState state = playlist.state;
                    // Play is offered unless this row is current and the list state is Playing.
                    // Pause is offered while Playing or Preparing, and stop unless the state is
                    // Stopped.
                    if (!positive || state != AudioService.PlaybackState.Playing)
                    {
                        contextMenu.add(MENU_GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
                    }
                    if (positive)
                    {
                        if (state == AudioService.PlaybackState.Playing ||
                                state == AudioService.PlaybackState.Preparing
                                )
                        {
                            contextMenu.add(MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped)
                        {
                            contextMenu.add(MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            contextMenu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getCount(item.uri) > 0)
                    {
                        contextMenu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only for entries the cache service reports as downloaded.
                    if (item != null &&
                            audioCacheService.isDownloaded(item.uri))
                    {
                        contextMenu.add(MENU_GROUP_DELETE, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Added for every valid row, with or without a bound cache service.
            if (shareEnabled)
            {
                contextMenu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Group ids name the action and item ids are row indexes. onContextItemSelected passes request
     * codes 1, 2 and 3 for the ringtone, notification and alarm groups.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_PROPERTIES = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_START = 11;
    private static final int MENU_GROUP_DOWNLOAD_ONLY = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE = 19;
    private static final int MENU_GROUP_SHARE = 4;

    /**
     * Managed dialog ids for showDialog, built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_SHOW_STATIC_LOADER = 3;

    /**
     * shareEnabled governs the context menu's share entry and its handler; shareMenuEnabled
     * governs the toolbar share action in onCreateOptionsMenu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Dispatches on the group id, using the item id as the row index. Every group handled here
     * returns true even when its guard stops the action. Unknown groups, and items with id -1, go
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected (MenuItem menuItem)
    {
        boolean handled = false;
        int itemId = menuItem.getItemId();
        if (itemId != -1)
        {
            switch (menuItem.getGroupId())
            {
                // When ringtoneMenuEnabled is set, a device that may write settings goes straight
                // to the storage permission check; otherwise the user is first sent to grant
                // write-settings access. For example, row 4 with both permissions already held
                // runs checkStoragePermission(1, 4) and then setRingtone(4, 1). The notification
                // and alarm groups follow the same path with codes 2 and 3.
                case MENU_GROUP_RINGTONE:
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            checkStoragePermission(1, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    handled = true;
                    break;

                case MENU_GROUP_NOTIFICATION:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            checkStoragePermission(2, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    handled = true;
                    break;

                case MENU_GROUP_ALARM:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            checkStoragePermission(3, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    handled = true;
                    break;

                // The row's text comes from describeTrack, with the app name as fallback, and is
                // shared as plain text through ACTION_SEND.
                case MENU_GROUP_SHARE:
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                String description = describeTrack(audioItem);
                                if (description.length() == 0)
                                {
                                    description = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                            }
                            else
                            {
                                Toast.makeText(Podcast26916.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(Podcast26916.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;

                // Only records the item and opens the loader dialog; onPrepareDialog then chooses
                // and starts the loader.
                case MENU_GROUP_PROPERTIES:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null)
                        {
                            item.type.isLiveStream();
                            pendingTrackInfoItem = item;
                            showDialog(DIALOG_SHOW_STATIC_LOADER);
                        }
                    }
                    handled = true;
                    break;

                // With the cache service bound, the download starts directly, with a third
                // argument of true where download-only passes false. Without it, a DOWNLOAD intent
                // with AUTOPLAY true starts the service, and the DOWNLOADED broadcast handler then
                // plays the row.
                case MENU_GROUP_DOWNLOAD_AND_START:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null &&
                                item.isRemote() &&
                                !item.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(item.uri, false, true);
                            }
                            else
                            {
                                Intent i = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", item.uri);
                                i.putExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", true);
                                startService(i);
                            }

                            // Log event
                            String event = getAnalyticsEvent();
                            String appCategory = getActivityTitleForAnalytics();
                            Analytics.sendEvent("Podcast", "Play", "Podcast26916");
                        }
                    }
                    handled = true;
                    break;

                case MENU_GROUP_DOWNLOAD_ONLY:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null &&
                                item.isRemote() &&
                                !item.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(item.uri, false, false);
                            }
                            else
                            {
                                Intent i = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", item.uri);
                                i.putExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Cancelling needs the bound cache service; without it nothing happens.
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null &&
                            audioCacheService != null)
                    {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null)
                        {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    handled = true;
                    break;

                // Stream and play both call playTrack with the row.
                case MENU_GROUP_STREAM:
                {
                    playTrack(itemId);

                    // Log event
                    String event = getAnalyticsEvent();
                    String appCategory = getActivityTitleForAnalytics();
                    Analytics.sendEvent("Podcast", "Play", "Podcast26916");
                    handled = true;
                    break;
                }

                case MENU_GROUP_PLAY:
                {
                    playTrack(itemId);

                    // Log event
                    String event = getAnalyticsEvent();
                    String appCategory = getActivityTitleForAnalytics();
                    Analytics.sendEvent("Podcast", "Play", "Podcast26916");
                    handled = true;
                    break;
                }

                // Pause, stop and rewind act on the service only when the row is the current track
                // of the list it plays.
                case MENU_GROUP_PAUSE:
                    if (audioService != null &&
                            playlist != null)
                    {
                        boolean positive = playlist.isSameAs(audioService.getPlaylist());
                        if (positive)
                        {
                            positive = playlist.isCurrent(itemId);
                        }
                        if (positive)
                        {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);

                            Intent i = new Intent(audioService.getPauseAction(), null,
                                    Podcast26916.this, audioService.getClass());
                            startService(i);
                        }
                    }
                    handled = true;
                    break;

                case MENU_GROUP_STOP:
                    if (audioService != null &&
                            playlist != null)
                    {
                        boolean positive = playlist.isSameAs(audioService.getPlaylist());
                        if (positive)
                        {
                            positive = playlist.isCurrent(itemId);
                        }
                        if (positive)
                        {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            Intent i = new Intent(audioService.getStopAction(), null,
                                    Podcast26916.this, audioService.getClass());
                            startService(i);
                        }
                    }
                    handled = true;
                    break;

                // Rewinding the current track seeks the service to 0. For any row, when a cache
                // service is bound, the uri's entry is set to 0 through putInt. The rows are
                // redrawn when either of these happened.
                case MENU_GROUP_REWIND:
                    if (audioService != null && playlist != null)
                    {
                        boolean positive = playlist.isSameAs(audioService.getPlaylist());
                        if (positive)
                        {
                            positive = playlist.isCurrent(itemId);
                        }
                        if (positive)
                        {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                            {
                                audioCacheService.putInt(playlist.getUri(itemId), 0);
                            }

                            positive = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.putInt(playlist.getUri(itemId), 0);
                            positive = true;
                        }

                        if (positive)
                        {
                            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    handled = true;
                    break;

                // Deletion goes to the bound cache service or, without it, through a DELETE
                // intent. The DELETED broadcast later shows a toast for rows of this list.
                case MENU_GROUP_DELETE:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteItem(item.uri);
                            }
                            else
                            {
                                Intent i = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", item.uri);
                                startService(i);
                            }
                        }
                    }
                    handled = true;
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }
        }
        else
        {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * May be called from a loader callback, so the dialog work is posted to the main-thread
     * handler. The task and pending item are cleared at once. The posted code removes the loader
     * dialog, builds the texts and shows the info dialog.
     */
    void showTrackInfo (final AudioItem audioItem, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run ()
                {
                    removeDialog(DIALOG_SHOW_STATIC_LOADER);
                    // Null metadata, or the very object TrackMetadata.empty() returns, gives just
                    // the title and an empty stream status text, which hides that section.
                    if (metadata == null || metadata == TrackMetadata.empty())
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String endLine = System.getProperty("line.separator");
                        // A song title goes below the item title after two line separators: the
                        // item title, a blank line, then the song.
                        if (metadata.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = audioItem.title +
                                    endLine + endLine +
                                    metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }

                        // A non-zero streamStatus reads as online. The listener, peak, max and
                        // bitrate lines follow, each on its own line.
                        trackInfoShoutcast = metadata.streamStatus != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += endLine +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners);
                        trackInfoShoutcast += endLine +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners);
                        trackInfoShoutcast += endLine +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners);
                        trackInfoShoutcast += endLine +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections,
                    // and the scroll offset is reset so the dialog opens at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    // Must be set before showDialog, because onPrepareDialog fills the views only
                    // while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label depends on isNewBad7Html for the item's uri.
                    if (isNewBad7Html(audioItem.uri))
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

    /**
     * The lookup has ended: the task and the pending item are cleared, as showTrackInfo does.
     */
    void dismissLoadingState()
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Pushes the track info fields to dialog 2 while it is open; showDialog prepares it again.
     */
    void refreshTrackInfoViews()
    {
        if (showingTrackInfo)
        {
            showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * New track info opens at the top of the dialog.
     */
    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    /**
     * The same click listener serves both buttons, so callers switch on the button. The cancel
     * listener covers back presses and taps outside, so callers can clear the pending permission
     * request on either path.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Inflates the options menu. The share action is kept always visible with its icon, or
     * removed. The refresh item is kept only when needRefreshAction is set, and a progress request
     * made before the menu existed is replayed. The superclass's three-argument variant gives the
     * result.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        MenuItem gotoCurrentTrackMenuItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackMenuItem != null)
        {
            if (playlist != null &&
                    audioService != null)
            {
                // The go-to-current-track item shows only when the service plays this list and the
                // list has a current index; without a list or a service it is hidden.
                boolean showMenu = playlist.isSameAs(audioService.getPlaylist());
                int selectedId = playlist.getCurrentIndex();
                boolean select = (selectedId != -1);
                if (!showMenu || !select)
                {
                    showMenu = false;
                }
                gotoCurrentTrackMenuItem.setVisible(showMenu);
            }
            else
            {
                gotoCurrentTrackMenuItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets up the list view and restores dialog, status and refresh state, then obtains the list.
     * When the manager is busy, its broadcast will deliver the list. An expandable list is loaded
     * through the manager. Otherwise the list is built directly from the resource arrays and
     * shown.
     */
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast26916_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a null check, so the layout must contain R.id.recycler by
        // this point.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1)
        {
            themeId = AppInfo.getAppId(this);
        }

        boolean trackInfoChanged;
        // trackInfoChanged becomes true when the dialog was showing, or a lookup was pending,
        // before recreation.
        if (savedInstanceState != null)
        {
            // Retained instance state
            trackInfoChanged = (showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo"));
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                trackInfoChanged = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is written back to the title view at once.
            if (statusText != null)
            {
                setStatusText(statusText);
            }

            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoChanged = false;
        }

        pendingAutoStart = false;

        // A load or expansion already running in the manager announces its result by broadcast, so
        // no new request is made.
        final boolean isPlaylistManagerBusy = Podcast26916_PlaylistManager.isLoadingOrExpanding(this);

        if (!isPlaylistManagerBusy)
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast26916_track_types,
                    R.array.Podcast26916_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                boolean useCachedPlaylist = !showingTrackInfo && !trackInfoChanged;
                // 86400000 ms is 24 hours, the same value onRestart writes as 24 * 60 * 60 * 1000.
                // When there is track info state to restore, 0 is passed instead.
                long maxAgeMillis = useCachedPlaylist ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // A list that cannot be expanded is built in place from the four resource arrays,
                // with the same id, source, modes and detail screen that expandPlaylist uses, and
                // shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast26916/podcast_playlist_685498_628627_26916";
                builder = builder.fromResources(this,
                        R.array.Podcast26916_track_files,
                        R.array.Podcast26916_track_titles,
                        R.array.Podcast26916_track_descriptions,
                        R.array.Podcast26916_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClassName = "com.mivorio.dev628627.app685498.Podcast26916_Episode";
                playlist = builder.build();
                refreshList();
            }
        }
        else
        {
            // On a fresh start the flags are computed here; after recreation they come from saved
            // state.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast26916_track_types,
                        R.array.Podcast26916_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the refresh progress; a plain load does not.
            if (Podcast26916_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // The hardware volume keys adjust the media stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }
    }

    /**
     * Holds the display rotation read at the end of onCreate, and -1 until then.
     */
    private int rotation = -1;
    /**
     * The ringtone, notification and alarm groups in onContextItemSelected act only when their
     * flag is true.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;

    /**
     * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView for
     * onPrepareDialog, and OK or cancel clears showingTrackInfo. The loader is an indeterminate
     * progress dialog whose cancel listener stops a running task and removes the dialog, so the
     * next showDialog builds it again.
     */
    @Override
    protected Dialog onCreateDialog (int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // Inflated without a parent because the dialog builder supplies the container.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick (DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel (DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_SHOW_STATIC_LOADER:
                ProgressDialog staticLoaderDialog = new ProgressDialog(this);
                staticLoaderDialog.setMessage(getString(R.string.getting_track_info));
                staticLoaderDialog.setIndeterminate(true);
                staticLoaderDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel (DialogInterface dialog)
                    {
                        // The cleanup runs only while a task exists.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_SHOW_STATIC_LOADER);
                        }
                    }
                });
                dialog = staticLoaderDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs before each showing of a managed dialog. For the info dialog it copies the stored texts
     * into the views. For the loader it picks and starts the lookup for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        TextView titleLabel = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleLabel != null)
                        {
                            // An empty title is shown as the no-title string rather than left
                            // blank.
                            if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
                            {
                                String trackHasNoTitle = getString(R.string.track_has_no_title);
                                titleLabel.setText(trackHasNoTitle);
                            }
                            else
                            {
                                titleLabel.setText(trackInfoTitle);
                            }
                        }

                        // Artist
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistLabel = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Every section follows one rule: null or empty text hides the heading,
                        // divider and text; otherwise all three show and the text is set. The
                        // album, year, stream status and description sections below repeat it.
                        if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
                        {
                            if (artistHeading != null)
                            {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null)
                            {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistLabel != null)
                            {
                                artistLabel.setVisibility(View.GONE);
                            }
                        }
                        else
                        {
                            if (artistHeading != null)
                            {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null)
                            {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistLabel != null)
                            {
                                artistLabel.setText(trackInfoArtist);
                                artistLabel.setVisibility(View.VISIBLE);
                            }
                        }

                        // Album
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumLabel = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
                        {
                            if (albumHeading != null)
                            {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null)
                            {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumLabel != null)
                            {
                                albumLabel.setVisibility(View.GONE);
                            }
                        }
                        else
                        {
                            if (albumHeading != null)
                            {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null)
                            {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumLabel != null)
                            {
                                albumLabel.setText(trackInfoAlbum);
                                albumLabel.setVisibility(View.VISIBLE);
                            }
                        }

                        // Year
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearLabel = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear == null || trackInfoYear.length() <= 0)
                        {
                            if (yearHeading != null)
                            {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null)
                            {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearLabel != null)
                            {
                                yearLabel.setVisibility(View.GONE);
                            }
                        }
                        else
                        {
                            if (yearHeading != null)
                            {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null)
                            {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearLabel != null)
                            {
                                yearLabel.setText(trackInfoYear);
                                yearLabel.setVisibility(View.VISIBLE);
                            }
                        }

                        // Shoutcast
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastLabel = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
                        {
                            if (shoutcastHeading != null)
                            {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null)
                            {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastLabel != null)
                            {
                                shoutcastLabel.setVisibility(View.GONE);
                            }
                        }
                        else
                        {
                            if (shoutcastHeading != null)
                            {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null)
                            {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLabel != null)
                            {
                                shoutcastLabel.setText(trackInfoShoutcast);
                                shoutcastLabel.setVisibility(View.VISIBLE);
                            }
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionLabel = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
                        {
                            if (descriptionHeading != null)
                            {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null)
                            {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionLabel != null)
                            {
                                descriptionLabel.setVisibility(View.GONE);
                            }
                        }
                        else
                        {
                            if (descriptionHeading != null)
                            {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null)
                            {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLabel != null)
                            {
                                descriptionLabel.setText(trackInfoDescription);
                                descriptionLabel.setVisibility(View.VISIBLE);

                                // Scroll to the previous position
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                {
                                    // The scroll is posted to the scroll view's queue so it runs
                                    // after the text just set has been laid out. It happens only
                                    // when there is a description.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
                break;

            case DIALOG_SHOW_STATIC_LOADER:
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null)
                {
                    // Live streams are looked up with StreamInfoTask when isNewBad7Html holds for
                    // the uri; otherwise the dialog opens at once with empty metadata. Other items
                    // use MetadataLoader on an asset file descriptor, or StreamTrackInfoTask for
                    // anything that is not an asset. Each loader is stored in trackInfoTask so it
                    // can be cancelled.
                    if (audioItem.type.isLiveStream())
                    {
                        if (isNewBad7Html(audioItem.uri))
                        {
                            pendingTrackInfoItem = audioItem;
                            StreamInfoTask loader = new StreamInfoTask(new Podcast26916$15(this, audioItem));
                            trackInfoTask = loader;
                            loader.execute(new String[]{audioItem.uri});
                        }
                        else
                        {
                            // This call clears pendingTrackInfoItem and posts the dialog, so no
                            // loader runs.
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingTrackInfoItem = audioItem;
                        if (audioItem.isAsset())
                        {
                            MetadataLoader loader = new MetadataLoader(new Podcast26916$16(this, audioItem));
                            trackInfoTask = loader;
                            try
                            {
                                String path = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // For example, folder audio and uri ep1.mp3 give audio/ep1.mp3,
                                // while a null or empty folder leaves ep1.mp3.
                                String assetPath = folder != null && !"".equals(folder) ?
                                        folder + "/" + path :
                                        path;
                                // openFd throws IOException when the asset is missing or cannot be
                                // opened as a file descriptor, which leads to the catch below.
                                loader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            }
                            catch (IOException ex)
                            {
                                // If the asset cannot be opened, the dialog still opens with the
                                // title and description only, through Podcast26916$17.
                                ex.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Podcast26916$17(this, audioItem));
                                }
                            }
                        }
                        else
                        {
                            StreamTrackInfoTask loader = new StreamTrackInfoTask(new Podcast26916$16(this, audioItem));
                            trackInfoTask = loader;
                            loader.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else
                {
                    // With no item to look up, the loader dialog is removed with an error toast.
                    if (handler != null)
                    {
                        handler.post(new Podcast26916$18(this));
                    }
                    Analytics.sendGoogleEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
                }
                break;

            default:
                break;
        }
    }

    /**
     * True for any non-null url unless it equals lastBad7Html, so a null lastBad7Html lets every
     * non-null url through.
     */
    private boolean isNewBad7Html(String url)
    {
        return (url != null && !url.equals(lastBad7Html));
    }

    /**
     * Handles the options menu. Share builds text from the service while it is active, or
     * otherwise from describeTrack on this list's current item. Refresh saves the scroll row and
     * expands the list again. The shuffle and repeat items set modes silently and only when a list
     * exists; without one they fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        int menuItemId = menuItem.getItemId();

        boolean processed = false;

        if (menuItemId == R.id.preferences)
        {
            Intent prefsIntent = new Intent(this, PodcastPreferences.class);
            startActivity(prefsIntent);
            processed = true;
        }
        else if (menuItemId == R.id.share)
        {
            String description = "";
            if (audioService != null && audioService.isActive())
            {
                String trackName = audioService.getNowPlayingText();
                // A now-playing text equal to R.string.no_track is skipped, but the uri is still
                // appended. For example, text Ep 3 and uri u give listening_to with Ep 3, then a
                // space and u.
                if (trackName != null && trackName.length() > 0 &&
                        !trackName.equals(getString(R.string.no_track)))
                {
                    description = getString(R.string.listening_to, trackName);
                }
                AudioItem selectedAudioItem = audioService.getCurrentItem();
                if (selectedAudioItem != null)
                {
                    if (description.length() > 0)
                    {
                        description += " ";
                    }
                    description += selectedAudioItem.uri;
                }
            }
            else if (playlist != null &&
                    playlist.getCurrentIndex() != -1)
            {
                description = describeTrack(playlist.getCurrentItem());
            }

            // The fallback puts the app's name into the listening_to string.
            if (description.length() == 0)
            {
                description = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
            startActivity(shareIntent);

            processed = true;
        }
        else if (menuItemId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }

            processed = true;
        }
        else if (menuItemId == R.id.refresh)
        {
            // Saving first lets refreshList scroll back to the same row once the expanded list
            // arrives.
            savePosition();

            expandPlaylist();

            String event = getAnalyticsEvent();
            String category = getActivityTitleForAnalytics();
            Analytics.sendEvent("Podcast", "Refresh", "Podcast26916");
            Analytics.sendGoogleEvent("Podcast", "Refresh", null);
            processed = true;
        }
        else if (menuItemId == R.id.shuffle_mode_on)
        {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            if (playlist != null)
            {
                setShuffleMode(shuffleMode, null);
                processed = true;
            }
        }
        else if (menuItemId == R.id.shuffle_mode_off)
        {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null)
            {
                setShuffleMode(shuffleMode, null);
                processed = true;
            }
        }
        else if (menuItemId == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                processed = true;
            }
        }
        else if (menuItemId == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                processed = true;
            }
        }
        else if (menuItemId == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                processed = true;
            }
        }
        else if (menuItemId == R.id.goto_current_track)
        {
            // Opens the episode screen at the current track only when the service plays this list
            // and an index is set; otherwise a toast says there is none.
            if (playlist != null &&
                    audioService != null)
            {
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (isPlayingPlaylist && currentIndex != -1)
                {
                    Intent intent = new Intent(this, Podcast26916_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentIndex);
                    Podcast26916_PlaylistManager.setPlaylist(playlist);
                    startActivity(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            processed = true;
        }

        return processed || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Expands the refresh item's action view when it exists. Before onCreateOptionsMenu has run,
     * the request is remembered in refreshProgressPending instead.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressPending = false;
        }
        else
        {
            refreshProgressPending = true;
        }
    }

    /**
     * Collapses the action view if present and always clears the pending request, so a later menu
     * creation does not show progress again.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressPending = false;
    }

    /**
     * Receivers are off while stopped, so on return the manager's status decides what happens. An
     * EXPANDED list is expanded again, and a SAVED one is reloaded with a 24-hour maximum age of
     * 86400000 ms. Other statuses, and lists that are not expandable, change nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.onActivityRestart();

            PlaylistStatus status = Podcast26916_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance ()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels a running track info loader and drops the pending item and the service reference;
     * the binding itself ended in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Saves the track info dialog, status text and refresh flags under the keys onCreate reads
     * back. The scroll offset is stored only while the dialog shows and its scroll view exists;
     * otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only a pending lookup is stored, and an absent key reads back as null.
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the scroll row and the playback index each time the screen leaves the front.
        savePosition();

        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        // Request 50 is the write-settings screen opened by requestWriteSettingsPermission. Its
        // result code is not used; canWriteSettings is checked again instead. If the permission is
        // now held, the stored request continues with the storage check; if not, the request is
        // cleared.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && permissionAction != -1)
                {
                    // Automatically perform action
                    checkStoragePermission(permissionRequestCode, permissionAction);
                }
            }
            else
            {
                permissionRequestCode = -1;
                permissionAction = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds both services and registers the four receivers. onStop releases them, so broadcasts
     * and service calls reach this screen only while it is started.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        // startAudioService skips the bind when one is already made or pending.
        startAudioService();
        // The cache service binds with its START action; cacheServiceConnection then sets the
        // cache file and hands the store to the adapter.
        if (!cacheServiceBound && !cacheServiceBinding)
        {
            cacheServiceBinding = true;

            Intent intent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.START", null,
                    this, AudioCacheService.class);
            bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioCacheReceiver == null)
        {
            IntentFilter f = new IntentFilter("com.mivorio.dev628627.app685498.AudioCache.broadcast.DOWNLOADED");
            f.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.STATUS_CHANGE");
            f.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.ALREADY_IN_CACHE");
            f.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.DELETED");
            f.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.LOADED");
            f.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.CANCELLED");
            f.addAction("com.mivorio.dev628627.app685498.AudioCache.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
            {
                registerAppReceiver(audioCacheReceiver, f);
            }
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter f = new IntentFilter("com.mivorio.dev628627.app685498.broadcast.STATE_CHANGED");
            f.addAction("com.mivorio.dev628627.app685498.broadcast.NOW_PLAYING_TEXT_CHANGED");
            f.addAction("com.mivorio.dev628627.app685498.broadcast.POSITION_CHANGED");
            f.addAction("com.mivorio.dev628627.app685498.broadcast.TRACK_CHANGED");
            f.addAction("com.mivorio.dev628627.app685498.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerAppReceiver(audioServiceReceiver, f);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter f = new IntentFilter("com.mivorio.dev628627.app685498.SetRingtoneService.RINGTONE_SET");
            f.addAction("com.mivorio.dev628627.app685498.SetRingtoneService.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerAppReceiver(ringtoneReceiver, f);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter f = new IntentFilter("com.mivorio.dev628627.app685498.Podcast26916.PlaylistManager.broadcast.PLAYLIST_LOADED");
            f.addAction("com.mivorio.dev628627.app685498.Podcast26916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            f.addAction("com.mivorio.dev628627.app685498.Podcast26916.PlaylistManager.broadcast.PLAYLIST_SAVED");
            f.addAction("com.mivorio.dev628627.app685498.Podcast26916.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            f.addAction("com.mivorio.dev628627.app685498.Podcast26916.PlaylistManager.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerAppReceiver(playlistManagerReceiver, f);
            }
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, and cancels
     * cache sync. It unbinds both services, detaching the cache store from the adapter before its
     * service goes, then unregisters the receivers and clears view references and refresh
     * progress.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Podcast26916_PlaylistManager.isSavingOrExpanding(Podcast26916.this))
        {
            savePlaylist();
        }

        // cancel(true) lets the background loop stop at its next isCancelled check, and AsyncTask
        // does not run onPostExecute for a cancelled task.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Only an established binding is released, and both flags are cleared so onStart binds
        // again.
        if (audioServiceBound)
        {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.setCacheStore(null);
        }

        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }

        if (audioCacheReceiver != null)
        {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // seekBar and trackTitleView are cleared; setStatusText finds the title view again when it
        // is next needed.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Reads the parent screen class names from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        String[] parentArray = getResources().getStringArray(R.array.activity_000_classes);
        return parentArray;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast26916_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so true is returned; from API
     * 23 Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Maps request codes 1, 2 and 3 to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, and sets
     * the stored row's sound when the first result is granted. An empty result array, as when the
     * request is interrupted, does nothing. The pending request is cleared on every path,
     * including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted
                    setRingtone(permissionAction, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted
                    setRingtone(permissionAction, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted
                    setRingtone(permissionAction, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionAction = -1;
    }

    /**
     * A first argument of -1 leaves toolbarColor unchanged; the second argument is not kept.
     */
    @Override
    protected void onToolbarSwatchReady(int debugColor, int usedColor)
    {
        if (debugColor != -1)
        {
            toolbarColor = debugColor;
        }
    }

    /**
     * Supplies audio_main as the layout for this screen.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the manager to load the list from the json file, passing maxAgeMillis as
     * MAX_AGE_MILLISECS. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter makes the receiver expand the list.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev628627.app685498.Podcast26916.PlaylistManager.action.LOAD", null,
                this, Podcast26916_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.FILENAME", "Podcast26916_playlist.json");
        intent.putExtra("com.mivorio.dev628627.app685498.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
}
