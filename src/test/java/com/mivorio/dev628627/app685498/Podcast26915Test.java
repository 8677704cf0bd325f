/*
 * Tests the Podcast26915 list against a locally served feed whose items are listed in reverse
 * order. Row positions therefore map to URLs by feed order, not by the titles. Both tests open the
 * list, act on a row, run the ServiceRunner and read the bound AudioService. One of them also
 * follows the Intent a row tap starts into the episode screen.
 */
package com.mivorio.dev628627.app685498;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class Podcast26915Test {
    /**
     * Items appear as Two, then One, so row 1 is "One" with 1.mp3, the URL both tests expect.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss><channel><title>Podcast 26915</title>"
            + "<item><title>Two</title><enclosure url=\"http://media.mivorio.example/26915/2.mp3\"/></item>"
            + "<item><title>One</title><enclosure url=\"http://media.mivorio.example/26915/1.mp3\"/></item>"
            + "</channel></rss>";

    private LocalHttpServer server;
    private ServiceRunner runner;
    private AudioService audioService;

    @Before
    public void setUp() throws Exception {
        server = new LocalHttpServer().serve("/podcast26915.xml", "application/rss+xml", FEED).asHttpProxy();
        // Created in setUp for each test, before the services are bound to it.
        runner = new ServiceRunner();
        audioService = runner.bindable(AudioService.class);
        runner.bindable(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void listsTheFeedsEpisodesAndStreamsOne() {
        Podcast26915 activity = Robolectric.buildActivity(Podcast26915.class).setup().get();
        runner.run();
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(2, list.getAdapter().getItemCount());

        // Id 1 picks row 1, and group 14 is the group the test pairs with streaming.
        RoboMenuItem stream = new RoboMenuItem(1);
        stream.setGroupId(14);
        activity.onContextItemSelected(stream);
        runner.run();
        assertTrue(audioService.isPlaying());
        assertEquals("http://media.mivorio.example/26915/1.mp3", audioService.getCurrentItem().uri);
    }

    @Test
    public void rowTapOpensTheEpisodeScreenWhichPlaysIt() {
        Podcast26915 activity = Robolectric.buildActivity(Podcast26915.class).setup().get();
        runner.run();
        activity.onEpisodeClick(1);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // Checks the started screen's class before building that screen from the same Intent.
        assertEquals(Podcast26915_Episode.class.getName(), opened.getComponent().getClassName());

        Podcast26915_Episode episode = Robolectric.buildActivity(Podcast26915_Episode.class, opened).setup().get();
        runner.run();
        // Play on the screen opened from row 1 must start 1.mp3, matching the reversed feed order.
        episode.findViewById(R.id.play).performClick();
        runner.run();
        assertTrue(audioService.isPlaying());
        assertEquals("http://media.mivorio.example/26915/1.mp3", audioService.getCurrentItem().uri);
    }
}
