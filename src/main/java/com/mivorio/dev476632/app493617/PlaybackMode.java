/*
 * Two fixed modes. Their names are stored as preference values, so renaming either one changes
 * which stored value selects it.
 */
package com.mivorio.dev476632.app493617;

/**
 * How an episode is played by default: streamed at once, or downloaded first and then played. The
 * names are the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlaybackMode {
	STREAM, DOWNLOAD_AND_PLAY
}
