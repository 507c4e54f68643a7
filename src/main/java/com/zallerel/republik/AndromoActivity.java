/*
 * Screens extend this class and answer its abstract questions, and the lifecycle methods here act
 * on the answers. onCreate and onDestroy pair one delayed handler post. onPostCreate runs after a
 * subclass's own onCreate has finished. Up navigation is split between onSupportNavigateUp, which
 * lets detail screens simply finish, and getSupportParentActivityIntent, which NavigationHelper
 * feeds from the subclass's class-name list.
 */
package com.zallerel.republik;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.StringRes;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the screens. onCreate sets the screen's content through the setContentView() hook and
 * sets up the action bar; once the screen is created it gets the toolbar's colours, and a moment
 * later onDelayedAdLoad. Up navigation goes to the first parent class the screen names.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	/**
	 * 3000 ms between onCreate and onDelayedAdLoad, unless onDestroy removes the post first.
	 */
	private static final long AD_LOAD_DELAY_MILLIS = 3000;

	/**
	 * Created on the thread that builds the screen, so the post runs there; one handler per screen
	 * lets onDestroy remove only this screen's callback.
	 */
	private final Handler delayHandler = new Handler();
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/**
	 * Decides whether a screen can navigate up to a parent screen.
	 */
	public static class NavigationHelper {
		/**
		 * True in the "material" navigation style, which goes up through the action bar, when one
		 * of the activity's parent class names is a class of the app.
		 */
		public boolean isParentReachable(Activity activity, String navigationStyle) {
			return "material".equals(navigationStyle) && findParentClass(activity) != null;
		}

		/**
		 * The first of the activity's getParentClassNamesArray() (fully qualified class names)
		 * that loads, or null.
		 */
		static Class<?> findParentClass(Activity activity) {
			// Activities that are not AndromoActivity, and a null array, both yield null.
			String[] names = activity instanceof AndromoActivity
				? ((AndromoActivity) activity).getParentClassNamesArray() : null;
			if (names != null) {
				for (String name : names) {
					try {
						// The first loadable name returns at once, so array order sets priority:
						// with a missing first class and a present second, the second wins.
						return Class.forName(name);
					} catch (ClassNotFoundException e) {
						// tries the next name
					}
				}
			}
			return null;
		}
	}

	/** Sets the screen's content view; called by onCreate before the screen looks up its views. */
	protected abstract void setContentView();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	/** Fully qualified class names of the screens up navigation may lead to, first match wins. */
	public abstract String[] getParentClassNamesArray();

	/** A detail screen goes up by closing itself, back to the screen that opened it. */
	protected abstract boolean isDetailActivity();

	/** Whether the action bar shows the up button. */
	protected abstract boolean isParentReachable();

	/** Whether the screen shows the action bar. */
	protected abstract boolean isToolbarEnabled();

	/** Whether the status bar takes the toolbar's swatch colour. */
	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * The toolbar's colours: its background swatch and the colour of its text and icons; -1 for
	 * either means none.
	 */
	protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				// A null action bar skips both branches; a hidden one never shows the up arrow.
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
		// Posted once per onCreate, so a recreated screen waits its own three seconds again.
		delayHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The screen has inflated its views by now, so it can colour them.
		int swatchColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		// When toolbar_theme resolves to 0, textColor is -1, the "none" value onToolbarSwatchReady
		// expects.
		int textColor = toolbarTheme != 0
			? ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, toolbarTheme)) : -1;
		// setStatusBarColor exists only from API 21; earlier versions keep the theme's status bar.
		if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(swatchColor);
		}
		onToolbarSwatchReady(swatchColor, textColor);
	}

	@Override
	protected void onDestroy() {
		// Removed before super so a pending callback never runs on a destroyed screen.
		delayHandler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	public void setToolbarTitle(@StringRes int titleId) {
		setTitle(titleId);
	}

	/**
	 * Ends a screen's onCreateOptionsMenu once the screen has inflated its items with inflater.
	 * The screens pass false for addBaseItems; this base has no menu items of its own to add.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
		return super.onCreateOptionsMenu(menu);
	}

	/** Runs once, a few seconds after onCreate; screens load their content ads here. */
	public void onDelayedAdLoad() {
	}

	@Override
	public boolean onSupportNavigateUp() {
		if (isDetailActivity()) {
			finish();
			return true;
		}
		// Other screens use AppCompat's up handling, which takes its target from
		// getSupportParentActivityIntent below.
		return super.onSupportNavigateUp();
	}

	@Override
	public Intent getSupportParentActivityIntent() {
		Class<?> parent = NavigationHelper.findParentClass(this);
		// Null when no parent class loads, leaving up navigation without a target.
		return parent != null ? new Intent(this, parent) : null;
	}
}
