/*
 * Repeats a Runnable on the main looper until stopped, through a self-rescheduling repeat that
 * runs tick and then posts itself again.
 */
package com.zallerel.republik;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(), e.g. to blink a
 * view.
 */
public class BlinkHelper {
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable repeat = new Runnable() {
		@Override
		public void run() {
			tick.run();
			// Posted after tick returns, so each gap is 500 ms plus the time tick took.
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public BlinkHelper(Runnable tick) {
		this.tick = tick;
	}

	/** Starts the ticks, or starts them over when they already run. */
	public void start() {
		handler.removeCallbacks(repeat);
		// Removing first leaves at most one chain, and the first tick comes a full interval after
		// start.
		handler.postDelayed(repeat, INTERVAL_MILLIS);
	}

	public void stop() {
		handler.removeCallbacks(repeat);
	}
}
