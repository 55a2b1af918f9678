/*
 * Runs each download on the IntentService worker, one at a time. Cancel intents are caught on the
 * main thread in onStartCommand and stored in cancelTimes, and the worker checks that map before
 * connecting and before writing each chunk it reads. onHandleIntent builds one result intent
 * carrying the source, target and cache file name, and broadcast sends copies of it under each
 * action, so every report carries those extras. Data flows from the HTTP stream into the .part
 * file, which is renamed onto the target only after a complete read that was not cancelled.
 */
package com.cylenix.pecellele;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one intent at a time, and reports through local broadcasts:
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. The file is written beside the target
 * and moved into place once complete, so no partial file is left under the target's name.
 */
public class FileDownloader extends IntentService {

	private static final String EXTRA = "com.cylenix.pecellele.extra.";
	private static final String BROADCAST = "com.cylenix.pecellele.FileDownloader.broadcast.";
	static final String ACTION_CANCEL = "com.cylenix.pecellele.FileDownloader.action.CANCEL";

	/**
	 * Time of the last cancel for each source URI; downloads asked for at or before it stop.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

	private LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel is recorded at once, on the main thread, while a download may be running.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String fromURI = intent.getStringExtra(EXTRA + "FROM_URI");
			if(fromURI != null) {
				cancelTimes.put(fromURI, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The map is concurrent because the main thread writes it while the worker reads it. A
	 * download stamped 1000 stops for a cancel stamped 1200 but not for one stamped 900. A
	 * download sent with no TIMESTAMP reads 0, so it stops for any recorded cancel of its URI.
	 */
	private boolean isCancelled(String fromURI, long timestamp) {
		Long cancelTime = cancelTimes.get(fromURI);
		return cancelTime != null && cancelTime >= timestamp;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Cancel intents are queued to the worker too; onStartCommand has already handled them, so
		// nothing is left to do here.
		if(intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String fromURI = intent.getStringExtra(EXTRA + "FROM_URI");
		String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
		long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
		Intent result = new Intent();
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA + "FROM_URI", fromURI);
		result.putExtra(EXTRA + "TO_PATH", toPath);
		result.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));

		File target = new File(toPath);
		File part = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try {
			if(isCancelled(fromURI, timestamp)) {
				broadcast(result, "CANCELLED");
				return;
			}
			// An existing target without OVERWRITE is not fetched again and goes straight to
			// DOWNLOADED, with no DOWNLOADING or PROGRESS broadcasts.
			if(intent.getBooleanExtra(EXTRA + "OVERWRITE", false) || !target.exists()) {
				connection = (HttpURLConnection) new URL(fromURI).openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
				if(accept != null) {
					connection.setRequestProperty("Accept", accept);
				}
				int code = connection.getResponseCode();
				if(code != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
				}
				String type = connection.getContentType();
				List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
				// Parameters are cut off, so "audio/mpeg; charset=x" is checked as "audio/mpeg".
				if(type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
					throw new IOException("Unacceptable content type " + type);
				}
				broadcast(result, "DOWNLOADING");
				long totalBytes = connection.getContentLengthLong();
				long progressBytes = 0;
				long lastProgress = 0;
				boolean cancelled = false;
				try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
					byte[] buffer = new byte[8192];
					int n;
					while((n = in.read(buffer)) > 0) {
						if(isCancelled(fromURI, timestamp)) {
							cancelled = true;
							break;
						}
						out.write(buffer, 0, n);
						progressBytes += n;
						long now = System.currentTimeMillis();
						// Progress goes out on the first chunk, then at most every 250 ms, plus on
						// the last byte. When the length is unknown, totalBytes is -1 and only the
						// time limit applies.
						if(now - lastProgress >= 250 || progressBytes == totalBytes) {
							lastProgress = now;
							// Sent on a copy, so the byte counts never reach the later DOWNLOADED
							// or ERROR broadcast.
							broadcast(new Intent(result).putExtra(EXTRA + "PROGRESS_BYTES", progressBytes)
								.putExtra(EXTRA + "TOTAL_BYTES", totalBytes), "PROGRESS");
						}
					}
				}
				if(cancelled) {
					part.delete();
					broadcast(result, "CANCELLED");
					return;
				}
				// renameTo returns false instead of throwing, so a failed rename becomes an
				// IOException and the catch deletes the part file.
				if(!part.renameTo(target)) {
					throw new IOException("Unable to write " + toPath);
				}
			}
			// Only a finished download carries the autoplay extras.
			result.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
			result.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
			broadcast(result, "DOWNLOADED");
		} catch(IOException e) {
			part.delete();
			result.putExtra(EXTRA + "ERROR_MESSAGE", e.toString());
			broadcast(result, "ERROR");
		} finally {
			// Runs on the early returns as well.
			if(connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Sends a copy, since the broadcast is delivered later while the worker goes on with the intent.
	 */
	private void broadcast(Intent intent, String action) {
		broadcastManager.sendBroadcast(new Intent(intent).setAction(BROADCAST + action));
	}
}
