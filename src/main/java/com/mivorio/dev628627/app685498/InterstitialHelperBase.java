/*
 * Base for interstitial ad helpers that run a caller's pending action at the point chosen by
 * getActionTiming: before showing, after showing, on close, or on close or finish.
 * showInterstitial stores the action, and subclasses supply load, show, isLoaded and destroy and
 * call onAdClosed or onAdFinished from their ad callbacks. Static state shared by all instances
 * follows the audio service: one receiver, registered once, listens for STATE_CHANGED broadcasts
 * and, while awaitingItem is set, captures the current AudioItem when playback reports Paused.
 */
package com.mivorio.dev628627.app685498;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public abstract class InterstitialHelperBase {
    private static AudioServiceReceiver stateReceiver;
    static Context appContext;
    static AudioItem currentItem;
    /**
     * Cleared by the receiver once an item is captured, so only the first Paused broadcast after
     * it is set updates currentItem.
     */
    static boolean awaitingItem;
    static boolean playing;
    boolean enabled = true;
    private Runnable pendingAction;

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((intent != null) && ("com.mivorio.dev628627.app685498.broadcast.STATE_CHANGED"
                    .equals(intent.getAction()))) {
                // valueOf throws if the STATE extra is missing or is not a PlaybackState constant
                // name.
                switch (AudioService.PlaybackState.valueOf
                        (intent.getStringExtra("com.mivorio.dev628627.app685498.extra.STATE"))) {
                    case Paused:
                        if (awaitingItem) {
                            currentItem = (AudioItem) intent.getParcelableExtra("com" +
                                    ".mivorio.dev628627.app685498.extra.CURRENT_ITEM");
                            awaitingItem = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    protected abstract int getActionTiming();

    protected abstract boolean load(Activity activity);

    /**
     * Registers only while no receiver is held, so repeated calls add nothing. On Android 13 and
     * later the receiver is not exported and gets no broadcasts from other apps.
     */
    static void registerStateReceiver(Context context) {
        if (stateReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev628627.app685498.broadcast.STATE_CHANGED");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            stateReceiver = new AudioServiceReceiver();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(stateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(stateReceiver, intentFilter);
            }
        }
    }

    /**
     * The action runs at most once, because runPendingAction clears it after running. A failed
     * show still runs it, so the caller is never left waiting. With BEFORE_SHOW and a failed show,
     * the second call finds the action already null and does nothing.
     */
    public final boolean showInterstitial(Activity activity, Runnable pendingAction) {
        this.pendingAction = pendingAction;
        if (getActionTiming() == ActionTiming.BEFORE_SHOW) {
            runPendingAction();
            InterstitialManager.reset();
        }
        boolean shown = show(activity);
        if (!shown || getActionTiming() == ActionTiming.AFTER_SHOW) {
            runPendingAction();
            InterstitialManager.reset();
        }
        return shown;
    }

    protected abstract boolean isLoaded();

    protected abstract boolean show(Activity activity);

    static void unregisterStateReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                "IllegalArgumentException calling unRegisterReceiver: ".concat(String.valueOf
                        (e.getMessage()));
                e.printStackTrace();
            }
            stateReceiver = null;
        }
    }

    protected abstract void destroy();

    protected void reset() {
    }

    /**
     * Both close timings run the action here. InterstitialManager.reset runs whatever the timing
     * is.
     */
    protected final void onAdClosed() {
        if ((getActionTiming() == ActionTiming.ON_CLOSE) || (getActionTiming() == ActionTiming.ON_CLOSE_OR_FINISH)) {
            runPendingAction();
        }
        InterstitialManager.reset();
    }

    protected final void onAdFinished() {
        // Only ON_CLOSE_OR_FINISH runs the action on finish, so an ON_CLOSE helper waits for
        // onAdClosed.
        if (getActionTiming() == ActionTiming.ON_CLOSE_OR_FINISH) {
            runPendingAction();
        }
        InterstitialManager.reset();
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }
}
