/*
 * Formats a playback position or length as text.
 */
package com.zallerel.republik;

import java.util.Locale;

/**
 * Formats playback times.
 */
public final class TimeFormat {
	private TimeFormat() {
	}

	/** Milliseconds as minutes and seconds, "m:ss"; 75,300 gives "1:15". */
	public static String format(int milliseconds) {
		// Division truncates, so 75,999 also gives "1:15"; minutes are not capped at 59, so
		// 3,725,000 gives "62:05".
		int seconds = milliseconds / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
