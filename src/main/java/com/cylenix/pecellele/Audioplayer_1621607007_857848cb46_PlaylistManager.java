package com.cylenix.pecellele;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves the single shared playlist. IntentService runs
 * onHandleIntent on one worker thread, one intent at a time. Cancellation arrives through
 * onStartCommand on the main thread, which is why the fields it touches are volatile.
 */
public class Audioplayer_1621607007_857848cb46_PlaylistManager extends IntentService {
    /**
     * An IntentService must always have at least a non-parameter (default) constructor. This
     * constructor must call its super-class's constructor, which takes a String argument used
     * to name a worker thread (for debugging purposes).
     */
    public Audioplayer_1621607007_857848cb46_PlaylistManager() {
        // The name given to super only labels the worker thread.
        super("Audioplayer_1621607007_857848cb46_PlaylistManager");
    }
    
    // action codes //////////////////////////////////////////////////
    /** 
     * Action to load a playlist. A playlist file name must be provided.
     * A maximum file age of 0 or less will disable the age check.
     * {@link #createLoadIntent(Context, String)} can be used to create the incoming intent.
     */
    public static final String ACTION_LOAD = "com.exampleartist.pecellele.Audioplayer_1621607007_857848cb46.PlaylistManager.action.LOAD";
    /**
     * Action to expand the shared Playlist object stored by PlaylistManager.
     * The IDs of the string array resources used for the expansion must be provided as extras
     * in the intent.
     * Optionally, the expanded playlist will be saved on disk if a file name is given and
     * {@link #EXTRA_SAVE_AFTER_EXPANDING} is true.
     */
    public static final String ACTION_EXPAND = "com.exampleartist.pecellele.Audioplayer_1621607007_857848cb46.PlaylistManager.action.EXPAND";
    /** 
     * Action to save the shared Playlist object stored by PlaylistManager.
     * A playlist file name must be provided.
     */
    public static final String ACTION_SAVE = "com.exampleartist.pecellele.Audioplayer_1621607007_857848cb46.PlaylistManager.action.SAVE";
    /**
     * Action to cancel the current operation of loading or expanding a playlist.
     */
    public static final String ACTION_CANCEL = "com.exampleartist.pecellele.Audioplayer_1621607007_857848cb46.PlaylistManager.action.CANCEL";

    // extra keys ////////////////////////////////////////////////////
    /** 
     * An extra key identifying a playlist file name. 
     * This String extra is mandatory when loading and saving playlists.
     */
    public static final String EXTRA_FILENAME = "com.exampleartist.pecellele.PlaylistManager.extra.FILENAME";
    /** 
     * An extra key identifying the maximum age of a playlist. 
     * This long extra is used when loading playlists and defaults to one day. No check will be
     * made if 0 or less is provided.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.exampleartist.pecellele.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** 
     * An extra key identifying a playlist id, added to the broadcast intents when available.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.exampleartist.pecellele.PlaylistManager.extra.PLAYLIST_ID";
    /** 
     * An extra key identifying the ID of a string array resource with the media files
     * to be added when the playlist is expanded.
     * This int extra is mandatory when expanding playlists.
     */
    public static final String EXTRA_FILES_RES_ID = "com.exampleartist.pecellele.PlaylistManager.extra.FILES_RES_ID";
    /** 
     * An extra key identifying the ID of a string array resource with the titles of the media
     * files to be added when the playlist is expanded.
     * This int extra is mandatory when expanding playlists.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.exampleartist.pecellele.PlaylistManager.extra.TITLES_RES_ID";
    /** This int extra is mandatory when expanding playlists. */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.exampleartist.pecellele.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** This int extra is mandatory when expanding playlists. */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.exampleartist.pecellele.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** 
     * An extra key identifying whether a playlist has to be saved to storage after it has been 
     * expanded. 
     * The value associated to this boolean extra is optional. 
     * If the file name is empty or if this value is false, the expanded playlist is not saved.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.exampleartist.pecellele.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * An extra key identifying the status of the PlaylistManager service, as the name of one of
     * the Status enum constants. This String extra is added to the error and not-loaded
     * broadcast intents.
     *
     * @see Status
     */
    public static final String EXTRA_STATUS = "com.exampleartist.pecellele.PlaylistManager.extra.STATUS";
    
