package com.cylenix.pecellele;

/**
 * Something whose cache items change state, and that reports each change to one callback.
 */
public interface CacheStatusListener {

	interface CacheStatusCallback {
		void onStatusChanged(String key, CacheItem.CacheState status);
	}

	/**
	 * Hands in the callback that is told each change; null stops the reports.
	 */
	void setStatusCallback(CacheStatusCallback callback);
}
