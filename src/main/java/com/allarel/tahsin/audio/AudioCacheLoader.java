/*
 * Loads one saved cache map on a worker thread and tells local listeners how it went.
 * onHandleIntent reads the named file from the app's private files with AudioCacheMap.read,
 * registers the result with AudioCacheService, then broadcasts an action ending in the result
 * word. reply and startForeground are shared helpers that the saver and updater call too.
 */
package com.allarel.tahsin.audio;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by EXTRA_FILENAME from the app's private files and registers the map
 * under that name (AudioCacheService.putCacheMap). Answers LOADED, FILE_NOT_FOUND or ERROR, with
 * the request's extras (EXTRA_FILENAME, EXTRA_MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result = "LOADED";
		try {
			// putCacheMap runs only after read returns, so a failed read registers nothing under
			// that name.
			AudioCacheService.putCacheMap(fileName, AudioCacheMap.read(getFileStreamPath(fileName)));
		} catch (FileNotFoundException e) {
			// This catch must come before the IOException one, because FileNotFoundException is a
			// subclass of it; a first run with no saved file lands here rather than in ERROR.
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		reply(this, "com.allarel.tahsin.audio.AudioCacheLoader.broadcast." + result, intent);
	}

	/** Broadcasts the action locally with all extras of the request. */
	static void reply(Context context, String action, Intent request) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying every extra of the request lets a receiver tell which file and which request the
		// answer belongs to.
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/** For the services AudioCacheService starts with startForegroundService. */
	static void startForeground(Service service) {
		service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download).build());
	}
}
