/*
 * Each test launches the Website_1587603866_f52a3ec24b activity through Robolectric and calls the
 * WebViewClient it installed on its webView field directly, instead of loading real pages. Results
 * are read back from Robolectric shadows: the WebView's last loaded URL, the activity's queue of
 * started intents and the latest dialog. Every test starts a fresh activity, so no state carries
 * between them.
 */
package com.mivorio.dev476632.app493617;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {

	/**
	 * Asset page the activity is expected to load when its intent names no other page.
	 */
	private static final String PAGE = "file:///android_asset/Website_1587603866_f52a3ec24b/index.html";

	/**
	 * Callers pass null for a plain launch, or an intent the activity started, to replay it as a
	 * new launch.
	 */
	private Website_1587603866_f52a3ec24b start(Intent intent) {
		return Robolectric.buildActivity(Website_1587603866_f52a3ec24b.class, intent).setup().get();
	}

	private WebViewClient client(Website_1587603866_f52a3ec24b activity) {
		return shadowOf(activity.webView).getWebViewClient();
	}

	@Test
	public void theConfiguredPageLoads() {
		Website_1587603866_f52a3ec24b activity = start(null);
		assertEquals(PAGE, shadowOf(activity.webView).getLastLoadedUrl());
		assertEquals("Website", activity.getSupportActionBar().getTitle().toString());
	}

	@Test
	public void backAfterTheRendererIsGoneLeavesThePage() {
		Website_1587603866_f52a3ec24b activity = start(null);
		// Returning true tells the WebView the lost renderer was handled; back must still be
		// consumed afterwards.
		assertTrue(client(activity).onRenderProcessGone(activity.webView, null));
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
	}

	@Test
	public void phoneMailAndMarketLinksOpenOtherApps() {
		Website_1587603866_f52a3ec24b activity = start(null);
		WebView webView = activity.webView;
		// Each row holds the link, the expected intent action and the expected data; tel links
		// lose spaces, brackets and dashes, so "+1 (555) 010-0100" becomes "+15550100100".
		String[][] links = {
				{"tel:+1 (555) 010-0100", Intent.ACTION_DIAL, "tel:+15550100100"},
				{"mailto:podcasts@example.com", Intent.ACTION_VIEW, "mailto:podcasts@example.com"},
				{"market://details?id=com.example", Intent.ACTION_VIEW, "market://details?id=com.example"},
		};
		for (String[] link : links) {
			assertTrue(link[0], client(activity).shouldOverrideUrlLoading(webView, link[0]));
			// getNextStartedActivity removes the intent it returns, so each pass sees only its own
			// link's intent.
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(link[1], started.getAction());
			assertEquals(link[2], started.getDataString());
			// The WebView must not navigate to the link; it stays on PAGE.
			assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
		}
	}

	@Test
	public void anAppLinkOpensItsScreenOnThePage() {
		Website_1587603866_f52a3ec24b activity = start(null);
		// The custom scheme's host is the asset folder name; the activity answers by starting
		// itself again with that path.
		assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView,
				"mivorio://Website_1587603866_f52a3ec24b/about.html"));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Website_1587603866_f52a3ec24b.class.getName(), started.getComponent().getClassName());

		// Replaying the started intent shows that the path selects about.html in the same asset
		// folder.
		Website_1587603866_f52a3ec24b page = start(started);
		assertEquals("file:///android_asset/Website_1587603866_f52a3ec24b/about.html",
				shadowOf(page.webView).getLastLoadedUrl());
	}

	@Test
	public void aFailedPageOffersRetryWhichReloadsIt() {
		Website_1587603866_f52a3ec24b activity = start(null);
		WebView webView = activity.webView;
		// The error is reported for the page just started, as a real WebView would.
		client(activity).onPageStarted(webView, PAGE, null);
		client(activity).onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", PAGE);
		// The failed page is replaced by a blank one.
		assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs anything the button click posted to the main looper before the reload is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
	}
}
