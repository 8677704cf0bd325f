/*
 * Static hooks that the screens call at load, restart, stop and navigation. Every interstitial
 * call goes through InterstitialManager, so all of them act on whatever helper it holds.
 */
package com.mivorio.dev628627.app685498;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * The screens' ads: a banner in their contentAdLayout, and an interstitial around the action that
 * opens a screen. The ad network is not rebuilt: stubs/NoAdInterstitialHelper never has an ad, so
 * the action runs at once, and no banner is added.
 */
public final class AdLoader {

    public static void loadBanner(Activity activity, LinearLayout contentAdLayout) {
        // No ad network: the layout stays empty.
    }

    /** A screen that comes back gets a fresh interstitial. */
    public static void onActivityRestart() {
        InterstitialManager.reset();
    }

    /** Runs action around an interstitial, or at once when there is no ad to show. */
    public static void showInterstitial(Activity activity, Runnable action) {
        // The helper is looked up on each call rather than kept here, so a reset or destroy in
        // between takes effect on the next call.
        InterstitialManager.getHelper(activity).showInterstitial(activity, action);
    }

    /** The helper loaded for a finishing screen is let go. */
    public static void onActivityStop(Activity activity) {
        // A screen stopped only because another covers it keeps the helper; a finishing one will
        // not come back.
        if (activity.isFinishing()) {
            InterstitialManager.destroy();
        }
    }
}
