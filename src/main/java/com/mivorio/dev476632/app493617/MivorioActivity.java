/*
 * Subclasses supply their layout and flags through overridable hooks that onCreate reads in order:
 * the layout first, then the toolbar, then whether Up shows and whether the status bar takes the
 * theme colour. The parent for Up comes from matching the class name against
 * getParentClassNamesArray(). Lifecycle callbacks report to Analytics and AdManager, and the first
 * onResume posts onDelayedAdLoad() once per instance.
 */
package com.mivorio.dev476632.app493617;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the subclass's layout, its toolbar, Up to the parent screen, the
 * toolbar colours, the delayed ad load and the analytics of the screen's lifecycle.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/**
	 * Set on the first onResume and never cleared, so only a new instance posts the ad load again.
	 */
	private boolean adLoadPosted;

	/**
	 * Finds a screen's parent: the entry of its parent class names whose simple name its own class
	 * name starts with, as Podcast13875 is the parent of Podcast13875_Episode.
	 */
	public static class ParentChecker {

		// themeName names the theme family of the screen; every theme here shows Up.
		public boolean isAllowed(Activity activity, String themeName) {
			return activity instanceof MivorioActivity && ((MivorioActivity) activity).findParentClassName() != null;
		}
	}

	/**
	 * Entries are compared with getClass().getName(), the fully qualified name, so they must be
	 * written that way: "x.Podcast13875" matches "x.Podcast13875_Episode". An entry equal to the
	 * name itself is skipped, the first match wins, and no match gives null.
	 */
	String findParentClassName() {
		String name = getClass().getName();
		for (String parent : getParentClassNamesArray()) {
			if (!parent.equals(name) && name.startsWith(parent + "_")) {
				return parent;
			}
		}
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Analytics.activityCreated(this);
		// The layout must be set before the toolbar lookup below; otherwise findViewById returns
		// null and no toolbar is installed.
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Up shows only when the subclass says the parent is reachable, and
			// onOptionsItemSelected checks the same flag.
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
		if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// setStatusBarColor exists only from Lollipop on. An unresolved attribute passes -1.
			getWindow().setStatusBarColor(resolveColorAttr(R.attr.colorPrimaryDark));
		}
	}

	// The subclass sets its layout here; onCreate calls it first.
	protected void setContentView() {
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Subclasses receive the theme's primary colour here, with no text colour.
		onToolbarSwatchReady(resolveColorAttr(R.attr.colorPrimary), -1);
	}

	// The theme's colour for the attribute, or -1 when the theme has none.
	private int resolveColorAttr(int attr) {
		TypedValue value = new TypedValue();
		return getTheme().resolveAttribute(attr, value, true) ? value.data : -1;
	}

	@Override
	public void onStart() {
		super.onStart();
		Analytics.activityStarted(this, getActivityTitleForAnalytics());
		Analytics.trackCategory(getActivityTypeForAnalytics());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Ads are loaded once the screen is shown, after its first layout.
		if (!adLoadPosted) {
			adLoadPosted = true;
			getWindow().getDecorView().post(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing()) {
						// A screen that finishes before the posted task runs gets no ad load.
						onDelayedAdLoad();
					}
				}
			});
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		AdManager.activityStopped(this);
		Analytics.activityStopped(this);
	}

	public void setToolbarTitle(int resId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		} else {
			setTitle(resId);
		}
	}

	// Called with the toolbar's colour and its text colour; -1 is no colour.
	protected void onToolbarSwatchReady(int primaryColor, int textColor) {
	}

	public void onDelayedAdLoad() {
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	// The subclass inflates its menu, then hands it here; showMenu says whether it is shown.
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
		// This is not an override: subclasses call it from their own onCreateOptionsMenu. A false
		// showMenu hides the menu whatever the superclass returns.
		return super.onCreateOptionsMenu(menu) && showMenu;
	}

	/**
	 * Up returns to the parent screen: a detail screen was opened from its parent, which lies
	 * below it; any other screen starts its parent on top of the parent's earlier instance.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			// CLEAR_TOP removes every screen above an existing parent instance. finish() then
			// closes this screen in both cases.
			if (!isDetailActivity()) {
				startActivity(new Intent().setClassName(this, findParentClassName())
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			finish();
			return true;
		}
		// Other items, and Home when no parent is reachable, fall through to the superclass.
		return super.onOptionsItemSelected(item);
	}
}
