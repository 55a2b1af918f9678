/*
 * Drives the main activity and its helpers under Robolectric: first and second launches,
 * downloads, the track-info dialog, the tag loader on its own, and the column count of the track
 * grid. launch registers the cache service with the host before building the activity and settles
 * afterwards, so rows reads rows after the launch's work has run. mp3 builds ID3v2 files byte by
 * byte, so the tests can serve or write tracks whose tags they know. A local TrackServer serves
 * those files over HTTP.
 */
package com.cylenix.pecellele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();

    private ActivityController<Audioplayer_1621607007_857848cb46> launch() throws Exception {
        // Registered before setup, so it is in place when the activity starts.
        host.service(AudioCacheService.class);
        ActivityController<Audioplayer_1621607007_857848cb46> controller =
                Robolectric.buildActivity(Audioplayer_1621607007_857848cb46.class).setup();
        host.settle();
        return controller;
    }

    /**
     * Each row's text is the track title, a newline, then its cache state, as in "Morning\nREADY";
     * only rows laid out by StartApp.tracks are counted.
     */
    private static List<String> rows(Audioplayer_1621607007_857848cb46 activity) {
        RecyclerView tracks = StartApp.tracks(activity);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < tracks.getChildCount(); i++) {
            rows.add(((TextView) tracks.getChildAt(i)).getText().toString());
        }
        return rows;
    }

    /** An MP3 file: an ID3v2 tag of that version with these text frames (id, text, ...), then silence. */
    static byte[] mp3(int version, String... frames) {
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        // frames comes in pairs of id and text, so an odd count runs past the end of the array on
        // the last id.
        for (int i = 0; i < frames.length; i += 2) {
            // UTF-8 (encoding 3) in 2.4, UTF-16 with its byte order mark (encoding 1) in 2.3
            byte[] value = frames[i + 1].getBytes((version == 4) ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16);
            // The frame body is one encoding byte followed by the text bytes; Java's UTF_16 writes
            // a big-endian byte order mark first.
            byte[] text = ByteBuffer.allocate(1 + value.length).put((byte) ((version == 4) ? 3 : 1)).put(value).array();
            // Version 2.4 frame sizes are syncsafe and 2.3 sizes are plain 32-bit integers; the
            // two agree only below 128.
            int size = (version == 4) ? syncsafe(text.length) : text.length;
            tag.write(frames[i].getBytes(StandardCharsets.ISO_8859_1), 0, 4);
            // putInt fills the first four of the six bytes, so this writes the size followed by
            // two zero flag bytes.
            tag.write(ByteBuffer.allocate(6).putInt(size).array(), 0, 6);
            tag.write(text, 0, text.length);
        }
        byte[] body = tag.toByteArray();
        // Ten-byte header: the three letters, the major version, a zero revision, zero flags, then
        // the syncsafe size of the frames; the trailing 2000 bytes stay zero from allocate.
        return ByteBuffer.allocate(10 + body.length + 2000).put(new byte[] { 'I', 'D', '3', (byte) version, 0, 0 })
                .putInt(syncsafe(body.length)).put(body).array();
    }

    private static int syncsafe(int n) {
        // Spreads n over four bytes of seven bits each with the top bit clear; for example 200 is
        // 1 × 128 + 72, so it becomes 0x00000148.
        return ((n << 3) & 0x7f000000) | ((n << 2) & 0x7f0000) | ((n << 1) & 0x7f00) | (n & 0x7f);
    }

    @Test
    public void theFirstStartShowsTheArrayTracksAndTheNextLoadsThemSaved() throws Exception {
        ActivityController<Audioplayer_1621607007_857848cb46> first = launch();
        // The three tracks come from the app's resource arrays, and none is downloaded yet, so
        // each is READY.
        List<String> expected = Arrays.asList("Morning\nREADY", "Harbour\nREADY", "Evening\nREADY");
        assertEquals(expected, rows(first.get()));
        // The first start expands and saves the playlist, so the status is SAVED.
        assertEquals(Status.SAVED, Audioplayer_1621607007_857848cb46_PlaylistManager.readStatus(app));
        // Tearing the activity down makes the next launch a fresh start.
        first.pause().stop().destroy();

        Audioplayer_1621607007_857848cb46 second = launch().get();
        // The second start finds the saved file and loads it, so the status is FRESH and the rows
        // are the same.
        assertEquals(Status.FRESH, Audioplayer_1621607007_857848cb46_PlaylistManager.readStatus(app));
        assertEquals(expected, rows(second));
    }

    @Test
    public void aTapDownloadsATrackAndTrackInfoShowsWhatItsCopyHolds() throws Exception {
        TrackServer server = new TrackServer();
        // Tide carries a 2.4 tag, Plain is 3000 zero bytes with no tag, and Far points at port 9
        // on the loopback address, which the test server does not serve; descriptions and types
        // are left null.
        Playlist playlist = new Playlist.PlaylistExpander("local", "Local").addTracks(
                new String[] { server.serve("/tide.mp3", "audio/mpeg", mp3(4, "TPE1", "Lani Kai", "TALB", "Harbour Songs", "TCON", "Folk")),
                        server.serve("/plain.mp3", "audio/mpeg", new byte[3000]), "http://127.0.0.1:9/far.mp3" },
                new String[] { "Tide", "Plain", "Far" }, new String[3], new String[3]).build();
        new Playlist.PlaylistStore(playlist).savePlaylist(app, "playlist.json");
        Audioplayer_1621607007_857848cb46 activity = launch().get();
        RecyclerView tracks = StartApp.tracks(activity);
        // Only Tide and Plain are tapped, so only they turn DOWNLOADED while Far stays READY.
        tracks.getChildAt(0).performClick();
        tracks.getChildAt(1).performClick();
        host.settle();
        assertEquals(Arrays.asList("Tide\nDOWNLOADED", "Plain\nDOWNLOADED", "Far\nREADY"), rows(activity));

        tracks.getChildAt(0).performLongClick();
        // The test waits on the activity's infoReady flag before it reads the dialog.
        host.until(() -> activity.infoReady);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Tide", shadowOf(dialog).getTitle());
        // Comment is empty because the tag has no comment frame, and the link is the URL the
        // server returned.
        assertEquals("Artist: Lani Kai\nAlbum: Harbour Songs\nGenre: Folk\nComment: \nLink: " + playlist.tracks.get(0).link,
                shadowOf(dialog).getMessage());

        tracks.getChildAt(2).performLongClick();
        host.until(() -> activity.infoReady);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Far", shadowOf(dialog).getTitle());
        // Far was never downloaded, yet a dialog still appears, with every tag field empty.
        assertEquals("Artist: \nAlbum: \nGenre: \nComment: \nLink: http://127.0.0.1:9/far.mp3", shadowOf(dialog).getMessage());

        tracks.getChildAt(1).performLongClick();
        // Plain's copy has no ID3v2 tag, so a toast appears instead of a dialog and the activity
        // keeps the loader's message.
        host.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.lastMessage.startsWith("No ID3v2 tag"));
        server.stop();
    }

    @Test
    public void theLoaderReadsVersion3TagsAndReportsAFileItCannotRead() throws Exception {
        // In UTF-16 this text gives a frame of more than 127 bytes, where plain and syncsafe sizes
        // differ, so the album comes back only if the loader reads the 2.3 size as a plain
        // integer.
        String album = "An album whose name is long enough to need a frame size of more than 127 bytes";
        File file = new File(app.getFilesDir(), "v3.mp3");
        Files.write(file.toPath(), mp3(3, "TALB", album, "TCON", "Folk"));
        List<Object> reports = new ArrayList<>();
        // Records a TrackInfo for each onLoaded and the code for each onStatus, in call order.
        TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {
            @Override
            public void onLoaded(TrackInfo trackInfo) {
                reports.add(trackInfo);
            }

            @Override
            public void onStatus(String message, int code) {
                reports.add(code);
            }
        };
        // run is called on the test thread, so the reports are complete when it returns.
        new TrackInfoLoader(file.getPath(), listener).run();
        TrackMetadata metadata = new TrackMetadata((TrackInfo) reports.get(0));
        assertEquals(Arrays.asList(album, "Folk"), Arrays.asList(metadata.album, metadata.genre));
        // No TPE1 frame was written, so artist is null.
        assertNull(metadata.artist);

        reports.clear();
        new TrackInfoLoader(new File(app.getFilesDir(), "none.mp3").getPath(), listener).run();
        // A missing file reports ERROR_READ through onStatus and then calls onLoaded with null, in
        // that order.
        assertEquals(Arrays.asList(TrackInfoLoader.ERROR_READ, null), reports);
    }

    private static int columnsAtWidth(int width) {
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(RuntimeEnvironment.getApplication(), 3);
        RecyclerView view = new RecyclerView(RuntimeEnvironment.getApplication());
        view.setLayoutManager(layoutManager);
        // The view is never attached to a window, so the attach callback is called directly.
        layoutManager.onAttachedToWindow(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, 500);
        // The global layout callback is fired by hand, and the span count is read after it.
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1200dp-h900dp-large-mdpi")
    public void onALargeScreenTheColumnsFollowTheViewWidth() {
        // On the large mdpi configuration, 1600 pixels gives four columns and 1200 keeps the three
        // given.
        assertEquals(4, columnsAtWidth(1600));
        assertEquals(3, columnsAtWidth(1200));
    }

    @Test
    public void elsewhereTheColumnsStayAsGiven() {
        // Without the large qualifiers the width leaves the count at three.
        assertEquals(3, columnsAtWidth(1600));
    }
}
