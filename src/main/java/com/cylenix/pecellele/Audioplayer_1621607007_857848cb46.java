/*
 * Connects the main screen to two services. The bound AudioCacheService supplies each track's
 * cache state and takes download requests, and the PlaylistManager services answer through local
 * broadcasts. onCreate registers the playlist receiver, then starts and binds the cache service
 * and starts the playlist load; the receiver either fills the track list or, when nothing was
 * loaded, starts an expand from the app's resource arrays. Status changes from the cache service
 * redraw the grid on the UI thread. Track info runs from showTrackInfo through the listener
 * classes, which fill the info fields and set infoReady, and onCreateDialog reads both for dialog
 * 2.
 */
package com.cylenix.pecellele;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: the playlist's tracks in a grid, each with its cache state. A tap downloads the
 * track into the cache; a long press shows its info (dialog 2) after a progress dialog (dialog 3).
 */
public class Audioplayer_1621607007_857848cb46 extends Activity {

    private static final String PLAYLIST_FILE = "playlist.json";
    /**
     * Handed to the cache service on every connect, so a reconnect selects the same cache file
     * again.
     */
    private static final String CACHE_FILE = "audio_cache.txt";

    /**
     * Message of the last no-tag or read error reported by the track info loader; it is cleared
     * each time info is shown.
     */
    String lastMessage;
    /**
     * The info fields hold what dialog 2 shows; only the info callbacks write them, and those run
     * on the UI thread.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoLink;
    /** Whether the info fields hold the track info that dialog 2 shows. */
    boolean infoReady;

