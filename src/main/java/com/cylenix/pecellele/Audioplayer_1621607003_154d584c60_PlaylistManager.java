package com.cylenix.pecellele;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages loading, expanding and saving of {@link Playlist} instances.
 */
public class Audioplayer_1621607003_154d584c60_PlaylistManager extends IntentService {

	/**
	 * The string passed to super names the IntentService worker thread.
	 */
	public Audioplayer_1621607003_154d584c60_PlaylistManager() {
		super("Audioplayer_1621607003_154d584c60_PlaylistManager");
	}
	
	/**
	 * Extra keys use EXTRA_PREFIX, which differs from the action and broadcast prefixes below.
	 */
	private static final String
		EXTRA_PREFIX = "com.example.pecellele.PlaylistManager",
		EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME",
		EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID",
		EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID",
		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS",
		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING",
		EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	
	/** Default maximum age for loaded playlists - 24 hours. */
	private static final long PLAYLIST_DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	/** Name of the SharedPreferences package for the PlaylistManager. */
	private static final String PREFERENCES_PACKAGE = "com.example.pecellele.Audioplayer_1621607003_154d584c60.PlaylistManager";
	
	/**
	 * Every action and broadcast name starts with the value returned by getPackagePrefix().
	 */
	private static final String
		ACTION_PREFIX = "com.example.pecellele.Audioplayer_1621607003_154d584c60.PlaylistManager.action",
		/** Action prefix for broadcasted notifications. */
		BROADCAST_PREFIX = "com.example.pecellele.Audioplayer_1621607003_154d584c60.PlaylistManager.broadcast",
		/** Action name for loading Playlist from a saved file. */
		ACTION_LOAD = ACTION_PREFIX + ".LOAD",
		/** Broadcast action for reporting errors. */
		ACTION_ERROR = BROADCAST_PREFIX + ".ERROR",
		/** Broadcast action for reporting successful Playlist loading from a saved file. */
		ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED",
		/** Broadcast action for reporting failure to load Playlist from a saved file. */
		ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED",
		/** Action name for expanding embedded resources. */
		ACTION_EXPAND = ACTION_PREFIX + ".EXPAND",
		/** Broadcast action for reporting successful playlist expanding, passing the expanded playlist's ID. */
		ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED",
		/** Action name for saving expanded playlist to a file. */
		ACTION_SAVE = ACTION_PREFIX + ".SAVE",
		/** Broadcast action for reporting successful playlist save, passing filename. */
		ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED",
		/** Action name for cancelling ongoing PlaylistManager operations. */
		ACTION_CANCEL = ACTION_PREFIX + ".CANCEL",
		/** Category for broadcasts. */
		BROADCAST_CATEGORY = Intent.CATEGORY_DEFAULT;
	
	private LocalBroadcastManager broadcaster;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Status status = Status.UNKNOWN;
	/**
	 * This is set only by a CANCEL intent and is never cleared in this class.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * The playlist handed from LOAD to EXPAND to SAVE, and read by other classes through
	 * getSharedPlaylist().
	 */
	private static Playlist sharedPlaylist;

