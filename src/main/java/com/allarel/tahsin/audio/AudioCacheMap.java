/*
 * Holds per-track cache entries in memory, keyed by uri, and persists them as one serialized
 * HashMap. Lookups return defaults for unknown keys (an empty item, NONE, false, ""), while every
 * setter first creates the entry through obtain, so any write makes hasItem true. All access to
 * items is synchronized on the map. merge locks the other map and then this one in turn, never
 * both at once.
 */
package com.allarel.tahsin.audio;

import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache entries of one cache file, by key (a track's uri). Downloaded files live in
 * cacheDirectory under their entry's guid. The map is saved as a serialized HashMap.
 */
public class AudioCacheMap {

	public interface FileDeleteCallback {
		void onFileDeleted(String key, String path, boolean deleted);
	}

	public static AudioCacheMap sharedInstance = new AudioCacheMap(null);
	/** Set by AudioCacheService to a folder in the app's private files. */
	static String cacheDirectory;

	/**
	 * Told of each attempt to delete a file, with whether it succeeded; maps built by read have no
	 * callback.
	 */
	public FileDeleteCallback onFileDeletedCallback;
	public CacheApi.StatusListener statusListener;
	private HashMap<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(FileDeleteCallback onFileDeletedCallback) {
		this.onFileDeletedCallback = onFileDeletedCallback;
	}

	/**
	 * The caller must hold this map's lock; only the synchronized setters call it.
	 */
	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem(key);
			items.put(key, item);
		}
		return item;
	}

	public synchronized boolean hasItem(String key) {
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.downloaded;
	}

	/** The cached file's path, or "" when the entry has no file name yet. */
	public synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		return item != null && item.guid.length() > 0 ? new File(cacheDirectory, item.guid).getPath() : "";
	}

	public String getCacheDirectory() {
		return cacheDirectory;
	}

	/** A new unique file name, keeping the extension of the uri's file. */
	public String createGuid(String key) {
		// For a uri whose file is track.mp3, dot is 5 and the result is a random UUID followed by
		// .mp3; a name with no dot gets nothing appended.
		String name = URLUtil.guessFileName(key, null, null);
		int dot = name.lastIndexOf('.');
		return UUID.randomUUID().toString() + (dot >= 0 ? name.substring(dot) : "");
	}

	public synchronized void setGuid(String key, String guid) {
		obtain(key).guid = guid;
	}

	public synchronized CacheItem.CacheState getStatus(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	public synchronized void setStatus(String key, CacheItem.CacheState state) {
		obtain(key).state = state;
		if (statusListener != null) {
			// The listener runs while this map's lock is still held.
			statusListener.onStatusChanged(key, state);
		}
	}

	/** Marking an entry not downloaded deletes its file, if there is one. */
	public synchronized void setDownloaded(String key, boolean downloaded) {
		obtain(key).downloaded = downloaded;
		// The path is built from the entry's guid, so the file deleted is cacheDirectory/guid;
		// setGuid must come first for the right file to be named.
		File file = new File(getPath(key));
		if (!downloaded && file.exists()) {
			boolean deleted = file.delete();
			if (onFileDeletedCallback != null) {
				onFileDeletedCallback.onFileDeleted(key, file.getPath(), deleted);
			}
		}
	}

	public synchronized void setProgress(String key, int percentage) {
		obtain(key).progress = percentage;
	}

	public synchronized void setResumePosition(String key, int position) {
		obtain(key).position = position;
	}

	/** Takes the other map's entries, except where this one has a download the other lacks. */
	public void merge(AudioCacheMap other) {
		Map<String, CacheItem> others;
		synchronized (other) {
			others = new HashMap<>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
				CacheItem mine = items.get(entry.getKey());
				// If this map has a downloaded entry and the other's entry is not downloaded, this
				// map's entry is kept; in every other case the other map's item object itself is
				// stored, so both maps then share it.
				if (mine == null || !mine.downloaded || entry.getValue().downloaded) {
					items.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	/** Writes the entries to a temporary file first, so a reader never sees half a file. */
	public synchronized void write(File file) throws IOException {
		File temp = new File(file.getPath() + ".tmp");
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temp));
		try {
			out.writeObject(items);
		} finally {
			out.close();
		}
		// When the rename fails, the method throws and the .tmp file is left behind.
		if (!temp.renameTo(file)) {
			throw new IOException("Unable to write " + file);
		}
	}

	/** A missing file throws FileNotFoundException. */
	@SuppressWarnings("unchecked")
	public static AudioCacheMap read(File file) throws IOException {
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
		try {
			AudioCacheMap map = new AudioCacheMap(null);
			map.items = (HashMap<String, CacheItem>) in.readObject();
			return map;
		} catch (ClassNotFoundException | ClassCastException e) {
			throw new IOException("Unreadable cache file " + file, e);
		} finally {
			in.close();
		}
	}
}
