/*
 * Holds the mutable fields of one cache entry. copy() gives a separate item with the same values,
 * and the nested state enum maps each state to a label through its ordinal.
 */
package com.mivorio.dev476632.app493617;

import android.content.Context;

/**
 * One entry of an audio cache: the state of a track's download and playback, whether its file is
 * kept, the name of its file and the saved playback progress.
 */
public class CacheItem {

	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR;

		// The label shown for this state, from the cache_states string-array (in declaration order).
		public CharSequence getDisplayText(Context context) {
			// The array must hold one label per constant, in this order. Adding a constant without
			// a label throws ArrayIndexOutOfBoundsException.
			return context.getResources().getStringArray(R.array.cache_states)[ordinal()];
		}
	}

	public boolean keep;
	public CacheState state = CacheState.NONE;
	/**
	 * A name in the cache directory, or an absolute path.
	 */
	public String fileName;
	int progress = -1;
	String tempPath;

	public static CacheItem empty() {
		return new CacheItem();
	}

	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.keep = keep;
		item.state = state;
		item.fileName = fileName;
		item.progress = progress;
		item.tempPath = tempPath;
		return item;
	}
}
