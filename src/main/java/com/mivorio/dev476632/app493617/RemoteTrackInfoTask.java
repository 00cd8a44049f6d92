/*
 * Fetches a stream's 7.html page on the AsyncTask worker and turns it into StreamMetadata for the
 * listener. The whole body is read into memory, decoded as UTF-8 and handed to parse7Html; any
 * IOException, a 15-second timeout included, gives the shared empty() result.
 */
package com.mivorio.dev476632.app493617;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's SHOUTcast status page, <stream>/7.html.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {

	public RemoteTrackInfoTask(Listener listener) {
		super(listener);
	}

	@Override
	protected StreamMetadata doInBackground(String... streams) {
		String stream = streams[0].endsWith("/") ? streams[0].substring(0, streams[0].length() - 1) : streams[0];
		try {
			HttpURLConnection connection = HttpDownloadHelper.openConnection(stream + "/7.html", "text/html", null, 15000, 15000);
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) != -1) {
					page.write(buffer, 0, read);
				}
				return StreamMetadata.parse7Html(new String(page.toByteArray(), StandardCharsets.UTF_8));
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			return StreamMetadata.empty();
		}
	}
}
