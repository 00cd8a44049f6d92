package com.mivorio.dev476632.app493617;

/**
 * The track a row is bound to; handed back to the item-click listener.
 */
public final class TrackData {
}
