/*
 * Checks that the stored analytics preference, once applied, blocks events when off and lets them
 * through when on.
 */
package com.mivorio.dev628627.app685498;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.analytics.tracking.android.l;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void analyticsPreferenceTurnsEventsOffAndOn() {
        Application app = RuntimeEnvironment.getApplication();
        Analytics.initTrackers(app);
        l tracker = l.a(app);
        // Cleared first so the size checks below count only hits produced by this test.
        tracker.hits.clear();

        Analytics.setAnalyticsEnabled(app, false);
        // Each setting is applied before its event is sent, so the send sees the new preference.
        Analytics.applyAnalyticsPreference(app);
        Analytics.sendEvent("Market", "Off", null);
        assertTrue(tracker.hits.isEmpty());

        Analytics.setAnalyticsEnabled(app, true);
        Analytics.applyAnalyticsPreference(app);
        Analytics.sendEvent("Market", "On", null);
        assertEquals(1, tracker.hits.size());
        // &ea is the event-action parameter, so this is the second argument of the "On" event.
        assertEquals("On", tracker.hits.get(0).get("&ea"));
    }
}
