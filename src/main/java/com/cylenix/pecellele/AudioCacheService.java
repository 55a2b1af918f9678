/*
 * Keeps an in-memory map of cached audio items tied to a named cache file, and drives separate
 * downloader, loader, saver and updater services by intents while listening for their local
 * broadcasts through four inner receivers. downloadItem marks a key QUEUED, puts the service in
 * the foreground and starts the downloader. The downloader receiver then updates the map,
 * rebroadcasts AudioCache events and releases the key from pendingDownloads. When foregroundCount
 * drops to zero, the map is saved if it changed and the notification is removed. The receivers and
 * public methods share cacheFileName, the in-flight loadingFileName and savingFileName,
 * pendingFileName, the activity and save timestamps, and a static registry of maps keyed by cache
 * file name.
 */
package com.cylenix.pecellele;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.cylenix.pecellele.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheStatusListener so a bound client can receive each item status change through
 * setStatusCallback, in addition to the STATUS_CHANGE broadcast.
 */
public class AudioCacheService extends Service implements CacheStatusListener {

	/*package*/ static final String AUDIO_CACHE_NOTIFICATION_CHANNEL_ID = "audio_cache";

	/*package*/ static int defaultCacheSize() {
		return DEFAULT_CACHE_SIZE_MB;
	}

	/*package*/ LocalBroadcastManager broadcastManager;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Compared with lastActivityTime by hasUnsavedChanges; both start at 0, so a fresh service
	 * reports no unsaved changes until some activity is recorded.
	 */
	private long lastSaveTime;
	private long lastActivityTime;

	/**
	 * Each receiver is created and registered once in onCreate and unregistered and nulled in
	 * onDestroy; the null checks there keep a receiver from being registered twice.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Raised by one for each download started through showForegroundNotification and lowered on
	 * each finished, cancelled or failed pending download; it is clamped at 0, and reaching 0
	 * triggers saveIfChanged and stopForeground.
	 */
	private int foregroundCount;

	/**
	 * Empty until the first setCacheFile; downloads are tagged with this name so that later
	 * broadcasts can be matched against whichever file is current then.
	 */
	private String cacheFileName = "";
	/**
	 * Name of the main cache file whose load is in flight; startLoader skips a second request for
	 * the same name, and each loader outcome for it resets the field to empty. It is null until
	 * onCreate sets it to empty.
	 */
	private String loadingFileName;
	/**
	 * Name of the file whose save is in flight; startSaver will not start a second save for the
	 * same name, and the saver receiver ignores results for any other name.
	 */
	private String savingFileName;
	/**
	 * A file name to load once the current save reports any outcome; it is cleared when that load
	 * starts or when a load of the same name completes.
	 */
	private String pendingFileName = "";

