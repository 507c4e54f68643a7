/*
 * Looks up the stored player type in the default shared preferences.
 */
package com.zallerel.republik;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's player settings, kept in the default shared preferences.
 */
public final class PodcastPreferences {
	private static final String PLAYER_TYPE = "player_type";

	private PodcastPreferences() {
	}

	/** The stored player type (saved as the enum name); STREAM when none is stored. */
	public static PlayerType getPlayerType(Context context) {
		// A stored string that names no PlayerType makes valueOf throw IllegalArgumentException; a
		// missing key falls back to STREAM's own name, which always parses.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
			.getString(PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}
