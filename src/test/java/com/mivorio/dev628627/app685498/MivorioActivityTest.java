/*
 * Builds a minimal podcast screen on the MivorioActivity base to check its toolbar setup and up
 * navigation. Screen fills in the hooks the base class calls: it names itself as its own parent
 * and asks ParentChecker whether the parent is reachable. The test then sets a title, checks the
 * swatch colour the base delivered, and presses home.
 */
package com.mivorio.dev628627.app685498;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {

    /** A podcast screen as the nine are written: its class is among its parent class names. */
    public static class Screen extends MivorioActivity {
        /**
         * Holds the colour last passed to onToolbarSwatchReady, so the test can see what the base
         * class delivered.
         */
        int swatch;

        @Override protected void setContentView() { setContentView(R.layout.audio_main); }
        @Override protected String getActivityTitleForAnalytics() { return "Podcast 26910"; }
        @Override protected String getActivityTypeForAnalytics() { return "Podcast"; }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override public String[] getParentClassNamesArray() { return new String[] {getClass().getName()}; }
        @Override protected boolean isDetailActivity() { return false; }
        @Override protected boolean isParentReachable() { return new ParentChecker().isReachable(this, "material"); }
        @Override protected boolean isToolbarEnabled() { return true; }
        @Override protected void onToolbarSwatchReady(int color, int textColor) { swatch = color; }
    }

    @Test
    public void podcastScreenGetsItsToolbarAndGoesUpToTheLauncher() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        screen.setToolbarTitle(R.string.Podcast26910_activity_title);
        assertEquals("Podcast 26910", screen.getSupportActionBar().getTitle().toString());
        // The swatch is expected to have been delivered with the colour -1 by the time setup
        // finishes.
        assertEquals(-1, screen.swatch);

        // Home is pressed through a fake menu item; the expected result is both a started
        // MainActivity and this screen finishing.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
