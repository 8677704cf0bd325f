package com.mivorio.dev628627.app685498;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

/**
 * Every method returns without logging when a.a() is false.
 */
public final class FlurryLogger {
    // Name of package for use with Flurry events
    private static final String packageName = "com.mivorio.dev628627.app685498";

    /**
     * <p>Sends page view event to Flurry.</p>
     * @param typeUsed String to help differentiate type of view used for page view event. Use an empty String
     *                 or null if you don't need to differentiate.
     */
    public static void trackPageView(String typeUsed) {
        if (a.a()) {
            Map<String, String> p = new HashMap<String, String>();
            p.put("package_name", packageName);
            // Null and "" both omit activity_type, so the event then carries only package_name.
            if (typeUsed != null && !typeUsed.equals("")) { // don't even bother if empty or null
                p.put("activity_type", typeUsed);
            }
            a.a("page_view", p);
        }
    }

    public static boolean isFlurryEnabled() { return a.a(); }

    /**
     * Signals to Flurry that the current session has ended.
     */
    public static void endSession() { if (a.a()) a.b(); }

    /**
     * Logs a banner ad event.
     */
    public static void trackBannerAd() {
        if (a.a()) {
            Map<String, String> p = new HashMap<String, String>();
            p.put("package_name", packageName);
            a.a("banner_ad", p);
        }
    }
}
