package com.mivorio.dev628627.app685498;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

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
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content))
                .getChildAt(0);
        System.out.println(activity.getString(R.string.app_name));
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + list.getItemAtPosition(i));
        }
        assertEquals(9, list.getCount());
        assertEquals("Podcast 26913", list.getItemAtPosition(3));

        list.performItemClick(null, 3, 3);
        assertEquals("com.mivorio.dev628627.app685498.Podcast26913",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
