/*
 * Static tests of a uri's scheme, plus text forms for showing and dialing links.
 */
package com.mivorio.dev476632.app493617;

import android.net.Uri;

/**
 * Tests and display forms of the urls the web screen meets.
 */
public final class UrlUtils {

	private static final int DISPLAY_LENGTH = 40;

	private UrlUtils() {
	}

	// A link to a screen of this app.
	public static boolean isAppUri(Uri uri) {
		// The comparison is case-sensitive, and a uri without a scheme matches neither test.
		return "mivorio".equals(uri.getScheme());
	}

	public static boolean isWebUri(Uri uri) {
		return "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
	}

	// The uri without its scheme: the number of a tel: link, the address of a mailto: link.
	public static String getDisplayText(Uri uri) {
		String text = uri.getSchemeSpecificPart();
		return text.startsWith("//") ? text.substring(2) : text;
	}

	// A tel: uri with only the characters a dialer reads.
	public static Uri toPhoneUri(Uri uri) {
		// Everything but digits and + * # , ; is removed, so "tel:+1 (555) 123-4567" becomes
		// "tel:+15551234567".
		return Uri.parse("tel:" + uri.getSchemeSpecificPart().replaceAll("[^0-9+*#,;]", ""));
	}

	// Long text is cut to its first characters and an ellipsis.
	public static String formatForDisplay(String text) {
		// Text over 40 characters keeps 39 of them plus the ellipsis, 40 in all.
		return text.length() <= DISPLAY_LENGTH ? text : text.substring(0, DISPLAY_LENGTH - 1) + "\u2026";
	}
}
