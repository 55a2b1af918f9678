package com.cylenix.pecellele;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes the map that {@link AudioCacheService#findCacheMap} gives for FILENAME to that file of the
 * app's files, in the foreground, and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	private static final String EXTRA = "com.cylenix.pecellele.extra.";
	/**
	 * Apart from the download notification, which the service may still show.
	 */
	static final int NOTIFICATION_ID = 1;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The notification that the cache file services show while in the foreground.
	 */
	static Notification foregroundNotification(Context context) {
		return new NotificationCompat.Builder(context, AudioCacheService.AUDIO_CACHE_NOTIFICATION_CHANNEL_ID)
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.setContentTitle(context.getString(R.string.app_name))
			.build();
	}

	/**
	 * Writes cacheMap to the file filename of the app's files.
	 */
	static void write(Context context, String filename, AudioCacheMap cacheMap) throws IOException {
		try(Writer writer = new OutputStreamWriter(
				context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
			cacheMap.write(writer);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(NOTIFICATION_ID, foregroundNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA + "FILENAME");
		String result = "SAVED";
		AudioCacheMap cacheMap = AudioCacheService.findCacheMap(filename);
		try {
			if(cacheMap == null) {
				throw new IOException("No audio cache map for " + filename);
			}
			write(this, filename, cacheMap);
		} catch(IOException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.cylenix.pecellele.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA + "FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
