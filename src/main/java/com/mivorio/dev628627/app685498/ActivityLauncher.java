/*
 * Wraps an activity and an intent in a Runnable, so that opening a screen can wait until the ad
 * code decides to run it.
 */
package com.mivorio.dev628627.app685498;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run; the screens hand it to AdLoader.showInterstitial as the action to
 * run around an interstitial.
 */
public class ActivityLauncher implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        // Runs on whatever thread calls run, and the intent is used as given, with no flags added.
        activity.startActivity(intent);
    }
}
