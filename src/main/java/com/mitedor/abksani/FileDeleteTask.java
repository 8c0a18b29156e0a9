package com.mitedor.abksani;

import android.os.AsyncTask;

import java.io.File;

/**
 * This deletes the file at the given path in the background and tells the callback the outcome
 * on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onResult(boolean isDeleted);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used. The result is false when the file does not exist or cannot
		// be removed.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean isDeleted) {
		callback.onResult(isDeleted);
	}
}
