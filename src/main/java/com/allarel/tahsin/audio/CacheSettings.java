/*
 * Holds two package-wide switches for caching and re-queuing, read through static getters.
 */
package com.allarel.tahsin.audio;

/**
 * The cache switches. The app has no settings screen for them, so both are on.
 */
public final class CacheSettings {
	/**
	 * Package-private and not final, so other classes of this package can change them at run time.
	 */
	static boolean cacheEnabled = true;
	static boolean queueEnabled = true;

	private CacheSettings() {
	}

	/** Downloads are kept in the cache. */
	public static boolean isCacheEnabled() {
		return cacheEnabled;
	}

	/** Entries left QUEUED are queued for download again. */
	public static boolean isQueueEnabled() {
		return queueEnabled;
	}
}
