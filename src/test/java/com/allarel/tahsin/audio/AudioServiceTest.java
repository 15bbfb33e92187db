/*
 * Drives AudioService only through start intents and its static entry points, as the screens and
 * the playlist managers do. It checks both the service's state and the broadcasts it sends. setUp
 * records, in arrival order, each STATE_CHANGED state or ERROR message into events, and makes
 * every media source 10 seconds long. send starts the service with a track index and returns the
 * live instance through AppSystem, so later calls work on the same object. finish runs the looper
 * past the end of the track.
 */
package com.allarel.tahsin.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** AudioService's rules, driven by the intents the screens and the cache send. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the extra keys the service reads; the action strings are spelled out in full.
     */
    private static final String EXTRA = "com.allarel.tahsin.audio.extra.";
    private static final String LOW = "Audio444470/playlist_869572_724619_444470";
    /**
     * Robolectric gives each test a new application, so the receiver registered in setUp belongs
     * to this test only.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // Every data source prepares with a 10000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        IntentFilter f = new IntentFilter("com.allarel.tahsin.audio.broadcast.STATE_CHANGED");
        f.addAction("com.allarel.tahsin.audio.broadcast.ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(EXTRA + "STATE");
                // A state broadcast carries STATE and an error carries ERROR_MESSAGE, so one list
                // holds both kinds in order.
                events.add(state != null ? state : intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            }
        }, f);
    }

    private Playlist lowTones() {
        // Built new on each call, so two calls give distinct Playlist objects; the assertSame
        // checks depend on this.
        return new Playlist.Builder(LOW, "Low Tones").withTracks(app, R.array.Audio444470_track_files,
                R.array.Audio444470_track_titles, R.array.Audio444470_track_descriptions, R.array.Audio444470_track_types).build();
    }

    private AudioService send(String action, int index) throws Exception {
        app.startService(new Intent(action, null, app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", index));
        return service();
    }

    private AudioService service() throws Exception {
        // Stepping first makes the start just queued reach onStartCommand before the instance is
        // returned.
        AppSystem.step();
        return (AudioService) AppSystem.service(new ComponentName(app, AudioService.class));
    }

    private void playing(AudioService s) throws Exception {
        // Waits up to 5 s of real time, stepping the looper, for playback to begin.
        assertTrue(AppSystem.runUntil(s::isPlaying, 5000));
    }

    private static void finish() throws Exception {
        // Advancing the clock 10 s, the full duration the shadow player was given, lets the track
        // complete; step then delivers any starts that the completion caused.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        AppSystem.step();
    }

    @Test
    public void playForPlaylistNotHeldLoadsItThenPlaysTrackIndex() throws Exception {
        // The playlist is saved to the file the load intent names; the service holds no playlist
        // yet, so it can play track 1 only after loading through that PendingIntent.
        new Playlist.PlaylistLoader(lowTones()).save(app, "Audio444470_playlist.json");
        Intent load = Audio444470_PlaylistManager.createLoadIntent(app, "Audio444470_playlist.json");
        app.startService(new Intent(AudioService.getPlayAction(), null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYLIST_ID", LOW)
                .putExtra(EXTRA + "TITLE", "330 Hz Tone")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, load, 0)));
        AudioService s = service();
        playing(s);
        assertEquals(LOW, s.getPlaylist().id);
        assertEquals(1, s.getPlaylist().getCurrentIndex());
        assertEquals("330 Hz Tone", s.getCurrentItem().title);
    }

    @Test
    public void finishedTrackFollowsRepeatMode() throws Exception {
        // START brings the service up with no playlist, so its instance can be handed one
        // directly.
        AudioService s = send("com.allarel.tahsin.audio.audio.action.START", 0);
        Playlist p = lowTones();
        s.setPlaylist(p);
        s.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(AudioService.getPlayAction(), 1);
        playing(s);
        events.clear();
        // In ONE_TRACK mode the end of track 1 starts it again: the events show a new prepare and
        // play, and the title stays the same.
        finish();
        assertEquals(Arrays.asList("Preparing", "Playing"), events);
        assertEquals("330 Hz Tone", s.getCurrentItem().title);

        s.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, the end of track 3 wraps to index 0, which shows 3 is the last index;
        // track 3 streams and track 0 does not.
        send(AudioService.getPlayAction(), 3);
        playing(s);
        assertTrue(s.isStreaming());
        finish();
        assertTrue(s.isPlaying());
        assertEquals(0, p.getCurrentIndex());
        assertEquals("220 Hz Tone", s.getCurrentItem().title);
        assertFalse(s.isStreaming());
    }

    @Test
    public void tracksThatFailStopAndReportTheirTitle() throws Exception {
        AudioService s = send(AudioService.getNextAction(), 0); // nothing held: PREV, NEXT, PAUSE are ignored
        send(AudioService.getPauseAction(), 0);
        // PAUSE with nothing playing leaves the state at Stopped.
        assertEquals(AudioService.PlaybackState.Stopped, s.getPlaybackState());

        // One asset track whose file does not exist.
        s.setPlaylist(new Playlist.Builder(LOW, "Low Tones").addTracks(new String[] {"missing.ogg"},
                new String[] {"Gone"}, new String[] {""}, new String[] {"asset"}).build());
        events.clear();
        send(AudioService.getPlayAction(), 0);
        // Preparing comes first; then the failure stops playback and the error names the track's
        // title.
        assertEquals(Arrays.asList("Preparing", "Stopped", "Unable to play Gone"), events);

        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 0);
            // At 2 s into playback the shadow raises an error with codes 1 and -1004.
            info.scheduleErrorAtOffset(2000, 1, -1004);
            return info;
        });
        s.setPlaylist(lowTones());
        send(AudioService.getPlayAction(), 0);
        playing(s);
        events.clear();
        // Advancing 3 s passes the 2 s error point.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        AppSystem.step();
        assertEquals(Arrays.asList("Stopped", "Unable to play 220 Hz Tone"), events);
        assertTrue(shadowOf(s).isForegroundStopped());
        // After the failure, position and duration both read -1.
        assertEquals(-1, s.getPosition());
        assertEquals(-1, s.getDuration());
    }

    @Test
    public void expandedPlaylistReplacesHeldOneKeepingTheTrack() throws Exception {
        AudioService s = send("com.allarel.tahsin.audio.audio.action.START", 0);
        Playlist held = lowTones();
        s.setPlaylist(held);
        send(AudioService.getPlayAction(), 1);
        playing(s);
        Playlist other = new Playlist.Builder("Audio444471/playlist_869572_724619_444471", "Middle").build();
        // Neither call replaces the held playlist: other has a different id, and the loaded copy
        // arrives when no play is waiting for it.
        AudioService.onPlaylistExpanded(other);
        AudioService.onPlaylistLoaded(lowTones()); // no play waits for it
        AppSystem.step();
        assertSame(held, s.getPlaylist());

        // new.ogg is inserted before 330 Hz Tone, moving it from index 1 to 2; the current index
        // has to follow it there.
        Playlist expanded = new Playlist.Builder(LOW, "Low Tones").addTracks(new String[] {"tone_220hz.ogg", "new.ogg", "tone_330hz.ogg"},
                new String[] {"220 Hz Tone", "New", "330 Hz Tone"}, new String[3], new String[] {"asset", "asset", "asset"}).build();
        // Called from another thread and joined; step then gives any work posted to the main
        // thread a chance to run before the checks.
        Thread worker = new Thread(() -> AudioService.onPlaylistExpanded(expanded)); // managers call from their threads
        worker.start();
        worker.join();
        AppSystem.step();
        assertSame(expanded, s.getPlaylist());
        assertEquals(2, expanded.getCurrentIndex());
        // The playback state is carried over to the new playlist object.
        assertEquals(AudioService.PlaybackState.Playing, expanded.playbackState);
        // NEXT from index 2, the last of three tracks, goes to index 0.
        send(AudioService.getNextAction(), 0);
        assertEquals(0, expanded.getCurrentIndex());
    }
}
