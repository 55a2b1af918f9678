package com.cylenix.pecellele;

/**
 * One entry of an {@link AudioCacheMap}: the key (the source URI), the name of its file in the
 * cache directory, its download state and progress, and whether the file has been downloaded.
 */
public class CacheItem {

	public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	String key;
	String fileName = "";
	CacheState state = CacheState.READY;
	int progress;
	boolean downloaded;

	CacheItem(String key) {
		this.key = key;
	}

	/**
	 * An item that stands for no entry.
	 */
	static CacheItem empty() {
		return new CacheItem("");
	}
}
