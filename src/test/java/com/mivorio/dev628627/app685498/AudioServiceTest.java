/*
 * Robolectric tests for the playback service. Each test builds an AudioService or
 * SoundboardService and gives it a playlist from string-array resources. It sends action intents
 * straight to onStartCommand and advances the main looper's clock so that ShadowMediaPlayer
 * prepares, plays and completes. State is checked three ways at once: through the STATE_CHANGED
 * broadcast, the service's getters, and the playlist's own state and index.
 */
package com.mivorio.dev628627.app685498;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Action, broadcast and extra names are these prefixes plus a suffix such as PLAY,
     * STATE_CHANGED or TRACK_INDEX.
     */
    private static final String ACTION = "com.mivorio.dev628627.app685498.audio.action.";
    private static final String BROADCAST = "com.mivorio.dev628627.app685498.broadcast.";
    private static final String EXTRA = "com.mivorio.dev628627.app685498.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every source decodes as one second of audio, as a device with the codecs would.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Podcast26910/podcast_playlist_685498_628627_26910";
        playlist = builder.fromResources(app, R.array.Podcast26910_track_files, R.array.Podcast26910_track_titles,
                R.array.Podcast26910_track_descriptions, R.array.Podcast26910_track_types).build();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private <T extends AudioService> T start(Class<T> type) {
        T service = Robolectric.buildService(type).create().get();
        service.setPlaylist(playlist);
        // 2 is the same player type that send puts in PLAYER_TYPE, so the service and the intents
        // agree.
        service.playerType = 2;
        return service;
    }

    private void send(AudioService service, String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, service.getClass());
        // A negative index sends the bare action, as pause, stop, next and previous are sent; play
        // intents carry the index and the player type.
        if (trackIndex >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex).putExtra(EXTRA + "PLAYER_TYPE", 2);
        }
        service.onStartCommand(intent, 0, 1);
        // idle(0) runs the tasks already due without moving the clock, so preparation completes
        // but no playback time passes.
        idle(0);
    }

    private Intent lastBroadcast(String name) {
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals(BROADCAST + name)) {
                // Every matching broadcast must carry CATEGORY_DEFAULT, not only the one returned.
                assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
                last = intent;
            }
        }
        return last;
    }

    /**
     * Passes only when the broadcast, the service's getState and the playlist's state name the
     * same state and both indexes equal index.
     */
    private void assertState(AudioService service, AudioService.PlaybackState state, int index) {
        Intent changed = lastBroadcast("STATE_CHANGED");
        assertEquals(state.name(), changed.getStringExtra(EXTRA + "STATE"));
        assertEquals(state, service.getState());
        assertEquals(state, playlist.state);
        assertEquals(index, service.currentTrackIndex);
        assertEquals(index, playlist.getCurrentIndex());
    }

    @Test
    public void playPauseResumeAndStopThroughIntents() {
        AudioService service = start(AudioService.class);
        Intent play = new Intent(ACTION + "PLAY", null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYER_TYPE", 2).putExtra(EXTRA + "SEEK_TO", 300);
        // Before the looper runs, the player has not prepared, so the state is Preparing; idle(0)
        // then lets preparation finish and playback start.
        service.onStartCommand(play, 0, 1);
        assertState(service, AudioService.PlaybackState.Preparing, 1);
        idle(0);

        assertState(service, AudioService.PlaybackState.Playing, 1);
        Intent changed = lastBroadcast("STATE_CHANGED");
        assertEquals(2, changed.getIntExtra(EXTRA + "PLAYER_TYPE", 0));
        AudioItem item = changed.getParcelableExtra(EXTRA + "CURRENT_ITEM");
        assertEquals("episode2.wav", item.uri);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isActive() && service.isPrepared() && !service.isStreaming());
        Intent position = lastBroadcast("POSITION_CHANGED");
        // The SEEK_TO of 300 on the play intent comes back as SEEK_POSITION.
        assertEquals(300, position.getIntExtra(EXTRA + "SEEK_POSITION", 0));
        assertEquals("episode2.wav", position.getStringExtra(EXTRA + "FILE"));
        String title = playlist.getItem(1).title;
        assertEquals(title, service.getNowPlayingText());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TEXT));

        // Kept so the test can show that resuming reuses this player instead of making a new one.
        AudioService.Player player = service.player;
        send(service, service.getPauseAction(), -1);
        assertState(service, AudioService.PlaybackState.Paused, 1);
        // Pausing stops the foreground state, checked through the shadow.
        assertTrue(shadowOf(service).isForegroundStopped());
        send(service, service.getPlayAction(), 1);
        assertState(service, AudioService.PlaybackState.Playing, 1);
        assertSame(player, service.player);

        send(service, service.getStopAction(), -1);
        assertState(service, AudioService.PlaybackState.Stopped, 1);
        assertFalse(service.isActive());
        // After stop, the position reads -1 and the now-playing text falls back to the no_track
        // string.
        assertEquals(-1, service.getPosition());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void nextPreviousAndCompletionFollowTheRepeatMode() {
        AudioService service = start(AudioService.class);
        send(service, service.getPlayAction(), 0);
        send(service, service.getNextAction(), -1);
        // Next from index 0 moves to 1 and previous goes back to 0, each with a TRACK_CHANGED that
        // carries the new index.
        assertEquals(1, lastBroadcast("TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
        assertState(service, AudioService.PlaybackState.Playing, 1);
        send(service, service.getPreviousAction(), -1);
        assertEquals(0, lastBroadcast("TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
        assertState(service, AudioService.PlaybackState.Playing, 0);

        // One second on, the track ends.
        send(service, service.getPlayAction(), 2);
        // Every source lasts 1000 ms, so each idle(1000) ends the track: ONE_TRACK replays index
        // 2, ALL_TRACKS wraps from index 2, the last track, to 0, and OFF stops on index 2.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        idle(1000);
        assertEquals(2, lastBroadcast("TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
        assertState(service, AudioService.PlaybackState.Playing, 2);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        idle(1000);
        assertState(service, AudioService.PlaybackState.Playing, 0);
        send(service, service.getPlayAction(), 2);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        idle(1000);
        assertState(service, AudioService.PlaybackState.Stopped, 2);
    }

    @Test
    public void focusLossPausesOrDucksAndRegainResumes() {
        AudioService service = start(AudioService.class);
        send(service, service.getPlayAction(), 0);
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        // A duckable loss keeps playing at volume 0.2, a plain transient loss pauses, and
        // regaining focus resumes at volume 1.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(service.isPlaying());
        assertEquals(0.2f, shadowOf(service.player).getLeftVolume(), 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        assertEquals(1f, shadowOf(service.player).getLeftVolume(), 0);
    }

    @Test
    public void remoteEpisodePlaysTheDownloadedCopyFirstElseStreams() {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Registering the binder means that when AudioService binds to the cache it gets this very
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cache.onBind(null));
        String downloaded = "https://media.mivorio.example/1.mp3";
        String remote = "https://media.mivorio.example/2.mp3";
        // Only the first URL is marked downloaded, with a local path; the second has no entry.
        cache.putBoolean(downloaded, true);
        cache.putString(downloaded, "/sdcard/Podcasts/1.mp3");
        playlist = new Playlist.PlaylistBuilder("Remote/list", "Remote").addTracks(new String[] {downloaded, remote},
                new String[] {"One", "Two"}, new String[] {"", ""}, new String[] {"audio", "audio"}).build();
        AudioService service = start(AudioService.class);
        service.setCacheEnabled(true);
        // Lets the bind connection be delivered before playback starts.
        idle(0);

        send(service, service.getPlayAction(), 0);
        assertTrue(service.isPlayingFromCache() && !service.isStreaming());
        // The player's source is the local path, not the URL.
        assertEquals(DataSource.toDataSource("/sdcard/Podcasts/1.mp3"), shadowOf(service.player).getDataSource());
        send(service, service.getNextAction(), -1);
        assertTrue(service.isStreaming() && !service.isPlayingFromCache());
        assertEquals(DataSource.toDataSource(remote), shadowOf(service.player).getDataSource());

        // Loading the downloaded URL will now throw; with its mark cleared, going back to track 0
        // must stream it, broadcast the error message and stop.
        ShadowMediaPlayer.addException(DataSource.toDataSource(downloaded), new IOException("unreachable"));
        cache.putBoolean(downloaded, false);
        send(service, service.getPreviousAction(), -1);
        assertTrue(lastBroadcast("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("unreachable"));
        assertTrue(service.isStopped());
    }

    @Test
    public void soundboardRestartsAPlayingSound() {
        SoundboardService service = start(SoundboardService.class);
        send(service, service.getPlayAction(), 0);
        // SoundboardService adds the playing label in brackets after the title.
        assertEquals(playlist.getItem(0).title + " (" + app.getString(R.string.audio_notification_playing) + ")",
                service.getNowPlayingText());
        // Moving the clock 500 ms advances playback by the same amount, so the position reads 500.
        idle(500);
        assertEquals(500, service.getPosition());
        AudioService.Player player = service.player;
        // Playing a sound that is already playing restarts it at 0 on the same player.
        send(service, service.getPlayAction(), 0);
        assertEquals(0, service.getPosition());
        assertTrue(service.isPlaying());
        assertSame(player, service.player);
    }
}
