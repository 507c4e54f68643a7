/*
 * Both methods read the manifest's application label; getAppName prefers the given string resource
 * and falls back to the package manager's label, e.g. when getAppNameResId returned 0 because the
 * label is a plain string.
 */
package com.zallerel.republik;

import android.content.Context;
import android.support.annotation.StringRes;

/**
 * The app's name as the share texts show it.
 */
public final class AppInfo {
	private AppInfo() {
	}

	/** The string resource of the app's label, 0 when the label is not a resource. */
	public static int getAppNameResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The string appNameResId names, or the app's label when it is 0. */
	public static String getAppName(Context context, @StringRes int appNameResId) {
		return appNameResId != 0 ? context.getString(appNameResId)
			: context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