	/**
	 * Keys whose download this service started or saw begin; the set is dropped back to null
	 * whenever it becomes empty, so isPending and the removal code check for null first.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Handles AudioCacheLoader results of two kinds: merge-and-delete loads started by
	 * loadFileIfNeeded, and main loads started by startLoader for the current cache file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		public AudioCacheLoaderReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if("com.cylenix.pecellele.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.cylenix.pecellele.extra.FILENAME");
				if(filename != null && filename.length() > 0) {
					// An extra file's loaded map is merged with the current one and adopted, and
					// the file is then deleted; LOADED is rebroadcast only when mergeCache found a
					// registered map.
					if(intent.getBooleanExtra("com.cylenix.pecellele.extra.MERGE_AND_DELETE", false)) { // merge extra and delete it
						if(mergeCache(filename)) {
							lastActivityTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if(filename.equals(cacheFileName)) { // main map
						// loadingFileName still equals filename at this point, so if
						// setCurrentFile finds no registered map, the startLoader call inside it
						// is skipped rather than starting the same load again; the field is
						// cleared only afterwards.
						setCurrentFile(filename, true);
						if(filename.equals(pendingFileName)) {
							pendingFileName = "";
						}
						lastActivityTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFileName = "";
					}
				}
			} else if("com.cylenix.pecellele.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.cylenix.pecellele.extra.FILENAME");
				if(filename != null && filename.equals(loadingFileName)) { // main map
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			} else if("com.cylenix.pecellele.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.cylenix.pecellele.extra.FILENAME");
				// Recording the missing extra file in preferences makes loadFileIfNeeded skip that
				// name from then on; for extra loads nothing is broadcast.
				if(intent.getBooleanExtra("com.cylenix.pecellele.extra.MERGE_AND_DELETE", false)) { // merge extra
					markNotFound(AudioCacheService.this, filename);
				} else if(filename != null && filename.equals(loadingFileName)) { // main map
					broadcastError();
					loadingFileName = "";
				}
			} else if("com.cylenix.pecellele.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.cylenix.pecellele.extra.FILENAME");
				// Errors from merge-and-delete loads are dropped without a broadcast; only a
				// failure of the current main load is reported.
				if(!intent.getBooleanExtra("com.cylenix.pecellele.extra.MERGE_AND_DELETE", false)
						&& filename != null && filename.equals(loadingFileName)) { // main map
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Receives results from AudioCacheUpdater, which the downloader receiver starts to record a
	 * download in a cache file other than the current one.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		public AudioCacheUpdaterReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if("com.cylenix.pecellele.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String filekey = intent.getStringExtra("com.cylenix.pecellele.extra.KEY");
				if(filekey != null && filekey.length() > 0) {
					String filepath = intent.getStringExtra("com.cylenix.pecellele.extra.PATH");
					// The autoplay extras arrive here because the downloader receiver copies every
					// extra of the original broadcast into the updater intent.
					if(intent.getBooleanExtra("com.cylenix.pecellele.extra.AUTOPLAY", false)) {
						PendingIntent startIntent =
							intent.getParcelableExtra("com.cylenix.pecellele.extra.AUTOPLAY_INTENT");
						if(startIntent != null) {
							try {
								startIntent.send();
							} catch(PendingIntent.CanceledException e) {
								// the pending intent was cancelled, nothing to play
							}
						}
					}
					// Only keys this service tracks as pending count toward foregroundCount; for
					// any other key the download is only announced.
					if(isPending(filekey)) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(filekey);
							if(pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(filekey, filepath);
						// Each decrement pairs with an increment in showForegroundNotification;
						// the clamp keeps extra outcome broadcasts from driving the count below
						// zero.
						foregroundCount--;
						if(foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							// Passing true also removes the download notification.
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(filekey, filepath);
					}
				}
			} else if("com.cylenix.pecellele.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String filekey = intent.getStringExtra("com.cylenix.pecellele.extra.KEY");
				if(filekey != null && filekey.length() > 0) {
					if(isPending(filekey)) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(filekey);
							if(pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						foregroundCount--;
						if(foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if("com.cylenix.pecellele.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String filekey = intent.getStringExtra("com.cylenix.pecellele.extra.KEY");
				if(filekey != null && filekey.length() > 0) {
					if(isPending(filekey)) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(filekey);
							if(pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						foregroundCount--;
						if(foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Reacts only to results for savingFileName, so results for older save requests are ignored;
	 * every outcome frees the saver and then starts any queued pendingFileName load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		public AudioCacheSaverReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if("com.cylenix.pecellele.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.cylenix.pecellele.extra.FILENAME");
				if(filename != null && filename.equals(savingFileName)) {
					// For example, with lastActivityTime at 1000 and this save confirmed at 1500,
					// hasUnsavedChanges stays false until a status change after 1500 moves
					// lastActivityTime past it.
					lastSaveTime = System.currentTimeMillis();
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.cylenix.pecellele.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.cylenix.pecellele.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					savingFileName = "";
					if(pendingFileName != null && pendingFileName.length() > 0) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if("com.cylenix.pecellele.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.cylenix.pecellele.extra.FILENAME");
				if(filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					savingFileName = "";
					if(pendingFileName != null && pendingFileName.length() > 0) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if("com.cylenix.pecellele.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.cylenix.pecellele.extra.FILENAME");
				if(filename != null && filename.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if(pendingFileName != null && pendingFileName.length() > 0) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader broadcasts; a download counts for the current map if it was tagged
	 * with cacheFileName or if its key is loaded in the current map, so downloads started under
	 * another file still update shared keys.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public FileDownloaderReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			boolean currentCache = false;
			String filecache = intent.getStringExtra("com.cylenix.pecellele.extra.AUDIO_CACHE_FILENAME");
			if(filecache != null && filecache.equals(cacheFileName)) {
				currentCache = true;
			}

			// A download seen starting is added to pendingDownloads, but foregroundCount is not
			// raised here; only downloadItem raises it.
			if("com.cylenix.pecellele.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromURI = intent.getStringExtra("com.cylenix.pecellele.extra.FROM_URI");
				if(fromURI != null && fromURI.length() > 0) {
					if(currentCache || currentCacheMap.isLoaded(fromURI)) {
						String toPath = intent.getStringExtra("com.cylenix.pecellele.extra.TO_PATH");

						currentCacheMap.setStatus(fromURI, CacheState.DOWNLOADING);
						addPending(fromURI);

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.cylenix.pecellele.AudioCache.broadcast.DOWNLOADING");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.cylenix.pecellele.extra.FROM_URI", fromURI);
						broadcastIntent.putExtra("com.cylenix.pecellele.extra.TO_PATH", toPath);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			if("com.cylenix.pecellele.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromURI = intent.getStringExtra("com.cylenix.pecellele.extra.FROM_URI");
				if(fromURI != null && fromURI.length() > 0) {
					if(currentCache || currentCacheMap.isLoaded(fromURI)) {
						String toPath = intent.getStringExtra("com.cylenix.pecellele.extra.TO_PATH");

						// The downloaded flag is set before the status change, so a status
						// listener reacting to DOWNLOADED already sees the item as downloaded.
						currentCacheMap.setDownloaded(fromURI, true);
						currentCacheMap.setStatus(fromURI, CacheState.DOWNLOADED);
						if(intent.getBooleanExtra("com.cylenix.pecellele.extra.AUTOPLAY", false)) {
							PendingIntent startIntent =
								intent.getParcelableExtra("com.cylenix.pecellele.extra.AUTOPLAY_INTENT");
							if(startIntent != null) {
								try {
									startIntent.send();
								} catch(PendingIntent.CanceledException e) {
									// the pending intent was cancelled, nothing to play
								}
							}
						}
						// Evaluated before the key is removed from pendingDownloads, because after
						// the removal isPending would always be false.
						boolean stopForeground = currentCache || isPending(fromURI);
						if(pendingDownloads != null) {
							pendingDownloads.remove(fromURI);
							if(pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromURI, toPath);
						if(stopForeground) {
							foregroundCount--;
							if(foregroundCount <= 0) {
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					if(!currentCache) {
						// let the updater service record the download in the other cache file
						String cacheFilename = intent.getStringExtra("com.cylenix.pecellele.extra.AUDIO_CACHE_FILENAME");
						String key = intent.getStringExtra("com.cylenix.pecellele.extra.FROM_URI");
						String filepath = intent.getStringExtra("com.cylenix.pecellele.extra.TO_PATH");
						if(cacheFilename != null && !cacheFilename.isEmpty()
							&& key != null && !key.isEmpty()
							&& filepath != null && !filepath.isEmpty()) {
							Intent saveService = new Intent(
								"com.cylenix.pecellele.AudioCacheUpdater.action.SET_DOWNLOADED",
								null, getApplicationContext(), AudioCacheUpdater.class
							);
							saveService.putExtras(intent.getExtras());
							saveService.putExtra("com.cylenix.pecellele.extra.AUDIO_CACHE_FILENAME", cacheFilename);
							saveService.putExtra("com.cylenix.pecellele.extra.KEY", key);
							saveService.putExtra("com.cylenix.pecellele.extra.PATH", filepath);
							ContextCompat.startForegroundService(AudioCacheService.this, saveService);
						}
					}
				}
			} else if("com.cylenix.pecellele.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromURI = intent.getStringExtra("com.cylenix.pecellele.extra.FROM_URI");
				if(fromURI != null && fromURI.length() > 0) {
					if(currentCache || currentCacheMap.isLoaded(fromURI)) {
						long progressBytes = intent.getLongExtra("com.cylenix.pecellele.extra.PROGRESS_BYTES", 0L);
						long totalBytes = intent.getLongExtra("com.cylenix.pecellele.extra.TOTAL_BYTES", 0L);
						String filename = intent.getStringExtra("com.cylenix.pecellele.extra.TO_PATH");
						if(filename != null) {
							// The notification shows only the last path segment, for example
							// "/a/b/song.mp3" becomes "song.mp3"; a missing TO_PATH shows empty
							// text.
							filename = fileNameOf(filename);
						} else {
							filename = "";
						}

						// Uses the shared builder and the foreground notification's id, so each
						// progress update replaces the ongoing notification instead of adding a
						// new one.
						NotificationCompat.Builder builder = getNotificationBuilder();
						builder.setContentText(filename);
						builder.setProgress((int)totalBytes, (int)progressBytes, false);
						Notification notification = builder.build();

						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if("com.cylenix.pecellele.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromURI = intent.getStringExtra("com.cylenix.pecellele.extra.FROM_URI");
				if(fromURI != null && fromURI.length() > 0) {
					if(currentCache || currentCacheMap.isLoaded(fromURI)) {
						// Status changes only for keys the current map knows; pending and
						// foreground bookkeeping is handled separately below.
						currentCacheMap.setStatus(fromURI, CacheState.CANCELLED);
					}
					// A key still pending here is released even after a switch to a cache file
					// that does not hold it.
					if(currentCache || isPending(fromURI)) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(fromURI);
							if(pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						foregroundCount--;
						if(foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if("com.cylenix.pecellele.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromURI = intent.getStringExtra("com.cylenix.pecellele.extra.FROM_URI");
				if(fromURI != null && fromURI.length() > 0) {
					if(currentCache || currentCacheMap.isLoaded(fromURI)) {
						currentCacheMap.setStatus(fromURI, CacheState.ERROR);
						// A non-empty message from the downloader is passed on; otherwise the
						// generic error with an empty FILE extra is sent.
						String errorMessage = intent.getStringExtra("com.cylenix.pecellele.extra.ERROR_MESSAGE");
						if(errorMessage != null && errorMessage.length() > 0) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.cylenix.pecellele.AudioCache.broadcast.ERROR");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.cylenix.pecellele.extra.ERROR_MESSAGE", errorMessage);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							broadcastError();
						}
					}
					if(currentCache || isPending(fromURI)) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(fromURI);
							if(pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						foregroundCount--;
						if(foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Passed as the size to every AudioCacheMap this service creates.
	 */
	private static final int DEFAULT_CACHE_SIZE_MB = 1024;

