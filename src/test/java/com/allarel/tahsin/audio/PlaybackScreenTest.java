/*
 * Tests playback driven from the screens: row taps, buttons, the seek bar and menu items go to
 * AudioService, and the screens follow its state. setUp records every STATE_CHANGED or ERROR local
 * broadcast as one string, either the state or else the error message, in events. Tests read that
 * list and clear it between steps. Every media source reports 10 seconds with no preparation
 * delay, so idling the main looper for 10 seconds finishes a track. open waits until the list
 * shows four rows and its first row is laid out, and only then does a test tap.
 */
package com.allarel.tahsin.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Issue 4's jobs run from the screens: taps and menu items, with the screen following the service. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackScreenTest {
    /**
     * States and error messages in arrival order. playing() clears it, so each later check sees
     * only what came after.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // A 10000 ms duration with no preparation delay for every data source.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        IntentFilter f = new IntentFilter("com.allarel.tahsin.audio.broadcast.STATE_CHANGED");
        f.addAction("com.allarel.tahsin.audio.broadcast.ERROR");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra("com.allarel.tahsin.audio.extra.STATE");
                // A broadcast with no state adds its error message instead, so states and errors
                // share one list.
                events.add(state != null ? state : intent.getStringExtra("com.allarel.tahsin.audio.extra.ERROR_MESSAGE"));
            }
        }, f);
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) throws Exception {
        return open(Robolectric.buildActivity(type, intent));
    }

    private static <T extends Activity> T open(ActivityController<T> controller) throws Exception {
        T activity = controller.setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Waits up to 10 seconds for an adapter holding exactly four items and a laid-out first
        // row.
        assertTrue(AppSystem.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4
                && list.findViewHolderForAdapterPosition(0) != null, 10000));
        return activity;
    }

    private static AudioService service() throws Exception {
        return (AudioService) AppSystem.service(new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class));
    }

    private static void tapRow(Activity activity, int row) throws Exception {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Scrolls first so the row's view holder exists. findViewHolderForAdapterPosition returns
        // null for rows that are not laid out.
        list.scrollToPosition(row);
        AppSystem.step();
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        AppSystem.step();
    }

    private static void tap(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        AppSystem.step();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void playing() throws Exception {
        // Waits up to 5 seconds for "Playing", then clears events so the next assertion sees only
        // new states.
        assertTrue(AppSystem.runUntil(() -> events.contains("Playing"), 5000));
        events.clear();
    }

    private static String playingTitle() throws Exception {
        return service().getCurrentItem().title;
    }

    @Test
    public void tapOnRowPlaysItAndScreenFollows() throws Exception {
        // Row 1 plays "330 Hz Tone", and the events are exactly Preparing then Playing. The total
        // time reads 0:10 from the 10000 ms duration, and the seek bar spans 10000. Pause is shown
        // instead of play, and the foreground notification carries the title.
        Audio444470 activity = open(Audio444470.class, null);
        tapRow(activity, 1);
        assertTrue(AppSystem.runUntil(() -> events.contains("Playing"), 5000));
        assertEquals(Arrays.asList("Preparing", "Playing"), events);
        assertEquals("330 Hz Tone", text(activity, R.id.track_title));
        assertEquals("0:10", text(activity, R.id.time_total));
        SeekBar bar = activity.findViewById(R.id.seekbar);
        assertTrue(bar.isEnabled());
        assertEquals(10000, bar.getMax());
        assertTrue(shown(activity, R.id.pause));
        assertFalse(shown(activity, R.id.play));
        Notification n = shadowOf(service()).getLastForegroundNotification();
        assertEquals("330 Hz Tone", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // After 3500 ms of looper time the current time reads 0:03, so part seconds are dropped,
        // while progress is at least 3000.
        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
        assertEquals("0:03", text(activity, R.id.time_current));
        assertTrue(bar.getProgress() >= 3000);
    }

    @Test
    public void seekPauseResumeAndStop() throws Exception {
        Audio444470 activity = open(Audio444470.class, null);
        tapRow(activity, 0);
        playing();
        SeekBar bar = activity.findViewById(R.id.seekbar);
        long t = android.os.SystemClock.uptimeMillis();
        // A down and an up at 60% of the bar's width, halfway down its height, make a seek. The
        // test only requires progress above 4000 and the service within 100 ms of it.
        float x = bar.getWidth() * 0.6f, y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        AppSystem.step();
        assertTrue(bar.getProgress() > 4000);
        assertEquals(bar.getProgress(), service().getPosition(), 100);
        assertEquals(TimeFormat.format(bar.getProgress()), text(activity, R.id.time_current));

        // Pause gives exactly one Paused state and swaps the buttons. The position is then
        // recorded so the test can show that resuming starts from it.
        tap(activity, R.id.pause);
        assertEquals(Arrays.asList("Paused"), events);
        assertTrue(shown(activity, R.id.play));
        assertFalse(shown(activity, R.id.pause));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertFalse(shown(activity, R.id.time_current)); // the time blinks while paused
        int position = service().getPosition();

        events.clear();
        tap(activity, R.id.play); // resumes where it paused, with no new prepare
        assertEquals(Arrays.asList("Playing"), events);
        assertEquals(position, service().getPosition(), 100);
        assertTrue(shown(activity, R.id.time_current));

        events.clear();
        // Stop from the options menu gives exactly Stopped, clears the title, shows play and takes
        // the service out of the foreground.
        shadowOf(activity).clickMenuItem(R.id.stop);
        AppSystem.step();
        assertEquals(Arrays.asList("Stopped"), events);
        assertEquals("", text(activity, R.id.track_title));
        assertTrue(shown(activity, R.id.play));
        assertTrue(shadowOf(service()).isForegroundStopped());

        tapRow(activity, 1);
        playing();
        View stop = new View(activity); // the layout has no stop button; its click handler is reached by id
        stop.setId(R.id.stop);
        activity.onClick(stop);
        AppSystem.step();
        assertEquals(Arrays.asList("Stopped"), events);
        assertFalse(service().isPlaying());
    }

    @Test
    public void prevAndNextPlayThroughServiceOrOnlyMoveSelection() throws Exception {
        ActivityController<Audio444471> other = Robolectric.buildActivity(Audio444471.class);
        // On the screen whose playlist the service plays, next and prev restart playback on the
        // neighbouring track. Row 0 is the 440 Hz tone and next gives the 550 Hz tone.
        Audio444471 middle = open(other);
        tapRow(middle, 0);
        playing();
        tap(middle, R.id.next);
        playing();
        assertEquals("550 Hz Tone", playingTitle());
        assertEquals("550 Hz Tone", text(middle, R.id.track_title));
        tap(middle, R.id.prev);
        playing();
        assertEquals("440 Hz Tone", playingTitle());
        // Pausing and stopping the first screen leaves the service playing 440 Hz for the rest of
        // the test.
        other.pause().stop();

        // Another screen, whose playlist the service does not play: only the selection moves.
        Audio444470 low = open(Audio444470.class, null);
        RecyclerView list = low.findViewById(R.id.recycler);
        // On this screen next and prev only move the activated row. After next activates row 1,
        // two prevs land on row 3, so the selection wraps from row 0 to the last of the four rows.
        tap(low, R.id.next);
        assertTrue(list.findViewHolderForAdapterPosition(1).itemView.isActivated());
        tap(low, R.id.prev);
        tap(low, R.id.prev);
        list.scrollToPosition(3);
        AppSystem.step();
        assertTrue(list.findViewHolderForAdapterPosition(3).itemView.isActivated());
        // The service still plays 440 Hz and no state broadcast arrived, so these taps never
        // reached it.
        assertEquals("440 Hz Tone", playingTitle());
        assertTrue(service().isPlaying());
        assertTrue(events.isEmpty());
    }

    @Test
    public void finishedTrackAdvancesAndLastOneStops() throws Exception {
        Audio444470 activity = open(Audio444470.class, null);
        tap(activity, R.id.indicator_shuffle); // the service then advances in the order the list shows
        PlaylistAdapter rows = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        String second = ((AudioItem) rows.getItem(1)).title;
        tapRow(activity, 0);
        playing();
        // Ten seconds of looper time reaches the end of the 10000 ms track. The service then plays
        // the row below it, which the shuffle tap made match the list's order.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        playing();
        assertEquals(second, playingTitle());
        assertEquals(second, text(activity, R.id.track_title));

        // Row 3 is the last of four, so when it ends playback stops instead of moving on, and the
        // screen clears its title.
        tapRow(activity, 3);
        playing();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        AppSystem.step();
        assertEquals(Arrays.asList("Stopped"), events);
        assertEquals("", text(activity, R.id.track_title));
        assertTrue(shown(activity, R.id.play));
        assertTrue(shadowOf(service()).isForegroundStopped());
    }

    @Test
    public void unplayableTrackShowsErrorAsTitle() throws Exception {
        // Makes the remote track's data source throw, so preparing it fails. The screen then shows
        // the error message as its title and never reaches Playing.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8765/files/remote_tone_444470.ogg"),
                new IOException("unreachable"));
        Audio444470 activity = open(Audio444470.class, null);
        tapRow(activity, 2);
        assertTrue(AppSystem.runUntil(() -> events.contains("Unable to play Remote Tone"), 5000));
        assertFalse(events.contains("Playing"));
        assertEquals("Unable to play Remote Tone", text(activity, R.id.track_title));
        assertTrue(shown(activity, R.id.play));
    }

    @Test
    public void screenStoppedBeforeThePlayerAnswersReleasesItsBinding() throws Exception {
        // For each screen in TrackInfoTest.SCREENS, stopping right after create and start, with no
        // step for the bindings to answer, must still unbind both the player connection and the
        // cache connection. Audio444470 names its player connection field differently from the
        // other screens.
        for (Class<? extends Activity> screen : TrackInfoTest.SCREENS) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).create().start();
            ServiceConnection connection = ReflectionHelpers.getField(controller.get(),
                    screen == Audio444470.class ? "audioConnection" : "playerConnection");
            controller.stop();
            List<ServiceConnection> unbound = shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections();
            assertTrue(screen.getSimpleName(), unbound.contains(connection));
            assertTrue(screen.getSimpleName(), unbound.contains(ReflectionHelpers.getField(controller.get(), "cacheConnection")));
        }
    }

    @Test
    public void launchIntentAutoPlaysTrackOnceBound() throws Exception {
        // "AutoPlayTrack" set to 1 in the launch intent plays row 1 once the service is bound,
        // with no tap.
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), Audio444470.class).putExtra("AutoPlayTrack", 1);
        Audio444470 activity = open(Audio444470.class, launch);
        assertTrue(AppSystem.runUntil(() -> events.contains("Playing"), 5000));
        assertEquals("330 Hz Tone", playingTitle());
        assertEquals("330 Hz Tone", text(activity, R.id.track_title));
    }
}
