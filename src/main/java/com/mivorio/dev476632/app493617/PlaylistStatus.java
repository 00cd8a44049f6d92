/*
 * Lists the load, expand and save phases and their outcomes. Renaming a constant breaks reading
 * any value already persisted under the old name.
 */
package com.mivorio.dev476632.app493617;

/**
 * Where a playlist manager stands with its playlist; stored by name.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
	ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
