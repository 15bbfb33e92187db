/*
 * Declares what a cache client can call, every method keyed by a track's uri string. There are
 * setters for an entry's progress, downloaded flag, state and resume position, download control
 * (queue, download with overwrite and autoplay options, cancel, delete), and lookups of an entry,
 * its cached flag and its path; StatusListener carries a key together with its new CacheState.
 */
package com.allarel.tahsin.audio;

import android.app.PendingIntent;

/**
 * What a bound AudioCacheService offers its clients. Keys are the tracks' remote uris.
 */
public interface CacheApi {

	interface StatusListener {
		void onStatusChanged(String file, CacheItem.CacheState state);
	}

	void setProgress(String fromUri, int percentage);

	void setDownloaded(String fromUri, boolean downloaded);

	void setStatus(String fromUri, CacheItem.CacheState state);

	/** Stores the playback position (ms) to resume the track from. */
	void setResumePosition(String fromUri, int position);

	void switchFile(String fileName);

	void loadAndMerge(String fileName);

	boolean queueDownload(String fromUri);

	/**
	 * The autoplay PendingIntent goes with the autoplay flag; the boolean result comes from the
	 * implementing service.
	 */
	boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayPendingIntent);

	void cancelDownload(String fromUri);

	boolean deleteCached(String fromUri);

	CacheItem getItem(String fileName);

	boolean hasItem(String fileName);

	boolean isCached(String fileName);

	String getPath(String fileName);
}
