/*
 * Shared base of the podcast and episode screens. onCreate sets up analytics, lets the subclass
 * set its layout, installs the toolbar, enables Up and reports that no toolbar colour is known.
 * onStart and onStop report the screen to Analytics, and onStop notifies AdLoader first.
 * Subclasses supply the layout, the analytics names, the parent class names and the flags through
 * the abstract methods.
 */
package com.mivorio.dev628627.app685498;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the podcast and episode screens: sets the screen's layout and its toolbar, offers Up
 * (a podcast screen goes back to the launcher, an episode screen to its podcast) and reports the
 * screen's start and stop to Analytics.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Tells whether a screen may go Up to the launcher. */
    public static class ParentChecker {

        /** True when context's class is one of those its getParentClassNamesArray() names. */
        public boolean isReachable(Context context, String theme) {
            // context must be a MivorioActivity, or the cast throws ClassCastException.
            return Arrays.asList(((MivorioActivity) context).getParentClassNamesArray())
                    .contains(context.getClass().getName());
        }
    }

    /** Sets the screen's layout, which holds a Toolbar R.id.toolbar when isToolbarEnabled(). */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    /** A detail screen's Up closes it, back to the screen that opened it. */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** The toolbar's colour and its text colour, -1 each when none is known. */
    protected abstract void onToolbarSwatchReady(int color, int textColor);

    /**
     * On API 33 and later the receiver is registered as not exported, so only broadcasts from this
     * app reach it.
     */
    protected void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED exists only from API 33, so older releases use the two-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the layout is set, so analytics is ready by the time onStart reports the
        // screen.
        Analytics.initTrackers(this);
        Analytics.applyAnalyticsPreference(this);
        setContentView();
        // The toolbar can be found only after setContentView() has set the layout, and it must be
        // installed before getSupportActionBar is asked for it.
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        }
        ActionBar actionBar = getSupportActionBar();
        // This is null when the toolbar is disabled and the theme gives no action bar.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable() || isDetailActivity());
        }
        // Always called here with -1, -1, meaning no colour is known yet.
        onToolbarSwatchReady(-1, -1);
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /** The screens call it last in onCreateOptionsMenu; show says whether the menu is shown. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // The framework's result is ignored, and show alone decides whether the menu appears.
        super.onCreateOptionsMenu(menu);
        return show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isParentReachable()) {
                // CLEAR_TOP brings an existing launcher forward and closes the screens above it in
                // the task, so a second launcher is not stacked on top.
                startActivity(new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            // Runs in both Up cases, so a detail screen simply closes back to the screen that
            // opened it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Analytics.trackActivityStart(this,
                getActivityTypeForAnalytics() + " (" + getActivityTitleForAnalytics() + ")");
    }

    @Override
    protected void onStop() {
        super.onStop();

        AdLoader.onActivityStop(this);
        Analytics.trackActivityStop(this);
    }
}
