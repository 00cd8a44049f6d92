package com.mivorio.dev476632.app493617;

/**
 * Cache of CacheEntry values keyed by an int position.
 */
public interface ItemCache {
	void put(int position, CacheEntry entry);

	CacheEntry get(int position);
}