	/**
	 * Installed on every map this service adopts; a successful deletion becomes a DELETED
	 * broadcast, and a failed one an ERROR broadcast whose message names the path.
	 */
	private AudioCacheMap.FileDeleteCallback mapDeleteCallback
			= new AudioCacheMap.FileDeleteCallback() {
		@Override
		public final void onFileDeleted(String key, String path, boolean success) {
			if(success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Created at construction without a status callback; onCreate attaches mapStatusCallback
	 * before any receiver can change statuses.
	 */
	private AudioCacheMap currentCacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE_MB, mapDeleteCallback);

	/**
	 * Optional outside listener; it is called after the STATUS_CHANGE broadcast and may be null.
	 */
	private CacheStatusListener.CacheStatusCallback statusListener;

	@Override
	public void setStatusCallback(CacheStatusListener.CacheStatusCallback callback) {
		statusListener = callback;
	}

	// currentCacheMap statusCallback
	private CacheStatusListener.CacheStatusCallback mapStatusCallback
			= new CacheStatusListener.CacheStatusCallback() {
		// Every status change counts as activity, which makes hasUnsavedChanges true and lets the
		// next saveIfChanged write the map.
		@Override
		public final void onStatusChanged(String key, CacheItem.CacheState status) {
			lastActivityTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.cylenix.pecellele.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.cylenix.pecellele.extra.STATUS", status.name());
			intent.putExtra("com.cylenix.pecellele.extra.FILE", key);
			broadcastManager.sendBroadcast(intent);
			if(statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * Static, so it is shared by every instance of the service; created lazily as a
	 * ConcurrentHashMap. startSaver registers a map here under its file name and then sends the
	 * saver only that name.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Safe on a null set or a null key, both of which give false.
	 */
	final boolean isPending(String fromURI) {
		return pendingDownloads != null && fromURI != null
			&& pendingDownloads.contains(fromURI);
	}
	/**
	 * Each call raises foregroundCount by one; the matching decrement happens when the download's
	 * outcome broadcast arrives.
	 */
	private void showForegroundNotification(Notification notification) {
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}


	/**
	 * Tries '/' first and only falls back to '\\' when there is no slash; for example
	 * "C:\\x\\a.ogg" gives "a.ogg", and a name with no separator is returned unchanged.
	 */
	private static String fileNameOf(String fileName) {
		if(fileName == null) {
			return "";
		}
		int pos = fileName.lastIndexOf('/');
		if(pos < 0) {
			pos = fileName.lastIndexOf('\\');
		}
		if(pos >= 0) {
			fileName = fileName.substring(pos + 1);
		}
		return fileName;
	}


	/**
	 * An empty or null name is ignored; a null map removes the entry instead of storing null,
	 * which ConcurrentHashMap would reject.
	 */
	public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
		if(filename == null || filename.length() <= 0) {
			return;
		}
		if(cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
		}
		if(cacheMap != null) {
			cacheMaps.put(filename, cacheMap);
		} else {
			cacheMaps.remove(filename);
		}
	}
	/**
	 * Returns null before any map has been registered or for an empty name.
	 */
	public static AudioCacheMap findCacheMap(String filename) {
		if(filename == null || filename.length() <= 0
				|| cacheMaps == null) {
			return null;
		}
		return cacheMaps.get(filename);
	}

	/**
	 * If no map is registered for the name, a fresh empty map is registered, the current entries
	 * are dropped whatever merge says, and a load is started. Otherwise the registered map takes
	 * over this service's callbacks, optionally merges the current map into itself and becomes
	 * current. cacheFileName changes in both cases.
	 */
	private void setCurrentFile(String filename, boolean merge) {
		AudioCacheMap cacheMap = findCacheMap(filename);
		if(cacheMap == null) {
			// not loaded yet: start with an empty map and load the file
			currentCacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE_MB, mapDeleteCallback);
			currentCacheMap.statusCallback = mapStatusCallback;
			registerCacheMap(filename, currentCacheMap);
			startLoader(filename);
		} else {
			cacheMap.deleteCallback = mapDeleteCallback;
			cacheMap.statusCallback = mapStatusCallback;
			if(merge && currentCacheMap != null && cacheMap != currentCacheMap) {
				cacheMap.merge(currentCacheMap);
			}
			currentCacheMap = cacheMap;
		}
		cacheFileName = filename;
	}
	/**
	 * Refuses an empty name or the current file. The extra file's map absorbs the current entries,
	 * becomes current and is registered under cacheFileName. Its file is then deleted in the
	 * background, marked not found and unregistered. Returns false when no map was registered
	 * under the extra name.
	 */
	private boolean mergeCache(String filename) {
		if(filename == null || filename.length() <= 0
				|| filename.equals(cacheFileName)) {
			return false;
		}
		AudioCacheMap cacheMap = findCacheMap(filename);
		if(cacheMap != null) {
			cacheMap.deleteCallback = mapDeleteCallback;
			cacheMap.statusCallback = mapStatusCallback;
			if(cacheMap != currentCacheMap && currentCacheMap != null) {
				cacheMap.merge(currentCacheMap);
			}
			currentCacheMap = cacheMap;
			registerCacheMap(cacheFileName, currentCacheMap);
			// getFileStreamPath resolves the name inside the app's private files directory, where
			// the cache files are stored.
			final File cacheFile = getFileStreamPath(filename);
			final String cacheFilePath = cacheFile.getAbsolutePath();

			if(cacheFile.exists()) {
				new CacheFileDeleter(
					new CacheFileDeleter.DeleteCallback() {
					@Override
					public final void onDeleted(boolean deleted) {
						// result is ignored
					}
				})
					.execute(cacheFilePath);
			}
			// Marked even if the file did not exist, so loadFileIfNeeded never asks for this name
			// again.
			markNotFound(this, filename);
			if(filename != null && filename.length() > 0 && cacheMaps != null) {
				cacheMaps.remove(filename);
			}
			return true;
		}
		return false;
	}

	/**
	 * Static and given a Context so the loader receiver can call it with the outer service; the
	 * key is the prefix plus the file name, written asynchronously by apply.
	 */
	private static void markNotFound(Context context, String filename) {
		if(filename == null || filename.length() <= 0) {
			return;
		}

		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(settings == null) {
			return;
		}
		SharedPreferences.Editor editor = settings.edit();
		if(editor == null) {
			return;
		}
		editor.putBoolean(SHARED_NOTFOUND_PREFIX + filename, true);
		editor.apply();
	}


	/**
	 * filename must not be null. Names marked not found and the current file are skipped; the load
	 * is tagged MERGE_AND_DELETE and leaves loadingFileName untouched, so it never blocks or
	 * replaces a main load.
	 */
	public final void loadFileIfNeeded(String filename) {
		if(filename.length() > 0) {
			boolean notFound = false;
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			if(settings != null) {
				notFound = settings.getBoolean(SHARED_NOTFOUND_PREFIX + filename, false);
			}
			if(!notFound && !filename.equals(cacheFileName)) {
				Intent loaderService = new Intent(this, AudioCacheLoader.class);
				loaderService.putExtra("com.cylenix.pecellele.extra.FILENAME", filename);
				loaderService.putExtra("com.cylenix.pecellele.extra.MERGE_AND_DELETE", true);
				startService(loaderService);
			}
		}
	}

	/**
	 * Repeating the name already loading does nothing; a different name replaces loadingFileName,
	 * after which cancel, not-found and error results for the earlier name are ignored.
	 */
	final void startLoader(String filename) {
		if(filename != null && filename.length() > 0
				&& !filename.equals(loadingFileName)) {
			Intent loaderService = new Intent(this, AudioCacheLoader.class);
			loaderService.putExtra("com.cylenix.pecellele.extra.FILENAME", filename);
			loadingFileName = filename;
			startService(loaderService);
			if(filename.equals(pendingFileName)) {
				pendingFileName = "";
			}
		}
	}

	/**
	 * True only when some status change happened after the last confirmed save.
	 */
	private boolean hasUnsavedChanges() {
		return lastActivityTime > lastSaveTime;
	}

	private void saveIfChanged() {
		if(hasUnsavedChanges()) {
			// Saves under the current file name, which startSaver ignores while that name is still
			// empty.
			startSaver(cacheFileName, currentCacheMap);
		}
	}
	/**
	 * Saves unconditionally, under the given name rather than necessarily cacheFileName.
	 */
	private void saveCurrentCache(String filename) {
		startSaver(filename, currentCacheMap);
	}

	/**
	 * The map is registered under the name before the saver starts. It is started as a foreground
	 * service, so it can run while the app is in the background on newer Android versions.
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap) {
		if(filename != null && filename.length() > 0
				&& cacheMap != null
				&& !filename.equals(savingFileName)) {
			Intent saverService = new Intent(this, AudioCacheSaver.class);
			registerCacheMap(filename, cacheMap);
			saverService.putExtra("com.cylenix.pecellele.extra.FILENAME", filename);
			savingFileName = filename;
			ContextCompat.startForegroundService(this, saverService);
		}
	}


	/**
	 * Carries no message and an empty FILE extra, unlike broadcastErrorFor, which names the key
	 * and gives a message.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.cylenix.pecellele.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cylenix.pecellele.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.cylenix.pecellele.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cylenix.pecellele.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.cylenix.pecellele.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cylenix.pecellele.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent for both current-file and updater-recorded downloads with the same extras, so listeners
	 * cannot tell which path produced it.
	 */
	final void broadcastDownloaded(String fromURI, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.cylenix.pecellele.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cylenix.pecellele.extra.FROM_URI", fromURI);
		intent.putExtra("com.cylenix.pecellele.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}
	final void broadcastErrorFor(String file, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.cylenix.pecellele.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cylenix.pecellele.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.cylenix.pecellele.extra.FILE", file);
		broadcastManager.sendBroadcast(intent);
	}
	final void broadcastDeleted(String fromURI, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.cylenix.pecellele.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cylenix.pecellele.extra.FROM_URI", fromURI);
		intent.putExtra("com.cylenix.pecellele.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Sent only by downloadItem, when a cached file still exists and no download is needed.
	 */
	private void broadcastAlreadyInCache(String fromURI, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.cylenix.pecellele.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cylenix.pecellele.extra.FROM_URI", fromURI);
		intent.putExtra("com.cylenix.pecellele.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * Being a set, adding a key that is already pending changes nothing.
	 */
	private void addPending(String fromURI) {
		if(pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(fromURI);
	}

	/**
	 * One builder is reused for every notification, so content text set for progress stays until
	 * overwritten; downloadItem resets it to empty before going foreground.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if(notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_NOTIFICATION_CHANNEL_ID)
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private static final String PREFS_NAME = "AudioCacheService";
	/**
	 * Prepended to a cache file name to form the preference key recording that the file was not
	 * found.
	 */
	private static final String SHARED_NOTFOUND_PREFIX = "notfound_";

	/**
	 * Plain download: no overwrite, no autoplay.
	 */
	public final boolean download(String fromURI) {
		return downloadItem(fromURI, false, false, null);
	}
	/**
	 * Returns true when the key is already pending, already cached with its file present, or a
	 * download was started. It returns false with no map, an empty key or no connectivity. A
	 * cached entry whose file has vanished falls through and is downloaded again.
	 */
	public final boolean downloadItem(String fromURI, boolean overwrite,
			boolean autoplay, PendingIntent autoplayPendingIntent) {
		if(isPending(fromURI)) {
			// already downloading
			return true;
		}

		if(currentCacheMap != null) {
			if(fromURI != null && fromURI.length() > 0) {
				// already in cache
				if(!overwrite && currentCacheMap.isCached(fromURI)) {
					// The path is only trusted if the file exists on disk, so a deleted file leads
					// to a fresh download.
					String toPath = currentCacheMap.getPath(fromURI);
					if(new File(toPath).exists()) {
						currentCacheMap.setStatus(fromURI, CacheState.READY);
						broadcastAlreadyInCache(fromURI, toPath);
						return true;
					}
				}
				if(ConnectivityUtils.isAvailable()) {
					// keep the service in the foreground while downloading
					showForegroundNotification(
						getNotificationBuilder()
						.setContentText("")
						.build()
					);
					// The directory is created and a new file name assigned before the intent is
					// built, so getPath below returns the new destination.
					currentCacheMap.setStatus(fromURI, CacheState.QUEUED);
					new File(currentCacheMap.getDirectory()).mkdirs();
					String filename = currentCacheMap.createFileName(fromURI);
					currentCacheMap.setFileName(fromURI, filename);

					Intent downloadIntent = new Intent(this, FileDownloader.class);

					downloadIntent.putExtra("com.cylenix.pecellele.extra.FROM_URI", fromURI);
					downloadIntent.putExtra("com.cylenix.pecellele.extra.TO_PATH", currentCacheMap.getPath(fromURI));
					downloadIntent.putExtra("com.cylenix.pecellele.extra.ACCEPT_HEADER", "audio/*");
					downloadIntent.putExtra("com.cylenix.pecellele.extra.AUTOPLAY", autoplay);
					// Tagging with the current file name lets the receiver tell later whether the
					// result belongs to the current map or must go to the updater.
					downloadIntent.putExtra("com.cylenix.pecellele.extra.AUDIO_CACHE_FILENAME", cacheFileName);
					downloadIntent.putExtra("com.cylenix.pecellele.extra.TIMESTAMP", System.currentTimeMillis());
					if(autoplayPendingIntent != null) {
						downloadIntent.putExtra("com.cylenix.pecellele.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
					}
					downloadIntent.putExtra("com.cylenix.pecellele.extra.OVERWRITE", false);

					ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
					// The downloader receives text/html as a type it must not accept for this
					// audio download.
					unacceptableMimeTypes.add("text/html");
					downloadIntent.putStringArrayListExtra(
						"com.cylenix.pecellele.extra.UNACCEPTABLE_MIME_TYPES",
						unacceptableMimeTypes
					);

					startService(downloadIntent);
					// Added after the downloader is started; a DOWNLOADING broadcast for the same
					// key adds nothing new.
					addPending(fromURI);

					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Only queued or downloading items are sent a cancel; the pending entry and foreground count
	 * are released later, when the downloader's CANCELLED broadcast arrives.
	 */
	public final void cancelDownload(String fromURI) {
		if(currentCacheMap != null && fromURI != null && fromURI.length() > 0) {
			CacheState status = currentCacheMap.getStatus(fromURI);
			if(status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
				Intent cancelIntent = new Intent("com.cylenix.pecellele.FileDownloader.action.CANCEL",
					null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.cylenix.pecellele.extra.FROM_URI", fromURI);
				cancelIntent.putExtra("com.cylenix.pecellele.extra.TIMESTAMP", System.currentTimeMillis());
				cancelIntent.putExtra("com.cylenix.pecellele.extra.AUDIO_CACHE_FILENAME", cacheFileName);
				startService(cancelIntent);
			}
		}
	}

	/**
	 * Falls back to an empty item once onDestroy has cleared the map; the other getters likewise
	 * return false or an empty string.
	 */
	public final CacheItem getItem(String key) {
		if(currentCacheMap != null) {
			return currentCacheMap.getItem(key);
		}
		return CacheItem.empty();
	}
	public final boolean isItemLoaded(String key) {
		if(currentCacheMap != null) {
			return currentCacheMap.isLoaded(key);
		}
		return false;
	}
	public final boolean isItemCached(String key) {
		if(currentCacheMap != null) {
			return currentCacheMap.isCached(key);
		}
		return false;
	}
	public final String getItemPath(String key) {
		if(currentCacheMap != null) {
			return currentCacheMap.getPath(key);
		}
		return "";
	}
	public final String getItemKey(String path) {
		if(currentCacheMap != null) {
			return currentCacheMap.getKey(path);
		}
		return "";
	}
	public final String getCacheDirectory() {
		if(currentCacheMap != null) {
			return currentCacheMap.getDirectory();
		}
		return "";
	}
	/**
	 * filename must not be null. The same name does nothing. With no name chosen yet, the
	 * registered map is merged with what has been collected so far. Otherwise the current map is
	 * registered and saved under its old name before switching without merge.
	 */
	public final void setCacheFile(String filename) {
		if(filename.length() > 0) {
			if(currentCacheMap != null) {
				if(filename.equals(cacheFileName)) {
					return;
				}
				if(cacheFileName == null || cacheFileName.length() <= 0) {
					setCurrentFile(filename, true);
					return;
				}
				// keep the current map registered and save it before switching
				registerCacheMap(cacheFileName, currentCacheMap);
				saveCurrentCache(cacheFileName);
			}
			setCurrentFile(filename, false);
		}
	}

	/**
	 * Each setter delegates to the current map and does nothing after onDestroy; a status change
	 * reaches listeners through mapStatusCallback.
	 */
	public final void setItemStatus(String key, CacheState status) {
		if(currentCacheMap != null) {
			currentCacheMap.setStatus(key, status);
		}
	}
	public final void setItemProgress(String key, int progress) {
		if(currentCacheMap != null) {
			currentCacheMap.setProgress(key, progress);
		}
	}
	public final void setItemProgressStatus(String key, int progress, CacheState status) {
		if(currentCacheMap != null) {
			currentCacheMap.setProgress(key, progress, status);
		}
	}
	/**
	 * The flag is the map's downloaded flag, the same one the downloader receiver sets on
	 * completion.
	 */
	public final void setItemFlag(String key, boolean flag) {
		if(currentCacheMap != null) {
			currentCacheMap.setDownloaded(key, flag);
		}
	}
	/**
	 * Only proceeds when connectivity is available and the key is cached. An existing file is
	 * deleted in the background and the result is broadcast; a missing file just resets the entry.
	 * Returns true once accepted, even if the stored path is empty.
	 */
	public final boolean deleteItem(final String key) {
		if(currentCacheMap != null && key != null && key.length() > 0
				&& ConnectivityUtils.isAvailable() && currentCacheMap.isCached(key)) {
			final String path = currentCacheMap.getPath(key);
			if(path != null && path.length() > 0) {
				if(new File(path).exists()) {
					new CacheFileDeleter(
						new CacheFileDeleter.DeleteCallback() {
						@Override
						public final void onDeleted(boolean deleted) {
							if(deleted) {
								currentCacheMap.setDownloaded(key, false);
								currentCacheMap.setStatus(key, CacheState.READY);
								broadcastDeleted(key, path);
							} else {
								broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
							}
						}
						})
					.execute(path);
				} else {
					currentCacheMap.setDownloaded(key, false);
					currentCacheMap.setStatus(key, CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A new binder wrapping this service is returned on each bind.
		return new LocalBinder<>(this);
	}

	/**
	 * Creates the notification channel on Android O and later, where posting needs a channel; it
	 * uses low importance, no badge, lights or vibration, and is hidden on the lock screen.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelName = getString(R.string.audio_manager_notification_channel);
			NotificationChannel channel = new NotificationChannel(
				AUDIO_CACHE_NOTIFICATION_CHANNEL_ID,
				channelName,
				NotificationManager.IMPORTANCE_LOW
			);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Replaces a missing map or the shared EMPTY map with a real one, so the status callback
		// below is never attached to the shared EMPTY instance.
		if(currentCacheMap == null || currentCacheMap == AudioCacheMap.EMPTY) {
			currentCacheMap = new AudioCacheMap(
				DEFAULT_CACHE_SIZE_MB,
				mapDeleteCallback
			);
		}
		currentCacheMap.statusCallback = mapStatusCallback;

		if(downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.cylenix.pecellele.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.cylenix.pecellele.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.cylenix.pecellele.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.cylenix.pecellele.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.cylenix.pecellele.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
		}
		if(saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.cylenix.pecellele.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.cylenix.pecellele.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.cylenix.pecellele.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, saverFilter);
			// A fresh registration starts with no save in flight; loadingFileName below is reset
			// the same way.
			savingFileName = "";
		}
		if(loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.cylenix.pecellele.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.cylenix.pecellele.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.cylenix.pecellele.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.cylenix.pecellele.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
			loadingFileName = "";
		}
		if(updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.cylenix.pecellele.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.cylenix.pecellele.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.cylenix.pecellele.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
		}
	}

	/**
	 * Receivers are unregistered before the final saveIfChanged, so the outcome of that last save
	 * is not observed by this instance; the callbacks are then detached so the map can no longer
	 * call into this service.
	 */
	@Override
	public void onDestroy() {
		if(downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if(loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if(updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if(currentCacheMap != null) {
			currentCacheMap.statusCallback = null;
			currentCacheMap.deleteCallback = null;
		}
		currentCacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Expects a non-null intent with a non-null action.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if(action.equals("com.cylenix.pecellele.AudioCache.action.START")) {
			// nothing to do
		} else if(action.equals("com.cylenix.pecellele.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.cylenix.pecellele.extra.FILENAME");
			// An empty or missing FILENAME falls back to the current cache file; if both are
			// empty, startSaver does nothing.
			if((filename == null || filename.length() == 0)
					&& this.cacheFileName != null && this.cacheFileName.length() > 0) {
				filename = cacheFileName;
			}

			// With ONLY_IF_CHANGED the save runs only when a status change happened after the last
			// confirmed save.
			if(intent.getBooleanExtra("com.cylenix.pecellele.extra.ONLY_IF_CHANGED", false)) {
				if(hasUnsavedChanges()) {
					saveCurrentCache(filename);
				}
			} else {
				saveCurrentCache(filename);
			}
		} else if(action.equals("com.cylenix.pecellele.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.cylenix.pecellele.extra.FILENAME");
			if((filename == null || filename.length() == 0)
					&& this.cacheFileName != null && this.cacheFileName.length() > 0) {
				filename = cacheFileName;
			}
			// startLoader ignores an empty name and a name already loading.
			startLoader(filename);
		} else if(action.equals("com.cylenix.pecellele.AudioCache.action.SET_ITEM")) {
			// not handled here
		} else if(action.equals("com.cylenix.pecellele.AudioCache.action.DOWNLOAD")) {
			String fromURI = intent.getStringExtra("com.cylenix.pecellele.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.cylenix.pecellele.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.cylenix.pecellele.extra.AUTOPLAY", false);
			PendingIntent pendingIntent =
				intent.getParcelableExtra("com.cylenix.pecellele.extra.AUTOPLAY_INTENT");
			downloadItem(fromURI, overwrite, autoplay, pendingIntent);
		} else if(action.equals("com.cylenix.pecellele.AudioCache.action.DELETE")) {
			String fromURI = intent.getStringExtra("com.cylenix.pecellele.extra.FROM_URI");
			deleteItem(fromURI);
		}

		// START_NOT_STICKY means the system does not restart the service after it is killed unless
		// new start requests are pending.
		return Service.START_NOT_STICKY; // not restarted after being killed
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again later.
		return true;
	}


}
