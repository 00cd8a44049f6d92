/*
 * Reads the tags of a bundled asset on the background thread. It gives the file's offset and
 * length to MediaMetadataRetriever and hands the retriever to the inherited readTags.
 */
package com.mivorio.dev476632.app493617;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file bundled in the app's assets.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

	public AssetTrackInfoTask(Listener listener) {
		super(listener);
	}

	@Override
	protected StreamMetadata doInBackground(AssetFileDescriptor... descriptors) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		// Only the first descriptor is used. The try-with-resources closes it whether or not
		// reading succeeds.
		try (AssetFileDescriptor descriptor = descriptors[0]) {
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			return readTags(retriever);
		} catch (IOException | RuntimeException e) {
			// Any failure while reading yields empty metadata instead of an exception.
			return StreamMetadata.empty();
		}
	}
}
