/*
 * cancel() asks for a stop; isCancelled() reports whether one was asked.
 */
package com.mivorio.dev476632.app493617;

/**
 * Lets one thread ask work running on another thread to stop.
 */
public interface CancelToken {
	void cancel();

	boolean isCancelled();
}