    /**
     * Null until the service connects and again after it disconnects; every use checks for null.
     */
    private AudioCacheService cacheService;
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    /**
     * One TextView per track with its title and, below it, the cache state; the whole list is
     * rebound on each notifyDataSetChanged.
     */
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            return new RecyclerView.ViewHolder(view) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            // Until the service connects, every track shows READY.
            CacheItem.CacheState state = (cacheService != null) ? cacheService.getItem(item.link).state : CacheItem.CacheState.READY;
            ((TextView) holder.itemView).setText(item.title + "\n" + state);
            // Listeners are set on each bind, since a reused view holder may now show another
            // track.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (cacheService != null) {
                        // A tap before the service connects is ignored.
                        cacheService.download(item.link);
                    }
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showTrackInfo(item);
                    // Returning true consumes the long press, so no tap download follows it.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    };

    private final CacheStatusListener.CacheStatusCallback statusCallback = new CacheStatusListener.CacheStatusCallback() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            // The change is posted to the UI thread, where the adapter must be notified; the key
            // goes unused because all rows are redrawn.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is taken as a LocalBinder of AudioCacheService, hence the suppressed
            // unchecked cast.
            cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
            cacheService.setStatusCallback(statusCallback);
            cacheService.setCacheFile(CACHE_FILE);
            // Rows bound before the connection showed READY, so they are redrawn now that the
            // service's states can be read.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Later taps are ignored and rows show READY until a reconnect.
            cacheService = null;
        }
    };

    /** Shows the loaded or expanded playlist; a playlist not loaded is made from the app's arrays. */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With no saved playlist, one built from PLAYLIST_FILE and the app name is shared at
            // once. An expand is then started from the track file, title, description and type
            // arrays, with saving on, to the same PLAYLIST_FILE that onCreate loads.
            if (Audioplayer_1621607007_857848cb46_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                Audioplayer_1621607007_857848cb46_PlaylistManager.setSharedPlaylist(
                        new Playlist.PlaylistExpander(PLAYLIST_FILE, getString(R.string.app_name)).build());
                startService(new Intent(Audioplayer_1621607007_857848cb46_PlaylistManager.ACTION_EXPAND, null,
                        context, Audioplayer_1621607007_857848cb46_PlaylistManager.class)
                        .putExtra(Audioplayer_1621607007_857848cb46_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files)
                        .putExtra(Audioplayer_1621607007_857848cb46_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
                        .putExtra(Audioplayer_1621607007_857848cb46_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
                        .putExtra(Audioplayer_1621607007_857848cb46_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
                        .putExtra(Audioplayer_1621607007_857848cb46_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
                        .putExtra(Audioplayer_1621607007_857848cb46_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
            }
            else {
                // Any other registered action, loaded or expanded, replaces the list with the
                // shared playlist's tracks; clearing first keeps repeated broadcasts from doubling
                // them.
                tracks.clear();
                tracks.addAll(Audioplayer_1621607007_857848cb46_PlaylistManager.getSharedPlaylist().tracks);
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView view = new RecyclerView(this);
        view.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        view.setAdapter(adapter);
        setContentView(view);

        IntentFilter filter = new IntentFilter(Audioplayer_1621607007_857848cb46_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1621607007_857848cb46_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1621607007_857848cb46_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        // An intent filter matches only broadcasts whose categories it lists in full, so DEFAULT
        // is added for senders that attach it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load is started below, so a quick answer to it cannot be missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // Started as well as bound, so the service keeps running when this activity unbinds.
        startService(new Intent("com.cylenix.pecellele.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
        startService(Audioplayer_1621607007_857848cb46_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // The receiver and callback are dropped so that neither calls into the destroyed activity;
        // the callback is cleared while cacheService is still set, before unbinding.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        if (cacheService != null) {
            cacheService.setStatusCallback(null);
        }
        unbindService(connection);
        super.onDestroy();
    }

    /** Reads the tag of the track's cached copy; a track not in the cache shows title and link only. */
    private void showTrackInfo(AudioItem item) {
        // infoReady is cleared first, so dialog 2 cannot be built from the previous track's fields
        // while dialog 3 shows.
        infoReady = false;
        showDialog(3);
        // Because this is called from a long press on the UI thread, runOnUiThread runs the
        // runnable at once, so dialog 3 is shown and removed again in the same pass.
        if ((cacheService == null) || !cacheService.isItemCached(item.link)) {
            runOnUiThread(new TitleAndLinkInfo(this, item));
        }
        else {
            // Only a cached copy has a local file to read; its path goes to a TrackInfoLoader,
            // whose listener reports through onTrackInfoLoaded.
            new TrackInfoLoader(cacheService.getItemPath(item.link), new TrackInfoListener(this, item)).start();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Android keeps a dialog once it is built, which is why removeInfoDialog runs before every
        // showDialog(2); without infoReady, this falls through to the default.
        if ((id == 2) && infoReady) {
            return new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(getString(R.string.track_info, infoArtist, infoAlbum, infoGenre, infoComment, infoLink))
                    .create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /** The track info has been read (null when it could not be): show it, or say that it failed. */
    static void onTrackInfoLoaded(final Audioplayer_1621607007_857848cb46 activity, AudioItem item, TrackInfo trackInfo) {
        // trackInfo is null when the info could not be read: only a toast follows, and infoReady
        // stays false.
        if (trackInfo == null) {
            activity.runOnUiThread(new TrackInfoFailure(activity));
        }
        else {
            // Both are built here and captured as finals; onMetadata runs on the UI thread because
            // it removes and shows dialogs.
            final TrackMetadataListener listener = new MetadataListener(activity, item);
            final TrackMetadata metadata = new TrackMetadata(trackInfo);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onMetadata(metadata);
                }
            });
        }
    }

    /** Missing values show as empty. */
    static void fillMissingInfo(Audioplayer_1621607007_857848cb46 activity) {
        // For example, a tag with no album leaves infoAlbum null; it becomes "" so the dialog text
        // shows nothing there rather than "null".
        activity.infoTitle = (activity.infoTitle != null) ? activity.infoTitle : "";
        activity.infoArtist = (activity.infoArtist != null) ? activity.infoArtist : "";
        activity.infoAlbum = (activity.infoAlbum != null) ? activity.infoAlbum : "";
        activity.infoGenre = (activity.infoGenre != null) ? activity.infoGenre : "";
        activity.infoLink = (activity.infoLink != null) ? activity.infoLink : "";
    }

    /** The info dialog of an earlier track is dropped, so that dialog 2 is built anew. */
    static void removeInfoDialog(Audioplayer_1621607007_857848cb46 activity) {
        activity.removeDialog(2);
    }

    /** The info is in: no failure message stands. */
    static void clearLastMessage(Audioplayer_1621607007_857848cb46 activity) {
        activity.lastMessage = null;
    }

    /**
     * Bridges the loader's callbacks to the activity, keeping the track they concern.
     */
    static final class TrackInfoListener implements TrackInfoLoader.Listener {
        final Audioplayer_1621607007_857848cb46 outer;
        final AudioItem item;

        TrackInfoListener(final Audioplayer_1621607007_857848cb46 outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onLoaded(final TrackInfo trackInfo) {
            // Passes both the item and the loaded track info to the outer class.
            onTrackInfoLoaded(this.outer, this.item, trackInfo);
        }

        @Override
        public final void onStatus(final String message, final int code) {
            // Only a missing tag or a failed read updates lastMessage; other codes are ignored.
            if (code == TrackInfoLoader.ERROR_NO_TAG || code == TrackInfoLoader.ERROR_READ) {
                this.outer.lastMessage = message;
            }
        }
    }

    static final class MetadataListener implements TrackMetadataListener {
        final Audioplayer_1621607007_857848cb46 outer;
        final AudioItem item;

        MetadataListener(final Audioplayer_1621607007_857848cb46 outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onMetadata(final TrackMetadata metadata) {
            // Dialog 3 is removed before dialog 2 is shown at the end.
            this.outer.removeDialog(3);
            removeInfoDialog(this.outer);
            // The title comes from the playlist item, not from the tag.
            this.outer.infoTitle = this.item.title;
            if (metadata != null) {
                this.outer.infoArtist = metadata.artist;
                this.outer.infoAlbum = metadata.album;
                this.outer.infoGenre = metadata.genre;
            }
            else {
                // Null metadata gives empty strings rather than nulls.
                this.outer.infoArtist = "";
                this.outer.infoAlbum = "";
                this.outer.infoGenre = "";
            }
            // The comment is always empty here, whatever the tag holds.
            this.outer.infoComment = "";
            this.outer.infoLink = this.item.link;
            fillMissingInfo(this.outer);
            // All info fields are assigned before infoReady is set and showDialog(2) is called.
            this.outer.infoReady = true;
            clearLastMessage(this.outer);
            this.outer.showDialog(2);
        }
    }

    /**
     * Used when no cached copy can be read.
     */
    static final class TitleAndLinkInfo implements Runnable {
        final Audioplayer_1621607007_857848cb46 outer;
        final AudioItem item;

        TitleAndLinkInfo(final Audioplayer_1621607007_857848cb46 outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            // Same result as the metadata callback with no metadata: only the title and link are
            // filled.
            this.outer.removeDialog(3);
            removeInfoDialog(this.outer);
            clearLastMessage(this.outer);
            // These fields are assigned after clearLastMessage here, unlike in the metadata callback.
            this.outer.infoTitle = this.item.title;
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
            this.outer.infoComment = "";
            this.outer.infoLink = this.item.link;
            fillMissingInfo(this.outer);
            this.outer.infoReady = true;
            this.outer.showDialog(2);
        }
    }

    static final class TrackInfoFailure implements Runnable {
        final Audioplayer_1621607007_857848cb46 outer;

        TrackInfoFailure(final Audioplayer_1621607007_857848cb46 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            // Dialog 3 is removed first, so it does not stay open over the failure toast.
            this.outer.removeDialog(3);
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
