/*
 * Holds one cache entry, keyed by the track's uri, with its CacheState, downloaded flag, progress,
 * resume position and the name of its cached file; it is Serializable so a whole map of entries
 * can be written and read back.
 */
package com.allarel.tahsin.audio;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: the state of a remote track and the file it was downloaded to.
 */
public class CacheItem implements Serializable {
	/**
	 * A fixed serialVersionUID keeps entries written earlier readable as long as the field layout
	 * stays compatible.
	 */
	private static final long serialVersionUID = 1L;

	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	/** The entry's key (the track's uri). */
	public String fileName;
	/** Name of the downloaded file in the cache directory, "" before a download was started. */
	public String guid = "";
	/**
	 * Every new entry starts as NONE until a setter changes it.
	 */
	public CacheState state = CacheState.NONE;
	public boolean downloaded;
	/** Download progress in percent. */
	public int progress;
	/** Playback position (ms) to resume from. */
	public int position;

	public CacheItem(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Gives a placeholder entry whose key is the empty string.
	 */
	public static CacheItem empty() {
		return new CacheItem("");
	}
}
