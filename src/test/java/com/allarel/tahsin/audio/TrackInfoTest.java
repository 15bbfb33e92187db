/*
 * Tests the Track info entry of a row's context menu, which opens a progress dialog and then an
 * info dialog. The tags of asset and remote rows come from ShadowMediaMetadataRetriever entries,
 * registered by tag() under each source's key. The live stream row (row 3) is pointed at a local
 * HttpServer whose status page the screens fetch. A CountDownLatch lets a test hold that answer
 * and so act while the lookup is running: cancel it or rotate the screen. The statusHits counter
 * proves how many lookups actually reached the server.
 */
package com.allarel.tahsin.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** Issue 6: the Track info entry of a row's context menu, on the two screens whose code differs. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Multi-line dialog texts are expected joined with the platform line separator.
     */
    private static final String NL = System.getProperty("line.separator");
    private HttpServer server;
    /**
     * Set by each stream test before it selects row 3, and read on the server's threads, hence
     * volatile.
     */
    private volatile String statusPage;
    private volatile int statusCode = 200;
    /**
     * Tests compare this counter before and after an action to prove that a lookup reached the
     * server, or was skipped.
     */
    private final AtomicInteger statusHits = new AtomicInteger();
    /** The status page waits for this, so a lookup can be caught running. */
    private volatile CountDownLatch release = new CountDownLatch(0);

    /** Serves a stream server's status page; the tests point the stream rows at it. */
    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which stream() then reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The stream URI ends in /live, yet requests are counted at /7.html. So the screens derive
        // the status page from the stream's host and port rather than fetching the stream URI
        // itself.
        server.createContext("/7.html", exchange -> {
            statusHits.incrementAndGet();
            try {
                // Returns at once while the latch's count is 0. Only running() installs a latch
                // with a count of 1 to hold the answer.
                release.await();
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
            // The declared length equals the body length, so the status page is sent with a fixed
            // size.
            exchange.sendResponseHeaders(statusCode, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Each request gets its own thread, so a held request does not block later ones. This
        // matters when a rotated screen asks again while the first request is still waiting.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // An asset opens as a part of the app's package: its tags are registered under its start offset there.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @After
    public void stop() {
        // Frees any handler still held by the latch before the server is stopped.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void assetTrackShowsItsTags() throws Exception {
        Activity a = open(Audio444470.class).get();
        // The tag entries are static shadow state, so the second screen's asset can be tagged
        // while the first screen is open.
        tag(asset(a, "Audio444470/playlist_869572_724619_444470/tone_220hz.ogg"), "Low A", "Tone Maker", "Sines", null);
        tag(asset(a, "Audio444471/playlist_869572_724619_444471/tone_440hz.ogg"), "Middle A", "Tone Maker", null, "2024");
        select(a, 0);
        // The progress dialog is showing right after the selection, before the tags are read.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = infoDialog();
        assertEquals("Low A", text(d, R.id.title_text));
        assertEquals("Tone Maker", text(d, R.id.artist_text));
        assertEquals("Sines", text(d, R.id.album_text));
        assertNull(text(d, R.id.year_text));
        // A missing tag hides both the value and its heading.
        assertEquals(View.GONE, d.findViewById(R.id.year_heading).getVisibility());
        assertNull(text(d, R.id.shoutcast_text));
        // The files carry no comment, so the item's description stands in.
        assertEquals("A two-second 220 Hz sine tone", text(d, R.id.description_text));

        a = open(Audio444471.class).get();
        select(a, 0);
        d = infoDialog();
        assertEquals("Middle A", text(d, R.id.title_text));
        assertNull(text(d, R.id.album_text));
        assertEquals("2024", text(d, R.id.year_text));
    }

    @Test
    public void remoteFileShowsTheTagsAtItsUri() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity a = open(screen).get();
            // The title is left untagged, so the "Remote Tone" expected below is the item's own
            // title.
            tag(item(a, 2).uri, null, "Remote Band", "Far Away", "1999");
            select(a, 2);
            Dialog d = infoDialog();
            assertEquals("Remote Tone", text(d, R.id.title_text));
            assertEquals("Remote Band", text(d, R.id.artist_text));
            assertEquals("Far Away", text(d, R.id.album_text));
            assertEquals("1999", text(d, R.id.year_text));
        }
    }

    @Test
    public void liveStreamShowsTheServerStatus() throws Exception {
        // The first six comma-separated fields are, in order: listeners, online flag, peak, max,
        // unique listeners and bitrate. Everything after the sixth comma, commas included, is the
        // song, which is appended to the item title after a blank line.
        statusPage = "12,1,30,500,9,128,Night Jazz, Live";
        Dialog d = streamInfo(open(Audio444470.class).get());
        assertEquals("Test Stream" + NL + NL + "Night Jazz, Live", text(d, R.id.title_text));
        assertEquals("Stream is online" + NL + "Listeners: 12 (9 unique)" + NL + "Peak listeners: 30" + NL
                + "Max listeners: 500" + NL + "Bitrate: 128 kbps", text(d, R.id.shoutcast_text));
        assertEquals("A live stream from the local test server", text(d, R.id.description_text));
        assertNull(text(d, R.id.artist_text));

        // The HTML tags around the fields are stripped. A flag of 0 gives offline, and an empty
        // song leaves the item title alone.
        statusPage = "<html><body>3,0,4,50,2,96,</body></html>";
        d = streamInfo(open(Audio444471.class).get());
        assertEquals("Test Stream", text(d, R.id.title_text));
        assertEquals("Stream is offline" + NL + "Listeners: 3 (2 unique)" + NL + "Peak listeners: 4" + NL
                + "Max listeners: 50" + NL + "Bitrate: 96 kbps", text(d, R.id.shoutcast_text));
        // One request per lookup: two screens, two hits.
        assertEquals(2, statusHits.get());
    }

    @Test
    public void streamInLastBadHtmlIsNotAskedAgain() throws Exception {
        statusPage = "12,1,30,500,9,128,Night Jazz";
        Audio444470 first = open(Audio444470.class).get();
        // With the stream URI stored in lastBadHtml, the screen shows only the item's title and
        // description and sends no request, as the zero hit count shows.
        first.lastBadHtml = stream(first);
        Audio444471 second = open(Audio444471.class).get();
        second.lastBadHtml = stream(second);
        for (Activity a : new Activity[]{first, second}) {
            Dialog d = streamInfo(a);
            assertEquals("Test Stream", text(d, R.id.title_text));
            assertNull(text(d, R.id.shoutcast_text));
            assertEquals("A live stream from the local test server", text(d, R.id.description_text));
        }
        assertEquals(0, statusHits.get());
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() throws Exception {
        statusPage = "12,1,30,500,9,128,Night Jazz";
        for (Class<? extends Activity> screen : SCREENS) {
            Activity a = open(screen).get();
            Dialog progress = running(a);
            // The progress dialog is cancelled while the server still holds the answer, and the
            // answer is then released. That the progress dialog is still the latest dialog shows
            // that no info dialog opened after the answer came.
            progress.cancel();
            release.countDown();
            AppSystem.run(1000);
            assertFalse(progress.isShowing());
            assertTrue(ShadowDialog.getLatestDialog() == progress);
        }
    }

    @Test
    public void failingLookupsShowTheItemsTitleAndDescription() throws Exception {
        statusPage = "Not Found";
        statusCode = 404;
        for (Class<? extends Activity> screen : SCREENS) {
            Activity a = open(screen).get();
            // The status page answers 404 and the retriever throws for row 2's URI, so both
            // lookups fall back to the item's title and description.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item(a, 2).uri), new IllegalArgumentException("unreadable"));
            Dialog d = streamInfo(a);
            assertEquals("Test Stream", text(d, R.id.title_text));
            assertNull(text(d, R.id.shoutcast_text));
            assertEquals("A live stream from the local test server", text(d, R.id.description_text));
            // The stream dialog is cancelled first, so the later infoDialog() wait sees the remote
            // row's dialog.
            d.cancel();
            select(a, 2);
            d = infoDialog();
            assertEquals("Remote Tone", text(d, R.id.title_text));
            assertNull(text(d, R.id.artist_text));
            assertEquals("A tone to download from the local test server", text(d, R.id.description_text));
        }
    }

    @Test
    public void dialogsSurviveRotation() throws Exception {
        statusPage = "12,1,30,500,9,128,Night Jazz";
        for (Class<? extends Activity> screen : SCREENS) {
            ActivityController<? extends Activity> screenController = open(screen);
            Dialog before = running(screenController.get());
            // Rotated during the lookup: the new screen shows the progress dialog and asks again.
            screenController.recreate();
            Dialog progress = ShadowDialog.getLatestDialog();
            // The new screen shows a fresh progress dialog, not the one from before the rotation.
            assertTrue(progress != before && progress instanceof ProgressDialog && progress.isShowing());
            release.countDown();
            Dialog d = infoDialog();
            assertEquals("Test Stream" + NL + NL + "Night Jazz", text(d, R.id.title_text));
            // Whatever status text the lookup produced is saved, to compare it after the second
            // rotation.
            String status = text(d, R.id.shoutcast_text);
            // Rotated with the info dialog open: the same texts come back.
            screenController.recreate();
            d = infoDialog();
            assertEquals("Test Stream" + NL + NL + "Night Jazz", text(d, R.id.title_text));
            assertEquals(status, text(d, R.id.shoutcast_text));
            assertEquals("A live stream from the local test server", text(d, R.id.description_text));
        }
    }

    @Test
    public void assetLookupSurvivesRotationBeforeThePlaylistLoads() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            ActivityController<? extends Activity> screenController = open(screen);
            Activity a = screenController.get();
            // The folder is built from the class name: for Audio444470, substring(5) gives
            // "444470", so the path is Audio444470/playlist_869572_724619_444470. The item's uri
            // is a file name inside that folder.
            String folder = screen.getSimpleName() + "/playlist_869572_724619_" + screen.getSimpleName().substring(5);
            tag(asset(a, folder + "/" + item(a, 0).uri), "Tagged", null, null, null);
            select(a, 0);
            screenController.recreate(); // the answer is still queued; the new screen's playlist comes later
            assertEquals("Tagged", text(infoDialog(), R.id.title_text));
        }
    }

    @SuppressWarnings("unchecked")
    static final Class<? extends Activity>[] SCREENS = new Class[]{Audio444470.class, Audio444471.class, Audio444476.class};

    /**
     * Unlike ScreensTest.open, this waits only for four rows and does not check the refresh item.
     */
    static <T extends Activity> ActivityController<T> open(Class<T> screen) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        assertTrue(AppSystem.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4, 10000));
        return controller;
    }

    /** Picks "Track info" from the context menu the screen builds for the row. */
    static void select(Activity a, int position) {
        select(a, position, R.string.audio_context_menu_track_info);
    }

    static void select(Activity a, int position, int title) {
        // Fails unless the screen reports that it handled the item.
        assertTrue(a.onContextItemSelected(entry(a, position, title)));
    }

    /** The entry of the context menu the screen builds for the row, null when it has none. */
    static MenuItem entry(Activity a, int position, int title) {
        // The menu is built directly through the screen's PlaylistAdapter.ContextMenuListener, so
        // no long click or dialog is needed. Titles are compared with contentEquals because menu
        // titles are CharSequences.
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        ((PlaylistAdapter.ContextMenuListener) a).onCreateTrackContextMenu(menu, position);
        for (int i = 0; i < menu.size(); i++) {
            if (a.getString(title).contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    static AudioItem item(Activity a, int position) {
        return ((PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    /** Points the screen's live stream row at this test's server. */
    private String stream(Activity a) {
        // Returns the new URI as well, so a test can store it in lastBadHtml.
        return item(a, 3).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    /** Starts the stream row's lookup and returns the progress dialog while the server holds the answer. */
    private Dialog running(Activity a) throws Exception {
        // The new latch must be in place before the selection, so the handler blocks. The hit
        // count taken now is then used to detect the moment the request arrives and is being held.
        release = new CountDownLatch(1);
        int hits = statusHits.get();
        stream(a);
        select(a, 3);
        assertTrue(AppSystem.runUntil(() -> statusHits.get() > hits, 10000));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return progress;
    }

    private Dialog streamInfo(Activity a) throws Exception {
        stream(a);
        select(a, 3);
        return infoDialog();
    }

    private static Dialog infoDialog() throws Exception {
        // A showing dialog that has title_text is the info dialog. This is what tells it apart
        // from the progress dialog.
        assertTrue(AppSystem.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null, 10000));
        return ShadowDialog.getLatestDialog();
    }

    /** The text of a dialog section, null when the section is hidden. */
    private static String text(Dialog d, int id) {
        TextView view = d.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static String asset(Activity a, String path) throws Exception {
        // Builds the same "asset@" + offset key that the descriptor transform in serve() gives the
        // screen, so tags registered here are found when the screen opens the asset.
        try (AssetFileDescriptor file = a.getAssets().openFd(path)) {
            return "asset@" + file.getStartOffset();
        }
    }

    private static void tag(String source, String title, String artist, String album, String year) {
        String[] values = {title, artist, album, year};
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        for (int i = 0; i < keys.length; i++) {
            // A null value registers nothing, so that tag stays missing for this source.
            if (values[i] != null) {
                ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(source), keys[i], values[i]);
            }
        }
    }
}
