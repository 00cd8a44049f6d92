/*
 * Parses the trimmed text against each pattern in turn and returns the first success.
 */
package com.mivorio.dev476632.app493617;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of feed entries: RSS dates ("Tue, 20 Oct 2026 08:00:00 GMT") and plain ones
 * ("2026-10-20").
 */
public final class DateParser {

	/**
	 * Longer patterns come first because parse() may stop after a matching prefix, so a shorter
	 * pattern could accept a timestamp and drop its time.
	 */
	private static final String[] PATTERNS = {
			"EEE, d MMM yyyy HH:mm:ss zzz", "d MMM yyyy HH:mm:ss zzz", "EEE, d MMM yyyy HH:mm zzz",
			"yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd",
	};

	private DateParser() {
	}

	// null when the text matches none of the patterns.
	public static Date parse(String text) {
		if (text == null) {
			return null;
		}
		for (String pattern : PATTERNS) {
			// A new format for each attempt shares nothing across threads, and Locale.US keeps day
			// and month names in English.
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setLenient(false);
			try {
				return format.parse(text.trim());
			} catch (ParseException e) {
				// Try the next pattern.
			}
		}
		return null;
	}
}
