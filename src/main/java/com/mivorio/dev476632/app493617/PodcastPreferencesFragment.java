/*
 * Builds the settings screen from two XML resources and keeps each list preference's summary
 * showing its chosen entry. It listens for preference changes only between onResume and onPause.
 */
package com.mivorio.dev476632.app493617;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

@SuppressWarnings("deprecation")
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Each call appends to the same screen, so podcast settings appear above the notification
        // settings.
        addPreferencesFromResource(R.xml.podcast_prefs);
        addPreferencesFromResource(R.xml.one_signal_preferences);
        
        OneSignalSetup.setUpPreferences(this); 

        // The cast requires the DEFAULT_PLAY_MODE entry in the XML to be a ListPreference.
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences registry = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (registry != null) {
            // Unregistering here pairs with the registration in onResume, so no callbacks arrive
            // while the fragment is paused.
            registry.unregisterOnSharedPreferenceChangeListener(this);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Set on resume because the listener only reports changes made later.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        SharedPreferences registry = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (registry != null) {
            registry.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // findPreference returns null for keys not on this screen, and instanceof is false for
        // null, so such changes are ignored.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            preference.setSummary(listPreference.getEntry());
        }
    }
}
