/*
 * Drives the launcher screen under Robolectric and follows a tap into the first podcast's list.
 * The audio and cache services are registered with a ServiceRunner before any activity is built,
 * so the podcast screen can bind them. runner.run() then lets the pending service work finish
 * before the episode list is read.
 */
package com.mivorio.dev628627.app685498;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: the launcher shows the nine podcasts and opens the one tapped. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsTheNinePodcastsAndOpensTheOneTapped() {
        ServiceRunner runner = new ServiceRunner();
        runner.bindable(AudioService.class);
        runner.bindable(AudioCacheService.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list is found as the first child of the content view, so the layout is expected to
        // have the ListView at its root.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content))
                .getChildAt(0);
        System.out.println(activity.getString(R.string.app_name));
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + list.getItemAtPosition(i));
        }
        assertEquals(9, list.getCount());
        // Rows follow the podcast numbering: position 3 is 26910 plus 3, and position 0 opens
        // Podcast26910 below.
        assertEquals("Podcast 26913", list.getItemAtPosition(3));

        list.performItemClick(null, 0, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.mivorio.dev628627.app685498.Podcast26910", opened.getComponent().getClassName());
        // The podcast screen is built from the started intent so it gets the same extras the
        // launcher put there.
        Podcast26910 podcast = Robolectric.buildActivity(Podcast26910.class, opened).setup().get();
        runner.run();
        RecyclerView episodes = podcast.findViewById(R.id.recycler);
        System.out.println("Opened " + podcast.getTitle() + ":");
        for (int i = 0; i < episodes.getAdapter().getItemCount(); i++) {
            System.out.println("  " + ((EpisodeAdapter) episodes.getAdapter()).getItem(i).title);
        }
        assertEquals(3, episodes.getAdapter().getItemCount());
    }
}