    // broadcast actions /////////////////////////////////////////////
    /** Broadcast action on playlist loaded. */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.exampleartist.pecellele.Audioplayer_1621607007_857848cb46.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /** Broadcast action on playlist expanded. */ 
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.exampleartist.pecellele.Audioplayer_1621607007_857848cb46.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /** Broadcast action on playlist saved. */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.exampleartist.pecellele.Audioplayer_1621607007_857848cb46.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /** 
     * Broadcast action on playlist not loaded, for example when the file is stale, not found
     * or could not be read.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.exampleartist.pecellele.Audioplayer_1621607007_857848cb46.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /** General error broadcast. This code is generally used when the service cannot perform an operation. */
    public static final String BROADCAST_ERROR = "com.exampleartist.pecellele.Audioplayer_1621607007_857848cb46.PlaylistManager.broadcast.ERROR";

    /**
     * Key under which the service status is persisted, as the name of one of the constants of
     * the Status enum.
     */
    private static final String KEY_STATUS = "STATUS";
    /**
     * Same prefix as the action and broadcast names declared above.
     */
    public static String getKeyPrefix() {
        return "com.exampleartist.pecellele.Audioplayer_1621607007_857848cb46.PlaylistManager.";
    }
    
    /** PlaylistManager service status. Must be updated and persisted using the updateStatus method. */
    private volatile Status status = Status.UNKNOWN;
    /** Reference to the playlist currently stored by PlaylistManager. */
    private static Playlist sharedPlaylist;
    
    /** Controls whether the running operation has been cancelled or not. */
    private volatile boolean cancelled;
    /** Store used to load or save a playlist. */
    private volatile Playlist.PlaylistStore loader;
    /** Playlist expander task to expand sharedPlaylist. */
    private volatile Playlist.PlaylistExpander expander;
    
    /** 
     * Factory method to create an intent to use as a parameter for the startService(Intent) 
     * method, in order to start the PlaylistManager service, load a playlist and receive the
     * appropriate broadcast intent. The created intent will have as extras the provided 
     * playlist file name and a 0 maximum file age.
     * 
     * @param context       context to be used in the Intent creation
     * @param filename      name of the file to load the playlist from
     * @return the created intent
     */
    static Intent createLoadIntent( Context context, String filename ) {
        Intent intent = new Intent( ACTION_LOAD, null, 
                context, Audioplayer_1621607007_857848cb46_PlaylistManager.class );
        intent.putExtra( EXTRA_FILENAME, filename );
        // An explicit 0 turns the age check off. An intent without this extra gets the one-day
        // default in onHandleIntent instead.
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
        return intent;
    }
    
