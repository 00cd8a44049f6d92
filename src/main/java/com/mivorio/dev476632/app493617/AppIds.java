/*
 * Looks up the string resources that name the app, or that name one of its list screens, and
 * resolves them to text.
 */
package com.mivorio.dev476632.app493617;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * The string resources that name the app.
 */
public final class AppIds {

	private AppIds() {
	}

	// The resource id of the app's label.
	public static int getAppLabelId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	// The resource id of a podcast's name: the label of its list screen, else the app's label.
	public static int getAppLabelId(Context context, String listClassName) {
		try {
			// The lookup uses flags 0, because only the activity's labelRes is read.
			ActivityInfo list = context.getPackageManager().getActivityInfo(new ComponentName(context, listClassName), 0);
			// A labelRes of 0 means the screen has no label of its own, so the lookup falls back
			// to the application label below.
			if (list.labelRes != 0) {
				return list.labelRes;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// Not a screen of this app.
		}
		return getAppLabelId(context);
	}

	public static String getLabel(Context context, int id) {
		// Resolves an id such as one returned by getAppLabelId in the current locale.
		return context.getString(id);
	}
}
