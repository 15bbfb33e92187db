/*
 * Drives the three screens' playlist managers as services through explicit intents and checks the
 * local broadcasts they answer with. A receiver registered before each test records every
 * broadcast as "NAME:STATUS" in got, and send starts one intent and returns only the entries added
 * after it, so each assertion sees just that job's answers. Tests fill a manager's current
 * playlist through the static setCurrentPlaylist before EXPAND or SAVE and read it back through
 * getCurrentPlaylist afterwards. Saved files are read back with Playlist.PlaylistLoader and
 * compared with what the manager holds, and the last test runs a real screen to see the same
 * sequence end in listed rows.
 */
package com.allarel.tahsin.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist managers' jobs, through the intents the screens send them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Common prefix of the screens' class names, actions and extras; each manager's own names
     * insert a screen name after it.
     */
    private static final String PKG = "com.allarel.tahsin.audio.";
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    /**
     * One day in milliseconds, 86,400,000; every LOAD carries it as the maximum file age, and the
     * stale case backdates the file by two of these.
     */
    private static final long DAY = 24L * 3600L * 1000L;

    private Application app;
    /**
     * Every broadcast received so far, in arrival order; send and cancelWhileRunning slice it from
     * the size it had when their intent went out.
     */
    private final List<String> got = new ArrayList<>();

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Each screen has its own manager and its own broadcast names, so the one filter lists all
        // fifteen actions and a single receiver serves every test.
        for (String screen : new String[] {"Audio444470", "Audio444471", "Audio444476"}) {
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(PKG + screen + ".PlaylistManager.broadcast." + b);
            }
        }
        // An intent that carries a category matches only a filter that lists it, so this lets
        // broadcasts tagged with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Keeps only the part after the last dot plus the status extra, so
                // "...Audio444471.PlaylistManager.broadcast.PLAYLIST_LOADED" with no status
                // becomes "PLAYLIST_LOADED:null", since a missing extra is null and string
                // concatenation prints it as "null".
                got.add(action.substring(action.lastIndexOf('.') + 1) + ":" + intent.getStringExtra(EXTRA + "STATUS"));
            }
        }, filter);
    }

    /**
     * Builds a job for one screen's manager, for example LOAD on Audio444476 goes to class
     * "...audio.Audio444476_PlaylistManager" with the action
     * "...audio.Audio444476.PlaylistManager.action.LOAD".
     */
    private Intent intent(String screen, String action, String file) {
        Intent intent = new Intent(PKG + screen + ".PlaylistManager.action." + action);
        // Setting the class name makes the intent explicit, so startService reaches exactly this
        // screen's manager.
        intent.setClassName(app, PKG + screen + "_PlaylistManager");
        intent.putExtra(EXTRA + "FILENAME", file);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY);
        return intent;
    }

    /** EXPAND as a screen sends it: its four arrays, saving after expanding. */
    private Intent expand(String screen, String file) {
        Intent intent = intent(screen, "EXPAND", file);
        for (String extra : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // Maps each extra to the screen's array resource, for example FILES gives
            // "Audio444476_track_files" and TRACK_TYPES lowercases to "track_types", loses
            // "track_" and also gives "Audio444476_track_types".
            String name = screen + "_track_" + extra.toLowerCase().replace("track_", "");
            // getIdentifier returns 0 when no such array exists, so a misnamed resource reaches
            // the manager as id 0 rather than failing here.
            intent.putExtra(EXTRA + extra + "_RES_ID", app.getResources().getIdentifier(name, "array", app.getPackageName()));
        }
        return intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * A playlist holding only its id, the state a screen has before EXPAND fills in the tracks;
     * "Audio444476" gives the id "Audio444476/playlist_869572_724619_444476", because substring(5)
     * drops "Audio".
     */
    private static Playlist partial(String screen) {
        Playlist.Builder b = new Playlist.Builder(RuntimeEnvironment.getApplication());
        b.playlistId = screen + "/playlist_869572_724619_" + screen.substring(5);
        return b.build();
    }

    /** Starts the intent and returns the next count broadcasts, as "NAME:STATUS". */
    private List<String> send(Intent intent, int count) throws Exception {
        // Remembered before starting the service so that earlier broadcasts never count towards
        // this job's answers.
        int start = got.size();
        app.startService(intent);
        // The manager answers asynchronously, so this waits, with a timeout of 10000, until at
        // least count new broadcasts are recorded.
        AppSystem.runUntil(() -> got.size() >= start + count, 10000);
        // Running a little longer lets any extra broadcast arrive, so an unexpected additional
        // answer shows up in the returned list and fails the equality checks.
        AppSystem.run(100);
        return got.subList(start, got.size());
    }

    private Playlist read(String file) throws Exception {
        // Loads the file and then parses it into a Playlist, the same two steps a manager's LOAD
        // goes through, so tests can compare the file on disk with the manager's playlist.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, file);
        return loader.readPlaylist(app);
    }

    @Test
    public void firstOpenFindsNoFileThenExpandsAndSaves() throws Exception {
        String file = "Audio444476_playlist.json";
        // No file has been written yet in this test, so LOAD answers with exactly one NOT_LOADED
        // broadcast carrying NOT_FOUND.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), send(intent("Audio444476", "LOAD", file), 1));
        Audio444476_PlaylistManager.setCurrentPlaylist(partial("Audio444476"));
        // With SAVE_AFTER_EXPANDING set, one EXPAND produces two broadcasts in this order:
        // EXPANDED and then SAVED.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED:null", "PLAYLIST_SAVED:null"), send(expand("Audio444476", file), 2));
        Playlist expanded = Audio444476_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio444476/playlist_869572_724619_444476", expanded.id);
        // The track count comes from the titles array, so adding rows to the screen's resources
        // keeps this check valid.
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.Audio444476_track_titles)).size(), expanded.size());
        assertEquals(app.getResources().getStringArray(R.array.Audio444476_track_titles)[1], expanded.get(1).title);
        // The saved file must read back equal to the expanded playlist, which proves the save
        // followed the expansion and not the partial playlist.
        assertTrue(read(file).isIdenticalTo(expanded));
    }

    @Test
    public void savedFileLoadsFreshWithinADayAndStaleLater() throws Exception {
        String file = "Audio444471_playlist.json";
        Playlist p = partial("Audio444471");
        Audio444471_PlaylistManager.setCurrentPlaylist(p);
        send(expand("Audio444471", file), 2);
        // Fetched again because EXPAND leaves a playlist in the manager that may differ from p;
        // the changes below must go onto what the manager holds for SAVE to write them.
        p = Audio444471_PlaylistManager.getCurrentPlaylist();
        p.setCurrentIndex(2);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        assertEquals(Arrays.asList("PLAYLIST_SAVED:null"), send(intent("Audio444471", "SAVE", file), 1));

        // Clearing the manager's playlist means a successful LOAD must have built a new one from
        // the file, which assertNotSame then confirms.
        Audio444471_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED:null"), send(intent("Audio444471", "LOAD", file), 1));
        Playlist loaded = Audio444471_PlaylistManager.getCurrentPlaylist();
        assertNotSame(p, loaded);
        assertTrue(loaded.isIdenticalTo(p));
        assertEquals(p.get(3).title, loaded.get(3).title);
        assertEquals(p.get(3).source, loaded.get(3).source);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, loaded.playlistMode);
        assertEquals(p.folder, loaded.folder);

        // Backdating the file to two days makes it older than the one-day MAX_AGE_MILLISECS, so
        // the same LOAD now reports STALE; setLastModified returns false when it fails, which the
        // assertTrue catches.
        assertTrue(app.getFileStreamPath(file).setLastModified(System.currentTimeMillis() - 2 * DAY));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), send(intent("Audio444471", "LOAD", file), 1));
    }

    /**
     * Holds the manager's status preferences while the job and a CANCEL are started, so the job's
     * worker waits inside the job (at its first status) when the CANCEL lands.
     */
    private List<String> cancelWhileRunning(Intent job, String screen) throws Exception {
        // The manager's status preferences are named after the screen, for example
        // "...audio.Audio444470.PlaylistManager", and opened in private mode 0.
        SharedPreferences prefs = app.getSharedPreferences(PKG + screen + ".PlaylistManager", 0);
        // getAll waits for the preferences to finish loading, so the lock taken below blocks only
        // the job's own status write and not the load itself.
        prefs.getAll();
        // mLock is the private monitor of the platform's preferences implementation; reflection
        // reaches it so the test can hold the job's worker still.
        Field lock = prefs.getClass().getDeclaredField("mLock");
        lock.setAccessible(true);
        int start = got.size();
        synchronized (lock.get(prefs)) {
            app.startService(job);
            app.startService(intent(screen, "CANCEL", null));
            // One step inside the lock lets both start requests be handled while the job's worker
            // stays blocked at its first status, so the CANCEL is certain to land mid-job.
            AppSystem.step();
        }
        // Waits only for the first new broadcast, then lets the rest arrive so a job that finished
        // despite the CANCEL would show a second entry.
        AppSystem.runUntil(() -> got.size() > start, 10000);
        AppSystem.run(100);
        return got.subList(start, got.size());
    }

    @Test
    public void cancelStopsARunningLoadOrExpand() throws Exception {
        String file = "Audio444470_playlist.json";
        Audio444470_PlaylistManager.setCurrentPlaylist(partial("Audio444470"));
        // A saved file must exist first, otherwise LOAD would end at once with NOT_FOUND instead
        // of being caught mid-load.
        send(intent("Audio444470", "SAVE", file), 1);
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), cancelWhileRunning(intent("Audio444470", "LOAD", file), "Audio444470"));

        Audio444476_PlaylistManager.setCurrentPlaylist(partial("Audio444476"));
        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"),
                cancelWhileRunning(expand("Audio444476", "Audio444476_playlist.json"), "Audio444476"));
        // EXPAND was sent with SAVE_AFTER_EXPANDING, so the missing file shows the cancel also
        // stopped the save that would follow.
        assertFalse(app.getFileStreamPath("Audio444476_playlist.json").exists());
    }

    @Test
    public void expandHandsTheFullPlaylistToThePlayer() throws Exception {
        // Starts the player service first so AppSystem.service can return its running instance.
        app.startService(new Intent("com.allarel.tahsin.audio.audio.action.START", null, app, AudioService.class));
        AppSystem.step();
        AudioService player = (AudioService) AppSystem.service(new ComponentName(app, AudioService.class));
        for (String screen : new String[] {"Audio444470", "Audio444471", "Audio444476"}) {
            Playlist p = partial(screen);
            // The player and the manager share one partial playlist, so the size check shows the
            // player ends up with the expanded one.
            player.setPlaylist(p);
            // Each screen's manager is its own class, so the static setCurrentPlaylist is reached
            // by reflection from the screen name.
            Class.forName(PKG + screen + "_PlaylistManager").getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, p);
            send(expand(screen, screen + "_playlist.json"), 2);
            // Four is the track count of every screen's arrays; the screen name is the assertion
            // message so a failure tells which manager missed.
            assertEquals(screen, 4, player.getPlaylist().size());
        }
    }

    @Test
    public void errorPaths() throws Exception {
        // An empty file name fails as ERROR_LOADING rather than NOT_FOUND.
        assertEquals(Arrays.asList("ERROR:ERROR_LOADING"), send(intent("Audio444470", "LOAD", ""), 1));
        Audio444470_PlaylistManager.setCurrentPlaylist(partial("Audio444470"));
        assertEquals(Arrays.asList("ERROR:ERROR_SAVING"), send(intent("Audio444470", "SAVE", ""), 1));
        Audio444470_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist EXPAND fails before expanding, so only one broadcast comes and
        // nothing is saved despite SAVE_AFTER_EXPANDING.
        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), send(expand("Audio444470", "Audio444470_playlist.json"), 1));
        assertNull(Audio444470_PlaylistManager.getCurrentPlaylist());
    }

    /**
     * Gathers the text of every TextView under view, depth first; putting the instanceof check in
     * the loop condition makes a plain view loop zero times.
     */
    private static void texts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(String.valueOf(((TextView) view).getText()));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /**
     * Reports whether the screen's recycler shows a row with this title.
     */
    private static boolean lists(Activity activity, String title) {
        View root = activity.getWindow().getDecorView();
        // Measuring and laying out the whole window at 480 by 1600 makes the recycler create and
        // bind its rows, which the text search needs.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        List<String> out = new ArrayList<>();
        texts(root.findViewById(R.id.recycler), out);
        return out.contains(title);
    }

    @Test
    public void screenListsItsPlaylistFromArraysThenFromSavedFile() throws Exception {
        String last = app.getResources().getStringArray(R.array.Audio444470_track_titles)[3];
        ActivityController<Audio444470> first = Robolectric.buildActivity(Audio444470.class).setup();
        // The first launch has no saved file, so the screen must expand from its arrays, list the
        // last track and save.
        assertTrue(AppSystem.runUntil(() -> lists(first.get(), last) && got.contains("PLAYLIST_SAVED:null"), 20000));
        // got was empty before this launch, so its first two entries are the screen's own LOAD and
        // EXPAND answers.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED:null"), got.subList(0, 2));
        File saved = app.getFileStreamPath("Audio444470_playlist.json");
        assertEquals(4, read(saved.getName()).size());
        first.pause().stop().destroy();
        // Running a little after destroy lets any pending work of the first screen finish before
        // the second launch is counted.
        AppSystem.run(300);

        // Only broadcasts after this point belong to the second launch.
        int start = got.size();
        Audio444470 second = Robolectric.buildActivity(Audio444470.class).setup().get();
        assertTrue(AppSystem.runUntil(() -> got.subList(start, got.size()).contains("PLAYLIST_LOADED:null"), 20000));
        assertTrue(AppSystem.runUntil(() -> lists(second, last), 10000));
        // Loading the saved file must be enough: the second screen lists the tracks without
        // expanding again.
        assertFalse(got.subList(start, got.size()).contains("PLAYLIST_EXPANDED:null"));
    }
}
