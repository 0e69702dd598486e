/*
 * Shared base for the app's screens, whose onCreate fixes the setup order: theme overrides, then
 * super.onCreate, then the subclass layout, then the toolbar. Subclasses supply the layout and the
 * analytics names, and turn features on by overriding hooks that all default to off or empty.
 */
package com.zenvotra.rangolidesigns1620;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Base of the app's screens: applies the detail overrides style, sets the screen's layout, and
 * makes the layout's toolbar the action bar, with Up to the parent screen where the app's style
 * offers it.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Tells whether the app's style setting (R.string.app_style) is a given style name. */
	public static class ThemeHelper {
		/**
		 * Compares the string resource with styleName exactly, so case and spacing must match.
		 */
		public boolean matchesStyle(Context context, String styleName) {
			return context.getString(R.string.app_style).equals(styleName);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before the layout is inflated so its views pick up the overrides; force true lets
		// them replace attributes the theme already sets.
		getTheme().applyStyle(getDetailOverridesResId(), true);
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			// Needs the layout from setContentView, since findViewById searches it.
			setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/**
	 * Up starts the first parent screen named in getParentClassNamesArray() that the app holds,
	 * and closes this screen; with none there, it only closes this screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != android.R.id.home) {
			return super.onOptionsItemSelected(item);
		}
		// With the default empty array nothing is tried, and Up only finishes.
		for (String className : getParentClassNamesArray()) {
			Intent parent = new Intent().setClassName(this, className);
			if (parent.resolveActivity(getPackageManager()) != null) {
				// CLEAR_TOP brings back a parent already in the back stack and drops the screens
				// above it.
				startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				break;
			}
		}
		finish();
		return true;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected int getDetailOverridesResId() {
		return R.style.DetailOverrides_UnpinnedNoImage;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/** Called when ads are to be loaded later than the screen's start. */
	public void onDelayedAdLoad() {
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();
}
