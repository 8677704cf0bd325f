/*
 * Shows the podcast preferences from R.xml.podcast_prefs and keeps each list preference's summary
 * equal to its chosen entry. The play-mode summary is set on resume, and later changes arrive
 * through the SharedPreferences listener.
 */
package com.mivorio.dev628627.app685498;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_prefs);
        PreferenceHelper.initialize(this);

        // Kept for onResume, which relies on this key naming a ListPreference in the XML.
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        // The listener is registered in onResume and removed here, so summaries update only while
        // the fragment is resumed.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Requires the stored play mode to match one of the list's values, because getEntry's
        // result is used without a null check.
        playModePreference.setSummary((CharSequence) playModePreference.getEntry().toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        Preference pref = findPreference(key);
        // Only list preferences get their summary refreshed; changes to other keys are ignored.
        if (pref instanceof ListPreference) {
            ListPreference aListPref = (ListPreference) pref;
            pref.setSummary(aListPref.getEntry());
        }
    }
}
