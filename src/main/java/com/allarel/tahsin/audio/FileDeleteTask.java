/*
 * Deletes a list of paths on AsyncTask's background thread and passes one combined success flag to
 * a listener on the main thread.
 */
package com.allarel.tahsin.audio;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and reports whether all of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteResultListener {
		void onResult(boolean success);
	}

	private final DeleteResultListener listener;

	public FileDeleteTask(DeleteResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			// &= keeps deleting after a failure, so every path is tried and one failure makes the
			// result false; no paths at all gives true.
			success &= new File(path).delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// onPostExecute runs on the main thread, so the listener can touch views.
		listener.onResult(success);
	}
}
