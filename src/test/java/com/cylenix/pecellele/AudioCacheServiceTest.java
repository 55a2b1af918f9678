/*
 * Tests AudioCacheService end to end under Robolectric. Each test gets a new AndroidHost, which
 * builds and binds the service, delivers the starts the app makes and waits for its worker
 * threads. It also gets a TrackServer that serves bytes over local HTTP. Broadcasts recorded by
 * action show what the service reports, and the tests check these alongside the cache map's
 * states, the files on disk, the download notification and the foreground state. The setup binds,
 * switches to the cache file "cache.txt", settles and then clears both recordings, so each test
 * sees only its own broadcasts.
 */
package com.cylenix.pecellele;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.cylenix.pecellele.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The shared prefix of the recorded actions; the assertions compare only the part after it.
     */
    private static final String BROADCAST = "com.cylenix.pecellele.AudioCache.broadcast.";
    private static final String EXTRA = "com.cylenix.pecellele.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Field initializers run for each test instance, so every test gets a fresh host, and with it
     * the static state the host resets.
     */
    private final AndroidHost host = new AndroidHost();
    private final List<Intent> broadcasts = Broadcasts.record(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
            BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR", BROADCAST + "DELETED", BROADCAST + "SAVED",
            BROADCAST + "LOADED");
    /**
     * Status changes are recorded separately, so the step broadcasts can be compared as an exact
     * list.
     */
    private final List<Intent> statusChanges = Broadcasts.record(BROADCAST + "STATUS_CHANGE");
    /**
     * 100000 bytes, set to 7 in setup; the same array is served and then compared with the cached
     * file.
     */
    private final byte[] track = new byte[100000];
    private TrackServer server;
    private AudioCacheService service;

    @Before
    public void bindTheService() throws Exception {
        server = new TrackServer();
        // Built before bindService so the host has registered its binder for the bind to find.
        // AndroidHost.start later skips this bind, which Robolectric records as a start.
        host.service(AudioCacheService.class);
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = ((LocalBinder<AudioCacheService>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // until idles the main looper until onServiceConnected has stored the service.
        host.until(() -> service != null);
        Arrays.fill(track, (byte) 7);
        service.setCacheFile("cache.txt");
        host.settle();
        // Cleared after settling, so broadcasts caused by setting up the cache file never enter a
        // test's lists.
        broadcasts.clear();
        statusChanges.clear();
    }

    @After
    public void stopTheServer() {
        server.stop();
    }

    /**
     * Waits, delivering starts and idling the main looper, until a broadcast with that action is
     * recorded, then returns the first one.
     */
    private Intent received(String action) throws Exception {
        host.until(() -> Broadcasts.actions(broadcasts).contains(action));
        return broadcasts.get(Broadcasts.actions(broadcasts).indexOf(action));
    }

    /**
     * download must accept the url; settle then waits until its work is handled and no start is
     * left to deliver.
     */
    private String download(String path) throws Exception {
        String url = server.serve(path, "audio/mpeg", track);
        assertTrue(service.download(url));
        host.settle();
        return url;
    }

    @Test
    public void downloadPutsTheTrackInTheCacheAndReportsEachStep() throws Exception {
        List<CacheState> states = new ArrayList<>();
        // The callback receives each state change of the item, in order.
        service.setStatusCallback((key, status) -> states.add(status));
        String url = download("/track.mp3");

        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED"), Broadcasts.actions(broadcasts));
        String path = service.getItemPath(url);
        assertEquals(url, broadcasts.get(1).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, broadcasts.get(1).getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(path.startsWith(service.getCacheDirectory()));
        assertArrayEquals(track, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isItemCached(url));
        assertEquals(url, service.getItemKey(path));
        // Three steps, QUEUED, DOWNLOADING and DOWNLOADED, matching the three STATUS_CHANGE
        // broadcasts, the last of which carries DOWNLOADED.
        assertEquals(Arrays.asList(CacheState.QUEUED, CacheState.DOWNLOADING, CacheState.DOWNLOADED), states);
        assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE", "STATUS_CHANGE"), Broadcasts.actions(statusChanges));
        assertEquals("DOWNLOADED", statusChanges.get(2).getStringExtra(EXTRA + "STATUS"));
        assertTrue(shadowOf(service).isForegroundStopped());

        broadcasts.clear();
        // A second download of a cached url is answered with ALREADY_IN_CACHE, carrying the same
        // path.
        assertTrue(service.download(url));
        assertEquals(path, received("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));

        // An autoplay download carries a PendingIntent. The test expects the first broadcast
        // recorded on the application to be its "play" action once the track is cached.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        host.start(new Intent("com.cylenix.pecellele.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", server.serve("/autoplay.mp3", "audio/mpeg", track))
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        host.settle();
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aPageOrAServerThatDoesNotAnswerIsAnError() throws Exception {
        // A text/html response ends in ERROR, with a message that names the content type.
        String page = server.serve("/page.html", "text/html; charset=utf-8", "<html></html>".getBytes());
        service.download(page);
        host.settle();
        assertTrue(received("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheState.ERROR, service.getItem(page).state);

        int closedPort;
        // Binding to port 0 takes a free port. Closing the socket at once leaves nothing listening
        // there, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String nowhere = "http://127.0.0.1:" + closedPort + "/track.mp3";
        broadcasts.clear();
        service.download(nowhere);
        host.settle();
        assertTrue(received("ERROR").hasExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(CacheState.ERROR, service.getItem(nowhere).state);
        assertFalse(new File(service.getItemPath(nowhere)).exists());
    }

    @Test
    public void cancelDownloadStopsARunningDownloadAndLeavesNoFile() throws Exception {
        // The response is held until server.release below; the test cancels in between, while the
        // download is running.
        String url = server.serveHeld("/held.mp3", track);
        service.download(url);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until the download notification shows progress above zero, so bytes have arrived;
        // its maximum is the track's 100000 bytes.
        host.until(() -> {
            Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        assertEquals(track.length, shadowOf(notifications).getNotification(R.id.audio_download_notification)
                .extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(CacheState.DOWNLOADING, service.getItem(url).state);

        // cancelDownload makes a start that the host has not yet delivered. Delivering it before
        // release makes the cancel act while the download is still in progress.
        service.cancelDownload(url);
        host.start(shadowOf(app).getNextStartedService());
        server.release();
        host.settle();
        assertEquals(CacheState.CANCELLED, service.getItem(url).state);
        String path = service.getItemPath(url);
        // Neither the file nor its ".part" file is left behind.
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        assertFalse(service.isItemCached(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = download("/track.mp3");
        String path = service.getItemPath(url);
        // A DELETE start for a cached url: the DELETED broadcast carries the removed path, and the
        // item goes back to READY.
        host.start(new Intent("com.cylenix.pecellele.AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url));
        assertEquals(path, received("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isItemCached(url));
        assertEquals(CacheState.READY, service.getItem(url).state);
    }

    @Test
    public void aSavedCacheLoadsBackInAFreshService() throws Exception {
        String url = download("/track.mp3");
        broadcasts.clear();
        // The first save writes the map. After setItemStatus changes the item, the ONLY_IF_CHANGED
        // save still writes, which gives two SAVED broadcasts.
        host.start(new Intent("com.cylenix.pecellele.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        host.settle();
        service.setItemStatus(url, CacheState.READY);
        host.start(new Intent("com.cylenix.pecellele.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.settle();
        assertEquals(Arrays.asList("SAVED", "SAVED"), Broadcasts.actions(broadcasts));

        String path = service.getItemPath(url);
        service.onDestroy();
        // Registering null for "cache.txt" drops the map kept in memory, so the fresh service,
        // built outside the host, has to read the file and broadcast LOADED.
        AudioCacheService.registerCacheMap("cache.txt", null);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.setCacheFile("cache.txt");
        assertEquals("cache.txt", received("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(fresh.isItemCached(url));
        assertEquals(path, fresh.getItemPath(url));

        broadcasts.clear();
        // The host does not know fresh, so its start is called directly with start id 1; a missing
        // file gives ERROR.
        fresh.onStartCommand(new Intent("com.cylenix.pecellele.AudioCache.action.LOAD_CACHE")
                .putExtra(EXTRA + "FILENAME", "missing.txt"), 0, 1);
        received("ERROR");
    }

    @Test
    public void switchingCacheFilesKeepsEachAndAnOlderFileIsMergedOnce() throws Exception {
        String url = download("/track.mp3");
        // After the switch, the current map lacks url, while cache.txt on disk still lists it.
        service.setCacheFile("other.txt");
        host.settle();
        assertFalse(service.isItemCached(url));
        assertTrue(AudioCacheLoader.read(app, "cache.txt").isCached(url));

        // Merges cache.txt into the current map; the wait ends once the merge has deleted the
        // file.
        service.loadFileIfNeeded("cache.txt");
        host.until(() -> !app.getFileStreamPath("cache.txt").exists());
        assertTrue(service.isItemCached(url));
        // With the file gone, a second call starts nothing.
        service.loadFileIfNeeded("cache.txt");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String url = server.serveHeld("/held.mp3", track);
        service.download(url);
        received("DOWNLOADING");
        // Switches files mid-download. On completion, url is recorded in cache.txt, the file the
        // download started under, not in the map for other.txt.
        service.setCacheFile("other.txt");
        server.release();
        assertEquals(url, received("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        host.settle();
        assertTrue(AudioCacheLoader.read(app, "cache.txt").isCached(url));
        assertFalse(service.isItemCached(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aDownloadCancelledAfterASwitchToAnotherFileStillEndsTheForeground() throws Exception {
        String url = server.serveHeld("/held.mp3", track);
        service.download(url);
        received("DOWNLOADING");
        service.setCacheFile("other.txt");
        // The cancel goes straight to FileDownloader after the switch. The service must still drop
        // the pending item and leave the foreground.
        host.start(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", url));
        server.release();
        host.settle();
        assertFalse(service.isPending(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void theMapDeletesTheOldestFilesPastItsSizeLimit() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The limit is given as 1, and three files of 600 * 1024 = 614400 bytes each are written.
        // The callback records each deleted key and whether the deletion succeeded.
        AudioCacheMap map = new AudioCacheMap(1, (key, path, success) -> deleted.add(key + " " + success));
        // The directory is created first because the files are written into it directly.
        new File(map.getDirectory()).mkdirs();
        for (int i = 0; i < 3; i++) {
            String key = "http://127.0.0.1/" + i + ".mp3";
            map.setFileName(key, map.createFileName(key));
            try (FileOutputStream out = new FileOutputStream(map.getPath(key))) {
                out.write(new byte[600 * 1024]);
            }
            // Modification times of 1000000, 2000000 and 3000000 ms make file 0 the oldest and
            // file 2 the newest.
            new File(map.getPath(key)).setLastModified(1000000L * (i + 1));
            map.setDownloaded(key, true);
        }
        // Files 0 and 1 are deleted, oldest first, which leaves only file 2 cached.
        assertEquals(Arrays.asList("http://127.0.0.1/0.mp3 true", "http://127.0.0.1/1.mp3 true"), deleted);
        assertFalse(new File(map.getPath("http://127.0.0.1/0.mp3")).exists());
        assertFalse(map.isCached("http://127.0.0.1/1.mp3"));
        assertTrue(map.isCached("http://127.0.0.1/2.mp3"));
    }

    @Test
    public void theBoundSettersChangeTheCurrentMap() throws Exception {
        String key = "http://127.0.0.1/set.mp3";
        // No download is involved; setItemProgressStatus sets the progress and the state together.
        service.setItemProgressStatus(key, 40, CacheState.DOWNLOADING);
        assertEquals(40, service.getItem(key).progress);
        assertEquals(CacheState.DOWNLOADING, service.getItem(key).state);
        service.setItemProgress(key, 60);
        service.setItemStatus(key, CacheState.ERROR);
        // Setting the flag to true makes the item count as loaded and cached, although no file was
        // ever written for it.
        service.setItemFlag(key, true);
        assertEquals(60, service.getItem(key).progress);
        assertEquals(CacheState.ERROR, service.getItem(key).state);
        assertTrue(service.isItemLoaded(key));
        assertTrue(service.isItemCached(key));
    }
}
