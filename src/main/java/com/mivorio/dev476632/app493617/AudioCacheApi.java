/*
 * Read-only view of per-uri cache state and progress, plus the listener type for state changes.
 */
package com.mivorio.dev476632.app493617;

/**
 * Read access to the audio cache, as the list screens use it.
 */
public interface AudioCacheApi {

	interface StatusListener {
		void onStatusChanged(String uri, CacheItem.CacheState state);
	}

	int getProgress(String uri);

	CacheItem.CacheState getState(String uri);
}
