/*
 * Shows web content in a WebView screen, picking the first page from a navigation extra (an asset
 * page), from saved state, or from a string resource. UrlRoutingWebViewClient reports page
 * progress by updating currentUrl and loading and by driving the refresh spinner. It sends non-web
 * schemes such as tel, mailto or geo to other apps and offers a retry dialog when the main page
 * fails. GeolocationChromeClient answers location prompts from pages; when runtime permission is
 * missing it keeps the callback in geoCallback and geoOrigin until onRequestPermissionsResult
 * receives request code 1. The activity lifecycle methods pause and resume the WebView and cookie
 * syncing, and keep its history across recreation.
 */
package com.mivorio.dev476632.app493617;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website_1587603866_f52a3ec24b extends MivorioActivity {
	WebView webView = null;

	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable asks it with
	 * the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Both location permissions are requested together under request code 1, the same code
	 * onRequestPermissionsResult looks for.
	 */
	private static String[] locationPermissions = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	int lastRequestCode = -1;
	private int pendingCode = -1;
	/**
	 * When true, sms and smsto links skip their own branch in handleUrl, and any non-web URI that
	 * no earlier branch handles is converted with UriConverter.toExternalUri and opened outside.
	 * When false, such URIs load inside the WebView.
	 */
	private boolean externalSchemeHandling = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so the
	 * spinner still appears if a page began loading before the menu existed.
	 */
	private boolean loading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = false;
	/**
	 * Holds a pending page geolocation request while the runtime permission dialog is open;
	 * onRequestPermissionsResult answers it and then clears both fields.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	MenuItem refreshItem;
	/**
	 * The last non-blank page that started loading; both refresh and showConnectionError rely on
	 * it not being overwritten by the about:blank error placeholder.
	 */
	private String currentUrl;
	/**
	 * True only between onResume and onPause; showConnectionError checks it before building a
	 * dialog.
	 */
	private boolean resumed;

	/**
	 * Calls a public no-argument WebView method by name through reflection. Nothing happens if
	 * webView is null, if the method is missing or inaccessible, or if it throws, because all
	 * three reflection exceptions are swallowed.
	 */
	private void invokeWebViewMethod(String method) {
		if (webView != null) {
			try {
				WebView.class.getMethod(method).invoke(webView);
			}
			catch (NoSuchMethodException e) {}
			catch (IllegalAccessException e) {}
			catch (InvocationTargetException e) {}
		}
	}

	/**
	 * Swaps the refresh item's action view for an indeterminate progress layout. It does nothing
	 * before the menu is created, and onPageFinished removes the spinner by setting the action
	 * view back to null.
	 */
	protected final void startRefreshIndicator() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website_1587603866_f52a3ec24b_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isAllowed(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Website_1587603866_f52a3ec24b_activity_title);

		//noinspection deprecation
		CookieSyncManager.createInstance(this);
		webView = findViewById(R.id.webView1);
		// Both clients are attached before any loadUrl, so the first page's start, finish and
		// error events already update the shared state.
		webView.setWebChromeClient(new GeolocationChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new UrlRoutingWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// On Lollipop and later, mixed content is allowed in compatibility mode and third-party
		// cookies are accepted for this WebView.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// The single zoomEnabled flag drives zoom support, wide viewport and overview mode
		// together, while the on-screen zoom buttons stay hidden even when zoom is on.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener() {
			@Override
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
					long contentLength) {

				// A download is handed to any app that can view the URL with its MIME type; if
				// none exists, IntentUtils.openUrl is tried instead.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				}
				catch (ActivityNotFoundException e) {
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});

		String page = "";
		Intent intent = getIntent();
		if (intent != null) {
			page = intent.getStringExtra("com.mivorio.dev476632.app493617.NAVIGATION_PAGE");
		}

		if (page != null && !page.equals("")) {
			page = "file:///android_asset/Website_1587603866_f52a3ec24b" + page;
			webView.loadUrl(page);
		}
		else {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			}
			else {
				webView.loadUrl(getString(R.string.Website_1587603866_f52a3ec24b_webview_content));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// The item is captured here because page callbacks may fire before the menu exists; the
		// spinner is started again if a load is already in progress.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			startRefreshIndicator();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history. Only when there is no history, or the WebView was
		// destroyed, does the activity's default back handling run.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			if (webView != null) {
				if (currentUrl != null) {
					// Loading currentUrl instead of calling reload() means that after an error has
					// replaced the page with about:blank, refresh fetches the real page again.
					// reload() is used only if no page has started yet.
					webView.loadUrl(currentUrl);
				}
				else {
					webView.reload();
				}
			}
			return true;
		}
		else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		//noinspection deprecation
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
			// A grant needs a non-empty results array with every entry granted, so an interrupted
			// request with empty results counts as a denial.
			boolean allGranted = false;// Tells us if the user approved all permissions or not
			if (grantResults.length > 0) {
				allGranted = true;

				for (int permissionResult : grantResults) {
					if (permissionResult != PackageManager.PERMISSION_GRANTED) {
						allGranted = false;
						break;
					}
				}
			}

			// Answers the page without retaining the decision, then clears the pending pair so a
			// later result cannot answer the same prompt twice.
			geoCallback.invoke(geoOrigin, allGranted, false);
			geoCallback = null;
			geoOrigin = null;
		}
		else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		//noinspection deprecation
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Saves the back/forward list so onCreate can call restoreState when no navigation
			// extra is present.
			webView.saveState(outState);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	final class UrlRoutingWebViewClient extends WebViewClient {
		/**
		 * The most recent URL routed through handleUrl. When about:blank is requested, it is
		 * replayed so the destination can be retried.
		 */
		String lastUrl = "";

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null) {
				MenuItemCompat.setActionView(refreshItem, (View) null);
			}
			//noinspection deprecation
			CookieSyncManager.getInstance().sync();
			// When the blank error placeholder finishes loading, the whole back/forward list is
			// cleared, so Back cannot return to pages before the error.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped so currentUrl keeps pointing at the real page for retry and
			// refresh.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			loading = true;
			startRefreshIndicator();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Both error overloads pass the failing URL to showConnectionError, which ignores
			// failures other than the current main page.
			showConnectionError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			showConnectionError(view, request.getUrl().toString());
		}

		@Override
		public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Destroy our WebView
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			// Report that this situation was handled.
			return true;
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is recorded in lastUrl and consumed, so the WebView loads
			// nothing.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}

			return handleUrl(view, Uri.parse(url));
		}

		private UrlRoutingWebViewClient() {
			super();
		}

		private void showConnectionError(final WebView view, String failingUrl) {
			// Only a failure of currentUrl counts, so a failing image or script on the page shows
			// no dialog. The page is replaced with about:blank, and the dialog is built only while
			// the activity is resumed and not finishing.
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");
				// Display a dialog asking user to retry or cancel otherwise.
				if (resumed && !isFinishing()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Website_1587603866_f52a3ec24b.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							if (currentUrl != null) {
								// Retries currentUrl, which the blank placeholder did not
								// overwrite.
								view.loadUrl(currentUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

		private boolean displayIntentForUri(Uri uri, String scheme) {
			// Records the URI before launching so an about:blank replay can retry it. Any launch
			// failure shows a generic toast and returns false.
			lastUrl = uri.toString();
			try {
				Intent intent = IntentUtils.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		private boolean displayIntentForUri(Uri uri, int errorMessageResourceId, String action) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
				// A resource id of 0 suppresses the toast entirely.
				if (errorMessageResourceId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageResourceId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Returns true when the URL is consumed here and false to let the WebView load it. Branch
		 * order matters: app URIs come first, then the listed schemes, then the external-handling
		 * catch-all, then the asset and about:blank cases. For example, "tel:123" goes through
		 * UrlUtils.toPhoneUri to ACTION_DIAL and returns true even if no dialer exists.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			if (UrlUtils.isAppUri(uri)) {
				if (!IntentUtils.launchUri(Website_1587603866_f52a3ec24b.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			else if ("tel".equals(scheme)) {
				// The launch result is ignored; each scheme branch returns true so the WebView
				// never tries to load the non-web scheme itself.
				displayIntentForUri(
						UriConverter.withOptions(UrlUtils.toPhoneUri(uri), 5432),
						R.string.dialer_not_available,
						Intent.ACTION_DIAL);
				return true;
			}
			else if (!externalSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				displayIntentForUri(UriConverter.withOptions(uri, 5432), scheme);
				return true;
			}
			else if ("mailto".equals(scheme)) {
				displayIntentForUri(
						UriConverter.withOptions(uri, 5418),
						R.string.no_email_clients_configured,
						Intent.ACTION_VIEW);
				return true;
			}
			else if ("geo".equals(scheme)) {
				displayIntentForUri(
						UriConverter.withOptions(uri, 5418),
						R.string.no_app_found_to_open_map_location,
						Intent.ACTION_VIEW);
				return true;
			}
			else if ("market".equals(scheme)) {
				displayIntentForUri(
						UriConverter.withOptions(uri, 5432),
						R.string.no_app_found_to_open_market_link,
						Intent.ACTION_VIEW);
				return true;
			}
			else if ("vnd.youtube".equals(scheme)) {
				displayIntentForUri(
						UriConverter.withOptions(uri, 5383),
						R.string.no_app_found_to_open_url,
						Intent.ACTION_VIEW);
				return true;
			}
			else if (externalSchemeHandling) {
				Uri externalUri = null;
				String externalUrl = null;
				try {
					// Web URIs stay inside the WebView even when external handling is on.
					if (UrlUtils.isWebUri(uri)) {
						lastUrl = url;
						return false;
					}
					externalUri = UriConverter.toExternalUri(uri);
					externalUrl = externalUri.toString();
					// A missing target app only shows a toast, and the link still counts as
					// consumed. Other exceptions, including those from the conversion, go to the
					// outer catch.
					try {
						IntentUtils.openUrl(view.getContext(), externalUrl);
					}
					catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = externalUrl;
					return true;
				}
				catch (Exception swallowed) {
					// The toast text depends on how far the attempt got: web URIs show formatted
					// display text, and a completed conversion shows the converted URI and records
					// it in lastUrl. Otherwise the original URI is shown. Every path returns true.
					String message;
					if (UrlUtils.isWebUri(uri)) {
						message = getString(R.string.failed_to_open_url, UrlUtils.formatForDisplay(UrlUtils.getDisplayText(uri)));
					}
					else if (externalUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayText(externalUri)), Toast.LENGTH_SHORT).show();
						lastUrl = externalUrl;
						return true;
					}
					else {
						message = getString(R.string.failed_to_open_url, UrlUtils.getDisplayText(uri));
					}
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
					lastUrl = url;
					return true;
				}
			}
			else if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}
			else if ("about:blank".equalsIgnoreCase(url)) {
				// Replay the last URL, routing it again if it should open outside the WebView
				uri = Uri.parse(lastUrl);
				boolean processAsIntent = false;
				if (uri != null) {
					String lastScheme = uri.getScheme();
					processAsIntent = "mivorio".equals(lastScheme)
							|| "tel".equals(lastScheme)
							|| "mailto".equals(lastScheme)
							|| "geo".equals(lastScheme)
							|| "market".equals(lastScheme)
							|| "vnd.youtube".equals(lastScheme)
							|| "sms".equals(lastScheme)
							|| "smsto".equals(lastScheme);
				}
				if (processAsIntent) {
					handleUrl(view, uri);
				}
				else {
					view.loadUrl(lastUrl);
				}
				return true;
			}
			else {
				// Any other URL is recorded and left for the WebView to load.
				lastUrl = url;
				return false;
			}
		}
	}

	final class GeolocationChromeClient extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; for example, an estimate of 5 MB allows 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// With geolocation disabled the page is always denied. With both permissions already
			// granted it is allowed without a prompt, but not retained, so the page asks again
			// next time.
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(
						Website_1587603866_f52a3ec24b.this,
						Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(
								Website_1587603866_f52a3ec24b.this,
								Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				{
					callback.invoke(origin, true, false);
				}
				else {
					// The prompt is stored before either branch below, because both the dialog
					// buttons and onRequestPermissionsResult answer through these fields.
					geoCallback = callback;
					geoOrigin = origin;

					if (ActivityCompat.shouldShowRequestPermissionRationale(Website_1587603866_f52a3ec24b.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Website_1587603866_f52a3ec24b.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								// Positive starts the request under code 1, which
								// onRequestPermissionsResult resolves; negative and cancelling the
								// dialog deny the page directly.
								switch (i) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Website_1587603866_f52a3ec24b.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false);
										break;
									default:
										break;
								}
							}
						};

						new AlertDialog.Builder(Website_1587603866_f52a3ec24b.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialogInterface) {
										geoCallback.invoke(geoOrigin, false, false);
									}
								})
								.create()
								.show();
					}
					else {
						ActivityCompat.requestPermissions(
								Website_1587603866_f52a3ec24b.this,
								locationPermissions,
								1);
					}
				}
			}
			else {
				callback.invoke(origin, false, false);
			}
		}

		private GeolocationChromeClient() {}
	}
}
