/*
 * Each call logs one line; showInterstitial then runs next before returning.
 */
package com.mivorio.dev476632.app493617;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the ad service. It shows no ads: the banner calls only log, and an interstitial
 * runs what follows it at once, as when no ad is available.
 */
public final class AdManager {
	private static final String TAG = "AdManager";

	private AdManager() {
	}

	public static void loadBanner() {
		Log.i(TAG, "loadBanner");
	}

	public static void resume() {
		Log.i(TAG, "resume");
	}

	public static void showInterstitial(Activity activity, Runnable next) {
		Log.i(TAG, "showInterstitial " + activity.getClass().getSimpleName());
		next.run();
	}

	public static void activityStopped(Activity activity) {
		Log.i(TAG, "activityStopped " + activity.getClass().getSimpleName());
	}
}
