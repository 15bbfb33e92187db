/*
 * Drives both screens' context menus to set a track as ringtone, notification or alarm sound, and
 * checks what reaches the media store, the system defaults and the local broadcasts. Before each
 * test a local HTTP server serves the remote track, storage is mounted, a ContentProvider
 * registered under the media store authority keeps every inserted row, and a receiver records the
 * ringtone service's result actions in results. Tests walk the permission steps the screens take:
 * a dialog about write-settings access, the system settings screen, then the storage permission
 * request. assertSet reads the newest row back against the chosen track, and assertNothingSet
 * shows a refused request left no started service, no default, no row and no broadcast.
 */
package com.allarel.tahsin.audio;

import static com.allarel.tahsin.audio.TrackInfoTest.entry;
import static com.allarel.tahsin.audio.TrackInfoTest.item;
import static com.allarel.tahsin.audio.TrackInfoTest.open;
import static com.allarel.tahsin.audio.TrackInfoTest.select;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Issue 7: a row's context menu sets the track as ringtone, notification or alarm sound, on both screens. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * TYPES, MENU, FOLDERS and FLAGS run in parallel and share one index: 0 ringtone, 1
     * notification, 2 alarm.
     */
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    private static final int[] MENU = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
            R.string.audio_context_menu_alarm_sound};
    private static final String[] FOLDERS = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
    private static final String[] FLAGS = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
    /**
     * Body the server returns for the remote track; assertSet compares the stored file with it
     * byte for byte.
     */
    private static final byte[] REMOTE = "OggS remote tone bytes".getBytes();
    private HttpServer server;
    private MediaStoreStandIn media;
    private final List<String> results = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            results.add(intent.getAction());
        }
    };

    /** Robolectric has no media store: this one keeps each row's values and file. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Every inserted row in insert order; a row's id is its position plus one.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri table, ContentValues values) {
            rows.add(values);
            // The id is the count after adding, so the first insert returns id 1 and later ones
            // follow in order.
            return ContentUris.withAppendedId(table, rows.size());
        }

        @Override
        public String getType(Uri row) {
            // Ids start at 1, so row id 3 reads list entry 2.
            return rows.get((int) ContentUris.parseId(row) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri row, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(row), ParcelFileDescriptor.parseMode(mode));
        }

        File file(Uri row) {
            // Each row's file lives in the cache directory as "media" plus its id, for example
            // "media1", so assertSet can read back what the ringtone service wrote through
            // openFile.
            return new File(getContext().getCacheDir(), "media" + ContentUris.parseId(row));
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Queries, updates and deletes do nothing here: the tests read rows straight from the
            // list.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    /** Serves the remote file; a device with a phone, mounted storage and the stand-in media store. */
    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which screen and the missing-file case read
        // back through getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/remote_tone.ogg", exchange -> {
            exchange.sendResponseHeaders(200, REMOTE.length);
            exchange.getResponseBody().write(REMOTE);
            exchange.close();
        });
        server.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registering under MediaStore.AUTHORITY makes the content resolver send media-store
        // inserts and file opens to this provider.
        media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
    }

    @After
    public void stop() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        server.stop(0);
    }

    @Test
    public void tracksBecomeDefaultSoundsAfterThePermissionSteps() throws Exception {
        for (Class<? extends Activity> screen : TrackInfoTest.SCREENS) {
            // Each screen is opened with row 2 pointed at the local server, so rows 0 and 2 cover
            // an asset track and a remote one.
            Activity a = screen(screen);
            storage(false);
            canWrite(false);
            select(a, 0, MENU[0]);
            // Yes to the screen's dialog and access granted in the system screen; only then does
            // the storage permission request follow.
            writeSettings(a, true, true);
            ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
            assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
            storage(true);
            // Granting storage resumes the ringtone request started by the first select.
            a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
            // With the permissions held, each kind of sound for an asset track and for a remote file.
            for (int type = 0; type < 3; type++) {
                for (int row = 0; row <= 2; row += 2) {
                    // The pair type 0 and row 0 was already requested before the permission steps,
                    // so only the other five pairs need a new menu choice.
                    if (type + row > 0) {
                        select(a, row, MENU[type]);
                    }
                    assertSet(a, type, row);
                }
            }
        }
    }

    @Test
    public void refusalsSetNothing() throws Exception {
        storage(true);
        for (Class<? extends Activity> screen : TrackInfoTest.SCREENS) {
            Activity a = screen(screen);
            // Row 3 is the live stream, which is refused with a toast before any permission is
            // asked.
            select(a, 3, MENU[1]);
            assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
            select(a, 0, MENU[2]);
            assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // Without telephony the menu has no ringtone entry, and one chosen before is refused.
            MenuItem ringtone = entry(a, 0, MENU[0]);
            TelephonyManager phone = (TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
            shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            assertNull(entry(a, 0, MENU[0]));
            // onContextItemSelected returns true even when it refuses, because the choice was
            // handled by the toast.
            assertTrue(a.onContextItemSelected(ringtone));
            assertEquals("This device cannot make calls, so it has no ringtone", ShadowToast.getTextOfLatestToast());
            shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
            assertNothingSet();
            // A remote file the server does not have: ERROR, and still nothing set.
            item(a, 2).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/missing.ogg";
            select(a, 2, MENU[1]);
            assertTrue(AppSystem.runUntil(() -> !results.isEmpty(), 10000));
            // Removing the ERROR entry leaves results empty, which assertNothingSet requires.
            assertEquals(SetRingtoneService.ERROR, results.remove(0));
            assertNothingSet();
        }
    }

    @Test
    public void declinedPermissionsSetNothingAndClearTheRequest() throws Exception {
        for (Class<? extends Activity> screen : TrackInfoTest.SCREENS) {
            Activity a = screen(screen);
            storage(false);
            canWrite(false);
            select(a, 0, MENU[1]);
            // Write-settings access refused in the system screen: the storage permission is not asked.
            ShadowActivity.IntentForResult settings = writeSettings(a, true, false);
            assertNull(shadowOf(a).getLastRequestedPermission());
            // Grants everything and replays the settings result, then revokes again so the next
            // case starts with nothing granted.
            lateSettingsResult(a, settings);
            // The storage permission declined.
            select(a, 2, MENU[2]);
            writeSettings(a, true, true);
            ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
            a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
            lateSettingsResult(a, settings);
            // The screen's own write-settings question answered no.
            select(a, 2, MENU[1]);
            // No to the screen's dialog opens no system screen, so only the late result from the
            // first case can be replayed.
            writeSettings(a, false, false);
            lateSettingsResult(a, settings);
        }
    }

    private Activity screen(Class<? extends Activity> screen) throws Exception {
        Activity a = open(screen).get();
        item(a, 2).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/remote_tone.ogg";
        return a;
    }

    /**
     * Answers the screen's write-settings question; a yes opens the system screen, which comes back
     * with access granted or not.
     */
    private static ShadowActivity.IntentForResult writeSettings(Activity a, boolean yes, boolean granted) throws Exception {
        // The dialog shown last is the screen's question about write-settings access.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        // Lets the click's work run so any system screen it opens is recorded before the search
        // below.
        AppSystem.step();
        ShadowActivity.IntentForResult settings;
        // Skips any other activity started for a result until the settings screen is found, or
        // none is left.
        do {
            settings = shadowOf(a).getNextStartedActivityForResult();
        } while (settings != null && !Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(settings.intent.getAction()));
        // A yes must open the settings screen and a no must not.
        assertEquals(yes, settings != null);
        if (!yes) {
            return null;
        }
        // Access is set before the result arrives because the screen checks it when the settings
        // screen returns.
        canWrite(granted);
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);
        return settings;
    }

    /** A settings result arriving once everything is granted resumes no request: the refused one was cleared. */
    private void lateSettingsResult(Activity a, ShadowActivity.IntentForResult settings) throws Exception {
        storage(true);
        canWrite(true);
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertNothingSet();
        storage(false);
        canWrite(false);
    }

    private void assertSet(Activity a, int type, int row) throws Exception {
        int before = results.size();
        // Waits for the service's next result; it must be RINGTONE_SET and not ERROR.
        assertTrue(AppSystem.runUntil(() -> results.size() > before, 10000));
        assertEquals(SetRingtoneService.RINGTONE_SET, results.get(before));
        AudioItem track = item(a, row);
        // The newest row belongs to this request, since rows are only ever appended.
        ContentValues values = media.rows.get(media.rows.size() - 1);
        assertEquals(FOLDERS[type], values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // The display name is the last path segment of the track's uri, for example
        // "remote_tone.ogg" for row 2.
        assertEquals(Uri.parse(track.uri).getLastPathSegment(), values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(track.title, values.getAsString(MediaStore.MediaColumns.TITLE));
        for (int flag = 0; flag < 3; flag++) {
            // Exactly one flag is true, the one for this type; the other two must be stored as
            // false.
            assertEquals(flag == type, values.getAsBoolean(FLAGS[flag]));
        }
        // The default sound must point at the newest row, whose id equals the row count.
        Uri sound = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, media.rows.size());
        assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(a, TYPES[type]));
        // An asset track is read from its folder, for example
        // "Audio444470/playlist_869572_724619_444470/" plus the track's uri, built from the
        // screen's class name the same way partial builds ids.
        byte[] content = row == 2 ? REMOTE : read(a.getAssets().open(a.getClass().getSimpleName() + "/playlist_869572_724619_"
                + a.getClass().getSimpleName().substring(5) + "/" + track.uri));
        assertArrayEquals(content, Files.readAllBytes(media.file(sound).toPath()));
    }

    private void assertNothingSet() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Drains every service start recorded since the last drain, and none may be the ringtone
        // service.
        for (Intent started; (started = app.getNextStartedService()) != null; ) {
            assertNotEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        }
        for (int type : TYPES) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), type));
        }
        assertTrue(media.rows.isEmpty() && results.isEmpty());
    }

    private static void storage(boolean granted) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        if (granted) {
            app.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        else {
            app.denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /** Settings.System.canWrite follows the app op for writing settings. */
    private static void canWrite(boolean allowed) {
        Context app = RuntimeEnvironment.getApplication();
        // Settings.System.canWrite follows this app op, so MODE_ERRORED stands for refused access
        // and MODE_ALLOWED for granted.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static byte[] read(InputStream in) throws Exception {
        // try-with-resources closes the asset stream even if reading fails.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }
}
