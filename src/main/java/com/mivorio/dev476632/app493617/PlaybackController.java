/*
 * Declares a play() action and an isPlaying() query for implementers.
 */
package com.mivorio.dev476632.app493617;

public interface PlaybackController {
	void play();

	boolean isPlaying();
}
