/*
 * Runs queued download requests one at a time on the IntentService worker thread, fetching a URL
 * into a file. It reports DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED through local
 * broadcasts that carry the request's extras. onStartCommand runs on the main thread and handles
 * CANCEL at once, matching it against the running download through the shared volatile fields. It
 * also sets the flag that DownloadListener returns to HttpDownloadHelper on each progress call.
 * onCreate must run first, because every broadcast uses the manager it obtains.
 */
package com.mivorio.dev476632.app493617;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	/**
	 * Set by a matching CANCEL or by onDestroy; nothing in this class clears it.
	 */
	private volatile boolean cancelled;
	/**
	 * Request time of the current download, or 0 when the request carried none. A CANCEL older
	 * than this is ignored.
	 */
	private volatile long timestamp;
	private volatile String sourceUri;
	LocalBroadcastManager broadcastManager;
	volatile DownloadListener downloadListener;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns one of three things: the written file; the existing file, untouched, when overwrite
	 * is false and the file exists; or null once an IOException has been broadcast as ERROR. A
	 * directory destination gets a file name guessed from the URL. If no name can be guessed,
	 * IllegalArgumentException propagates out of onHandleIntent.
	 */
	private File downloadFile(String source, String destination, String acceptedMimeTypes,
	                          Collection<String> unacceptedMimeTypes, boolean overwrite, Intent intent) {
		if (source != null && destination != null) {
			// Compute target file name
			File target = new File(destination);
			if (target.isDirectory()) {
				// Try to determine file name.
				String fileName = URLUtil.guessFileName(source, null, null);
				if (fileName == null) {
					// Cannot guess the file name. Abort download
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
				target = new File(target, fileName);
			}

			if (!overwrite && target.exists()) {
				return target;
			}

			// Keep Wi-Fi awake during the download
			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,
					"Mivorio-FileDownloader");
			try {
				if (wifiLock != null) {
					// Not reference counted, so the single release in finally undoes the acquire.
					wifiLock.setReferenceCounted(false);
					try {
						wifiLock.acquire();
					}
					catch (UnsupportedOperationException e) {
						e.printStackTrace();
					}
				}

				String path = target.getAbsolutePath();
				Intent downloadingIntent = new Intent();
				downloadingIntent.setAction("com.mivorio.dev476632.app493617.FileDownloader.broadcast.DOWNLOADING");
				downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					// Request extras go in first, so the FROM_URI and resolved TO_PATH put
					// afterwards replace any extras of the same name.
					downloadingIntent.putExtras(intent.getExtras());
				}
				downloadingIntent.putExtra("com.mivorio.dev476632.app493617.extra.FROM_URI", source);
				downloadingIntent.putExtra("com.mivorio.dev476632.app493617.extra.TO_PATH", path);
				broadcastManager.sendBroadcast(downloadingIntent);

				// Download the file.
				downloadListener = new DownloadListener(source, new Intent(intent));
				DownloadListener listener = downloadListener;
				if (source == null) {
					throw new IllegalArgumentException("spec cannot be null");
				}
				HttpURLConnection connection = HttpDownloadHelper.openConnection(source, acceptedMimeTypes, null,
						30000, 60000);
				if (connection != null) {
					// The content type is checked before any bytes are written. A rejected type
					// ends up as an ERROR broadcast through the IOException handler below.
					if (unacceptedMimeTypes != null
							&& HttpDownloadHelper.hasUnacceptableContentType(connection, unacceptedMimeTypes)) {
						connection.disconnect();
						throw new FileNotFoundException("Unacceptable content-type.");
					}
					HttpDownloadHelper.download(connection, target, listener);
				}
				return target;
			}
			catch (IOException e) {
				e.printStackTrace();
				broadcastError(source, e.getMessage(), intent);
			}
			finally {
				if (wifiLock != null && wifiLock.isHeld()) {
					wifiLock.release();
				}
			}
		}

		return null;
	}

	private void broadcastCancelled(String fromUri, Intent intent) {
		Intent cancelIntent = new Intent();
		cancelIntent.setAction("com.mivorio.dev476632.app493617.FileDownloader.broadcast.CANCELLED");
		cancelIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			cancelIntent.putExtras(intent);
		}
		cancelIntent.putExtra("com.mivorio.dev476632.app493617.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(cancelIntent);
	}

	private void broadcastError(String fromUri, String message, Intent intent) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev476632.app493617.FileDownloader.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			errorIntent.putExtras(intent);
		}
		errorIntent.putExtra("com.mivorio.dev476632.app493617.extra.FROM_URI", fromUri);
		errorIntent.putExtra("com.mivorio.dev476632.app493617.extra.ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(errorIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Also flags the transfer, since the worker thread may still be inside
		// HttpDownloadHelper.download when the service is destroyed.
		cancelled = true;
		if (downloadListener != null) {
			downloadListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was dealt with in onStartCommand; it is queued only so the service can stop.
		if ("com.mivorio.dev476632.app493617.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		sourceUri = intent.getStringExtra("com.mivorio.dev476632.app493617.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.mivorio.dev476632.app493617.extra.TIMESTAMP", 0L);
		String destination = intent.getStringExtra("com.mivorio.dev476632.app493617.extra.TO_PATH");
		String acceptedMimeTypes = intent.getStringExtra("com.mivorio.dev476632.app493617.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptedMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev476632.app493617.extra.UNACCEPTABLE_MIME_TYPES");
		// A missing OVERWRITE extra defaults to true, which replaces an existing file.
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev476632.app493617.extra.OVERWRITE", true);

		if (sourceUri != null && destination != null) {
			File file = downloadFile(sourceUri, destination, acceptedMimeTypes, unacceptedMimeTypes, overwrite, intent);
			// A cancel outranks the result, so even a finished file is then reported as CANCELLED.
			// A null file without a cancel has already produced its ERROR broadcast.
			if (cancelled) {
				broadcastCancelled(sourceUri, intent);
			}
			else if (file != null) {
				broadcastFileDownloaded(sourceUri, file.getAbsolutePath(), intent);
			}
		}
		else {
			broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals("com.mivorio.dev476632.app493617.FileDownloader.action.CANCEL")) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app493617.extra.FROM_URI");
				long cancelTimestamp = intent.getLongExtra("com.mivorio.dev476632.app493617.extra.TIMESTAMP", 0L);
				// A zero on either side skips the age check. Otherwise the cancel must be no older
				// than the running request: a cancel stamped 400 leaves a download stamped 500
				// running.
				boolean timestampMatch = cancelTimestamp == 0L || timestamp == 0L || cancelTimestamp >= timestamp;
				// A cancel without FROM_URI stops whatever is running. One with a URI must name
				// the current non-empty source and pass the timestamp check.
				if (fromUri == null || fromUri.length() > 0 && fromUri.equals(sourceUri) && timestampMatch) {
					cancelled = true;
					if (downloadListener != null) {
						downloadListener.cancelled = true;
					}
					broadcastCancelled(sourceUri, intent);
					stopSelf();
				}
			}
		}
		// Every intent, CANCEL included, still goes onto the IntentService queue.
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastDownloadProgress(String sourceUri, long current, long total, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev476632.app493617.FileDownloader.broadcast.PROGRESS");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra("com.mivorio.dev476632.app493617.extra.FROM_URI", sourceUri);
		intent.putExtra("com.mivorio.dev476632.app493617.extra.PROGRESS_BYTES", current);
		intent.putExtra("com.mivorio.dev476632.app493617.extra.TOTAL_BYTES", total);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastFileDownloaded(String sourceUri, String path, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev476632.app493617.FileDownloader.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra("com.mivorio.dev476632.app493617.extra.FROM_URI", sourceUri);
		intent.putExtra("com.mivorio.dev476632.app493617.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final class DownloadListener implements HttpDownloadHelper.TransferListener {
		volatile boolean cancelled;
		private long totalBytes;
		private String sourceUri;
		private Intent requestIntent;

		DownloadListener(String sourceUri, Intent requestIntent) {
			this.sourceUri = sourceUri;
			this.requestIntent = requestIntent;
		}

		@Override
		public final int getChunkSize() {
			// The larger of 5% of the total and 2 MiB. A 100 MB total gives 5 MB, and a 10 MB
			// total gives 2 MiB. Before setTotalBytes runs, the total is 0, so 2 MiB applies.
			return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024);
		}

		@Override
		public final boolean onProgress(long bytes) {
			// Sends no PROGRESS once cancelled, and returns the flag so the caller sees the
			// cancellation.
			if (!cancelled) {
				FileDownloader.this.broadcastDownloadProgress(sourceUri, bytes, totalBytes, requestIntent);
			}
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}
}
