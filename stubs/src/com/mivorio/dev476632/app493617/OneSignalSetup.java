/*
 * Finds the ONESIGNAL_PUSH_ENABLED preference, skips silently if absent, and accepts every change
 * after logging.
 */
package com.mivorio.dev476632.app493617;

import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.util.Log;

/**
 * Stand-in for the push-notification service's preference wiring. There is no push service here:
 * the switch from one_signal_preferences is kept as a plain preference and each change is logged.
 */
public final class OneSignalSetup {
	static final String PUSH_ENABLED = "ONESIGNAL_PUSH_ENABLED";

	private OneSignalSetup() {
	}

	public static void setUpPreferences(PreferenceFragmentCompat fragment) {
		Preference push = fragment.findPreference(PUSH_ENABLED);
		if (push != null) {
			push.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object enabled) {
					Log.i("OneSignalSetup", "push notifications " + (Boolean.TRUE.equals(enabled) ? "on" : "off"));
					return true;
				}
			});
		}
	}
}
