/*
 * Exercises the playlist manager service through its intents (load, expand, save, cancel and the
 * status queries), plus a second manager class that uses its own action and extra names. Each test
 * instance records the manager's broadcasts; run clears them, starts one intent through
 * AndroidHost and settles, so last() then gives the final broadcast that intent produced. Results
 * are checked through the persisted status, the broadcasts, the files in app storage and the
 * shared playlist, which must be the same object as AudioService.sharedPlaylist. holdWorker blocks
 * the service's worker thread so that a cancel can arrive before queued work runs.
 */
package com.cylenix.pecellele;

import static com.cylenix.pecellele.Audioplayer_1621607007_857848cb46_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final Class<Audioplayer_1621607007_857848cb46_PlaylistManager> MANAGER =
            Audioplayer_1621607007_857848cb46_PlaylistManager.class;

    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();
    /**
     * Registered when the test instance is built, so every broadcast with these five actions
     * during the test lands here, in delivery order.
     */
    private final List<Intent> broadcasts = Broadcasts.record(BROADCAST_PLAYLIST_LOADED,
            BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR);

    /**
     * One track and every field set, so a round trip through a file can be checked field by field.
     */
    static Playlist playlist() {
        Playlist pl = new Playlist();
        pl.id = "pl-1";
        pl.title = "Title";
        pl.subtitle = "Subtitle";
        pl.description = "Description";
        pl.coverArt = "cover.png";
        pl.artist = "Artist";
        pl.album = "Album";
        pl.genre = "Genre";
        pl.tracks.add(new AudioItem("http://127.0.0.1/first.mp3", "First", "The first", "audio/mpeg"));
        return pl;
    }

    private Intent intent(String action, String filename) {
        // An explicit intent to the manager class that carries the file name extra; filename is
        // null or empty in the error cases.
        return new Intent(action, null, app, MANAGER).putExtra(EXTRA_FILENAME, filename);
    }

    private Intent expandIntent(String filename) {
        // The resource arrays supply the tracks to add, and saving afterwards writes the result
        // under filename.
        return intent(ACTION_EXPAND, filename).putExtra(EXTRA_FILES_RES_ID, R.array.track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    private void run(Intent intent) throws Exception {
        // Clearing first keeps broadcasts from an earlier run out of last().
        broadcasts.clear();
        host.start(intent);
        host.settle();
    }

    private Intent last() {
        // Throws if the run sent no broadcast with any of the recorded actions.
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void loadSharesASavedPlaylistOrSaysWhyNot() throws Exception {
        new Playlist.PlaylistStore(playlist()).savePlaylist(app, "saved.json");
        run(createLoadIntent(app, "saved.json"));
        assertEquals(Status.FRESH, readStatus(app));
        assertEquals(BROADCAST_PLAYLIST_LOADED, last().getAction());
        assertEquals("saved.json", last().getStringExtra(EXTRA_FILENAME));
        assertEquals("pl-1", last().getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist pl = getSharedPlaylist();
        // Loading puts the playlist where the audio service reads it as well.
        assertSame(pl, AudioService.sharedPlaylist);
        assertEquals(Arrays.asList("pl-1", "Title", "Subtitle", "Description", "cover.png", "Artist", "Album", "Genre"),
                Arrays.asList(pl.id, pl.title, pl.subtitle, pl.description, pl.coverArt, pl.artist, pl.album, pl.genre));
        AudioItem track = pl.tracks.get(0);
        assertEquals(Arrays.asList("http://127.0.0.1/first.mp3", "First", "The first", "audio/mpeg"),
                Arrays.asList(track.link, track.title, track.description, track.trackType));

        // Two days old against the one-day limit below, so the load refuses the file as STALE.
        app.getFileStreamPath("saved.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        run(intent(ACTION_LOAD, "saved.json").putExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L));
        assertEquals(Status.STALE, readStatus(app));
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, last().getAction());
        assertEquals("STALE", last().getStringExtra(EXTRA_STATUS));

        // A missing file is NOT_FOUND and is still sent as PLAYLIST_NOT_LOADED.
        run(createLoadIntent(app, "missing.json"));
        assertEquals(Status.NOT_FOUND, readStatus(app));
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, last().getAction());

        try (FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes());
        }
        // Content that does not parse as a playlist gives ERROR_LOADING.
        run(createLoadIntent(app, "broken.json"));
        assertEquals(Status.ERROR_LOADING, readStatus(app));

        // With no file name at all the status is also ERROR_LOADING, but the broadcast is
        // BROADCAST_ERROR.
        run(intent(ACTION_LOAD, null));
        assertEquals(Status.ERROR_LOADING, readStatus(app));
        assertEquals(BROADCAST_ERROR, last().getAction());
    }

    @Test
    public void expandAddsTheArrayTracksAndSavesThemForTheNextLoad() throws Exception {
        // Expanding needs a shared playlist to add to; with none, the status is ERROR_EXPANDING.
        setSharedPlaylist(null);
        run(expandIntent("expanded.json"));
        assertEquals(Status.ERROR_EXPANDING, readStatus(app));
        assertEquals(BROADCAST_ERROR, last().getAction());

        setSharedPlaylist(playlist());
        run(expandIntent("expanded.json"));
        // Broadcasts.actions keeps only the text after the last dot, so the expand-then-save order
        // is checked by short names.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), Broadcasts.actions(broadcasts));
        assertEquals(Status.SAVED, readStatus(app));
        Playlist expanded = getSharedPlaylist();
        assertSame(expanded, AudioService.sharedPlaylist);
        assertEquals("Title", expanded.title);
        // One track from playlist() plus three from the arrays, so the array's third file lands at
        // index 3.
        assertEquals(4, expanded.tracks.size());
        assertEquals(app.getResources().getStringArray(R.array.track_files)[2], expanded.tracks.get(3).link);

        // Clearing the shared playlist makes the load below show that the four tracks came from
        // the saved file.
        setSharedPlaylist(null);
        run(createLoadIntent(app, "expanded.json"));
        assertEquals(Status.FRESH, readStatus(app));
        assertEquals(4, getSharedPlaylist().tracks.size());
        assertEquals("Ukulele in the evening", getSharedPlaylist().tracks.get(3).description);
    }

    @Test
    public void saveWritesTheSharedPlaylistUnderAFileName() throws Exception {
        setSharedPlaylist(playlist());
        run(intent(ACTION_SAVE, "saved.json"));
        assertEquals(Status.SAVED, readStatus(app));
        assertEquals(BROADCAST_PLAYLIST_SAVED, last().getAction());
        assertTrue(app.getFileStreamPath("saved.json").exists());

        // An empty file name gives ERROR_SAVING and BROADCAST_ERROR.
        run(intent(ACTION_SAVE, ""));
        assertEquals(Status.ERROR_SAVING, readStatus(app));
        assertEquals(BROADCAST_ERROR, last().getAction());
    }

    /** Holds the manager's worker thread until the latch is released. */
    private CountDownLatch holdWorker() {
        CountDownLatch latch = new CountDownLatch(1);
        // The looper is read by reflection from the service that host.service returns.
        Looper looper = ReflectionHelpers.getField(host.service(MANAGER), "mServiceLooper");
        // The posted task blocks that looper's thread on the latch, so intents started afterwards
        // queue behind it.
        new Handler(looper).post(() -> {
            try {
                latch.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the interruption is not lost.
                Thread.currentThread().interrupt();
            }
        });
        return latch;
    }

    @Test
    public void cancelStopsALoadThatHasNotEnded() throws Exception {
        new Playlist.PlaylistStore(playlist()).savePlaylist(app, "saved.json");
        CountDownLatch held = holdWorker();
        // The load and the cancel are both started while the worker is blocked, so the load has
        // not begun when the cancel arrives.
        host.start(createLoadIntent(app, "saved.json"));
        host.start(new Intent(ACTION_CANCEL, null, app, MANAGER));
        // Releasing the worker lets the queued load run, and settle waits for it; the status then
        // shows the load was cancelled.
        held.countDown();
        host.settle();
        assertEquals(Status.CANCELLED_LOADING, readStatus(app));
        assertEquals(BROADCAST_ERROR, last().getAction());
    }

    @Test
    public void cancelStopsAnExpansionThatHasNotEnded() throws Exception {
        setSharedPlaylist(playlist());
        // An empty file name expands without saving and leaves the status EXPANDED before the held
        // run.
        run(expandIntent(""));
        assertEquals(Status.EXPANDED, readStatus(app));
        CountDownLatch held = holdWorker();
        host.start(expandIntent("expanded.json"));
        host.start(new Intent(ACTION_CANCEL, null, app, MANAGER));
        held.countDown();
        host.settle();
        assertEquals(Status.CANCELLED_EXPANDING, readStatus(app));
        // The cancelled expansion never reached its save, so no file exists.
        assertFalse(app.getFileStreamPath("expanded.json").exists());
    }

    @Test
    public void statusQueriesAnswerFromThePersistedStatus() throws Exception {
        setSharedPlaylist(playlist());
        for (Status status : new Status[] { Status.LOADING, Status.EXPANDING, Status.SAVING, Status.FRESH }) {
            // Both preference files get the same status name under STATUS through commit, which
            // writes synchronously, so each manager's queries can read it at once.
            app.getSharedPreferences("com.exampleartist.pecellele.Audioplayer_1621607007_857848cb46.PlaylistManager", 0)
                    .edit().putString("STATUS", status.name()).commit();
            app.getSharedPreferences("com.example.pecellele.Audioplayer_1621607003_154d584c60.PlaylistManager", 0)
                    .edit().putString("STATUS", status.name()).commit();
            // isExpanding is true only for EXPANDING, the loading query for LOADING or EXPANDING,
            // and the saving query for SAVING or EXPANDING; FRESH makes all three false.
            boolean loading = status == Status.LOADING, expanding = status == Status.EXPANDING, saving = status == Status.SAVING;
            assertEquals(status, readStatus(app));
            assertEquals(expanding, isExpanding(app));
            assertEquals(loading || expanding, isLoadingOrExpanding(app));
            assertEquals(saving || expanding, isSavingOrExpanding(app));
            assertEquals(status, Audioplayer_1621607003_154d584c60_PlaylistManager.readStatus(app));
            assertEquals(expanding, Audioplayer_1621607003_154d584c60_PlaylistManager.isExpanding(app));
            assertEquals(loading || expanding, Audioplayer_1621607003_154d584c60_PlaylistManager.isLoading(app));
            assertEquals(saving || expanding, Audioplayer_1621607003_154d584c60_PlaylistManager.isSaving(app));
        }
    }

    @Test
    public void theOtherManagerExpandsSavesAndLoadsUnderItsOwnNames() throws Exception {
        String prefix = Audioplayer_1621607003_154d584c60_PlaylistManager.getPackagePrefix();
        // The second manager's extras use this prefix instead of the EXTRA_ constants.
        String extra = "com.example.pecellele.PlaylistManager.extra.";
        // A separate recorder listens for this manager's own broadcast names.
        List<Intent> received = Broadcasts.record(prefix + "broadcast.PLAYLIST_EXPANDED",
                prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.PLAYLIST_LOADED");
        Audioplayer_1621607003_154d584c60_PlaylistManager.setSharedPlaylist(playlist());
        host.start(new Intent(prefix + "action.EXPAND", null, app, Audioplayer_1621607003_154d584c60_PlaylistManager.class)
                .putExtra(extra + "FILES_RES_ID", R.array.track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(extra + "FILENAME", "other.json")
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true));
        host.settle();
        assertSame(Audioplayer_1621607003_154d584c60_PlaylistManager.getSharedPlaylist(), AudioService.sharedPlaylist);
        host.start(Audioplayer_1621607003_154d584c60_PlaylistManager.createLoadIntent(app, "other.json"));
        host.settle();
        // Expand, save and load arrive in that order.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), Broadcasts.actions(received));
        assertEquals(Status.FRESH, Audioplayer_1621607003_154d584c60_PlaylistManager.readStatus(app));
        Playlist loaded = Audioplayer_1621607003_154d584c60_PlaylistManager.getSharedPlaylist();
        assertSame(loaded, AudioService.sharedPlaylist);
        assertEquals(Arrays.asList("pl-1", "Title", "cover.png", "Artist", "Album", "Genre"),
                Arrays.asList(loaded.id, loaded.title, loaded.coverArt, loaded.artist, loaded.album, loaded.genre));
        // This manager ends with three tracks after it expands the one-track playlist, saves it
        // and loads it again.
        assertEquals(3, loaded.tracks.size());
    }
}
