package com.cylenix.pecellele;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells the callback on the main thread whether it did.
 */
final class CacheFileDeleter extends AsyncTask<String, Void, Boolean> {

	interface DeleteCallback {
		void onDeleted(boolean deleted);
	}

	private final DeleteCallback callback;

	CacheFileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onDeleted(deleted);
	}
}
