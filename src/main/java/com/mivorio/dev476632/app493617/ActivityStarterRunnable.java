/*
 * Holds a Context and an Intent and starts that activity once run() is called, so the start can be
 * deferred to whoever runs it.
 */
package com.mivorio.dev476632.app493617;

import android.content.Context;
import android.content.Intent;

/**
 * Starts an activity when it runs, as after an interstitial ad.
 */
public class ActivityStarterRunnable implements Runnable {
	private final Context context;
	private final Intent intent;

	public ActivityStarterRunnable(Context context, Intent intent) {
		this.context = context;
		this.intent = intent;
	}

	@Override
	public void run() {
		context.startActivity(intent);
	}
}
