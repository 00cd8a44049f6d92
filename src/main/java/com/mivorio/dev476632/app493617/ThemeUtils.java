package com.mivorio.dev476632.app493617;

import android.content.Context;

public final class ThemeUtils {

	private ThemeUtils() {
	}

	// A device whose smallest width is at least 600dp counts as a tablet.
	public static boolean isTablet(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	// The width of the screen in pixels.
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
