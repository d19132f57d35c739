/*
 * An AsyncTask that folds every path's outcome into one flag for an optional callback.
 */
package com.lorbeto;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread, then tells the callback on the main thread.
 */
@SuppressWarnings("deprecation")
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onDeleteFinished(boolean status);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	/**
	 * Returns true when none of the paths is left, whether deleted here or already gone.
	 */
	@Override
	protected Boolean doInBackground(String... paths) {
		boolean allGone = true;
		for (String path : paths) {
			File file = new File(path);
			// A failed delete counts only if the file still exists, so an absent path counts as
			// gone; no paths at all gives true.
			if (!file.delete() && file.exists()) {
				allGone = false;
			}
		}
		return allGone;
	}

	@Override
	protected void onPostExecute(Boolean allGone) {
		// A null callback is allowed; the result is then dropped.
		if (callback != null) {
			callback.onDeleteFinished(allGone);
		}
	}
}
