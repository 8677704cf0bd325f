/*
 * Keeps one interstitial helper in a static field for all screens. The helper is created on first
 * request and loaded whenever it isn't loaded, and destroy drops it so that the next request
 * creates a fresh one.
 */
package com.mivorio.dev628627.app685498;

import android.app.Activity;

/**
 * Holds the one interstitial helper that the screens share, created and loaded on first use.
 */
public final class InterstitialManager {
    private static InterstitialHelperBase helper;

    static InterstitialHelperBase getHelper(Activity activity) {
        if (helper == null) {
            helper = new NoAdInterstitialHelper();
        }
        if (!helper.isLoaded()) {
            helper.load(activity);
        }
        return helper;
    }

    /** Called once an interstitial has run its action: the helper gets ready for the next one. */
    static void reset() {
        if (helper != null) {
            helper.reset();
        }
    }

    static void destroy() {
        if (helper != null) {
            helper.destroy();
            helper = null;
        }
    }
}
