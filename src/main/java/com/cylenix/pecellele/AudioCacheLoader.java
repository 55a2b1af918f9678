package com.cylenix.pecellele;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the audio cache file FILENAME of the app's files into a map, registers the map with
 * {@link AudioCacheService#registerCacheMap} and broadcasts LOADED, FILE_NOT_FOUND or ERROR with
 * FILENAME and MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService {

	private static final String EXTRA = "com.cylenix.pecellele.extra.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	/**
	 * Reads the file filename of the app's files into a new map.
	 */
	static AudioCacheMap read(Context context, String filename) throws IOException {
		try(BufferedReader reader = new BufferedReader(
				new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
			AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			cacheMap.read(reader);
			return cacheMap;
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA + "FILENAME");
		String result = "LOADED";
		try {
			AudioCacheService.registerCacheMap(filename, read(this, filename));
		} catch(FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch(IOException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.cylenix.pecellele.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA + "FILENAME", filename);
		broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
