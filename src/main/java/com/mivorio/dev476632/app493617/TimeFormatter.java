/*
 * Formats playback times with US digits and byte counts with the platform's file-size formatter.
 */
package com.mivorio.dev476632.app493617;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for playback times.
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	// "m:ss", or "h:mm:ss" from an hour on; a negative time is "0:00".
	public static String formatTime(int ms) {
		// Milliseconds are cut to whole seconds: 3725000 is 1 hour, 2 minutes, 5 seconds,
		// "1:02:05", and 65000 is "1:05".
		int seconds = Math.max(ms, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}

	public static String formatDuration(int seconds) {
		// The int product overflows above 2147483 seconds.
		return formatTime(seconds * 1000);
	}

	// Fills a format with two byte sizes, as "Downloading 1.2 MB of 3.4 MB".
	public static String formatDownloadProgress(Context context, long done, long total, String format) {
		// The format takes two %s arguments and is filled in the default locale.
		return String.format(format, Formatter.formatFileSize(context, done), Formatter.formatFileSize(context, total));
	}

	// Fills a format with one byte size, for a download of unknown length.
	public static String formatDownloadingBytes(Context context, long done, String format) {
		return String.format(format, Formatter.formatFileSize(context, done));
	}

	// Bytes as the KiB units of a download ProgressBar.
	public static int toProgressUnits(long bytes) {
		// The division truncates, so 1536 bytes is 1 unit.
		return (int) (bytes / 1024);
	}
}
