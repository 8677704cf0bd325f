/*
 * Builds and sets up the podcast settings activity under Robolectric, finds its preference
 * fragment in the podcast_pref_content container and checks the DEFAULT_PLAY_MODE list preference
 * two ways: the mode PodcastPreferences.getDefaultPlayMode reads back, and the summary the
 * preference shows for it.
 */
package com.mivorio.dev628627.app685498;

import static org.junit.Assert.assertEquals;

import android.support.v7.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void storesAndSummarisesThePlayMode() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) activity
                .getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // With nothing stored yet, the mode reads as STREAM and the summary already shows that
        // mode's label.
        assertEquals(PlaybackMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));
        assertEquals(activity.getString(R.string.play_mode_stream), playMode.getSummary());

        // The stored value is the enum's name, so DOWNLOAD.name() selects the download entry.
        playMode.setValue(PlaybackMode.DOWNLOAD.name());
        assertEquals(PlaybackMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
        assertEquals(activity.getString(R.string.play_mode_download), playMode.getSummary());
    }
}
