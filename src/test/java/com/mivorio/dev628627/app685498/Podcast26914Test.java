/*
 * Checks Podcast26914 in two ways. First, the list activity loads the locally served feed and
 * streams a chosen row. Second, the episode activity is opened directly on a playlist installed
 * through Podcast26914_PlaylistManager, without going through the list. setUp serves the feed and
 * binds the audio services, and each action is followed by runner.run() before AudioService state
 * is read.
 */
package com.mivorio.dev628627.app685498;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class Podcast26914Test {
    private static final String EPISODE_1 = "http://feeds.mivorio.example/podcast26914/1.mp3";
    private static final String EPISODE_2 = "http://feeds.mivorio.example/podcast26914/2.mp3";
    /**
     * Both enclosures have an audio/mpeg type, and two items give two rows.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss><channel><title>26914</title>"
            + "<item><title>One</title><enclosure url=\"" + EPISODE_1 + "\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Two</title><enclosure url=\"" + EPISODE_2 + "\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    private final ServiceRunner runner = new ServiceRunner();
    private LocalHttpServer server;
    private AudioService audioService;

    @Before
    public void setUp() throws IOException {
        server = new LocalHttpServer().serve("/podcast26914.xml", "application/rss+xml", FEED).asHttpProxy();
        audioService = runner.bindable(AudioService.class);
        runner.bindable(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void listsItsEpisodesAndPlaysOne() {
        Podcast26914 activity = Robolectric.buildActivity(Podcast26914.class).setup().get();
        runner.run();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        assertEquals(2, recycler.getAdapter().getItemCount());

        // Id 1 is the row, and group 14 is the group the tests pair with streaming. Row 1 is
        // expected to play EPISODE_2.
        RoboMenuItem stream = new RoboMenuItem(1);
        stream.setGroupId(14);
        activity.onContextItemSelected(stream);
        runner.run();
        assertTrue(audioService.isPlaying());
        assertEquals(EPISODE_2, audioService.getCurrentItem().uri);
    }

    @Test
    public void episodeOpensOnItsTrackAndPlaysIt() {
        // The playlist is installed before the episode activity is built, because that screen is
        // opened with only a track index and no list behind it.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Podcast26914/podcast_playlist_685498_628627_26914", "26914");
        // The four arrays are parallel, one entry per track, so index 1 of each array describes
        // EPISODE_2.
        Podcast26914_PlaylistManager.setCurrentPlaylist(builder.addTracks(new String[]{EPISODE_1, EPISODE_2},
                new String[]{"One", "Two"}, new String[]{"First", "Second"}, new String[]{"audio", "audio"}).build());
        // TRACK_INDEX 1 selects the second track: the screen must show the title "Two", and play
        // must load EPISODE_2.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Podcast26914_Episode.class).putExtra("TRACK_INDEX", 1);
        Podcast26914_Episode episode = Robolectric.buildActivity(Podcast26914_Episode.class, intent).setup().get();
        runner.run();
        assertEquals("Two", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());

        episode.findViewById(R.id.play).performClick();
        runner.run();
        assertTrue(audioService.isPlaying());
        assertEquals(EPISODE_2, audioService.getCurrentItem().uri);
    }
}
