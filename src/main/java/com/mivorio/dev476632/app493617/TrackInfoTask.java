/*
 * Base AsyncTask whose subclasses build StreamMetadata in doInBackground. onPostExecute hands that
 * result to the listener given at construction, on the main thread. readTags builds the same kind
 * of result from a MediaMetadataRetriever for subclasses that read local files.
 */
package com.mivorio.dev476632.app493617;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up what is known of a track off the main thread and hands it to its listener.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamMetadata> {

	public interface Listener {
		void onTrackInfo(StreamMetadata metadata);
	}

	private final Listener listener;

	protected TrackInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(StreamMetadata metadata) {
		listener.onTrackInfo(metadata);
	}

	/**
	 * The tags of a file read by the retriever, which is released: title, artist and album as the
	 * description, the bitrate in kbit/s. empty() when the file has no tags.
	 */
	static StreamMetadata readTags(MediaMetadataRetriever retriever) throws IOException {
		StringBuilder text = new StringBuilder();
		for (int key : new int[] {MediaMetadataRetriever.METADATA_KEY_TITLE,
				MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM}) {
			String value = retriever.extractMetadata(key);
			if (value != null && !value.isEmpty()) {
				// Present tags are joined with " - ", so the title "Intro" and the album "Show"
				// with no artist give "Intro - Show".
				text.append(text.length() > 0 ? " - " : "").append(value);
			}
		}
		String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		// The retriever is released before the result is built, so callers must not use it
		// afterwards.
		retriever.release();
		if (text.length() == 0) {
			return StreamMetadata.empty();
		}
		StreamMetadata metadata = new StreamMetadata().withDescription(text.toString());
		if (bitrate != null) {
			// The tag is in bit/s, so 128000 becomes 128; it is only read when some text tag
			// exists.
			metadata.bitrate = Integer.parseInt(bitrate) / 1000;
		}
		return metadata;
	}
}
