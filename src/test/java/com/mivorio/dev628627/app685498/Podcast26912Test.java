/*
 * Robolectric tests run Podcast26912's list and episode screens against a LocalHttpServer that
 * serves a two-item RSS feed and the second item's audio. Each test's server is built in setUp and
 * closed in tearDown, while a ServiceRunner binds AudioService and AudioCacheService. The tests
 * cover streaming from the row menu, share text, opening and playing an episode, resuming at a
 * position stored in the cache, and reading a remote episode's tags. Helpers stop the list behind
 * the episode screen in the same order a device would, and they can first start another podcast
 * playing or store a position.
 */
package com.mivorio.dev628627.app685498;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Podcast 26912: its list from the feed, its episode screen, and track info for a remote episode. */
@RunWith(RobolectricTestRunner.class)
public class Podcast26912Test {
    /**
     * EPISODE is the second item's enclosure and the only mp3 path the server has a route for.
     */
    private static final String EPISODE = "http://feeds.mivorio.example/26912/two.mp3";
    /**
     * The first item has a pubDate and no description, and the second has a description and no
     * pubDate, which lets the tests tell rows 0 and 1 apart.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss><channel><title>26912</title>"
            + "<item><title>One</title><pubDate>Tue, 05 Mar 2024</pubDate><enclosure url=\"http://feeds.mivorio.example/26912/one.mp3\"/></item>"
            + "<item><title>Two</title><description>The second.</description><enclosure url=\"" + EPISODE + "\"/></item>"
            + "</channel></rss>";

    private final ServiceRunner runner = new ServiceRunner();
    private LocalHttpServer server;
    private AudioService audioService;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // The second episode is served as 2000 zero bytes with status 200, while one.mp3 gets no
        // route.
        server = new LocalHttpServer().serve("/podcast26912.xml", "application/rss+xml", FEED)
                .serve("/26912/two.mp3", 200, "audio/mpeg", new byte[2000]).asHttpProxy();
        audioService = runner.bindable(AudioService.class);
        cache = runner.bindable(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Closing the server here means the next test's setUp starts from a fresh one.
        server.close();
    }

    private Podcast26912 openList() {
        Podcast26912 activity = Robolectric.buildActivity(Podcast26912.class).setup().get();
        runner.run();
        return activity;
    }

    private static RoboMenuItem contextItem(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return item;
    }

    @Test
    public void listsTheFeedsEpisodesAndStreamsOne() {
        Podcast26912 activity = openList();
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());

        // Group 14 with row 1 streams the second item, so the current uri must equal EPISODE.
        activity.onContextItemSelected(contextItem(14, 1));
        runner.run();
        assertTrue(audioService.isPlaying());
        assertEquals(EPISODE, audioService.getCurrentItem().uri);
    }

    @Test
    public void sharingAnEpisodeWithAnUnreadableDateLeavesTheDateOut() {
        Podcast26912 activity = openList();
        // Group 4 with row 0 shares the first item, and the share intent is taken as the next
        // started activity.
        activity.onContextItemSelected(contextItem(4, 0));
        Intent send = shadowOf(activity).getNextStartedActivity();
        // The expected text is listening_to formatted with just the title, a space and the URL, so
        // the first item's pubDate must not appear in it.
        assertEquals(activity.getString(R.string.listening_to, "One http://feeds.mivorio.example/26912/one.mp3"),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void episodeScreenOpensOnItsTrackAndPlaysIt() {
        Podcast26912 list = openList();
        list.onEpisodeClick(1);
        Intent intent = shadowOf(list).getNextStartedActivity();
        Podcast26912_Episode episode = Robolectric.buildActivity(Podcast26912_Episode.class, intent).setup().get();
        runner.run();
        assertEquals("Two", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());

        episode.findViewById(R.id.play).performClick();
        runner.run();
        assertTrue(audioService.isPlaying());
        // Index 1 is the row that was clicked in the list.
        assertEquals(1, audioService.currentTrackIndex);
    }

    @Test
    public void episodeScreenOpenedWithoutATrackIndexKeepsRunning() {
        Podcast26912 list = openList();
        list.onEpisodeClick(1);
        Intent intent = shadowOf(list).getNextStartedActivity();
        // With TRACK_INDEX removed, the only check is that the screen is not finishing.
        intent.removeExtra("TRACK_INDEX");
        Podcast26912_Episode episode = Robolectric.buildActivity(Podcast26912_Episode.class, intent).setup().get();
        runner.run();
        assertFalse(episode.isFinishing());
    }

    /**
     * Opens the list, runs whileListShows, then taps the row: the list stops behind the episode
     * screen, as it does on a device.
     */
    private Podcast26912_Episode openEpisodeOverTheList(int row, Runnable whileListShows) {
        // whileListShows runs after the list has loaded and before the click, so whatever it
        // stores is already in place when the episode screen starts.
        ActivityController<Podcast26912> list = Robolectric.buildActivity(Podcast26912.class).setup();
        runner.run();
        whileListShows.run();
        list.get().onEpisodeClick(row);
        // Pausing and stopping the list before the episode activity is built matches the order in
        // which a device would move it behind the new screen.
        list.pause().stop();
        Podcast26912_Episode episode = Robolectric.buildActivity(Podcast26912_Episode.class,
                shadowOf(list.get()).getNextStartedActivity()).setup().get();
        runner.run();
        return episode;
    }

