/*
 * Checks the settings screen and the store-link helper under Robolectric. The play-mode test
 * changes a ListPreference on PodcastPreferences and reads the result back through
 * getDefaultPlayMode and the summary. The store tests run Market63199.runIntent and inspect the
 * data of the next started activity. The installed handlers or the device manufacturer decide
 * which link is used.
 */
package com.mivorio.dev476632.app493617;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class PreferencesAndMarketTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void choosingAPlayModeStoresAndShowsIt() {
		PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
				.findFragmentById(R.id.podcast_pref_content);
		// DEFAULT_PLAY_MODE starts out as Stream; setting its value both stores the mode and
		// updates the summary text.
		ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
		assertEquals("Stream", playMode.getSummary().toString());

		playMode.setValue("DOWNLOAD_AND_PLAY");
		assertEquals(PlaybackMode.DOWNLOAD_AND_PLAY, PodcastPreferences.getDefaultPlayMode(activity));
		assertEquals("Download and play", playMode.getSummary().toString());
		assertEquals("Settings", activity.getSupportActionBar().getTitle().toString());

		// The home button finishes the settings activity.
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(activity.isFinishing());
	}

	// Lets the device resolve links of the scheme; others throw ActivityNotFoundException.
	private ComponentName installAppFor(String scheme) throws Exception {
		// A fake package whose main activity claims VIEW links with this scheme and the default
		// category.
		ComponentName app = new ComponentName(scheme + ".app", scheme + ".app.Main");
		shadowOf(this.app.getPackageManager()).addActivityIfNotPresent(app);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		shadowOf(this.app.getPackageManager()).addIntentFilterForActivity(app, filter);
		return app;
	}

	private String openedLink() {
		// Runs the store link and returns the URL of the activity it started, so each call reads
		// only its own start.
		new Market63199().runIntent(app);
		return shadowOf(app).getNextStartedActivity().getDataString();
	}

	@Test
	public void googlePlayLinkFallsBackToItsWebPage() throws Exception {
		// With activity checking on, starting an intent that no activity resolves throws, which
		// lets the fallback path run.
		shadowOf(app).checkActivities(true);
		ComponentName market = installAppFor("market");
		installAppFor("http");
		// While an app handles market: links, that link is used.
		assertEquals("market://details?id=com.mivorio.dev476632.app493617", openedLink());

		shadowOf(app.getPackageManager()).removeActivity(market);
		// Once the market handler is removed, the same call falls back to the Play web page over
		// http.
		assertEquals("http://play.google.com/store/apps/details?id=com.mivorio.dev476632.app493617", openedLink());
	}

	@Test
	public void amazonDevicesGetTheAmazonStore() {
		// The Amazon manufacturer switches to the amzn: store link without needing any installed
		// handler.
		ShadowBuild.setManufacturer("Amazon");
		assertEquals("amzn://apps/android?p=com.mivorio.dev476632.app493617", openedLink());
	}
}
