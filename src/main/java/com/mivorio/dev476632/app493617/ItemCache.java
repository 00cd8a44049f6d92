package com.mivorio.dev476632.app493617;

/**
 * Cache of CacheItem values keyed by an int position.
 */
public interface ItemCache {
	void put(int position, CacheItem entry);

	CacheItem get(int position);
}
