/*
 * Callers open a connection, which sends the request and rejects error statuses, may check its
 * content type, then download the body to a file. From then on download() owns the connection: it
 * always disconnects it. It keeps the target file only when every byte arrived and the listener
 * let the transfer finish.
 */
package com.mivorio.dev476632.app493617;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads over HTTP with HttpURLConnection, reporting progress to a TransferListener.
 */
public final class HttpDownloadHelper {

	public interface TransferListener {
		int getChunkSize();

		// Returns true to stop the transfer.
		boolean onProgress(long bytes);

		void setTotalBytes(long total);
	}

	private HttpDownloadHelper() {
	}

	/**
	 * Opens a GET request and checks its status; an error status throws, so a connection is
	 * always returned.
	 */
	public static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> headers,
	                                               int connectTimeoutMs, int readTimeoutMs) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(connectTimeoutMs);
		connection.setReadTimeout(readTimeoutMs);
		if (acceptHeader != null) {
			connection.setRequestProperty("Accept", acceptHeader);
		}
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		// Redirects and other statuses below 400 are returned. Statuses of 400 and up close the
		// connection and become FileNotFoundException, which is an IOException.
		int status = connection.getResponseCode();
		if (status >= 400) {
			connection.disconnect();
			throw new FileNotFoundException("HTTP " + status + " for " + url);
		}
		return connection;
	}

	// True when the response's content type (without parameters) is one of the unacceptable ones.
	public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptable) {
		String contentType = connection.getContentType();
		if (contentType == null) {
			return false;
		}
		// "Text/HTML; charset=UTF-8" becomes "text/html", and the listed types are lowercased too,
		// so case never matters. A response with no content type is accepted.
		String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
		for (String type : unacceptable) {
			if (mimeType.equals(type.toLowerCase(Locale.US))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the response body to target, calling onProgress after each chunk and at the end. A
	 * cancel from the listener or a failed read removes the partial file.
	 */
	public static void download(HttpURLConnection connection, File target, TransferListener listener) throws IOException {
		// An unknown length (-1) becomes 0, which turns off the short-read check below.
		long total = Math.max(connection.getContentLength(), 0);
		listener.setTotalBytes(total);
		boolean complete = false;
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
			byte[] buffer = new byte[8192];
			long done = 0;
			long nextReport = listener.getChunkSize();
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				done += read;
				// With a 65536-byte chunk and full 8192-byte reads, reports fall at 65536, 131072
				// and so on. Shorter reads can overshoot, and the next target counts from the
				// actual total.
				if (done >= nextReport) {
					nextReport = done + listener.getChunkSize();
					if (listener.onProgress(done)) {
						// Returning leaves complete false, so the finally block deletes the
						// partial file.
						return;
					}
				}
			}
			if (total > 0 && done < total) {
				throw new IOException("Download ended after " + done + " of " + total + " bytes");
			}
			// The final report always happens, even right after a chunk report, and a stop request
			// here also discards the finished file.
			complete = !listener.onProgress(done);
		} finally {
			connection.disconnect();
			if (!complete) {
				// The try-with-resources has already closed both streams before this runs, so the
				// file can be deleted.
				target.delete();
			}
		}
	}
}
