/*
 * Robolectric tests drive the Podcast26910 list and episode activities against an AudioService
 * bound through a ServiceRunner. They check that the three bundled episodes are listed, that row
 * menu items start playback or open a track info dialog, that the shuffle indicator toggles the
 * playing list's mode, and that clicking an episode opens a screen that plays that same track.
 * Each test opens the list through openList, then calls runner.run() after every step that reaches
 * the services, before it reads their state.
 */
package com.mivorio.dev628627.app685498;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Podcast 26910: its three bundled episodes, listed and played, and its episode screen. */
@RunWith(RobolectricTestRunner.class)
public class Podcast26910Test {
    /**
     * JUnit builds a new test instance for each test method, so every test gets its own runner and
     * bindings.
     */
    private final ServiceRunner runner = new ServiceRunner();
    private AudioService audioService;

    @Before
    public void bindServices() {
        // Only AudioService is kept for assertions; AudioCacheService is bound as well, though no
        // test in this class reads it.
        audioService = runner.bindable(AudioService.class);
        runner.bindable(AudioCacheService.class);
    }

    private Podcast26910 openList() {
        // setup() takes the activity through create, start and resume, and runner.run() then lets
        // the service work those callbacks started finish before the list is inspected.
        Podcast26910 activity = Robolectric.buildActivity(Podcast26910.class).setup().get();
        runner.run();
        return activity;
    }

    /**
     * The row goes in as the item id and the action as the group id, so contextItem(15, 1) yields
     * an item with id 1 in group 15.
     */
    private static RoboMenuItem contextItem(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return item;
    }

    @Test
    public void listsItsEpisodesAndPlaysOneFromTheRowMenu() {
        Podcast26910 activity = openList();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        assertEquals(3, recycler.getAdapter().getItemCount());

        // Rows are zero-based: row 1 is the second episode, which is why the expected uri is
        // episode2.wav.
        activity.onContextItemSelected(contextItem(15, 1));
        runner.run();
        assertEquals(AudioService.PlaybackState.Playing, audioService.getState());
        assertEquals("episode2.wav", audioService.getCurrentItem().uri);
    }

    @Test
    public void shuffleIndicatorTurnsShuffleOnAndOffForThePlayingList() {
        Podcast26910 activity = openList();
        activity.onContextItemSelected(contextItem(15, 1));
        runner.run();
        // The first click sets SHUFFLE and shows the shuffle-on toast, and the second click sets
        // SEQUENTIAL again, so one control toggles between the two modes.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audioService.getShuffleMode());
    }

    @Test
    public void trackInfoOfABundledEpisodeEndsInDialog2() {
        Podcast26910 activity = openList();
        // Group 6 with row 2 asks for the third episode's track info, and the dialog is read back
        // through ShadowDialog.getLatestDialog.
        activity.onContextItemSelected(contextItem(6, 2));
        runner.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Episode 3", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The third episode.", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void episodeScreenOpensOnItsTrackAndPlaysIt() {
        Podcast26910 activity = openList();
        activity.onEpisodeClick(2);
        // Robolectric records the started intent instead of launching it, so the test builds the
        // episode activity from that intent and its extras carry over.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast26910_Episode.class.getName(), intent.getComponent().getClassName());
        Podcast26910_Episode episode = Robolectric.buildActivity(Podcast26910_Episode.class, intent).setup().get();
        runner.run();
        assertEquals("Episode 3", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());

        // Play on the episode screen ends on episode3.wav, the same index 2 that was clicked in
        // the list.
        episode.findViewById(R.id.play).performClick();
        runner.run();
        assertEquals(AudioService.PlaybackState.Playing, audioService.getState());
        assertEquals("episode3.wav", audioService.getCurrentItem().uri);
    }
}
