/*
 * Helpers that read values from a context's theme: resource ids by attribute, colours through
 * obtainStyledAttributes, and a wrapper context for an extra style.
 */
package com.zallerel.republik;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.AttrRes;
import android.support.annotation.StyleRes;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from a context's theme.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The resource id the theme attribute points at, or 0 when the theme does not set it. */
	public static int resolveResourceId(Context context, @AttrRes int attr) {
		TypedValue value = new TypedValue();
		// Passing true follows references, so an attribute that points at another attribute still
		// yields the final resource id.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The context with the style laid over its theme. */
	public static Context createThemedContext(Context context, @StyleRes int style) {
		return new ContextThemeWrapper(context, style);
	}

	/** The colour of controls and icons in the context's theme (colorControlNormal). */
	public static int getControlColor(Context context) {
		// White is returned when the theme sets no colorControlNormal.
		return resolveColor(context, R.attr.colorControlNormal, Color.WHITE);
	}

	/**
	 * The dimmed colour of controls in the context's theme (its secondary text colour), or
	 * fallbackColor when the theme has none.
	 */
	public static int getDimmedControlColor(Context context, int fallbackColor) {
		return resolveColor(context, android.R.attr.textColorSecondary, fallbackColor);
	}

	/** The colour the theme attribute names, or 0 when the theme does not set it. */
	public static int resolveColor(Context context, @AttrRes int attr) {
		return resolveColor(context, attr, 0);
	}

	private static int resolveColor(Context context, int attr, int fallbackColor) {
		// The array is read against the context's theme, with index 0 holding the one attribute
		// asked for.
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		try {
			return values.getColor(0, fallbackColor);
		} finally {
			// recycle sits in finally so the array goes back to its pool even when getColor
			// throws, as it does for a value that is not a colour.
			values.recycle();
		}
	}
}
