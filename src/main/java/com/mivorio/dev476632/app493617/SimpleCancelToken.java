/*
 * The volatile flag lets a worker thread see a cancel made on another thread.
 */
package com.mivorio.dev476632.app493617;

public class SimpleCancelToken implements CancelToken {
	private volatile boolean cancelled;

	@Override
	public void cancel() {
		cancelled = true;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}
}
