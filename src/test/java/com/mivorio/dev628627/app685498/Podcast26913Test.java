/*
 * Exercises the Podcast26913 list and episode activities against a locally served two-item feed
 * and reads playback results from the bound AudioService. openList opens the list screen.
 * openEpisode clicks a row, checks that the started Intent targets Podcast26913_Episode, and
 * builds that screen from the Intent. Every step the assertions depend on is followed by
 * runner.run(). One test swaps the served feed partway through to check that a refresh keeps the
 * playing episode current.
 */
package com.mivorio.dev628627.app685498;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Podcast 26913: its feed's episodes, listed and played, their track info, and its episode screen. */
@RunWith(RobolectricTestRunner.class)
public class Podcast26913Test {
    private static final String EPISODE_2 = "http://media.mivorio.example/26913/2.mp3";
    /**
     * Both items have descriptions. The second item's enclosure is EPISODE_2, which row 1 is
     * expected to play.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss><channel><title>Podcast 26913</title>"
            + "<item><title>One</title><description>The first.</description>"
            + "<enclosure url=\"http://media.mivorio.example/26913/1.mp3\"/></item>"
            + "<item><title>Two</title><description>The second.</description>"
            + "<enclosure url=\"" + EPISODE_2 + "\"/></item>"
            + "</channel></rss>";

    private LocalHttpServer server;
    private final ServiceRunner runner = new ServiceRunner();
    private AudioService audioService;

    @Before
    public void setUp() throws Exception {
        server = new LocalHttpServer().serve("/podcast26913.xml", "application/rss+xml", FEED).asHttpProxy();
        audioService = runner.bindable(AudioService.class);
        runner.bindable(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Podcast26913 openList() {
        Podcast26913 activity = Robolectric.buildActivity(Podcast26913.class).setup().get();
        runner.run();
        return activity;
    }

    /**
     * The id doubles as the row index. The tests pair group 14 with streaming and group 6 with the
     * track-info dialog.
     */
    private static RoboMenuItem menuItem(int group, int id) {
        RoboMenuItem item = new RoboMenuItem(id);
        item.setGroupId(group);
        return item;
    }

    private Podcast26913_Episode openEpisode(int row) {
        Podcast26913 list = openList();
        list.onEpisodeClick(row);
        Intent opened = shadowOf(list).getNextStartedActivity();
        // Fails early with a clear message if the row tap starts some other screen, before the
        // second activity is built.
        assertEquals(Podcast26913_Episode.class.getName(), opened.getComponent().getClassName());
        Podcast26913_Episode episode = Robolectric.buildActivity(Podcast26913_Episode.class, opened).setup().get();
        runner.run();
        return episode;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheFeedsEpisodesAndStreamsOne() {
        Podcast26913 activity = openList();
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(2, list.getAdapter().getItemCount());

        activity.onContextItemSelected(menuItem(14, 1));
        runner.run();
        assertTrue(audioService.isPlaying());
        assertEquals(EPISODE_2, audioService.getCurrentItem().uri);
    }

    @Test
    public void refreshWhilePlayingKeepsThePlayingEpisodeCurrentSoNextPlaysTheOneAfterIt() throws Exception {
        Podcast26913 activity = openList();
        // Row 0 starts "One" playing first, so there is a current episode when the feed changes.
        activity.onContextItemSelected(menuItem(14, 0));
        runner.run();
        // The old server is closed before a new one is created, because the field holds only one
        // server and tearDown closes only what it holds.
        server.close();
        // replaceFirst inserts a "New" item before the first <item>. The refreshed feed then reads
        // New, One, Two, and the playing "One" moves from index 0 to index 1.
        server = new LocalHttpServer().serve("/podcast26913.xml", "application/rss+xml", FEED.replaceFirst(
                "<item>", "<item><title>New</title><enclosure url=\"http://media.mivorio.example/26913/3.mp3\"/></item><item>")).asHttpProxy();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        runner.run();
        // With "One" kept current at its new index 1, next goes to index 2, "Two". If index 0 had
        // been kept, next would land on "One" at index 1 instead of EPISODE_2.
        activity.findViewById(R.id.next).performClick();
        runner.run();
        assertEquals(EPISODE_2, audioService.getCurrentItem().uri);
    }

    @Test
    public void trackInfoOfARemoteEpisodeEndsInDialog2WithItsTags() {
        // This String overload keys the tags to the URL itself, and they are registered before the
        // list opens.
        ShadowMediaMetadataRetriever.addMetadata(EPISODE_2, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host");
        ShadowMediaMetadataRetriever.addMetadata(EPISODE_2, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Season 1");
        ShadowMediaMetadataRetriever.addMetadata(EPISODE_2, MediaMetadataRetriever.METADATA_KEY_YEAR, "2014");
        Podcast26913 activity = openList();
        activity.onContextItemSelected(menuItem(6, 1));
        runner.run();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Title and description come from the feed; artist, album and year come from the
        // registered tags.
        assertEquals("Two", text(dialog, R.id.title_text));
        assertEquals("Host", text(dialog, R.id.artist_text));
        assertEquals("Season 1", text(dialog, R.id.album_text));
        assertEquals("2014", text(dialog, R.id.year_text));
        assertEquals("The second.", text(dialog, R.id.description_text));
    }

    @Test
    public void episodeScreenOpensOnItsTrackAndPlaysIt() {
        Podcast26913_Episode episode = openEpisode(1);
        assertEquals("Two", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());

        episode.findViewById(R.id.play).performClick();
        runner.run();
        assertTrue(audioService.isPlaying());
        assertEquals(EPISODE_2, audioService.getCurrentItem().uri);
    }

    @Test
    public void episodeScreensContextPlayItemPlaysIt() {
        Podcast26913_Episode episode = openEpisode(0);
        // Context item 15 has no group set. The episode screen was opened on row 0, so it is
        // expected to play that row's enclosure, 1.mp3.
        episode.onContextItemSelected(new RoboMenuItem(15));
        runner.run();
        assertTrue(audioService.isPlaying());
        assertEquals("http://media.mivorio.example/26913/1.mp3", audioService.getCurrentItem().uri);
    }
}
