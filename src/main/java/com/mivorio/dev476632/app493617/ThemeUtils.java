/*
 * Static helpers that read screen size, theme attributes and colours from a Context.
 */
package com.mivorio.dev476632.app493617;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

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

	// The resource a theme attribute points at; 0 when the theme does not set it.
	public static int resolveThemeAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs false the attribute is not followed, so only a reference yields an id;
		// a literal colour or dimension gives 0.
		return context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE
				? value.data : 0;
	}

	public static int resolveColor(Context context, int colorRes) {
		return ContextCompat.getColor(context, colorRes);
	}

	// The colour as an opaque ARGB value.
	public static int getColorValue(int color) {
		// Forces the alpha byte to FF, so 0x336699 and 0x80336699 both become 0xFF336699.
		return color | 0xFF000000;
	}
}