    /** Plays 26910's second episode, then opens this podcast's second episode on its own screen. */
    private Podcast26912_Episode openEpisodeWhileAnotherPodcastPlays() {
        ActivityController<Podcast26910> other = Robolectric.buildActivity(Podcast26910.class).setup();
        runner.run();
        // This leaves Podcast26910's second episode playing, at track index 1 of that podcast's
        // list.
        other.get().onContextItemSelected(contextItem(15, 1));
        runner.run();
        other.pause().stop();
        return openEpisodeOverTheList(1, () -> { });
    }

    @Test
    public void episodeScreenKeepsItsTrackWhenAnotherPodcastChangesTrack() {
        Podcast26912_Episode episode = openEpisodeWhileAnotherPodcastPlays();
        // The previous action goes to the list that is still playing and moves it from index 1 to
        // 0, while the screen opened on row 1 still shows Two.
        episode.startService(new Intent(audioService.getPreviousAction(), null, episode, AudioService.class));
        runner.run();
        assertEquals(0, audioService.currentTrackIndex);
        assertEquals("Two", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void downloadAndPlayWhileAnotherPodcastPlaysPlaysThisEpisode() {
        // External storage is reported as mounted before the screen opens, and item id 11 on the
        // episode screen must then play EPISODE rather than the other podcast's track.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Podcast26912_Episode episode = openEpisodeWhileAnotherPodcastPlays();
        episode.onContextItemSelected(new RoboMenuItem(11));
        runner.run();
        assertTrue(audioService.isPlaying());
        assertEquals(EPISODE, audioService.getCurrentItem().uri);
    }

    /** Opens the episode at row with position stored for url, as an earlier session would leave it. */
    private Podcast26912_Episode openEpisodeWithSavedPosition(int row, String url, int position) {
        // The position is written to the cache while the list shows, before the tap, as an earlier
        // session would leave it.
        return openEpisodeOverTheList(row, () -> cache.putInt(url, position));
    }

    @Test
    public void playResumesAnEpisodeWithoutADurationAtItsSavedPosition() {
        Podcast26912_Episode episode = openEpisodeWithSavedPosition(0, "http://feeds.mivorio.example/26912/one.mp3", 500);
        episode.findViewById(R.id.play).performClick();
        runner.run();
        assertTrue(audioService.isPlaying());
        // The check is >= rather than equal because playback may already have moved past the
        // restored 500.
        assertTrue(audioService.getPosition() >= 500);
    }

    @Test
    public void playInDownloadModeResumesTheDownloadedCopyAtTheSavedPosition() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // commit() writes synchronously, so DOWNLOAD is the default play mode before the episode
        // screen reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast26912_Episode episode = openEpisodeWithSavedPosition(1, EPISODE, 500);
        episode.findViewById(R.id.play).performClick();
        runner.run();
        // Both conditions must hold: playback has to run from the cached copy, not from the
        // stream.
        assertTrue(audioService.isPlaying() && audioService.isPlayingFromCache());
        assertTrue(audioService.getPosition() >= 500);
    }

    @Test
    public void trackInfoOfARemoteEpisodeShowsItsTags() {
        // The tags are registered under EPISODE's data source before the list opens, so the
        // retriever finds them when the dialog asks.
        DataSource source = DataSource.toDataSource(EPISODE);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Season 1");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Podcast26912 activity = openList();

        // Group 6 with row 1 shows track info for the second item.
        activity.onContextItemSelected(contextItem(6, 1));
        runner.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Title and description come from the feed and the other three fields from the retriever,
        // and joining them with | compares all five in one assertion.
        assertEquals("Two|Host|Season 1|2024|The second.", text(dialog, R.id.title_text) + "|" + text(dialog, R.id.artist_text)
                + "|" + text(dialog, R.id.album_text) + "|" + text(dialog, R.id.year_text) + "|" + text(dialog, R.id.description_text));
    }

    /**
     * The view at id is cast to TextView and its text returned as a String.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
