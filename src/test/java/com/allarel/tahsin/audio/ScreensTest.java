/*
 * Runs each of the three audio screens, once per parameter row, through the launcher, the toolbar,
 * the options menu, the playback controls and a row's context menu. Every test first waits,
 * through open or loaded, until the screen's playlist shows its four rows, because most steps read
 * or click those rows. The helper row lays out the window so that the RecyclerView creates its
 * view holders. The helper shared reads the ACTION_SEND intent that a share starts. The
 * AudioService instance is shared by the screens, so the modes set on one screen are still there
 * when the next screen opens.
 */
package com.allarel.tahsin.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issues 5 and 9: each of the three screens, opened from the launcher and used through its views and menus. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The runner names each test by its first value, the screen's simple class name. The values of
     * each row must match the constructor's parameters in order: name, position in the launcher
     * list, activity class, title string, track title array and track file array.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(
                new Object[]{Audio444470.class.getSimpleName(), 0, Audio444470.class, R.string.Audio444470_activity_title,
                        R.array.Audio444470_track_titles, R.array.Audio444470_track_files},
                new Object[]{Audio444471.class.getSimpleName(), 1, Audio444471.class, R.string.Audio444471_activity_title,
                        R.array.Audio444471_track_titles, R.array.Audio444471_track_files},
                new Object[]{Audio444476.class.getSimpleName(), 2, Audio444476.class, R.string.Audio444476_activity_title,
                        R.array.Audio444476_track_titles, R.array.Audio444476_track_files});
    }

    /**
     * The index of this screen in the launcher's list, used both to read the entry's title and to
     * click that entry.
     */
    private final int position;
    private final Class<? extends Activity> screen;
    private final int titleRes;
    private final int titlesRes;
    private final int filesRes;
    /**
     * Set again before each test in setUp, so it is never read while still null.
     */
    private Context app;

    public ScreensTest(String name, int position, Class<? extends Activity> screen, int titleRes, int titlesRes, int filesRes) {
        this.position = position;
        this.screen = screen;
        this.titleRes = titleRes;
        this.titlesRes = titlesRes;
        this.filesRes = filesRes;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every data source reports 10000 ms of duration and a 10 ms preparation delay, so the
        // shadow player can prepare whatever file a row names and playback can start.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 10));
    }

    private ActivityController<? extends Activity> open(Intent intent) throws Exception {
        // A null intent, as most tests pass, builds the screen with no intent. setup() carries the
        // activity through create, start, resume and visible before the load wait.
        return loaded(Robolectric.buildActivity(screen, intent).setup());
    }

    /**
     * The wait ends once the adapter is set, it holds four items and the refresh item's action
     * view has collapsed, which marks a finished load. It fails the test if that has not happened
     * within the 10000 given to runUntil.
     */
    private static ActivityController<? extends Activity> loaded(ActivityController<? extends Activity> c) throws Exception {
        RecyclerView list = c.get().findViewById(R.id.recycler);
        MenuItem refresh = menu(c.get(), R.id.refresh);
        assertTrue(AppSystem.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4
                && !refresh.isActionViewExpanded(), 10000));
        return c;
    }

    /**
     * Looks the item up in the Toolbar's menu, which is where the tests read the checked state and
     * the action view of items.
     */
    private static MenuItem menu(Activity a, int id) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /**
     * Robolectric does not lay out views by itself, and findViewHolderForAdapterPosition gives no
     * holder for a row that has not been laid out. The 480 x 800 window is therefore measured and
     * laid out first, which must be tall enough for all four rows.
     */
    private static TextView row(Activity a, int i) {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        RecyclerView list = a.findViewById(R.id.recycler);
        // The row's clickable, activatable view is the parent of this TextView, which is why
        // callers use getParent().
        return list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.title_text);
    }

    private static String shared(Activity a) {
        // getNextStartedActivity removes the intent from the queue of started activities, so each
        // share can be read only once.
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String listening(String what) {
        return app.getString(R.string.listening_to, what);
    }

    private static AudioService service() throws Exception {
        // The cast holds only if the service has already been created, which the screens opened
        // before this call take care of.
        return (AudioService) AppSystem.service(new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class));
    }

    private void assertTint(int color, int id, Activity a) {
        // The tint is checked by comparing the filter as a whole: SRC_IN with the resolved color
        // value.
        assertEquals(new PorterDuffColorFilter(app.getColor(color), PorterDuff.Mode.SRC_IN),
                ((ImageView) a.findViewById(id)).getColorFilter());
    }

    /**
     * Clicks a control, then checks both the toast it shows and the tint it leaves.
     */
    private void tap(Activity a, int id, int toast, int color) {
        a.findViewById(id).performClick();
        assertEquals(app.getString(toast), ShadowToast.getTextOfLatestToast());
        assertTint(color, id, a);
    }

    private static void assertChecked(Activity a, int... ids) {
        // Invalidating the menu and idling the main looper make the menu be prepared again, so the
        // checked radio items show the modes current at this moment.
        a.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        for (int id : ids) {
            assertTrue(menu(a, id).isChecked());
        }
    }

    private static List<String> contextMenu(Activity a, int i) {
        // A long click on the row view must be handled. The screen answers it with an AlertDialog
        // whose list adapter holds MenuItems, and their titles are collected here in order.
        assertTrue(((View) row(a, i).getParent()).performLongClick());
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int k = 0; k < items.getCount(); k++) {
            titles.add(((MenuItem) items.getItem(k)).getTitle().toString());
        }
        return titles;
    }

    @Test
    public void launcherOpensTheScreenWithTitleListControlsAndUp() throws Exception {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView screens = launcher.findViewById(android.R.id.list);
        assertEquals(3, screens.getAdapter().getCount());
        // The launcher lists exactly three screens, and the entry at this screen's position shows
        // the screen's title.
        assertEquals(app.getString(titleRes), screens.getAdapter().getItem(position));
        shadowOf(screens).performItemClick(position);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(screen.getName(), opened.getComponent().getClassName());

        Activity a = open(opened).get();
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        assertEquals(app.getString(titleRes), toolbar.getTitle().toString());
        String[] titles = app.getResources().getStringArray(titlesRes);
        for (int i = 0; i < 4; i++) {
            TextView title = row(a, i);
            assertEquals(titles[i], title.getText().toString());
            // Just after loading, only row 0 is activated.
            assertEquals(i == 0, ((View) title.getParent()).isActivated());
        }
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle,
                R.id.indicator_repeat, R.id.seekbar, R.id.track_title, R.id.time_current, R.id.time_total}) {
            assertNotNull(a.findViewById(id));
        }
        // isShown is true only when the view and all its ancestors are visible, so this checks
        // more than the lookups above.
        assertTrue(a.findViewById(R.id.play).isShown() && a.findViewById(R.id.seekbar).isShown());

        assertNotNull(toolbar.getNavigationIcon());
        // Up navigates to MainActivity and finishes this screen.
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void optionsMenuSharesRefreshesGoesToCurrentAndStops() throws Exception {
        ActivityController<? extends Activity> first = Robolectric.buildActivity(screen).setup();
        // The share is clicked before this screen's playlist has loaded, and the text then names
        // the app. The screen opened below shares after loading, and its text names the activated
        // row 0 instead.
        shadowOf(first.get()).clickMenuItem(R.id.share);
        assertEquals(listening(app.getString(R.string.app_name)), shared(first.get()));
        // The next screen covers this one, which stops it as Android does.
        loaded(first).pause().stop();

        // A second instance, built while the first is stopped.
        Activity a = open(null).get();
        String[] titles = app.getResources().getStringArray(titlesRes);
        shadowOf(a).clickMenuItem(R.id.share);
        assertEquals(listening(titles[0]), shared(a));

        shadowOf(a).clickMenuItem(R.id.goto_current_track);
        // With nothing playing, going to the current track shows a toast instead.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        MenuItem refresh = menu(a, R.id.refresh);
        shadowOf(a).clickMenuItem(R.id.refresh);
        // The refresh item's action view is expanded while the reload runs. It collapses when the
        // reload is done, and the list still has four rows afterwards.
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(AppSystem.runUntil(() -> !refresh.isActionViewExpanded(), 10000));
        assertEquals(4, ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount());

        // The service is fetched before the click, so the wait below polls the same instance that
        // receives the play request.
        AudioService service = service();
        ((View) row(a, 1).getParent()).performClick();
        assertTrue(AppSystem.runUntil(service::isPlaying, 10000));
        shadowOf(a).clickMenuItem(R.id.share);
        assertEquals(listening(titles[1]), shared(a));
        // The activation of the playing row reaches the view only after the main looper runs, so
        // the looper is idled before the row is read.
        ShadowLooper.idleMainLooper();
        assertTrue(((View) row(a, 1).getParent()).isActivated());

        shadowOf(a).clickMenuItem(R.id.stop);
        assertTrue(AppSystem.runUntil(() -> service.getPlaybackState() == AudioService.PlaybackState.Stopped, 10000));
    }

    @Test
    public void shuffleAndRepeatButtonsCycleAndTheModesAreKept() throws Exception {
        ActivityController<? extends Activity> c = open(null);
        Activity a = c.get();
        assertTint(R.color.control_off, R.id.indicator_shuffle, a);
        assertTint(R.color.control_off, R.id.indicator_repeat, a);
        // Shuffle toggles between on and off. Repeat cycles from one track, to all tracks, to off,
        // and back to one track. Each state has its own toast, and the tint is on except when the
        // mode is off.
        tap(a, R.id.indicator_shuffle, R.string.audio_shuffle_is_on, R.color.control_on);
        tap(a, R.id.indicator_shuffle, R.string.audio_shuffle_is_off, R.color.control_off);
        tap(a, R.id.indicator_shuffle, R.string.audio_shuffle_is_on, R.color.control_on);
        tap(a, R.id.indicator_repeat, R.string.repeating_current_song, R.color.control_on);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        tap(a, R.id.indicator_repeat, R.string.repeating_all_songs, R.color.control_on);
        tap(a, R.id.indicator_repeat, R.string.repeat_is_off, R.color.control_off);
        tap(a, R.id.indicator_repeat, R.string.repeating_current_song, R.color.control_on);
        // Repeat-one is also told apart by its drawable, not only by its tint.
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) a.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        // A fully destroyed screen followed by a new one checks that the modes outlive the
        // activity. The tints and the menu's radio items of the new screen both show shuffle on
        // and repeat one.
        c.pause().stop().destroy();

        a = open(null).get();
        assertTint(R.color.control_on, R.id.indicator_shuffle, a);
        assertTint(R.color.control_on, R.id.indicator_repeat, a);
        assertChecked(a, R.id.shuffle_mode_on, R.id.repeat_mode_single);
        // Choosing the modes from the menu changes the buttons too, as the tint check on shuffle
        // afterwards shows.
        shadowOf(a).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(a).clickMenuItem(R.id.shuffle_mode_off);
        assertChecked(a, R.id.shuffle_mode_off, R.id.repeat_mode_all);
        assertTint(R.color.control_off, R.id.indicator_shuffle, a);
    }

    @Test
    public void rowContextMenuOffersTheTrackJobsAndSharesTheItem() throws Exception {
        Activity a = open(null).get();
        AudioItem remote = ((PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).getItem(2);
        remote.album = "Album";
        remote.artist = "Artist";
        remote.year = "2001";
        // A remote row offers five entries in this order. Entry 4, the last, is Share.
        assertEquals(Arrays.asList(app.getString(R.string.audio_context_menu_track_info),
                app.getString(R.string.audio_context_menu_ringtone), app.getString(R.string.audio_context_menu_notification_sound),
                app.getString(R.string.audio_context_menu_alarm_sound), app.getString(R.string.audio_context_menu_share)),
                contextMenu(a, 2));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(4);
        // The shared text is the title, then the album, artist and year in parentheses, then the
        // row's file entry.
        assertEquals(listening(app.getResources().getStringArray(titlesRes)[2] + " (Album, Artist, 2001) "
                + app.getResources().getStringArray(filesRes)[2]), shared(a));

        // With the phone type set to none, the ringtone entry is dropped, which leaves four
        // entries for row 0.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        List<String> items = contextMenu(a, 0);
        assertFalse(items.contains(app.getString(R.string.audio_context_menu_ringtone)));
        assertEquals(4, items.size());
    }
}
