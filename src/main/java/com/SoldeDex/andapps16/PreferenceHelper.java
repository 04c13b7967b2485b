/*
 * Applies the podcast_prefs defaults through the fragment's activity. With the false flag they are
 * written only the first time, so later calls change no stored value. The fragment must already be
 * attached.
 */
package com.SoldeDex.andapps16;

import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * Stores the default values of the settings screen, so they can be read before the user has
 * changed any of them.
 */
public class PreferenceHelper {

    public static void initialize(PreferenceFragmentCompat fragment) {
        PreferenceManager.setDefaultValues(fragment.getActivity(), R.xml.podcast_prefs, false);
    }
}
