/*
 * Runs the Podcast26911 list and episode screens against a LocalHttpServer acting as HTTP proxy,
 * which serves the RSS feed, two 2000-byte episode files and a stream status page. setUp mounts
 * external storage, registers AudioService and AudioCacheService with a ServiceRunner and builds
 * the activity, whose startup expands the feed into three items: the two feed episodes plus a live
 * stream. Helpers click buttons and menu items and then run the services, lay out the RecyclerView
 * to reach rows, and build each row's real context menu so tests can check the action groups
 * offered before selecting one.
 */
package com.mivorio.dev628627.app685498;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Podcast 26911: its feed plus a live stream, the list screen's jobs and its episode screen. */
@RunWith(RobolectricTestRunner.class)
public class Podcast26911Test {
    private static final String FEED = "<?xml version=\"1.0\"?><rss><channel><title>Podcast</title>"
            + "<item><title>Episode One</title><description>First</description>"
            + "<enclosure url=\"http://feeds.mivorio.example/e1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode Two</title><enclosure url=\"http://feeds.mivorio.example/e2.mp3\"/></item>"
            + "</channel></rss>";
    private static final String E1 = "http://feeds.mivorio.example/e1.mp3";
    private static final String E2 = "http://feeds.mivorio.example/e2.mp3";

    private LocalHttpServer server;
    private ServiceRunner runner;
    private AudioService audio;
    private AudioCacheService cache;
    private Podcast26911 activity;

    @Before
    public void setUp() throws Exception {
        // Storage is reported as mounted before anything is built, since downloads are written to
        // files the tests check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The status page body is a comma-separated line whose last field itself contains a comma;
        // the live-stream info test expects that text whole as the song.
        server = new LocalHttpServer().serve("/podcast26911.xml", "application/rss+xml", FEED)
                .serve("/e1.mp3", 200, "audio/mpeg", new byte[2000])
                .serve("/e2.mp3", 200, "audio/mpeg", new byte[2000])
                .serve("/7.html", "text/html", "<html><body>5,1,9,50,7,128,Song, with comma</body></html>")
                .asHttpProxy();
        runner = new ServiceRunner();
        audio = runner.bindable(AudioService.class);
        cache = runner.bindable(AudioCacheService.class);
        // The activity is built last, after the proxy and services exist, and runner.run() lets
        // its expand and bind work finish.
        activity = Robolectric.buildActivity(Podcast26911.class).setup().get();
        runner.run();
    }

    @After
    public void tearDown() {
        // The server is closed after each test so the next setUp starts a fresh one.
        server.close();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        runner.run();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        runner.run();
    }

    /**
     * A RecyclerView makes no view holders until measured and laid out, so a 480 by 2000 pixel
     * layout is forced before asking for a holder; without it the lookup would find none.
     */
    private View row(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row's context menu as the long press builds it. */
    private ContextMenuBuilder contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // createContextMenu runs the row's own menu creation, giving the menu a long press would
        // show.
        row(position).createContextMenu(menu);
        return menu;
    }

    /**
     * Lists the row's group ids in menu order, for example [11, 12, 14, 4] for the first episode
     * at startup.
     */
    private String groups(int position) {
        ContextMenuBuilder menu = contextMenu(position);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups.toString();
    }

