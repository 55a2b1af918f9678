/*
 * Holds a playlist's descriptive fields and its tracks, with two nested helpers. PlaylistStore
 * reads a playlist from a JSON file in the app's private files, or writes one there. While it
 * works it moves a volatile state from PENDING through RUNNING to DONE, FAILED or CANCELLED, so
 * another thread can poll or stop it. PlaylistExpander collects an id, descriptive fields and
 * tracks, and appends tracks in batches using the same state values. Its build copies all of this
 * into a new Playlist. A store replaces its playlist only after a complete load, and build copies
 * the track list, so neither helper changes a Playlist it has already handed out.
 */
package com.cylenix.pecellele;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its descriptive fields and its tracks. {@link PlaylistStore} keeps it in a file of
 * the app's private files, as JSON; {@link PlaylistExpander} builds a playlist with more tracks.
 */
public class Playlist {
    /**
     * Any descriptive field may be null: a load leaves it null when its key is absent from the
     * file.
     */
    String id;
    String title;
    String subtitle;
    String description;
    String coverArt;
    String artist;
    String album;
    String genre;
    /**
     * loadPlaylist appends to the list of a new instance, while build replaces the list with its
     * own copy.
     */
    List<AudioItem> tracks = new ArrayList<AudioItem>();

    /**
     * Loads a playlist from, or saves one to, a file of the app's private files.
     */
    public static class PlaylistStore {
        /**
         * PlaylistExpander's state uses the same values.
         */
        enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a load early. */
        volatile LoadState loadState = LoadState.PENDING;
        /** Modification time of the file last loaded, in milliseconds. */
        long lastModified;
        /**
         * Set only by the one-argument constructor or by a load that read every track; otherwise
         * null.
         */
        private Playlist playlist;

        PlaylistStore() {
        }

        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * @throws java.io.FileNotFoundException if the file does not exist
         * @throws IOException if it cannot be read or is not a playlist
         */
        void loadPlaylist(Context context, String filename) throws IOException {
            loadState = LoadState.RUNNING;
            // Taken before the file is opened. For a missing file, File.lastModified gives 0 and
            // openFileInput then throws FileNotFoundException, which the IOException handler below
            // marks FAILED.
            lastModified = context.getFileStreamPath(filename).lastModified();
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads the whole file into memory before parsing. read returns -1 at the end of
                // the file, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                Playlist pl = new Playlist();
                // optString with a null fallback turns an absent key into null. JSONObject.put
                // with a null value drops the key, so a null field saved by savePlaylist comes
                // back as null here.
                pl.id = json.optString("id", null);
                pl.title = json.optString("title", null);
                pl.subtitle = json.optString("subtitle", null);
                pl.description = json.optString("description", null);
                pl.coverArt = json.optString("coverArt", null);
                pl.artist = json.optString("artist", null);
                pl.album = json.optString("album", null);
                pl.genre = json.optString("genre", null);
                // getJSONArray throws JSONException when "tracks" is missing or is not an array,
                // and that becomes the "is not a playlist" IOException.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    // Checked before each track. A cancel returns at once: the stream is closed,
                    // playlist keeps its previous value, and the DONE step below is skipped, so
                    // loadState stays CANCELLED.
                    if (loadState == LoadState.CANCELLED) {
                        return;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    pl.tracks.add(new AudioItem(track.optString("link", null), track.optString("title", null),
                            track.optString("description", null), track.optString("trackType", null)));
                }
                // Assigned only after every track has been read, so a failed or cancelled load
                // never exposes a partial playlist.
                playlist = pl;
            }
            catch (JSONException e) {
                // Parse errors are wrapped so callers handle one exception type; the state becomes
                // FAILED before the throw so that pollers see it.
                loadState = LoadState.FAILED;
                throw new IOException(filename + " is not a playlist", e);
            }
            catch (IOException e) {
                loadState = LoadState.FAILED;
                throw e;
            }
            // Only RUNNING becomes DONE, so a cancel that arrives after the last track check
            // leaves CANCELLED standing.
            if (loadState == LoadState.RUNNING) {
                loadState = LoadState.DONE;
            }
        }

