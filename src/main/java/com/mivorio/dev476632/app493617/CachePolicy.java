/*
 * Answers fixed policy questions. All answers are constant except storage availability, which is
 * read from the platform on each call.
 */
package com.mivorio.dev476632.app493617;

import android.os.Environment;

/**
 * The rules for downloading and keeping audio files.
 */
public final class CachePolicy {

	private CachePolicy() {
	}

	public static boolean isDownloadAllowed() {
		return true;
	}

	// Downloads go to external storage, which must be mounted for writing.
	public static boolean isStorageAvailable() {
		// Only the exact MEDIA_MOUNTED state passes, so read-only or removed storage counts as
		// unavailable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// Downloaded files are kept, so their presence is checked against the cache.
	public static boolean isCachingEnabled() {
		return true;
	}

	// Items left queued by an earlier run are queued again.
	public static boolean isBackgroundLoadingEnabled() {
		return true;
	}
}
