/*
 * Shows the podcast settings from podcast_prefs after PreferenceHelper initialises them, and keeps
 * each list preference's summary showing its chosen entry. It listens to the default shared
 * preferences only between onResume and onPause, registering and unregistering as a pair.
 */
package com.SoldeDex.andapps16;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference defaultPlayModePreference;


    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        /** 'Inflate' the preferences for this fragment */
        this.addPreferencesFromResource(R.xml.podcast_prefs);

        /** Initialize preferences */
        PreferenceHelper.initialize(this);		

        /** Look up preference objects */
        this.defaultPlayModePreference=(ListPreference)this.findPreference("DEFAULT_PLAY_MODE");
    }


    public void onPause() {
        super.onPause();
        final SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {

            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }        
    }



    /**
     * Shows the current play mode as summary and starts listening for preference changes.
     */
    public void onResume() {
        super.onResume();
        // getEntry is null when the stored value matches no entry, and toString would then throw.
        this.defaultPlayModePreference.setSummary(this.defaultPlayModePreference.getEntry().toString());
        final SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {            
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * findPreference returns null for keys not on this screen, so those, and preferences of other
     * types, are ignored.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        final Preference preference=this.findPreference(key);
        if (preference instanceof ListPreference) {


            preference.setSummary(((ListPreference) preference).getEntry());

        }
    }
}
