package com.zallerel.republik;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which this project does not rebuild: it loads and shows no ads.
 * It has only the calls the screens make.
 */
public final class AdManager {
	private AdManager() {
	}

	/** Would load a content ad into container (which may be null); loads nothing. */
	public static void loadContentAd(Activity activity, LinearLayout container) {
	}

	/** Would refresh the ads of a screen coming back from stopped; does nothing. */
	public static void onActivityRestart() {
	}
}
