/*
 * Every public method funnels into record, which joins the call name and values with single
 * spaces, a null printing as null; activity calls log only the class's simple name.
 */
package com.mivorio.dev476632.app493617;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the analytics service the app reports to. It is not that service: every call the
 * app makes is written to the log under the tag "Analytics" and goes nowhere else.
 */
public final class Analytics {
	private static final String TAG = "Analytics";

	private Analytics() {
	}

	private static void record(String call, Object... values) {
		StringBuilder text = new StringBuilder(call);
		for (Object value : values) {
			text.append(' ').append(value);
		}
		Log.i(TAG, text.toString());
	}

	public static void logEvent(String category, String action, String label) {
		record("logEvent", category, action, label);
	}

	public static void logAction(String category, String action, String label) {
		record("logAction", category, action, label);
	}

	public static void trackEvent(String category, String action, String label) {
		record("trackEvent", category, action, label);
	}

	public static void track(String category, String action, String label) {
		record("track", category, action, label);
	}

	public static void trackLink(String category, String url, Object extra) {
		record("trackLink", category, url, extra);
	}

	public static void trackLabel(String category, String label, Object extra) {
		record("trackLabel", category, label, extra);
	}

	public static void commitEvent() {
		record("commitEvent");
	}

	public static void trackCategory(String category) {
		record("trackCategory", category);
	}

	public static void finishTracking() {
		record("finishTracking");
	}

	public static void activityCreated(Activity activity) {
		record("activityCreated", activity.getClass().getSimpleName());
	}

	public static void activityStarted(Activity activity, String title) {
		record("activityStarted", activity.getClass().getSimpleName(), title);
	}

	public static void activityStopped(Activity activity) {
		record("activityStopped", activity.getClass().getSimpleName());
	}
}
