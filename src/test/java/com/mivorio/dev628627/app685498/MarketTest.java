/*
 * Checks that each store sublink starts a view intent for its store URI. Both sublinks run against
 * the application context, and assertOpened takes the next activity the application started, so
 * each test sees only its own intent.
 */
package com.mivorio.dev628627.app685498;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MarketTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void assertOpened(String uri) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(uri, intent.getDataString());
    }

    @Test
    public void detailsSublinkOpensTheAppsStorePage() {
        // runIntent is given the application rather than an activity, so the start is recorded on
        // the application's shadow.
        new Market143427().runIntent(app);
        assertOpened("market://details?id=com.mivorio.dev628627.app685498");
    }

    @Test
    public void developerSublinkOpensTheDevelopersStorePage() {
        new Market143428().runIntent(app);
        assertOpened("market://developer?id=Mivorio");
    }
}
