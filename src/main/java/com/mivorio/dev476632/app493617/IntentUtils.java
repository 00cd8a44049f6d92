/*
 * Static helpers that build and start intents: view links, SMS send intents, in-app screens named
 * by a uri, and store links chosen by device maker. openLink() chains two openUrl() attempts
 * before falling back to a toast.
 */
package com.mivorio.dev476632.app493617;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Opening links and app screens, and the app-store links of the device's market.
 */
public final class IntentUtils {

	static final String EXTRA_NAVIGATION_PAGE = "com.mivorio.dev476632.app493617.NAVIGATION_PAGE";

	private IntentUtils() {
	}

	// Views the url in another app; throws ActivityNotFoundException when none can.
	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Starting an activity from a context that is not an Activity requires
		// FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	// The intent that sends a message to an sms: or smsto: uri.
	public static Intent createIntent(Uri uri, String scheme) {
		// Keeps the scheme-specific part and swaps the scheme: "sms:123" with "smsto" becomes
		// "smsto:123".
		return new Intent(Intent.ACTION_SENDTO, Uri.parse(scheme + ":" + uri.getSchemeSpecificPart()));
	}

	/**
	 * Opens the screen an app uri names, mivorio://ScreenClass/page, handing it the page. False
	 * when the app has no such screen.
	 */
	public static boolean launchUri(Context context, Uri uri) {
		if (uri.getHost() == null) {
			return false;
		}
		Intent intent = new Intent().setClassName(context, context.getPackageName() + "." + uri.getHost());
		// resolveActivity() returns null for a class the app does not declare as an activity, so
		// most misses return false before anything starts.
		if (context.getPackageManager().resolveActivity(intent, 0) == null) {
			return false;
		}
		String page = uri.getPath();
		if (page != null && !page.isEmpty()) {
			intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
		}
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	public static boolean isAmazonMarket() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public static boolean isSamsungMarket() {
		return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
	}

	// The app id of a "details?id=..." market path, or "".
	private static String getPackageId(String market) {
		// "details?id=com.example.app&hl=en" gives "com.example.app"; a path without that prefix
		// gives "".
		return market.startsWith("details?id=") ? market.substring("details?id=".length()).split("&")[0] : "";
	}

	// The Amazon app-store path of a Google Play details path; "" for any other path.
	public static String getAmazonAppId(String market) {
		String packageId = getPackageId(market);
		// With the id above this gives "android?p=com.example.app".
		return packageId.isEmpty() ? "" : "android?p=" + packageId;
	}

	// The Samsung store link of a Google Play details path; null for any other path.
	public static String getSamsungMarketLink(Context context, String market) {
		String packageId = getPackageId(market);
		// With the id above the link ends in "/com.example.app".
		return packageId.isEmpty() ? null : "samsungapps://ProductDetail/" + packageId;
	}

	// Opens appUrl, or webUrl when no app handles it.
	public static void openLink(Context context, String appUrl, String webUrl) {
		try {
			openUrl(context, appUrl);
		} catch (ActivityNotFoundException noApp) {
			try {
				openUrl(context, webUrl);
			} catch (ActivityNotFoundException noBrowser) {
				// Reached only when neither uri has a handler, so no exception escapes this
				// method.
				Toast.makeText(context, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
