/*
 * Runs playback as a service that is both started and bound, driven by intents. play and
 * changeTrack lead to open, which builds a fresh Player, picks its source and prepares it
 * asynchronously; onPrepared then seeks, takes focus, starts the player and enters the foreground.
 * Every state change goes through setPlaybackState, which mirrors it into the shared playlist and
 * broadcasts it, while a one-second runnable broadcasts the position during play. Completion asks
 * the playlist for the next track. A STOP action, an error or the lack of a next track all end in
 * stop, which releases the player, focus, foreground and the service.
 */
package com.mivorio.dev628627.app685498;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.util.concurrent.Semaphore;

/**
 * The playback service. It plays the playlist a screen hands over with setPlaylist (the same
 * object, so both share its current index and state) with a MediaPlayer: a bundled asset, a local
 * file, the audio cache's downloaded copy or the network. Start intents with the get*Action
 * strings drive it; it reports through the ...broadcast.* intents, holds audio focus, and stays in
 * the foreground with a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioFocusListener {

    /**
     * Playing and Paused mean a prepared player; Preparing covers the time until onPrepared runs.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    public enum ServiceState { Active, Idle }

    /** What a player may be asked beyond playing. */
    public static final class PlaybackCommand {
        public enum CommandType { SEEK_TO }
    }

    /** The MediaPlayer of the current item; a live stream has no position to seek to. */
    static class Player extends MediaPlayer {
        boolean liveStream;

        boolean supports(PlaybackCommand.CommandType command) {
            // Every command is refused for a live stream and allowed otherwise; the command
            // argument itself is not checked.
            return !liveStream;
        }
    }

    /**
     * Prefixes of the intent actions and extras that this service shares with the screens.
     */
    private static final String ACTION = "com.mivorio.dev628627.app685498.audio.action.";
    private static final String BROADCAST = "com.mivorio.dev628627.app685498.broadcast.";
    private static final String EXTRA = "com.mivorio.dev628627.app685498.extra.";
    private static final String CHANNEL_ID = "playback";
    /**
     * The single foreground notification id, reused so that each start replaces the previous
     * notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The screen's player type, sent back with each state change. */
    int playerType;
    PlaybackState playbackState = PlaybackState.Stopped;
    /** The index of the item being played within getPlaylist(), -1 for none. */
    int currentTrackIndex = -1;
    Player player;
    /** Active from the start of a track until stop, holding stateHelper's three permits meanwhile. */
    ServiceState serviceState = ServiceState.Idle;
    final Semaphore stateHelper = new Semaphore(3);

    /**
     * Null until setPlaylist is called; play, skip and previous do nothing without a playlist.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * The position in ms to apply in onPrepared, since a player cannot seek before it is prepared.
     */
    private int pendingSeek;
    private boolean streaming;
    private boolean playingFromCache;
    private boolean cacheEnabled;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * True only after a pause caused by a focus loss, so regaining focus resumes that pause and
     * not one the user asked for.
     */
    private boolean pausedForFocus;
    private String nowPlayingText;
    private AudioFocusHelper focusHelper;
    private final Handler handler = new Handler();

    /**
     * Reposts itself every second only while playing, so a pause or stop ends the chain without a
     * call to removeCallbacks.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                Intent intent = newBroadcast("POSITION_CHANGED");
                intent.putExtra(EXTRA + "SEEK_POSITION", getPosition());
                intent.putExtra(EXTRA + "FILE", getCurrentItem().uri);
                sendBroadcast(intent);
                handler.postDelayed(this, 1000);
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder that holds the cache service; until this runs,
            // cacheService is null and open plays without the cache.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        focusHelper = new AudioFocusHelper(this, this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this instance.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START only creates the service for binding. Other actions are ignored.
        if (intent != null) {
            // Actions are matched through the getters, so a subclass that overrides one changes
            // which string it answers to.
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getNextAction().equals(action)) {
                skip();
            } else if (getPreviousAction().equals(action)) {
                previous();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        return getStartMode();
    }

    @Override
    public void onDestroy() {
        // Stopping first releases the player, focus and foreground before the service goes away.
        if (!isStopped()) {
            stop();
        }
        // Unbinds only what bindService reported as bound; unbinding a connection that was never
        // bound throws.
        if (cacheBound) {
            unbindService(cacheConnection);
        }
        super.onDestroy();
    }

    int getStartMode() {
        // Not restarted without its intent: a restarted service would hold no playlist.
        return START_NOT_STICKY;
    }

    /** How the notification leaves the foreground on pause and stop. */
    int getStopMode() {
        return STOP_FOREGROUND_REMOVE;
    }

    /** Takes the service Active for a new track, unless it already is. */
    void resetPlayerState() {
        // Takes all three permits at once or none; when they are not free, the state stays Idle.
        if (serviceState != ServiceState.Active && stateHelper.tryAcquire(3)) {
            serviceState = ServiceState.Active;
        }
    }

    protected void onPlaybackStarted() {
    }

    protected void onTrackChanged(String trackId, long position) {
    }

    protected void onTrackLoaded(String trackId) {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackCompleted() {
    }

    /**
     * Plays item TRACK_INDEX of the playlist (the current one without it) from SEEK_TO. The item
     * already loaded resumes when paused and plays on when playing.
     */
    void play(Intent intent) {
        // Leaving out PLAYER_TYPE keeps the type last sent.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", currentTrackIndex);
        if (index < 0) {
            // No current track yet: the list plays from its start.
            index = 0;
        }
        // Example: with no TRACK_INDEX, a paused track resumes and a playing or preparing one is
        // left alone, and a TRACK_INDEX that names the current uri does the same. Any other index
        // opens that item from SEEK_TO, and so does any index once playback has stopped.
        boolean loaded = !intent.hasExtra(EXTRA + "TRACK_INDEX")
                || (playlist != null && AudioItem.areSame(playlist.getItem(index), currentItem));
        if (loaded && !isStopped()) {
            if (isPaused()) {
                resume();
            }
        } else if (playlist != null && playlist.isValidIndex(index)) {
            // Moves the playlist's own index too, so the shared object and currentTrackIndex
            // agree.
            playlist.setCurrentIndex(index);
            playTrack(index, intent.getIntExtra(EXTRA + "SEEK_TO", 0));
        }
    }

    /** Plays the URL in the intent's data on its own, outside the playlist. */
    void playUrl(Intent intent) {
        AudioItem item = AudioItem.empty();
        item.uri = intent.getDataString();
        // -1 marks an item outside the playlist, so onCompletion stops instead of advancing.
        currentTrackIndex = -1;
        open(item, 0);
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            play(intent);
        }
    }

    /** A pause asked for gives up audio focus; one for a focus loss keeps it, to resume on regain. */
    void pause(boolean abandonFocus) {
        // Does nothing in Preparing, Paused or Stopped.
        if (isPlaying()) {
            player.pause();
            pausedForFocus = !abandonFocus;
            if (abandonFocus) {
                focusHelper.audioManager.abandonAudioFocus(focusHelper);
            }
            // Following getStopMode, the notification is removed along with the foreground state
            // while paused.
            leaveForeground();
            setPlaybackState(PlaybackState.Paused);
            onPlaybackPaused();
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void stop() {
        // Releasing first also cancels the position updates.
        releasePlayer();
        focusHelper.audioManager.abandonAudioFocus(focusHelper);
        leaveForeground();
        streaming = false;
        playingFromCache = false;
        // Permits are given back only when they were taken, so a second stop cannot release extra
        // ones.
        if (serviceState == ServiceState.Active) {
            serviceState = ServiceState.Idle;
            stateHelper.release(3);
        }
        setPlaybackState(PlaybackState.Stopped);
        onPlaybackStopped();
        // The service ends itself after each stop, unless a client is still bound to it.
        stopSelf();
    }

    /** The next track by the playlist's shuffle and repeat modes. */
    void skip() {
        // When advance returns false, the current track keeps playing.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            changeTrack();
        }
    }

    private void previous() {
        if (playlist != null) {
            // Unlike skip, the move is not checked here; changeTrack plays only when the new index
            // is valid.
            playlist.moveToPrevious();
            changeTrack();
        }
    }

    void rewind() {
        seekTo(0);
    }

    private void changeTrack() {
        int index = playlist.getCurrentIndex();
        if (playlist.isValidIndex(index)) {
            // Sent before the track is opened, so it reaches listeners ahead of the Preparing
            // state.
            Intent intent = newBroadcast("TRACK_CHANGED");
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
            sendBroadcast(intent);
            playTrack(index, 0);
        }
    }

    private void playTrack(int index, int seekTo) {
        currentTrackIndex = index;
        open(playlist.getItem(index), seekTo);
    }

    /** Prepares the item: the cache's downloaded copy first, else the asset, file or network. */
    private void open(AudioItem item, int seekTo) {
        // The old player goes first so two never play at once, and currentItem changes before any
        // state broadcast names it.
        releasePlayer();
        currentItem = item;
        pendingSeek = seekTo;
        resetPlayerState();
        player = new Player();
        player.liveStream = item.type.isLiveStream();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        // The cache is used only when it is enabled, bound and reports a finished download for
        // this uri; otherwise the uri or asset is used.
        playingFromCache = cacheEnabled && cacheService != null && cacheService.isDownloaded(item.uri);
        // Example: an http item that is not downloaded streams, while the same item once
        // downloaded plays from the cache and does not count as streaming; assets and local files
        // never stream.
        streaming = !playingFromCache && !item.isAsset() && !item.isLocalFile();
        setPlaybackState(PlaybackState.Preparing);
        onTrackChanged(item.uri, seekTo);
        try {
            if (playingFromCache) {
                player.setDataSource(cacheService.getPath(item.uri));
            } else if (item.isAsset()) {
                // Assets live under the playlist's folder, so an asset item needs a playlist to be
                // set.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor may be closed once setDataSource returns, because the player
                // keeps its own reference.
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Asynchronous, so onPrepared or onError follows later through this service's
            // callbacks.
            player.prepareAsync();
        } catch (IOException e) {
            // A source that cannot be set is reported and ends playback, and the service stops
            // itself.
            sendError(e.toString());
            stop();
        }
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        onTrackLoaded(currentItem.uri);
        // Playing is set before seekTo because isPrepared, which seekTo checks, is true only in
        // Playing or Paused.
        setPlaybackState(PlaybackState.Playing);
        // A pendingSeek of 0 still seeks, to the start; a live stream ignores it.
        seekTo(pendingSeek);
        setNotificationText(getCurrentTitle());
        startPlayer();
    }

    void startPlayer() {
        // Focus is requested on every start, including each resume.
        focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        // Each start rebuilds the notification so that it shows the current now-playing text.
        startForeground(NOTIFICATION_ID, buildNotification());
        // Removing before posting keeps a single update chain when a start comes while one is
        // still pending.
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
        onPlaybackStarted();
    }

    private void resume() {
        // A resume reuses the prepared player; nothing is reopened or sought.
        pausedForFocus = false;
        setPlaybackState(PlaybackState.Playing);
        startPlayer();
    }

    /** At a track's end the playlist's repeat and shuffle modes pick the next; without one it stops. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        onPlaybackCompleted();
        // The index check keeps an item from playUrl from advancing the playlist; when advance
        // returns false, playback stops.
        if (currentTrackIndex >= 0 && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            changeTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        sendError("MediaPlayer error " + what + " (" + extra + ")");
        stop();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onFocusGained() {
        if (player != null) {
            // Restores full volume after ducking, whether or not playback was paused.
            player.setVolume(1f, 1f);
        }
        if (isPaused() && pausedForFocus) {
            resume();
        }
    }

    @Override
    public void onFocusLost(boolean canDuck) {
        if (!canDuck) {
            // pause(false) keeps focus and sets pausedForFocus, so onFocusGained can resume.
            pause(false);
        } else if (player != null) {
            // Ducks to 20% volume; onFocusGained sets it back to full.
            player.setVolume(0.2f, 0.2f);
        }
    }

    private void leaveForeground() {
        // API 24 and later take the int flags; older versions take a boolean that says whether to
        // remove the notification.
        if (Build.VERSION.SDK_INT >= 24) {
            stopForeground(getStopMode());
        } else {
            stopForeground(getStopMode() == STOP_FOREGROUND_REMOVE);
        }
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= 26) {
            // Created before each notification on API 26 and later, where a notification needs a
            // channel; creating an existing channel again does not add a second one.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Ongoing, so the notification cannot be swiped away while the service plays in the
        // foreground.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setOngoing(true)
                .build();
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            // Mirrored into the shared playlist so that the screen holding it reads the same
            // state.
            playlist.state = state;
        }
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", state.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        // The empty item when nothing is current, never null.
        intent.putExtra(EXTRA + "CURRENT_ITEM", getCurrentItem());
        sendBroadcast(intent);
    }

    /** The now-playing text, which the notification shows. */
    void setNotificationText(String text) {
        nowPlayingText = text;
        // The broadcast carries no text; receivers read it back through getNowPlayingText.
        sendBroadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED"));
    }

    String getCurrentTitle() {
        AudioItem item = getCurrentItem();
        // Falls back to the uri when the item has no title.
        return item.title != null ? item.title : item.uri;
    }

    private void sendError(String message) {
        Intent intent = newBroadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    private Intent newBroadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The item being played keeps its place in the list handed over, -1 when not in it.
        currentTrackIndex = playlist != null ? playlist.indexOfUri(getCurrentItem().uri) : -1;
    }

    /** Serves the playlist cache-first: a downloaded copy in AudioCacheService plays instead of the stream. */
    public void setCacheEnabled(boolean enabled) {
        if (enabled && !cacheBound) {
            Intent intent = new Intent("com.mivorio.dev628627.app685498.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            // Binding happens once; turning the cache off keeps the binding and only stops open
            // from using it.
            cacheBound = bindService(intent, cacheConnection, BIND_AUTO_CREATE);
        }
        cacheEnabled = enabled;
    }

    public int getPlayerType() {
        return playerType;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** Prepared: the duration and position can be read. */
    public boolean isPrepared() {
        // Preparing is excluded because position and duration cannot be read before onPrepared.
        return player != null && (isPlaying() || isPaused());
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean isPlayingFromCache() {
        return playingFromCache;
    }

    /** A track is current: from its start until stop. */
    public boolean isActive() {
        return serviceState == ServiceState.Active;
    }

    public String getNowPlayingText() {
        // Stopped always shows no_track, even while text from the last track remains.
        return isStopped() || nowPlayingText == null ? getString(R.string.no_track) : nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        // Never null: a new empty item is returned when nothing has been opened.
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    /** In ms, -1 when nothing is prepared. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** In ms, 0 when nothing is prepared. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : 0;
    }

    public void seekTo(int position) {
        // Ignored before preparation and for live streams.
        if (isPrepared() && player.supports(PlaybackCommand.CommandType.SEEK_TO)) {
            player.seekTo(position);
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist, the mode reads as sequential.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getSkipAction() {
        // An alias: skip and next are the same action string.
        return getNextAction();
    }

    /** Back to the start of the track. */
    public String getRewindAction() {
        return ACTION + "REWIND";
    }
}
