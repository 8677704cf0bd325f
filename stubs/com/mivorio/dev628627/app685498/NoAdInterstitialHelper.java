package com.mivorio.dev628627.app685498;

import android.app.Activity;

/**
 * Stand-in for the ad network's interstitial, which is not rebuilt. It never has an ad: show()
 * fails, so InterstitialHelperBase runs the pending action at once.
 */
public class NoAdInterstitialHelper extends InterstitialHelperBase {

    @Override
    protected int getActionTiming() {
        return ActionTiming.AFTER_SHOW;
    }

    @Override
    protected boolean load(Activity activity) {
        return false;
    }

    @Override
    protected boolean isLoaded() {
        return false;
    }

    @Override
    protected boolean show(Activity activity) {
        return false;
    }

    @Override
    protected void destroy() {
    }
}
