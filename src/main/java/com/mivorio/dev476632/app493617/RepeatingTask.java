/*
 * Runs a callback every intervalMs milliseconds, 500 by default, through a Handler made in the
 * constructor. start schedules the first run one interval away, each run reposts itself, and stop
 * removes any pending post.
 */
package com.mivorio.dev476632.app493617;

import android.os.Handler;

public final class RepeatingTask {

	Runnable callback;
	int intervalMs = 500;
	Runnable repeatRunnable;
	Handler handler;
	private boolean running;

	public RepeatingTask(Runnable callback) {
		this.callback = callback;
		repeatRunnable = new Runnable() {
			@Override
			public final void run() {
				// A null callback ends the loop without reposting, but running stays true, so a
				// later start() does nothing.
				if (RepeatingTask.this.callback == null) {
					return;
				}
				RepeatingTask.this.callback.run();
				RepeatingTask.this.handler.postDelayed(RepeatingTask.this.repeatRunnable, RepeatingTask.this.intervalMs);
			}
		};
		handler = new Handler();
	}

	public final void start() {
		if (running) return;

		handler.postDelayed(repeatRunnable, intervalMs);
		running = true;
	}

	public final void stop() {
		handler.removeCallbacks(repeatRunnable);
		running = false;
	}
}
