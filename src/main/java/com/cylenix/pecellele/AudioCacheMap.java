package com.cylenix.pecellele;

import android.net.Uri;
import android.os.Environment;

import com.cylenix.pecellele.CacheItem.CacheState;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The items of one audio cache, keyed by source URI, with their files in one directory. When the
 * downloaded files together pass the size limit, the oldest are deleted.
 */
public class AudioCacheMap {

	interface FileDeleteCallback {
		void onFileDeleted(String key, String path, boolean success);
	}

	/**
	 * Stands for no map; it is never a service's current map.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Told each change of an item's state.
	 */
	CacheStatusListener.CacheStatusCallback statusCallback;
	/**
	 * Told each file deleted to keep the cache under its size limit.
	 */
	FileDeleteCallback deleteCallback;

	private final long cacheSizeBytes;
	private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

	AudioCacheMap(int cacheSizeMb, FileDeleteCallback deleteCallback) {
		this.cacheSizeBytes = cacheSizeMb * 1024L * 1024L;
		this.deleteCallback = deleteCallback;
	}

	boolean isLoaded(String key) {
		return find(key) != null;
	}

	boolean isCached(String key) {
		CacheItem item = find(key);
		return item != null && item.downloaded;
	}

	/**
	 * The path of the item's file, or "" when it has no file name.
	 */
	String getPath(String key) {
		CacheItem item = find(key);
		if(item == null || item.fileName.length() == 0) {
			return "";
		}
		return new File(getDirectory(), item.fileName).getPath();
	}

	String getDirectory() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
			"Pecellele").getPath();
	}

	/**
	 * The key's hash and the extension of its last path segment, for example "5d41402a.mp3".
	 */
	String createFileName(String key) {
		String name = Uri.parse(key).getLastPathSegment();
		int dot = name == null ? -1 : name.lastIndexOf('.');
		return Integer.toHexString(key.hashCode()) + (dot >= 0 ? name.substring(dot) : "");
	}

	void setFileName(String key, String fileName) {
		item(key).fileName = fileName;
	}

	CacheState getStatus(String key) {
		return getItem(key).state;
	}

	/**
	 * A state that differs from the item's current one is reported to statusCallback.
	 */
	void setStatus(String key, CacheState status) {
		CacheItem item = item(key);
		if(item.state != status) {
			item.state = status;
			if(statusCallback != null) {
				statusCallback.onStatusChanged(key, status);
			}
		}
	}

	CacheItem getItem(String key) {
		CacheItem item = find(key);
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * The key of the item whose file is at path, or "".
	 */
	String getKey(String path) {
		for(CacheItem item : items.values()) {
			if(getPath(item.key).equals(path)) {
				return item.key;
			}
		}
		return "";
	}

	void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	void setProgress(String key, int progress, CacheState status) {
		setProgress(key, progress);
		setStatus(key, status);
	}

	/**
	 * A newly downloaded file may push older ones out of the cache.
	 */
	void setDownloaded(String key, boolean downloaded) {
		item(key).downloaded = downloaded;
		if(downloaded) {
			trim(key);
		}
	}

	/**
	 * The other map's items replace this map's items of the same key.
	 */
	void merge(AudioCacheMap other) {
		items.putAll(other.items);
	}

	/**
	 * One line an item: key, file name and downloaded flag, separated by tabs.
	 */
	void write(Writer writer) throws IOException {
		for(CacheItem item : items.values()) {
			writer.write(item.key + "\t" + item.fileName + "\t" + item.downloaded + "\n");
		}
	}

	/**
	 * Reads what write wrote; downloaded items are DOWNLOADED, the others READY.
	 */
	void read(BufferedReader reader) throws IOException {
		for(String line; (line = reader.readLine()) != null; ) {
			String[] fields = line.split("\t", -1);
			if(fields.length != 3) {
				throw new IOException("Not an audio cache line: " + line);
			}
			CacheItem item = item(fields[0]);
			item.fileName = fields[1];
			item.downloaded = Boolean.parseBoolean(fields[2]);
			item.state = item.downloaded ? CacheState.DOWNLOADED : CacheState.READY;
		}
	}

	private CacheItem find(String key) {
		return key != null ? items.get(key) : null;
	}

	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if(item == null) {
			item = new CacheItem(key);
			items.put(key, item);
		}
		return item;
	}

	/**
	 * While the downloaded files pass the size limit, deletes the oldest of them, except keep.
	 */
	private void trim(String keep) {
		List<CacheItem> downloaded = new ArrayList<CacheItem>();
		long total = 0;
		for(CacheItem item : items.values()) {
			if(item.downloaded) {
				downloaded.add(item);
				total += new File(getPath(item.key)).length();
			}
		}
		Collections.sort(downloaded, new Comparator<CacheItem>() {
			@Override
			public int compare(CacheItem a, CacheItem b) {
				return Long.compare(new File(getPath(a.key)).lastModified(), new File(getPath(b.key)).lastModified());
			}
		});
		for(CacheItem item : downloaded) {
			if(total <= cacheSizeBytes) {
				break;
			}
			if(item.key.equals(keep)) {
				continue;
			}
			File file = new File(getPath(item.key));
			long length = file.length();
			boolean deleted = file.delete();
			if(deleted) {
				total -= length;
				item.downloaded = false;
				setStatus(item.key, CacheState.READY);
			}
			if(deleteCallback != null) {
				deleteCallback.onFileDeleted(item.key, file.getPath(), deleted);
			}
		}
	}
}