    /** The action of the row's context menu; fails when the menu does not offer it. */
    private MenuItem item(int position, int group) {
        ContextMenuBuilder menu = contextMenu(position);
        MenuItem chosen = null;
        // If several items share the group the last one wins; the failure message lists the groups
        // actually offered.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                chosen = menu.getItem(i);
            }
        }
        assertNotNull(group + " in " + groups(position), chosen);
        return chosen;
    }

    private void select(int position, int group) {
        activity.onContextItemSelected(item(position, group));
        runner.run();
    }

    /**
     * Advances the main looper clock so playback moves on; 400 ms is enough for the position and
     * the offered menu groups to change.
     */
    private static void elapse(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private Intent nextActivity() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void listIsExpandedFromTheFeedSavedAndRefreshedWithItsSpinner() {
        EpisodeAdapter adapter = (EpisodeAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        assertEquals(3, adapter.getItemCount());
        assertEquals("Episode One", adapter.getItem(0).title);
        assertEquals(E2, adapter.getItem(1).uri);
        assertTrue(adapter.getItem(2).type.isLiveStream());
        assertEquals("Episode One", text(row(0), R.id.title_text));
        // Startup also saved the expanded playlist to the app's files directory.
        assertTrue(new File(activity.getFilesDir(), "Podcast26911_playlist.json").exists());

        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // The refresh spinner is the item's expanded action view: expanded while the work waits,
        // collapsed once runner.run() finishes it, leaving the same three items.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        runner.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, adapter.getItemCount());
    }

    @Test
    public void transportButtonsDriveTheService() {
        // With no current track, next starts playback at index 0.
        click(R.id.next);
        assertTrue(audio.isPlaying());
        assertEquals(0, audio.currentTrackIndex);
        click(R.id.next);
        assertEquals(1, audio.currentTrackIndex);
        click(R.id.prev);
        assertEquals(0, audio.currentTrackIndex);
        click(R.id.pause);
        assertTrue(audio.isPaused());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        click(R.id.stop);
        assertTrue(audio.isStopped());
    }

    @Test
    public void optionsMenuItems() {
        // Before any track is current this shows a toast instead of opening a screen.
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        click(R.id.next);
        menu(R.id.goto_current_track);
        Intent episode = nextActivity();
        assertEquals(Podcast26911_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(0, episode.getIntExtra("TRACK_INDEX", -1));

        menu(R.id.share);
        // The share text is listening_to with the title, then a space and the episode uri.
        assertEquals(activity.getString(R.string.listening_to, "Episode One") + " " + E1,
                nextActivity().getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        // The chosen repeat mode is also stored by name in these shared preferences under
        // REPEAT_MODE.
        assertEquals("ALL_TRACKS", activity.getSharedPreferences("com.mivorio.dev628627.app685498.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));
        menu(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), nextActivity().getComponent().getClassName());
        menu(R.id.stop);
        assertTrue(audio.isStopped());
    }

    @Test
    public void repeatAndShuffleIndicatorsStepThroughTheModes() {
        click(R.id.next);
        // Taps on the repeat indicator step to ONE_TRACK, then ALL_TRACKS, then OFF; the toast is
        // checked only on reaching ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);

        // The shuffle indicator turns shuffle on, and the options menu item turns it back to
        // SEQUENTIAL.
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
    }

    @Test
    public void contextMenuDownloadsPlaysAndDeletes() {
        // Group 12 downloads the row's episode into the cache, and group 19 deletes it again with
        // a toast.
        select(0, 12);
        assertTrue(cache.isDownloaded(E1));
        assertTrue(new File(cache.getPath(E1)).exists());
        select(0, 19);
        assertEquals(activity.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        assertFalse(cache.isDownloaded(E1));

        // Group 11 on row 1 is expected to play that episode through the cache and make it the
        // current track.
        select(1, 11);
        assertTrue(audio.isPlaying() && audio.isPlayingFromCache());
        assertEquals(1, audio.currentTrackIndex);

        // Marking E1 as downloading makes group 13 available; selecting it sends a CANCEL intent
        // to the downloader with E1 as FROM_URI, read from the application's started services.
        cache.putType(E1, CacheItem.CacheState.DOWNLOADING);
        activity.onContextItemSelected(item(0, 13));
        Intent cancel = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals("com.mivorio.dev628627.app685498.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(E1, cancel.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI"));
    }

    @Test
    public void contextMenuStreamsPausesRewindsStopsPlaysAndShares() {
        // Group 14 streams row 0, 16 pauses, 18 rewinds to position 0 and 17 stops; the 400 ms
        // elapse gives the rewind a position to reset.
        select(0, 14);
        assertTrue(audio.isPlaying() && audio.isStreaming());
        elapse(400);
        select(0, 16);
        assertTrue(audio.isPaused());
        select(0, 18);
        assertEquals(0, audio.getPosition());
        assertEquals(0, cache.getCount(E1));
        select(0, 17);
        assertTrue(audio.isStopped());

        select(2, 15);
        assertTrue(audio.isPlaying());
        assertEquals(2, audio.currentTrackIndex);
        // For the live stream the share text puts title and uri together inside listening_to.
        select(2, 4);
        assertEquals(activity.getString(R.string.listening_to, "Podcast 26911 Live http://stream.mivorio.example:8000/"),
                nextActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contextMenuOffersWhatTheEpisodeAllows() {
        // At startup row 0 offers 11, 12, 14 and 4, and the live stream only 15 and 4; once row 1
        // is downloaded it offers 15, 19 and 4, and once row 0 streams, 16, 17 and 18 join its
        // list.
        assertEquals("[11, 12, 14, 4]", groups(0));
        assertEquals("[15, 4]", groups(2));
        select(1, 12);
        assertEquals("[15, 19, 4]", groups(1));
        select(0, 14);
        elapse(400);
        assertEquals("[11, 12, 14, 16, 17, 18, 4]", groups(0));
    }

    @Test
    public void rowTapOpensTheEpisodeScreen() {
        // A row tap opens the episode screen at the row's index with FLAG_ACTIVITY_CLEAR_TOP, and
        // the service's playlist is the very object the manager caches.
        row(1).performClick();
        Intent episode = nextActivity();
        assertEquals(Podcast26911_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
        assertTrue((episode.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertSame(audio.getPlaylist(), Podcast26911_PlaylistManager.getCachedPlaylist());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatusPage() {
        // The item is built directly with group 6 on row 2, the live stream.
        RoboMenuItem item = new RoboMenuItem(2);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        runner.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View root = dialog.getWindow().getDecorView();
        // The title is the stream title, a blank line and the song from the status page; of its
        // fields, 5 and 7 fill the listener line and 128 the bitrate line.
        assertEquals("Podcast 26911 Live\n\nSong, with comma", text(root, R.id.title_text));
        String status = text(root, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(activity.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(activity.getString(R.string.metadata_current_listeners, 5, 7)));
        assertTrue(status, status.endsWith(activity.getString(R.string.metadata_bitrate, 128)));
        assertEquals("The live stream.", text(root, R.id.description_text));
    }

    @Test
    public void episodeScreenOpensOnItsTrackAndPlaysIt() {
        // The episode screen takes its playlist from the manager's cache, so the service's
        // playlist is put there first.
        Podcast26911_PlaylistManager.setCachedPlaylist(audio.getPlaylist());
        Podcast26911_Episode episode = Robolectric.buildActivity(Podcast26911_Episode.class,
                new Intent(activity, Podcast26911_Episode.class).putExtra("TRACK_INDEX", 1)).setup().get();
        runner.run();
        View root = episode.getWindow().getDecorView();
        assertEquals("Episode Two", text(root, R.id.title_text));
        // Index 1 is shown one-based, as 2 of 3.
        assertEquals(episode.getString(R.string.x_of_y, 2, 3), text(root, R.id.track_text));

        episode.findViewById(R.id.play).performClick();
        runner.run();
        assertTrue(audio.isPlaying());
        assertEquals(1, audio.currentTrackIndex);

        // A cache error broadcast naming this screen's file shows its message in the status line.
        Intent error = new Intent("com.mivorio.dev628627.app685498.AudioCache.broadcast.ERROR")
                .putExtra("com.mivorio.dev628627.app685498.extra.FILE", E2)
                .putExtra("com.mivorio.dev628627.app685498.extra.ERROR_MESSAGE", "disk full");
        episode.sendBroadcast(error);
        runner.run();
        assertEquals(episode.getString(R.string.error_message, "disk full"), text(root, R.id.status_text));
    }
}