    /**
     * Loads a plain playlist from a file.
     * If the maximum allowed age of a playlist file is exceeded, the playlist will not be loaded.
     * @param playlistFileName            name of the file to load the playlist from
     * @param maxPlaylistAgeMillisecs   maximum allowed age of the playlist
     * @return an instance of the loaded playlist or null in case of errors or if maxPlaylistAge was set and has been exceeded
     * @see Playlist.PlaylistStore#loadPlaylist
     * @see #EXTRA_FILENAME
     * @see #EXTRA_MAX_AGE_MILLISECS
     */
    private Playlist loadPlaylist(String playlistFileName, long maxPlaylistAgeMillisecs) {
        // Sets status to FRESH, STALE, NOT_FOUND or ERROR_LOADING. A cancelled load sets none of
        // these and leaves LOADING.
        Playlist pl = null;
        // Kept in a field so onStartCommand and onDestroy can mark it cancelled while it runs.
        loader = new Playlist.PlaylistStore();
        try {
            // The age is measured from the moment loading starts, not from when it finishes.
            long now = System.currentTimeMillis();
            loader.loadPlaylist(this, playlistFileName);
            if ((!loader.isCancelled()) && (!loader.hasFailed())) {
                long age = now - loader.lastModified;
                // Example: with the default 86400000 ms (one day), a file modified 25 hours
                // earlier has age 90000000 and is stale. A negative age, meaning a
                // modification time in the future, also counts as stale.
                if ( (maxPlaylistAgeMillisecs <= 0) || 
                        ((age >= 0) && (age <= maxPlaylistAgeMillisecs)) ) {
                    pl = loader.getPlaylist(this);
                    // The status is persisted before the playlist is handed to AudioService.
                    updateStatus(Status.FRESH);
                    // clear old data and store the new playlist in a static field
                    AudioService.setSharedPlaylist(pl);
                }
                else {
                    updateStatus(Status.STALE);
                }
            }
            else if (loader.hasFailed()) {
                updateStatus(Status.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException e) {
            // This must stay ahead of the IOException catch, because FileNotFoundException is
            // a subclass of it.
            updateStatus(Status.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            updateStatus(Status.ERROR_LOADING);
        }
        return pl;
    }
    
    /**
     * Retrieves the current status of the PlaylistManager service from a SharedPreferences.
     * 
     * @param context   context of the application
     * @return the saved status value
     * @see #KEY_STATUS
     * @see #getSharedPreferences(String, int)
     */
    static Status readStatus(ContextWrapper context) {
        // Returns UNKNOWN when nothing has been stored yet. The preferences name must match the
        // one used in putStatus.
        Status status = Status.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(
                "com.exampleartist.pecellele.Audioplayer_1621607007_857848cb46.PlaylistManager", Context.MODE_PRIVATE);
        if ( (pref != null) && pref.contains(KEY_STATUS) ) {
            // Status.valueOf throws IllegalArgumentException if the stored string is not a
            // constant name.
            status = Status.valueOf( pref.getString(KEY_STATUS, Status.UNKNOWN.name()) );
        }
        return status;
    }
    
    /**
     * Static, so it is shared by every instance of the service and readable after the service has
     * stopped.
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }
    
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }
    
    /**
     * Note: does not update the current status and does not broadcast status updates, since this 
     * is intended to allow the UI to quickly retrieve current status from other activities.
     * 
     * @param context   context used to read the persisted status
     * @return true if the PlaylistManager service is currently expanding a playlist
     * @see #readStatus(ContextWrapper)
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == Status.EXPANDING);
    }

    /**
     * These checks read the persisted status, so they work without a running service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        Status status = readStatus(context);
        return ( (status == Status.LOADING) || (status == Status.EXPANDING) );
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        Status status = readStatus(context);
        return ( (status == Status.SAVING) || (status == Status.EXPANDING) );
    }
    
    /** Broadcast manager to send intents to the application's components. */
    private LocalBroadcastManager broadcastManager;
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts stay inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // The loader is never cancelled while saving, so a save already running is not interrupted
        // by destruction.
        if ( (status != Status.SAVING) && (loader != null) ) {
            // enable the loader to exit after being interrupted
            if ( loader.isRunning() || loader.isPending() ) {
                loader.loadState = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
        }
        // enable the expander to exit after being interrupted
        if ( (expander != null) && (expander.isRunning() || expander.isPending()) ) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so cancellation reaches the
        // operation running on the worker thread. The cancelled flag is never reset for this
        // instance.
        if ( (intent != null) && ACTION_CANCEL.equals( intent.getAction() ) ) {
            cancelled = true;
            // enable the loader to exit after being interrupted
            if (loader != null) {
                loader.loadState = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
            // enable the expander to exit after being interrupted
            if (expander != null) {
                expander.cancel();
            }
            // no other operations need to be scheduled
            stopSelf();
        }
        // The cancel intent is still passed on and queued. onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one {@link #ACTION_LOAD}, {@link #ACTION_EXPAND} 
     * or {@link #ACTION_SAVE} Intent is processed at a time (unless cancelled), 
     * in the order they are received.
     * It is possible to schedule a chain of operations, by starting the service multiple
     * times, for example to save an expanded playlist before scheduling its load.
     * 
     * @see #ACTION_LOAD
     * @see #ACTION_EXPAND
     * @see #ACTION_SAVE
     * @see #EXTRA_FILENAME
     * @see #EXTRA_MAX_AGE_MILLISECS
     * @see #EXTRA_FILES_RES_ID
     * @see #EXTRA_TITLES_RES_ID
     * @see #EXTRA_DESCRIPTIONS_RES_ID
     * @see #EXTRA_TRACK_TYPES_RES_ID
     * @see #EXTRA_SAVE_AFTER_EXPANDING
     * @see #EXTRA_PLAYLIST_ID
     * @see #EXTRA_STATUS
     * @see #BROADCAST_PLAYLIST_LOADED
     * @see #BROADCAST_PLAYLIST_EXPANDED
     * @see #BROADCAST_PLAYLIST_SAVED
     * @see #BROADCAST_ERROR
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Every failure path sets the status before broadcasting, because broadcastError and
        // broadcastPlaylistNotLoaded report the current status.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(Status.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, playlists older than one day are rejected.
                final long maxPlaylistAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // An empty or missing name reports ERROR_LOADING without touching storage.
                if ( (filename == null) || "".equals(filename) ) {
                    updateStatus(Status.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist pl = loadPlaylist(filename, maxPlaylistAgeMillisecs);
                    // check if the loading has been cancelled
                    if (cancelled || 
                            ( (loader != null) && loader.isCancelled() ) ||
                            ( (expander != null) && expander.isCancelled() ) ) {
                        // Cancellation takes precedence over the load result, even when a playlist
                        // was loaded. An expander left over from an earlier expand in this
                        // instance is checked too.
                        updateStatus(Status.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (pl != null) {
                            broadcastPlaylistLoaded(pl, filename);
                        }
                        else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                updateStatus(Status.EXPANDING);
                // self-defensive code on sharedPlaylist
                String oldId = null;
                // Read the static field once, so a concurrent replacement cannot change the
                // playlist partway through.
                Playlist oldPl = sharedPlaylist;
                if (oldPl != null) {
                    oldId = oldPl.id;
                    
                    // A missing extra leaves 0, which is not a valid resource ID. getStringArray
                    // would then throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this check, because "".equals(null) is false.
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean mustBeSaved = (!"".equals(filename)) && 
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    String[] fileArray, titleArray, descrArray, typeArray;

                    Playlist newPl = null;
                    if (cancelled) {
                        updateStatus(Status.CANCELLED_EXPANDING);
                        broadcastError(null, oldPl.id);
                        return;
                    }
                    else if (getResources() != null) {
                        // Starts from the current tracks and keeps the old id.
                        expander = new Playlist.PlaylistExpander(oldId, oldPl.tracks);
                        fileArray = getResources().getStringArray(filesResId);
                        titleArray = getResources().getStringArray(titlesResId);
                        descrArray = getResources().getStringArray(descrResId);
                        typeArray = getResources().getStringArray(typesResId);
                        // initialize the expander with other info useful for saving the expanded playlist
                        expander.title = oldPl.title;
                        expander.subtitle = oldPl.subtitle;
                        expander.description = oldPl.description;
                        expander.coverArt = oldPl.coverArt;
                        // Title, subtitle, description and cover art are copied first so the
                        // built playlist carries them.
                        newPl = expander.addTracks(fileArray, titleArray, descrArray, typeArray).build();
                    }
                    // check if the expanding operation has been cancelled
                    if ( (expander != null) && expander.isCancelled() ) {
                        updateStatus(Status.CANCELLED_EXPANDING);
                        broadcastError(null, oldId);
                    }
                    else {
                        if (newPl != null) {
                            updateStatus(Status.EXPANDED);
                            // Receives the expanded playlist.
                            AudioService.onPlaylistExpanded(newPl);
                            // This replaces sharedPlaylist and may go on to save, moving the
                            // status to SAVING and then SAVED or ERROR_SAVING.
                            broadcastPlaylistExpanded(newPl, mustBeSaved, filename);
                        }
                        else {
                            updateStatus(Status.ERROR_EXPANDING);
                            broadcastError(null, oldId);
                        }
                    }
                }
                else {
                    updateStatus(Status.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                updateStatus(Status.SAVING);
                // The save uses whatever playlist is shared at the moment this queued intent runs.
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME) );
            }
            else if (ACTION_CANCEL.equals(action)) {
                // do nothing, handled in onStartCommand(Intent, int, int)
            }
        }
    }
    
    /**
     * Saves a plain playlist to a file.
     * 
     * @param pl    the playlist to be saved
     * @param filename      name of the file to save the playlist to
     * @see Playlist.PlaylistStore#savePlaylist
     * @see #broadcastPlaylistSaved(String)
     */
    private void savePlaylist(Playlist pl, String filename) {
        // A null playlist or a null or empty name falls through to ERROR_SAVING.
        if ( (pl != null) && (filename != null) && !"".equals(filename) ) {
            updateStatus(Status.SAVING);
            // Replaces the loader field, so a later cancel or destroy sees this store. onDestroy
            // skips it while the status is SAVING.
            loader = new Playlist.PlaylistStore(pl);
            try {
                loader.savePlaylist(this, filename);
                // SAVED is recorded before the broadcast, and the early return skips the error
                // path.
                updateStatus(Status.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both on invalid arguments and on IOException.
        updateStatus(Status.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Records the new service status value and persists it.
     * <p>
     * Developers should call this method every time the status of the PlaylistManager service changes, 
     * in order to keep track of the current PlaylistManager status.
     * 
     * @param newStatus new value of the service status, possibly equal to the current status value
     * @see #status
     * @see #putStatus(String, Status)
     */
    private void updateStatus(Status newStatus) {
        // The in-memory field and the stored value are updated together, so readStatus in other
        // components agrees with broadcasts.
        status = newStatus;
        putStatus(KEY_STATUS, status);
    }

    /**
     * Persists the PlaylistManager current status to a SharedPreferences object.
     * <p>
     * Note that this does not broadcast the status change to the rest of the application.
     *
     * @see #KEY_STATUS
     * @see #getSharedPreferences(String, int)
     * @see #updateStatus(Status)
     */
    private void putStatus(String key, Status status) {
        SharedPreferences pref = getSharedPreferences(
                "com.exampleartist.pecellele.Audioplayer_1621607007_857848cb46.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null){
                editor.putString(key, status.name());
                // commit() writes synchronously, so the new status is stored before the next step
                // runs.
                editor.commit();
            }
        }
    }
    
    /**
     * Sends a broadcast intent when a playlist has been loaded.
     * 
     * @param pl    loaded playlist
     * @param filename  file name used to load the playlist
     * @see #BROADCAST_PLAYLIST_LOADED
     * @see #EXTRA_FILENAME
     * @see #EXTRA_PLAYLIST_ID
     */
    private void broadcastPlaylistLoaded(Playlist pl, String filename) {
        Intent intent = new Intent();
        // action to broadcast
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        // The playlist is published in sharedPlaylist before sending, so receivers can read it
        // from there.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // update the shared playlist, since this is a new one
        // does not pass the playlist as a Parcelable, since it is stored as a static field
        sharedPlaylist = pl;
        // identifiers
        intent.putExtra(EXTRA_FILENAME, filename);
        // pl must be non-null; the only caller checks this.
        intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
        // broadcast the intent
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast intent when a playlist has not been loaded, because for example the
     * playlist file was stale, not found or could not be read.
     * 
     * @param filename  name of the file with the playlist to load
     * @see #BROADCAST_PLAYLIST_NOT_LOADED
     * @see #EXTRA_STATUS
     * @see #EXTRA_FILENAME
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        // action to broadcast
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // current status and file name of the playlist
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        // broadcast the intent
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Sends a broadcast intent when a playlist has been expanded.
     * 
     * @param pl    expanded playlist
     * @param saveAfterExpanding    whether the expanded playlists has to be saved to storage
     * @param filename  name of the file where the expanded playlist will be saved
     * @see #BROADCAST_PLAYLIST_EXPANDED
     * @see #EXTRA_FILENAME
     * @see #EXTRA_PLAYLIST_ID
     */
    private void broadcastPlaylistExpanded(Playlist pl, boolean saveAfterExpanding, final String filename) {
        Intent intent = new Intent();
        // action to broadcast
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // update the shared playlist, since this is a new one
        // does not pass the playlist as a Parcelable, since it is stored as a static field
        sharedPlaylist = pl;
        // expanded playlist identifier
        intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
        // broadcast the intent
        broadcastManager.sendBroadcast(intent);
        // check the status flag to start saving
        if (saveAfterExpanding) {
            // Runs after the broadcast, on the same worker thread, before the next queued intent.
            savePlaylist(pl, filename);
        }
    }
    
    /**
     * Sends a broadcast intent when a playlist has been saved.
     * 
     * @param filename  file name used to save the playlist
     * @see #BROADCAST_PLAYLIST_SAVED
     * @see #EXTRA_FILENAME
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        // action to broadcast
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // file name with the saved playlist
        intent.putExtra(EXTRA_FILENAME, filename);
        // playlist id not added here
        // broadcast the intent
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Always carries the current status; file name and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        // action to broadcast
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // status flag and file name, when available
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
