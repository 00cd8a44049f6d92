/*
 * Runs the deletions in doInBackground and hands the combined result to the optional callback on
 * the main thread.
 */
package com.mivorio.dev476632.app493617;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether every one is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onResult(boolean result);
	}

	private final DeleteCallback callback;

	public FileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			File file = new File(path);
			// A missing file counts as deleted. One failed delete makes the result false without
			// stopping the others, and an empty path list gives true.
			deleted &= !file.exists() || file.delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (callback != null) {
			callback.onResult(result);
		}
	}
}
