package com.cylenix.pecellele;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.cylenix.pecellele.CacheItem.CacheState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in an audio cache file other than the service's current one (action
 * SET_DOWNLOADED with AUDIO_CACHE_FILENAME, KEY and PATH), in the foreground, and broadcasts SAVED
 * with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {

	private static final String EXTRA = "com.cylenix.pecellele.extra.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(!"com.cylenix.pecellele.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String path = intent.getStringExtra(EXTRA + "PATH");
		Intent broadcast = new Intent("com.cylenix.pecellele.AudioCacheUpdater.broadcast.SAVED");
		try {
			// A map still registered for the file is the one to update, so that a later save of it
			// keeps this download.
			AudioCacheMap cacheMap = AudioCacheService.findCacheMap(filename);
			if(cacheMap == null) {
				try {
					cacheMap = AudioCacheLoader.read(this, filename);
				} catch(FileNotFoundException e) {
					cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				}
			}
			cacheMap.setFileName(key, new File(path).getName());
			cacheMap.setDownloaded(key, true);
			cacheMap.setStatus(key, CacheState.DOWNLOADED);
			AudioCacheSaver.write(this, filename, cacheMap);
			broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
			broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
		} catch(IOException e) {
			broadcast.setAction("com.cylenix.pecellele.AudioCacheUpdater.broadcast.ERROR");
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA + "KEY", key);
		broadcast.putExtra(EXTRA + "PATH", path);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
