/*
 * Both methods only lowercase the scheme through normalizeScheme and leave host and path alone.
 */
package com.mivorio.dev476632.app493617;

import android.net.Uri;

/**
 * Turns the links the web screen hands to other apps into the form they are sent in.
 */
public final class UriConverter {

	private UriConverter() {
	}

	/**
	 * The uri as it is handed on, with a lower-case scheme. The option flags name the kind of link
	 * it is sent as; every kind is sent the same way.
	 */
	public static Uri withOptions(Uri uri, int optionFlags) {
		return uri.normalizeScheme();
	}

	public static Uri toExternalUri(Uri uri) {
		return uri.normalizeScheme();
	}
}
