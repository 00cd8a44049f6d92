/*
 * Reads the tags of paths[0] in the background with MediaMetadataRetriever and passes them through
 * readTags(). Any failure returns empty metadata.
 */
package com.mivorio.dev476632.app493617;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file: a local path, or the url of an episode.
 */
public class LocalTrackInfoTask extends TrackInfoTask<String> {

	public LocalTrackInfoTask(Listener listener) {
		super(listener);
	}

	@Override
	protected StreamMetadata doInBackground(String... paths) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Urls go through the overload that takes request headers (none here); any other text
			// is opened as a local path.
			if (paths[0].startsWith("http://") || paths[0].startsWith("https://")) {
				retriever.setDataSource(paths[0], new HashMap<String, String>());
			} else {
				retriever.setDataSource(paths[0]);
			}
			return readTags(retriever);
		} catch (IOException | RuntimeException e) {
			return StreamMetadata.empty();
		}
	}
}
