/*
 * Tests the audio cache end to end against a local HTTP server that sends a 3000-byte body in two
 * writes, so a test can hold a download partway through. Each test either opens the Audio444470
 * screen and uses its row menu, or sends intents straight to AudioCacheService. Every local
 * broadcast the cache sends is then recorded in one list, which count, last and heardStatus
 * search. The server's handler and the tests share volatile fields. type sets the response content
 * type, accept records the request's Accept header, and gate and reached let a test pause the
 * transfer after the first 1000 bytes. setUp must bind the server before any download starts, and
 * tearDown opens the gate before stopping it.
 */
package com.allarel.tahsin.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Issue 8: the audio cache's downloads, saves and loads, from the screen's row menu and the service's intents. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /** Audio444470's remote track (row 2), served here. */
    private static final String URI = "http://127.0.0.1:8765/files/remote_tone_444470.ogg";
    /**
     * setUp fills this with i cast to byte, so byte 256 wraps to 0. The tests compare downloaded
     * files to it byte for byte.
     */
    private static final byte[] BODY = new byte[3000];
    /**
     * Prefix of every cache broadcast action. The helpers append names such as "DOWNLOADED" to it.
     */
    private static final String BROADCAST = "com.allarel.tahsin.audio.AudioCache.broadcast.";

    private Application app;
    /**
     * Every broadcast received since listen() registered, in arrival order. Nothing clears it
     * within a test, so the counts only grow.
     */
    private final List<Intent> heard = new ArrayList<>();
    private HttpServer server;
    private ExecutorService threads;
    /**
     * These are volatile because both the test thread and the server's pool threads read and write
     * them.
     */
    private volatile String type = "audio/ogg";
    private volatile String accept;
    /**
     * A count of zero makes await return at once, so the server sends the whole body without a
     * pause. Tests that need a held download replace it with a latch of one before starting.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    /**
     * Counted down once the first 1000 bytes are flushed. It is final with a count of one, so only
     * the first request in a test can open it.
     */
    private final CountDownLatch reached = new CountDownLatch(1);
    /**
     * The download notification as it stood when the latest PROGRESS broadcast arrived, captured
     * by the receiver in listen.
     */
    private Notification progress;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // earlier tests' cache maps
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // Every data source reports a 1000 ms duration with a 10 ms preparation delay, so playback
        // of the cached file can start.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 10));
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) i;
        }
        // Retries the bind every 200 ms for up to 60 seconds. The loop ends as soon as server is
        // non-null, and it rethrows the BindException once the deadline has passed.
        for (long end = System.currentTimeMillis() + 60000; server == null; ) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
            }
            catch (BindException e) { // another test run holds the port for a while
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        // Every path under /files/ goes to serve, so the file name in the URI is never checked.
        server.createContext("/files/", this::serve);
        // A cached pool lets a held request wait at the gate without blocking other exchanges. The
        // pool is kept so tearDown can shut it down.
        server.setExecutor(threads = Executors.newCachedThreadPool());
        server.start();
    }

    @After
    public void tearDown() {
        // Opens a held response first so its handler thread can finish before the server stops.
        gate.countDown();
        server.stop(0);
        threads.shutdownNow();
    }

    /** Sends a third of the file, waits at the gate, then sends the rest. */
    private void serve(HttpExchange exchange) throws IOException {
        // Recorded on every request so a test can check what the downloader asked for. A later
        // request overwrites it.
        accept = exchange.getRequestHeaders().getFirst("Accept");
        exchange.getResponseHeaders().set("Content-Type", type);
        // Declares the full 3000-byte length up front, so the client expects a fixed-length body
        // even though it comes in two writes.
        exchange.sendResponseHeaders(200, BODY.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(BODY, 0, 1000);
            // Flushing before signalling makes sure the first 1000 bytes are sent by the time
            // reached opens.
            out.flush();
            reached.countDown();
            // Waits at most 20 seconds. The await result is ignored, so a timeout still sends the
            // rest of the body.
            gate.await(20, TimeUnit.SECONDS);
            out.write(BODY, 1000, BODY.length - 1000);
        }
        catch (InterruptedException e) {
            // A handler may only throw IOException, so an interruption, such as one from
            // shutdownNow, is wrapped in one.
            throw new IOException(e);
        }
    }

    @Test
    public void downloadFromRowMenuPlaysTheCachedTrack() throws Exception {
        Audio444470 screen = screen();
        AudioService audio = ReflectionHelpers.getField(screen, "audioService");
        AudioCacheService cache = ReflectionHelpers.getField(screen, "cacheService");
        tap(screen, 11);
        assertTrue(AppSystem.runUntil(audio::isPlaying, 10000));
        assertEquals("audio/*", accept);
        String path = cache.getPath(URI);
        assertTrue(cache.isCached(URI));
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, last("DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals(3000, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(3000, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(new File(path).getName(), progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(URI, audio.getCurrentItem().uri);
        assertFalse(audio.isStreaming()); // from the cached file
    }

    @Test
    public void queuedDownloadIsAnsweredFromTheCacheThenDeleted() throws Exception {
        // Group 12 downloads without playing. A second tap on a cached item answers
        // ALREADY_IN_CACHE with the same path and starts no new download. Group 18 resets the
        // resume position from 5000 to 0, and group 19 removes both the entry and the file.
        Audio444470 screen = screen();
        AudioCacheService cache = ReflectionHelpers.getField(screen, "cacheService");
        tap(screen, 12);
        assertTrue(AppSystem.runUntil(() -> count("DOWNLOADED") == 1, 10000));
        assertTrue(heardStatus("QUEUED"));
        assertFalse(((AudioService) ReflectionHelpers.getField(screen, "audioService")).isPlaying());
        String path = cache.getPath(URI);
        assertTrue(cache.isCached(URI) && new File(path).exists());

        tap(screen, 12);
        // One step is enough here because the answer comes from the cache with no transfer.
        AppSystem.step();
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals(1, count("DOWNLOADED"));
        assertNull(downloadNotification()); // nothing is downloading

        cache.setResumePosition(URI, 5000);
        tap(screen, 18); // start over: the resume point is cleared
        assertEquals(0, cache.getItem(URI).position);

        tap(screen, 19);
        assertTrue(AppSystem.runUntil(() -> count("DELETED") == 1, 10000));
        assertEquals(path, last("DELETED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(cache.isCached(URI));
        assertFalse(new File(path).exists());
    }

    @Test
    public void runningDownloadIsCancelledOnlyByALaterCancel() throws Exception {
        // The gate is closed before the tap, so the transfer stops after 1000 bytes and is still
        // running when the cancels arrive.
        Audio444470 screen = screen();
        AudioCacheService cache = ReflectionHelpers.getField(screen, "cacheService");
        gate = new CountDownLatch(1);
        tap(screen, 12);
        assertTrue(AppSystem.runUntil(() -> reached.getCount() == 0 && heardStatus("DOWNLOADING"), 10000));
        File file = new File(cache.getPath(URI));

        // This cancel goes straight to FileDownloader, stamped with timestamp 1. The next
        // assertion shows the download stays DOWNLOADING after it.
        app.startService(new Intent("com.allarel.tahsin.audio.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, URI).putExtra("com.allarel.tahsin.audio.extra.TIMESTAMP", 1L));
        AppSystem.step();
        assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getItem(URI).state);

        // Group 13 from the row menu does move the item to CANCELLED while the transfer is still
        // held.
        tap(screen, 13);
        AppSystem.step();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(URI).state);
        // Opening the gate lets the transfer finish sending. The test then expects the partial
        // file to be removed and no DOWNLOADED to follow.
        gate.countDown();
        assertTrue(AppSystem.runUntil(() -> !file.exists(), 10000)); // the part received is dropped
        // Runs 300 ms longer so that any late broadcast or state change would show up before the
        // final checks.
        AppSystem.run(300);
        assertEquals(0, count("DOWNLOADED"));
        assertFalse(cache.isCached(URI));
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(URI).state); // the early cancel did no work later
    }

    @Test
    public void htmlAnswerIsRefused() throws Exception {
        // An HTML content type makes the download fail. The ERROR broadcast's file extra mentions
        // the type, the item is left in ERROR, and no file remains at the cache path.
        AudioCacheService cache = service();
        type = "text/html; charset=utf-8";
        download();
        assertTrue(AppSystem.runUntil(() -> count("ERROR") == 1, 10000));
        assertTrue(last("ERROR").getStringExtra(AudioCacheService.EXTRA_FILE).contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(URI).state);
        assertFalse(cache.isCached(URI));
        assertFalse(new File(cache.getPath(URI)).exists());
    }

    @Test
    public void cacheFileIsSavedLoadedSwitchedAndMerged() throws Exception {
        // Switching to a file that does not exist yields one ERROR. A save then writes the map to
        // old.dat, and switching to new.dat saves old.dat first and leaves the cache without the
        // entry. loadAndMerge brings the entry back and deletes old.dat. A load with no filename
        // then reads the current file, new.dat, into a new map object.
        AudioCacheService cache = service();
        cache.switchFile("old.dat");
        assertTrue(AppSystem.runUntil(() -> count("ERROR") == 1, 10000)); // FILE_NOT_FOUND
        cache.setResumePosition(URI, 1234);
        app.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class));
        assertTrue(AppSystem.runUntil(() -> count("SAVED") == 1, 10000));
        assertEquals("old.dat", last("SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        // saved reads the file from disk directly, showing the resume position of 1234 was
        // serialized.
        assertEquals(1234, ((CacheItem) saved("old.dat").get(URI)).position);

        cache.switchFile("new.dat"); // saves old.dat, finds no new.dat
        assertTrue(AppSystem.runUntil(() -> count("SAVED") == 2 && count("ERROR") == 2, 10000));
        assertFalse(cache.hasItem(URI));

        cache.loadAndMerge("old.dat");
        File old = app.getFileStreamPath("old.dat");
        // The merged file is expected to be gone once it is loaded, so the wait covers both
        // conditions.
        assertTrue(AppSystem.runUntil(() -> count("LOADED") == 1 && !old.exists(), 10000));
        assertEquals(1234, cache.getItem(URI).position);

        app.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "new.dat"));
        assertTrue(AppSystem.runUntil(() -> count("SAVED") == 3, 10000));
        // Kept so the test can show that a full load replaces the map object rather than filling
        // the old one.
        AudioCacheMap before = cache.cache;
        app.startService(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, app, AudioCacheService.class));
        assertTrue(AppSystem.runUntil(() -> count("LOADED") == 2, 10000));
        assertEquals("new.dat", last("LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertNotSame(before, cache.cache);
        assertEquals(1234, cache.getItem(URI).position);
    }

    @Test
    public void changeMadeWhileASaveIsAnsweredIsSavedNextTime() throws Exception {
        // The save is run by hand in stages. The test polls every 10 ms, for up to 10 seconds,
        // until the saver stops itself, meaning the file is written but SAVED is not yet
        // delivered. A position changed at that point must still count as unsaved: the
        // ONLY_IF_CHANGED save that follows writes again, and the file then holds position 2.
        AudioCacheService cache = service();
        cache.switchFile("a.dat");
        assertTrue(AppSystem.runUntil(() -> count("ERROR") == 1, 10000)); // FILE_NOT_FOUND
        // Handling a save starts another service. Its intent is taken from the shadow's queue and
        // delivered by hand, so the test controls when the write happens.
        cache.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE), 0, 0);
        Intent save = shadowOf(app).getNextStartedService();
        Service saver = AppSystem.service(save.getComponent());
        saver.onStartCommand(save, 0, 0);
        long end = System.currentTimeMillis() + 10000;
        do {
            Thread.sleep(10);
        } while (!shadowOf(saver).isStoppedBySelf() && System.currentTimeMillis() < end); // written; its answer waits
        cache.setResumePosition(URI, 2);
        assertTrue(AppSystem.runUntil(() -> count("SAVED") == 1, 10000));
        app.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
        assertTrue(AppSystem.runUntil(() -> count("SAVED") == 2, 10000));
        assertEquals(2, ((CacheItem) saved("a.dat").get(URI)).position);
    }

    @Test
    public void downloadForAnotherCacheFileGoesThroughTheUpdater() throws Exception {
        // A download started under a.dat finishes after the switch to b.dat. The current cache has
        // no entry for it, but the file equals BODY. On disk, a.dat records the item as
        // downloaded, with the file's name as its guid.
        AudioCacheService cache = service();
        cache.switchFile("a.dat");
        gate = new CountDownLatch(1);
        download();
        assertTrue(AppSystem.runUntil(() -> reached.getCount() == 0 && heardStatus("DOWNLOADING"), 10000));
        String path = cache.getPath(URI);
        cache.switchFile("b.dat");
        gate.countDown();
        assertTrue(AppSystem.runUntil(() -> count("DOWNLOADED") == 1, 10000));
        assertFalse(cache.isCached(URI));
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        CacheItem item = (CacheItem) saved("a.dat").get(URI);
        assertTrue(item.downloaded);
        assertEquals(new File(path).getName(), item.guid);
    }

    private Audio444470 screen() throws Exception {
        // Builds and sets up the screen, then waits up to 10 seconds for its playlist and both
        // service bindings. Only then does it register the listener, so only broadcasts sent after
        // setup are recorded.
        Audio444470 screen = Robolectric.buildActivity(Audio444470.class).setup().get();
        assertTrue(AppSystem.runUntil(() -> ReflectionHelpers.getField(screen, "playlist") != null
                && ReflectionHelpers.getField(screen, "audioService") != null
                && ReflectionHelpers.getField(screen, "cacheService") != null, 10000));
        listen();
        return screen;
    }

    private AudioCacheService service() throws Exception {
        AppSystem.step(); // AppSystem drops the services it made before the test's first step
        AudioCacheService service = (AudioCacheService) AppSystem.service(new ComponentName(app, AudioCacheService.class));
        listen();
        return service;
    }

    /** What the service gets from a screen that is not bound to it. */
    private void download() throws Exception {
        app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, URI));
        AppSystem.step();
    }

    /** The row menu's choice of the given group on the remote track's row. */
    private static void tap(Audio444470 screen, int group) {
        // The item id carries the row and the group id the chosen action. onContextItemSelected
        // must report the item as handled.
        RoboMenuItem item = new RoboMenuItem(2);
        item.setGroupId(group);
        assertTrue(screen.onContextItemSelected(item));
    }

    private void listen() {
        // Progress comes from FileDownloader under its own action name, while the other actions
        // share the BROADCAST prefix.
        IntentFilter filter = new IntentFilter("com.allarel.tahsin.audio.FileDownloader.broadcast.PROGRESS");
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "STATUS_CHANGE", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(BROADCAST + action);
        }
        // With the default category in the filter, broadcasts that carry that category still
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
                if (intent.getAction().endsWith("PROGRESS")) { // the service has shown it by now
                    progress = downloadNotification();
                }
            }
        }, filter);
    }

    /**
     * Returns null when no notification with this id is posted, which the queued test relies on
     * after a cache hit.
     */
    private Notification downloadNotification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    private int count(String action) {
        int n = 0;
        for (Intent intent : heard) {
            // Adds one only for an exact action match, so FileDownloader's PROGRESS broadcasts are
            // never counted.
            n += intent.getAction().equals(BROADCAST + action) ? 1 : 0;
        }
        return n;
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : heard) {
            // Keeps overwriting so the latest match wins. It returns null when there is none.
            found = intent.getAction().equals(BROADCAST + action) ? intent : found;
        }
        return found;
    }

    private boolean heardStatus(String state) {
        for (Intent intent : heard) {
            // Matches only status changes for URI that carry the given status string, anywhere in
            // the history, not just the latest one.
            if (intent.getAction().equals(BROADCAST + "STATUS_CHANGE") && URI.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE))
                    && state.equals(intent.getStringExtra(AudioCacheService.EXTRA_STATUS))) {
                return true;
            }
        }
        return false;
    }

    /** The cache file is a serialized HashMap. */
    private Map<?, ?> saved(String name) throws Exception {
        // Reads the named file from the app's private files directory. The first object in it is
        // returned as a map keyed by URI.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(app.getFileStreamPath(name)))) {
            return (Map<?, ?>) in.readObject();
        }
    }
}
