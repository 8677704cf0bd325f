/*
 * Runs the Podcast26916 list and episode activities, with each test setting up only what it needs.
 * The list test serves the feed and binds the audio services itself. The episode test installs a
 * playlist through Podcast26916_PlaylistManager and binds the services without any server. Results
 * are read from AudioService after runner.run().
 */
package com.mivorio.dev628627.app685498;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class Podcast26916Test {
    private static final String EPISODE_1 = "http://feeds.mivorio.example/26916/1.mp3";
    private static final String EPISODE_2 = "http://feeds.mivorio.example/26916/2.mp3";
    private static final String FEED = "<?xml version=\"1.0\"?><rss><channel><title>Podcast 26916</title>"
            + "<item><title>One</title><enclosure url=\"" + EPISODE_1 + "\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Two</title><enclosure url=\"" + EPISODE_2 + "\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    private final ServiceRunner runner = new ServiceRunner();
    private LocalHttpServer server;

    /**
     * The null check is needed because only the list test creates a server; the episode test
     * leaves the field null.
     */
    @After
    public void closeServer() {
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void listsItsFeedAndPlaysAnEpisode() throws IOException {
        server = new LocalHttpServer().serve("/podcast26916.xml", "application/rss+xml", FEED).asHttpProxy();
        AudioService audio = runner.bindable(AudioService.class);
        runner.bindable(AudioCacheService.class);
        Podcast26916 activity = Robolectric.buildActivity(Podcast26916.class).setup().get();
        runner.run();

        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(2, list.getAdapter().getItemCount());

        // The list's play button is passed straight to onClick, and the test expects this to start
        // the first item, EPISODE_1.
        activity.onClick(activity.findViewById(R.id.play));
        runner.run();
        assertTrue(audio.isPlaying());
        assertEquals(EPISODE_1, audio.getCurrentItem().uri);
    }

    @Test
    public void episodeScreenOpensOnItsTrackAndPlaysIt() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Podcast26916/podcast_playlist_685498_628627_26916", "Podcast 26916");
        // The detail screen's class is set on the builder by its full name before build().
        builder.detailActivityClassName = "com.mivorio.dev628627.app685498.Podcast26916_Episode";
        // The arrays are parallel, one entry per track, with empty descriptions for both, so index
        // 1 is "Two" at EPISODE_2.
        Podcast26916_PlaylistManager.setPlaylist(builder.addTracks(new String[] {EPISODE_1, EPISODE_2},
                new String[] {"One", "Two"}, new String[] {"", ""}, new String[] {"audio", "audio"}).build());
        // The services are bound in the test itself, because this class has no setUp.
        AudioService audio = runner.bindable(AudioService.class);
        runner.bindable(AudioCacheService.class);
        // The Intent carries only TRACK_INDEX 1 and no component; buildActivity supplies the
        // activity class.
        Intent intent = new Intent().putExtra("TRACK_INDEX", 1);
        Podcast26916_Episode activity = Robolectric.buildActivity(Podcast26916_Episode.class, intent).setup().get();
        runner.run();
        assertEquals("Two", ((TextView) activity.findViewById(R.id.title_text)).getText().toString());

        activity.findViewById(R.id.play).performClick();
        runner.run();
        assertTrue(audio.isPlaying());
        assertEquals(EPISODE_2, audio.getCurrentItem().uri);
    }
}
