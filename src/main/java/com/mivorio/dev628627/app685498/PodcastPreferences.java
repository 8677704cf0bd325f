/*
 * Hosts the podcast settings screen: it shows PodcastPreferencesFragment inside the layout's
 * content container, sets up the toolbar as an action bar with up navigation, and reports the
 * screen's start and stop to Analytics. getDefaultPlayMode reads the play mode chosen there from
 * the default SharedPreferences.
 */
package com.mivorio.dev628627.app685498;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Falls back to STREAM when no mode is stored; a stored string that is not a PlaybackMode name
     * makes valueOf throw IllegalArgumentException.
     */
    public static PlaybackMode getDefaultPlayMode(Context context) {
        PlaybackMode playMode = PlaybackMode.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            playMode = PlaybackMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlaybackMode.STREAM.name()));
        }
        return playMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Trackers are initialised here, before onStart runs its tracking call.
        Analytics.initTrackers(this);
        setContentView(R.layout.podcast_preferences_layout);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up in the action bar closes this screen; the event is still passed on to the
            // superclass.
            case android.R.id.home: {
                finish();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        Analytics.trackActivityStart(this, "Podcast Settings");
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Pairs with the tracking call in onStart; AdLoader is told of the stop before tracking
        // ends.
        AdLoader.onActivityStop(this);

        Analytics.trackActivityStop(this);
    }
}
