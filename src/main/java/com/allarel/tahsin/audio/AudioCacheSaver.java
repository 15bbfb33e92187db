/*
 * Writes an in-memory cache map to its file on a worker thread while running as a foreground
 * service, then reports the outcome by local broadcast through AudioCacheLoader.reply.
 */
package com.allarel.tahsin.audio;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under EXTRA_FILENAME (AudioCacheService.getCacheMap) to that file in
 * the app's private files. Answers SAVED, ERROR, or CANCELLED when no map is registered, with the
 * request's extras.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Done in onCreate, so it happens before any request is handled.
		AudioCacheLoader.startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		String result = "CANCELLED";
		// Nothing is written when no map is registered, so any file already on disk stays as it
		// was.
		if (map != null) {
			try {
				map.write(getFileStreamPath(fileName));
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
				result = "ERROR";
			}
		}
		AudioCacheLoader.reply(this, "com.allarel.tahsin.audio.AudioCacheSaver.broadcast." + result, intent);
	}
}