        void savePlaylist(Context context, String filename) throws IOException {
            // Saving uses the same state field but never checks for a cancel: it ends DONE unless
            // the write or the JSON building throws.
            loadState = LoadState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    // Each track becomes an object with the keys link, title, description and
                    // trackType, the same keys loadPlaylist reads back.
                    tracks.put(new JSONObject().put("link", item.link).put("title", item.title)
                            .put("description", item.description).put("trackType", item.trackType));
                }
                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("subtitle", playlist.subtitle).put("description", playlist.description)
                        .put("coverArt", playlist.coverArt).put("artist", playlist.artist)
                        .put("album", playlist.album).put("genre", playlist.genre).put("tracks", tracks);
                // Written as UTF-8, the encoding loadPlaylist decodes with.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            catch (JSONException e) {
                loadState = LoadState.FAILED;
                throw new IOException(e);
            }
            catch (IOException e) {
                loadState = LoadState.FAILED;
                throw e;
            }
            loadState = LoadState.DONE;
        }

        /** The playlist loaded, or the one given to save. */
        Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * These read a volatile field that another thread may change at any time, so a result can
         * be out of date by the time it is used.
         */
        boolean isCancelled() {
            return loadState == LoadState.CANCELLED;
        }

        boolean hasFailed() {
            return loadState == LoadState.FAILED;
        }

        boolean isPending() {
            return loadState == LoadState.PENDING;
        }

        boolean isRunning() {
            return loadState == LoadState.RUNNING;
        }
    }

    /**
     * Builds a playlist from an id, the tracks it starts with and those added by
     * {@link #addTracks}. The descriptive fields are copied to the built playlist.
     */
    public static class PlaylistExpander {
        String title;
        String subtitle;
        String description;
        String coverArt;
        String artist;
        String album;
        String genre;
        private final String id;
        private final List<AudioItem> tracks;
        /**
         * Starts PENDING. The first addTracks moves it to RUNNING and then DONE, cancel can move
         * it to CANCELLED at any time, and nothing moves it back.
         */
        private volatile PlaylistStore.LoadState state = PlaylistStore.LoadState.PENDING;

        PlaylistExpander(String id, List<AudioItem> tracks) {
            this.id = id;
            // Copied so that appending tracks never changes the caller's list.
            this.tracks = new ArrayList<AudioItem>(tracks);
        }

        PlaylistExpander(String id, String title) {
            this(id, new ArrayList<AudioItem>());
            this.title = title;
        }

        /** Appends one track for each file; the other arrays give its title, description and type. */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only a first batch moves PENDING to RUNNING. For example, on a second call the state
            // is DONE, so it stays DONE throughout while the tracks are still appended.
            if (state == PlaylistStore.LoadState.PENDING) {
                state = PlaylistStore.LoadState.RUNNING;
            }
            // Every array is indexed by the position in files, so titles, descriptions and
            // trackTypes need at least files.length entries. A cancel stops the loop before the
            // next track and keeps the tracks already added.
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // A cancel during the batch leaves CANCELLED in place; only RUNNING becomes DONE.
            if (state == PlaylistStore.LoadState.RUNNING) {
                state = PlaylistStore.LoadState.DONE;
            }
            // Returns this so that calls can be chained.
            return this;
        }

        Playlist build() {
            Playlist pl = new Playlist();
            pl.id = id;
            pl.title = title;
            pl.subtitle = subtitle;
            pl.description = description;
            pl.coverArt = coverArt;
            pl.artist = artist;
            pl.album = album;
            pl.genre = genre;
            // Copied so that later addTracks calls don't reach a playlist that has already been
            // built.
            pl.tracks = new ArrayList<AudioItem>(tracks);
            return pl;
        }

        void cancel() {
            state = PlaylistStore.LoadState.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistStore.LoadState.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistStore.LoadState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistStore.LoadState.RUNNING;
        }
    }
}
