/*
 * Marks one track as downloaded in a named cache file, on a worker thread and as a foreground
 * service. It prefers the live map registered with AudioCacheService, so memory and disk agree,
 * and reads the file only when no map is registered. Either way the file is rewritten and the
 * result is broadcast with the request's extras.
 */
package com.allarel.tahsin.audio;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: SET_DOWNLOADED with
 * extras AUDIO_CACHE_FILENAME, KEY and PATH. Updates the map registered under that name, or else
 * the file itself, and saves the file. Answers SAVED, ERROR, or CANCELLED when there is neither,
 * with the request's extras (so KEY, PATH and the autoplay extras come back).
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheLoader.startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.allarel.tahsin.audio.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.allarel.tahsin.audio.extra.KEY");
		String path = intent.getStringExtra("com.allarel.tahsin.audio.extra.PATH");
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		File file = getFileStreamPath(fileName);
		String result = "CANCELLED";
		try {
			if (map == null && file.exists()) {
				map = AudioCacheMap.read(file);
			}
			if (map != null) {
				// The guid becomes the downloaded file's name, so getPath later resolves to
				// cacheDirectory plus that name. It must be set before setDownloaded(true), which
				// reads the path.
				map.setGuid(key, new File(path).getName());
				map.setDownloaded(key, true);
				map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
				map.write(file);
				result = "SAVED";
			}
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		AudioCacheLoader.reply(this, "com.allarel.tahsin.audio.AudioCacheUpdater.broadcast." + result, intent);
	}
}
