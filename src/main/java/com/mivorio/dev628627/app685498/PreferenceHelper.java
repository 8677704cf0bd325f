/*
 * Walks the top level of a fragment's preference screen once and copies each list preference's
 * selected entry label into its summary.
 */
package com.mivorio.dev628627.app685498;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

/**
 * Sets up a preference screen once its preferences are loaded: each list preference starts with
 * its chosen entry as its summary.
 */
public final class PreferenceHelper {

    /**
     * Must run after the fragment's screen is set. Only direct children of the screen are visited,
     * so a list inside a category keeps its summary, and a list with no chosen value gets
     * getEntry's null.
     */
    public static void initialize(PreferenceFragmentCompat fragment) {
        PreferenceScreen screen = fragment.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference preference = screen.getPreference(i);
            if (preference instanceof ListPreference) {
                preference.setSummary(((ListPreference) preference).getEntry());
            }
        }
    }
}
