/*
 * Handles each request on IntentService's worker thread, one at a time. It reads the track, folder
 * and type extras, picks the public directory for the type and opens the source stream. It then
 * fills media-store values, inserts a row, copies the bytes, and sets and checks the default. An
 * exception anywhere in that chain leaves result at ERROR, so exactly one broadcast goes out per
 * intent.
 */
package com.allarel.tahsin.audio;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default sound of a RingtoneManager type: copies the asset (folder/uri) or
 * downloads the remote file into the public folder for that type, adds it to the media store and
 * sets it as the type's default. Ends with the local broadcast RINGTONE_SET, or ERROR on failure.
 */
public class SetRingtoneService extends IntentService {
    public static final String AUDIO_ITEM = "com.allarel.tahsin.audio.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.allarel.tahsin.audio.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.allarel.tahsin.audio.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.allarel.tahsin.audio.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.allarel.tahsin.audio.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Becomes RINGTONE_SET only after the final read-back check passes.
        String result = ERROR;
        try {
            AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
            String folder = intent.getStringExtra(AUDIO_FOLDER);
            int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

            // Any type other than TYPE_NOTIFICATION or TYPE_ALARM, TYPE_RINGTONE included, goes to
            // the ringtones folder.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The last path segment of the track uri; for example "sounds/bell.ogg" gives
            // "bell.ogg". It names the copy and the media-store entry, and the MIME type is
            // guessed from it.
            String name = new File(Uri.parse(item.uri).getPath()).getName();

            InputStream in;
            // With folder "tones" and uri "a.ogg", the asset tones/a.ogg is opened; a missing or
            // empty folder opens the uri as the asset path itself.
            if (item.isAsset()) {
                in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
            }
            else {
                // The 15-second connect and read timeouts make a silent server throw, which ends
                // the job with ERROR instead of blocking the worker.
                URLConnection connection = new URL(item.uri).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                in = connection.getInputStream();
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Guessed from the file extension; for an unknown extension the result is null and the
            // MIME column is left unset.
            String mimeType = URLConnection.guessContentTypeFromName(name);
            if (mimeType != null) {
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            }
            values.put(MediaStore.Audio.Media.ARTIST, item.artist);
            // When type is one of the three known constants, exactly one of these flags is true;
            // for any other value all three are false.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);

            // Up to Android 9 the file is written into the public folder and its path given to the
            // media store, which replaces an earlier row for it. Later, the media store places the
            // file into that folder and the copy is written through the new row.
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            File file = null;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result of mkdirs is not checked; if the folder is still missing, the
                // FileOutputStream below throws and the job ends with ERROR.
                dir.mkdirs();
                file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            }
            else {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            }
            Uri sound = getContentResolver().insert(table, values);
            // A null uri means the insert failed. The source stream is closed here because the
            // copy's finally block has not been reached yet.
            if (sound == null) {
                in.close();
                throw new IOException("Media store refused " + name);
            }

            // file is non-null only on the path for Android 9 and older, so this chooses between
            // writing to the path directly and writing through the new row's uri.
            OutputStream out = file != null ? new FileOutputStream(file) : getContentResolver().openOutputStream(sound);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // Copies in 8 KB chunks until read reports the end of the stream.
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            }
            finally {
                // Both streams are closed even when a read or write throws.
                in.close();
                out.close();
            }
            // Since Android 8 a uri whose type is not audio is refused without an exception.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            // Reading the default back is the only way a silent refusal shows, so a mismatch is
            // turned into an exception and the broadcast stays ERROR.
            if (!sound.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
                throw new IOException("Not taken as the default sound: " + sound);
            }
            result = RINGTONE_SET;
        }
        catch (Exception e) {
            Log.e("SetRingtoneService", "Could not set the sound", e);
        }
        // The intent carries no extras, so receivers tell success from failure by its action
        // alone.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }
}