	/**
	 * Create an Intent for loading a playlist from a given file, without a maximum age.
	 * @return an Intent for use with PlaylistManager which the app can put on the receiving PlaylistManager's Intent queue.
	 * @param context used to address the PlaylistManager service.
	 * @param filename fully qualified filename of the pre-saved playlist to be loaded.
	 */	
	static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1621607003_154d584c60_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the staleness check; without this extra, onHandleIntent falls back to the
        // 24-hour default.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
	}

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or in error. If the
     * loader is cancelled, the status is left unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistStore();
    	try {
			// The time is taken before reading, so the read itself does not count toward the age.
			long now = System.currentTimeMillis();
			loader.loadPlaylist(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				// A maxAgeMillis of 0 (or less) disables the staleness check
				long savedAgeMillis = now - loader.lastModified;
				// A saved time in the future (negative age) is also treated as stale. Example:
				// with a max of 86,400,000 ms, a file saved 25 hours ago is 90,000,000 ms old and
				// is STALE.
				if ((maxAgeMillis > 0) && ((savedAgeMillis < 0) || (savedAgeMillis > maxAgeMillis))) {
					setStatus(Status.STALE);
					return playlist;
				}
				playlist = loader.getPlaylist(this);
				setStatus(Status.FRESH);
				// AudioService is notified before onHandleIntent publishes sharedPlaylist and
				// broadcasts.
				AudioService.setSharedPlaylist(playlist);
			} else if (loader.hasFailed()) {
				setStatus(Status.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// This must come before the IOException catch, because FileNotFoundException is a
			// subclass of it.
			setStatus(Status.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(Status.ERROR_LOADING);
		}
    	return playlist;
	}
    
	/**
	 * Read PlaylistManager status from SharedPreferences. For use by other classes within this package
	 * @param context
	 * @return PlaylistManager status
	 */
	static Status readStatus(ContextWrapper context) {
		Status status = Status.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_PACKAGE, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string is not a Status
			// name.
			status = Status.valueOf(prefs.getString("STATUS", Status.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Returns the prefix for the PlaylistManager's actions.
	 * @return the prefix for the PlaylistManager's actions.
	 */
	public static String getPackagePrefix() {
		return "com.example.pecellele.Audioplayer_1621607003_154d584c60.PlaylistManager.";
	}
	
	/**
	 * Set the shared playlist within this package.
	 * @param playlist to be shared
	 */
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	/**
	 * Save a playlist to a file.
	 * @param playlist to be saved
	 * @param filename to save as.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty filename is still put in the error broadcast, since it is not null.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(Status.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(Status.SAVING);
		// Putting the saver in the loader field makes it visible to CANCEL and onDestroy.
		// onDestroy skips it while the status is SAVING.
		loader = new Playlist.PlaylistStore(playlist);
		try {
			loader.savePlaylist(this, filename);
			setStatus(Status.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(Status.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Set the current status of the PlaylistManager and write it to SharedPreferences. 
	 * @param status new PlaylistManager status
	 */
	private void setStatus(Status status) {
		// The field is set first because the broadcasts read status.name() from it.
		this.status = status;
		persistStatus("STATUS", status);
	}

	/**
	 * Message the receiver that the Playlist has been saved
	 * @param filename that the Playlist was saved to
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(BROADCAST_CATEGORY);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}
	
	/**
	 * Record a persistent PlaylistManager attribute
	 * @param key text key for the value
	 * @param value associated with the key
	 */
	private void persistStatus(String key, Status value) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_PACKAGE, Context.MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putString(key, value.name());		
		// commit() writes synchronously, so readStatus sees the new value once this returns.
		editor.commit();
	}

	/**
	 * Message the receiver that the there has been a processing error
	 * @param filename the PlaylistManager was working on (null for EXPAND action)
	 * @param playlistId the PlaylistManager was working on (null for LOAD action)
	 */
	private void broadcastError(String filename, String playlistId) {
		// Callers set the status before calling this, because EXTRA_STATUS carries the current
		// status.
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(BROADCAST_CATEGORY);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}
	
	/**
	 * Get the shared playlist previously set as the latest playlist to be loaded or expanded.
	 * @return playlist instance.
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	/**
	 * Is this PlaylistManager currently in "Expanding" mode? For use by other classes within this package
	 * @param context
	 * @return true if expanding is in progress.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == Status.EXPANDING; 
	}
	
	/**
	 * Is this PlaylistManager currently in "Loading" mode? For use by other classes within this package
	 * @param context
	 * @return true if loading is in progress.
	 */
	static boolean isLoading(ContextWrapper context) {
		Status status = readStatus(context);
		// EXPANDING counts as loading and also as saving.
		return (status == Status.LOADING)
				|| (status == Status.EXPANDING);
	}
	
	/**
	 * Is this PlaylistManager currently in "Saving" mode? For use by other classes within this package
	 * @param context
	 * @return true if saving is in progress.
	 */
	static boolean isSaving(ContextWrapper context) {
		Status status = readStatus(context);
		return (status == Status.SAVING)
				|| (status == Status.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this, so no intent can be handled before onCreate runs.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Don't cancel the loader while it is saving
		if ((status != Status.SAVING)
				&& (loader != null) && (loader.isPending() || loader.isRunning())) {
			// Cancelling the loader is skipped while the status is SAVING, so a save in progress
			// is not cancelled.
			loader.loadState = Playlist.PlaylistStore.LoadState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
	    if (ACTION_LOAD.equals(action)) {
	    	setStatus(Status.LOADING);
	    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        // When the extra is absent, playlists older than 24 hours are rejected.
	        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_DEFAULT_MAX_AGE_MILLISECS);
	        if ((filename == null) || "".equals(filename)) {
	        	setStatus(Status.ERROR_LOADING);
	        	broadcastError(filename, null);
	        	return; // Invalid arguments
	        }
	        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	        // Cancellation is checked after loading, so even a playlist that loaded is dropped.
	        if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
	        	setStatus(Status.CANCELLED_LOADING);
	        	broadcastError(filename, null);
	        	return;
	        }
	        if (playlist == null) {
	        	Intent broadcast = new Intent();
	        	broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
	        	broadcast.addCategory(BROADCAST_CATEGORY);
	        	// The status here is the one loadPlaylist set, such as STALE, NOT_FOUND or
	        	// ERROR_LOADING.
	        	broadcast.putExtra(EXTRA_STATUS, status.name());
	        	broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
	        	return;
	        }
			Intent broadcast = new Intent();
			broadcast.setAction(ACTION_PLAYLIST_LOADED);
			broadcast.addCategory(BROADCAST_CATEGORY);
			// This is set before broadcasting so receivers can fetch it with getSharedPlaylist().
			sharedPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(broadcast);
	    } else if (ACTION_EXPAND.equals(action)) {
	    	setStatus(Status.EXPANDING);
	    	// EXPAND requires a playlist already shared by LOAD or setSharedPlaylist.
	    	Playlist loadedPlaylist = sharedPlaylist;
	        String playlistId = ((loadedPlaylist != null) ? loadedPlaylist.id : null);
	        if (loadedPlaylist == null) {
	        	setStatus(Status.ERROR_EXPANDING);
	    		broadcastError(null, playlistId);
	    		return;
	        }
	    	// All four resource ids are required; a missing extra gives 0, which getStringArray
	    	// rejects with Resources.NotFoundException.
	    	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        String filename = intent.getStringExtra(EXTRA_FILENAME);
	        // A null filename still allows saving here; savePlaylist then reports ERROR_SAVING.
	        boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	        Playlist expandedPlaylist = null;
	        if (cancelled) {
	    		setStatus(Status.CANCELLED_EXPANDING);
	    		broadcastError(null, playlistId);
	    		return;
	        } else if (loadedPlaylist != null) {
		        final Resources resources = getResources();
		        if (resources != null) {
		        	// Kept in a field so CANCEL or onDestroy can cancel it while addTracks runs.
		        	expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
			        String[] resFiles = resources.getStringArray(filesResId);
			        String[] resTitles = resources.getStringArray(titlesResId);
			        String[] resDescriptions = resources.getStringArray(descriptionsResId);
			        String[] resTrackTypeNames = resources.getStringArray(trackTypesResId);
			        expander.artist = loadedPlaylist.artist;
			        expander.coverArt = loadedPlaylist.coverArt;
			        expander.album = loadedPlaylist.album;
			        expander.genre = loadedPlaylist.genre;
			        expandedPlaylist = expander.addTracks(
			        		resFiles, resTitles, resDescriptions, resTrackTypeNames).build();
		        }
	        }
	        // Cancellation takes priority over a playlist that was already built.
	        if ((expander != null) && expander.isCancelled()) {
	    		setStatus(Status.CANCELLED_EXPANDING);
	    		broadcastError(null, playlistId);
	    		return;
	        }
	        if (expandedPlaylist != null) {
	        	setStatus(Status.EXPANDED);
	        } else {
	        	setStatus(Status.ERROR_EXPANDING);
	    		broadcastError(null, playlistId);
	    		return;
	        }
	        
	        // Called before sharedPlaylist is replaced by the expanded playlist.
	        AudioService.onPlaylistExpanded(expandedPlaylist);
			if (expandedPlaylist != null) {
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
				broadcast.addCategory(BROADCAST_CATEGORY);
				sharedPlaylist = expandedPlaylist;
				broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcaster.sendBroadcast(broadcast);
			}
	        if (saveAfterExpanding) {
	        	// The save runs after the EXPANDED broadcast, so the status then moves on to
	        	// SAVING and SAVED or ERROR_SAVING.
	        	savePlaylist(expandedPlaylist, filename);
	        }
	    } else if (ACTION_SAVE.equals(action)) {
	    	setStatus(Status.SAVING);
	    	// Saves whichever playlist was most recently loaded, expanded or set.
	    	Playlist loadedPlaylist = sharedPlaylist;
	    	String filename = intent.getStringExtra(EXTRA_FILENAME);
	    	savePlaylist(loadedPlaylist, filename);
	    } else if (ACTION_CANCEL.equals(action)) {
	    	// Nothing to do here, handled in onStartCommand
	    }
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread, so it takes effect at once instead of waiting
        // behind the intent in progress.
        if ((intent == null) 
        		|| !ACTION_CANCEL.equals(intent.getAction())) {
        	return super.onStartCommand(intent, flags, startId);
        } else {
        	cancelled = true;
        	if (loader != null) {
        		loader.loadState = Playlist.PlaylistStore.LoadState.CANCELLED;
        	}
        	if (expander != null) {
        		expander.cancel();
        	}
        }
        
        // We don't want this service to continue running
        stopSelf();
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }	
}
