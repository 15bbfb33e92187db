/*
 * Runs an Android service, both bound and started, that owns the audio cache map in use, named by
 * currentFile, and hands work to other services. FileDownloader fetches files. AudioCacheSaver and
 * AudioCacheLoader write and read cache files. AudioCacheUpdater records downloads that finished
 * for a cache file other than the current one. Results come back as local broadcasts to the four
 * inner receivers, which update item states, re-broadcast the outcome and keep the bookkeeping.
 * Maps reach the saver and loader through the static cacheMaps registry, keyed by file name. Each
 * download raises activeDownloads and puts the service in the foreground. At zero the service
 * saves unsaved changes and leaves the foreground.
 */
package com.allarel.tahsin.audio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheApi mostly by forwarding to cache. onDestroy sets cache to null, so the
 * accessors near the end check it and fall back to empty results.
 */
public class AudioCacheService extends Service implements CacheApi {

	/**
	 * Handles the five FileDownloader results. A result is applied only if it carries a from-URI
	 * and either names the current cache file or refers to a key the current map already holds. A
	 * DOWNLOADED for any other cache file is also handed to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// determine if the download belongs to the current cache file
			String cacheFileName = intent.getStringExtra("com.allarel.tahsin.audio.extra.AUDIO_CACHE_FILENAME");
			// A missing file-name extra makes this false. For example, a result tagged "a.cache"
			// while currentFile is "b.cache" is applied only if the current map already has that
			// URI.
			boolean isCurrentFile = (cacheFileName != null && cacheFileName.equals(currentFile));
			if("com.allarel.tahsin.audio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					// The same membership test guards every branch below, so a result for an
					// unknown URI from another cache file leaves this map untouched.
					if(isCurrentFile || cache.hasItem(fromUri)) {
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
						// download() already added the URI when it started the request; adding it
						// again changes nothing because pendingDownloads is a set.
						addPending(fromUri);
						broadcastDownloading(fromUri, toPath);
					}
				}
			}
			else if("com.allarel.tahsin.audio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri != null && fromUri.length() > 0) {
					if(isCurrentFile || cache.hasItem(fromUri)) {
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						// The downloaded flag and the state are separate calls on the map, so both
						// are set.
						cache.setDownloaded(fromUri, true);
						cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						// autoplay if requested
						if(intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
							// The PendingIntent is read back from the result broadcast. A
							// cancelled one is ignored so that the bookkeeping below still runs.
							PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if(autoplayIntent != null) {
								try {
									autoplayIntent.send();
								}
								catch(PendingIntent.CanceledException ce) { }
							}
						}
						// if a file is actively downloading in the foreground, the service will stop if we are no
						// longer downloading at this time
						boolean removeForeground = (isCurrentFile || isPending(fromUri));
						// This removal has to follow the removeForeground test above, because
						// afterwards isPending would return false for this URI. The set becomes
						// null when it empties, and addPending recreates it.
						if(pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if(pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						if(removeForeground) {
							activeDownloads--;
							// Clamping keeps extra terminal results from driving the count
							// negative. For example, two starts and three results end at 0, not
							// -1, and each time zero is reached the save and stopForeground run
							// again.
							if(activeDownloads <= 0) {
								activeDownloads = 0;
								// Saving before leaving the foreground writes the final download
								// states. saveCurrentCache does nothing unless lastModified is
								// newer than lastSaved.
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
					// Runs whether or not the block above ran. A DOWNLOADED tagged with another
					// cache file's name is sent to AudioCacheUpdater as SET_DOWNLOADED, with all
					// the original extras plus the file name, key and path, so that file records
					// the download. AudioCacheUpdaterReceiver handles the updater's broadcasts.
					if(!isCurrentFile) {
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						if (cacheFileName != null && cacheFileName.length() > 0) {
							if (fromUri != null && fromUri.length() > 0) {
								if (toPath != null && toPath.length() > 0) {
									Intent setIntent = new Intent("com.allarel.tahsin.audio.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
									if (intent != null) {
										setIntent.putExtras(intent.getExtras());
									}
									setIntent.putExtra("com.allarel.tahsin.audio.extra.AUDIO_CACHE_FILENAME", cacheFileName);
									setIntent.putExtra("com.allarel.tahsin.audio.extra.KEY", fromUri);
									setIntent.putExtra("com.allarel.tahsin.audio.extra.PATH", toPath);
									// startForegroundService lets the updater be started while the
									// app is in the background on newer platform versions. The
									// started service must then call startForeground itself.
									ContextCompat.startForegroundService(AudioCacheService.this, setIntent);
								}
							}
						}
					}
				}
			}
			else if("com.allarel.tahsin.audio.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri != null && fromUri.length() > 0) {
					if(isCurrentFile || cache.hasItem(fromUri)) {
						// Missing size extras default to 0, which, with the indeterminate flag
						// false, shows an empty bar.
						long progressBytes = intent.getLongExtra("com.allarel.tahsin.audio.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.allarel.tahsin.audio.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						// The notification shows only the file name: the text after the last '/',
						// or if there is none, after the last backslash. For example
						// "/x/audio_cache/abc.mp3" shows as "abc.mp3", and a path with no
						// separator is shown whole.
						String displayPath = "";
						if (toPath != null) {
							int slash = toPath.lastIndexOf('/');
							if (slash < 0)
								slash = toPath.lastIndexOf('\\');
							if (slash >= 0) {
								displayPath = toPath.substring(slash + 1);
							} else {
								displayPath = toPath;
							}
						}
						// The shared builder keeps the title, icon and ongoing flag set in
						// getNotificationBuilder. Posting under the id used by startForeground
						// replaces the foreground notification in place. The bar takes int values,
						// so the byte counts are cast and fit only below Integer.MAX_VALUE.
						Notification notification = getNotificationBuilder()
								.setContentText(displayPath)
								.setProgress((int) totalBytes, (int) progressBytes, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if("com.allarel.tahsin.audio.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// Same bookkeeping as DOWNLOADED, but with no re-broadcast of the download, no
				// autoplay and no hand-off to AudioCacheUpdater.
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri != null && fromUri.length() > 0) {
					if(isCurrentFile || cache.hasItem(fromUri)) {
						cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
						// if a file is actively downloading in the foreground, the service will stop if we are no
						// longer downloading at this time
						boolean removeForeground = (isCurrentFile || isPending(fromUri));
						if(pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if(pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						if(removeForeground) {
							activeDownloads--;
							if(activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if("com.allarel.tahsin.audio.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri != null && fromUri.length() > 0) {
					if(isCurrentFile || cache.hasItem(fromUri)) {
						cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
						// broadcast the error message (if any)
						String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						if(message != null && message.length() > 0) {
							// The downloader's message goes out in EXTRA_FILE.
							// broadcastErrorWithMessage instead puts the message under
							// EXTRA_ERROR_MESSAGE and the key under EXTRA_FILE. With no message,
							// broadcastError sends an empty EXTRA_FILE.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ERROR);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_FILE, message);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						else
							broadcastError();
						// if a file is actively downloading in the foreground, the service will stop if we are no
						// longer downloading at this time
						boolean removeForeground = (isCurrentFile || isPending(fromUri));
						if(pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if(pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						if(removeForeground) {
							activeDownloads--;
							if(activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheSaver results only for the file now being saved, and ignores results
	 * naming any other file. On each of the three outcomes it clears savingFile and starts any
	 * queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.allarel.tahsin.audio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String file = intent.getStringExtra(EXTRA_FILENAME);
				if(file != null && file.equals(savingFile)) {
					// Changes made after the save started may be missing from the file, so they
					// stay unsaved.
					lastSaved = saveStarted;
					broadcastSaved(file);
					// Until savingFile is cleared, startSaver skips any further save of this same
					// name, so later changes wait for the next saveCurrentCache.
					savingFile = "";
					// if there is a queued load, start it now
					if(queuedFile != null && queuedFile.length() > 0) {
						startLoader(queuedFile);
						queuedFile = "";
					}
				}
			}
			else if("com.allarel.tahsin.audio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra(EXTRA_FILENAME);
				if(file != null && file.equals(savingFile)) {
					// A cancelled save leaves lastSaved unchanged, so the changes still count as
					// unsaved and the next saveCurrentCache retries.
					broadcastCancelled(file);
					savingFile = "";
					// if there is a queued load, start it now
					if(queuedFile != null && queuedFile.length() > 0) {
						startLoader(queuedFile);
						queuedFile = "";
					}
				}
			}
			else if("com.allarel.tahsin.audio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra(EXTRA_FILENAME);
				if(file != null && file.equals(savingFile)) {
					// As with cancellation, lastSaved is not moved, so hasUnsavedChanges stays
					// true.
					broadcastError();
					savingFile = "";
					// if there is a queued load, start it now
					if(queuedFile != null && queuedFile.length() > 0) {
						startLoader(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results. A plain load is applied only if its file is still
	 * currentFile. A merge-and-delete load, started by loadAndMerge, folds that file's map into
	 * the one in use, deletes the file and marks its name as not found.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.allarel.tahsin.audio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				// completed going out to disk and loading the referenced cache
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if(fileName != null && fileName.length() > 0) {
					if(intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
						// simply merge this cache with current, delete the file after merging, and flag that
						// name as non-existent
						if (fileName.length() > 0 && !fileName.equals(currentFile)) {
							// The loaded map is looked up in the static registry by name; with no
							// entry, nothing changes and nothing is broadcast.
							AudioCacheMap loadedCache = getCacheMap(fileName);
							if (loadedCache != null) {
								// The loaded map gets this service's callback and listener, so its
								// delete results and state changes reach the broadcasts here.
								loadedCache.onFileDeletedCallback = mapCallback;
								loadedCache.statusListener = statusListener;
								if (loadedCache != cache) {
									if (cache != null) {
										// merge is called on the loaded map with the map in use as
										// its argument. The loaded map then replaces cache and is
										// registered under currentFile.
										loadedCache.merge(cache);
									}
								}
								cache = loadedCache;
								putCacheMap(currentFile, cache);
								// getFileStreamPath resolves the name inside the app's private
								// files directory. The delete result is ignored because the
								// listener is empty.
								File f = getFileStreamPath(fileName);
								String path = f.getAbsolutePath();
								if (f.exists()) {
									new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
										@Override
										public void onResult(boolean success) {
										}
									}).execute(path);
								}
								// The not-found flag makes later loadAndMerge calls for this name
								// skip the load. Removing the registry entry drops the old name's
								// map.
								markNotFound(AudioCacheService.this, fileName);
								if (cacheMaps != null) {
									cacheMaps.remove(fileName);
								}
								// The merge counts as a change, so the next saveCurrentCache
								// writes the merged map under currentFile.
								lastModified = System.currentTimeMillis();
								broadcastLoaded(fileName);
							}
						}
					}
					else {
						// A load that finishes after a switch to another file is dropped. In that
						// case loadingFile keeps this name, so startLoader skips the name until
						// another loader result clears it.
						if (fileName.equals(currentFile)) {
							// With reloadCache true, switchCache takes the loaded map from the
							// registry, attaches the callbacks and calls merge on it with the map
							// used while loading. If the registry has no map, switchCache creates
							// one and calls startLoader.
							switchCache(fileName, true);
							if (fileName.equals(queuedFile)) {
								queuedFile = "";
							}
							lastModified = System.currentTimeMillis();
							broadcastLoaded(fileName);
							// loadingFile is cleared only after switchCache, so a startLoader call
							// inside switchCache sees the same name and is skipped.
							loadingFile = "";
						}
					}
				}
			}
			else if("com.allarel.tahsin.audio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				// loading a cache from disk was cancelled
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if(fileName != null && fileName.equals(loadingFile)) {
					broadcastCancelled(fileName);
					loadingFile = "";
				}
			}
			else if("com.allarel.tahsin.audio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				// the referenced file to load wasn't found
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// For a merge-and-delete load, the missing name is stored in preferences so later
				// loadAndMerge calls skip it. A plain load that misses reports an error instead.
				if(intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
					markNotFound(AudioCacheService.this, fileName);
				}
				else {
					if (fileName != null && fileName.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
			else if("com.allarel.tahsin.audio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				// an error occurred while loading the referenced cache
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Errors from merge-and-delete loads are neither reported nor marked, so a later
				// loadAndMerge tries that file again.
				if(!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
					if (fileName != null && fileName.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads recorded into another cache file. SAVED
	 * always runs autoplay and re-broadcasts the download. Each outcome lowers activeDownloads
	 * only while the key is still pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.allarel.tahsin.audio.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.allarel.tahsin.audio.extra.KEY");
				if(key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.allarel.tahsin.audio.extra.PATH");
					// autoplay if requested
					if(intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if(autoplayIntent != null) {
							try {
								autoplayIntent.send();
							}
							catch(PendingIntent.CanceledException ce) { }
						}
					}
					// If FileDownloaderReceiver already handled this key through the current map,
					// it removed the key and lowered the count, so isPending is false here and
					// only the broadcast is repeated. Otherwise this is where the download is
					// closed out.
					if(isPending(key)) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						if(activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
					else
						broadcastDownloaded(key, path);
				}
			}
			else if("com.allarel.tahsin.audio.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.allarel.tahsin.audio.extra.KEY");
				if(key != null && key.length() > 0) {
					if(isPending(key)) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if(activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
			else if("com.allarel.tahsin.audio.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.allarel.tahsin.audio.extra.KEY");
				if(key != null && key.length() > 0) {
					if(isPending(key)) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if(activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Non-null while registered: onCreate creates and registers them, and onDestroy unregisters
	 * them and sets them to null.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Name of the cache file whose map is in cache. It is empty until the first switch, which
	 * switchFile treats as having no file yet. It is sent with each download so results can be
	 * matched back.
	 */
	private String currentFile = "";
	/**
	 * File the saver is writing, or empty when idle; it stays null until onCreate sets it.
	 * startSaver skips this name, and the saver receiver ignores results for other names.
	 */
	private String savingFile;
	/**
	 * File a plain load is reading, or empty when idle. startLoader skips this name, and the
	 * CANCELLED and error results are matched against it.
	 */
	private String loadingFile;
	/**
	 * A load waiting for the current save; the saver receiver starts and clears it.
	 */
	private String queuedFile = "";
	/**
	 * Millisecond timestamps. Status changes, resume positions and loads stamp lastModified. A
	 * finished save sets lastSaved to saveStarted, and a save is due while lastModified is greater
	 * than lastSaved.
	 */
	private long lastModified;
	private long lastSaved;
	private long saveStarted;
	/**
	 * Downloads the service stays in the foreground for; terminal results lower it and it is
	 * clamped at 0.
	 */
	private int activeDownloads;
	/**
	 * URIs of requests not yet finished, or null when none are. download() uses it to skip
	 * duplicate requests.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Optional listener that statusListener calls after each status broadcast.
	 */
	private CacheApi.StatusListener listener;
	/**
	 * Attached to each map this service makes current. It turns a map's file-delete result into
	 * BROADCAST_DELETED, or into an error that carries the file's path.
	 */
	private AudioCacheMap.FileDeleteCallback mapCallback = new AudioCacheMap.FileDeleteCallback() {
		@Override
		public final void onFileDeleted(String key, String path, boolean deleted) {
			if(deleted) {
				broadcastDeleted(key, path);
			}
			else
				broadcastErrorWithMessage(key, getString(R.string.unable_to_delete_file, path));
		}
	};
	/**
	 * Field initializers run in order, so mapCallback exists before this map is built. onCreate
	 * attaches the status listener.
	 */
	AudioCacheMap cache = new AudioCacheMap(mapCallback);
	/**
	 * Stamps lastModified on every state change, so any change makes hasUnsavedChanges true. It
	 * then broadcasts the state and file and calls listener.
	 */
	private CacheApi.StatusListener statusListener = new CacheApi.StatusListener() {
		@Override
		public final void onStatusChanged(String file, CacheItem.CacheState state) {
			lastModified = System.currentTimeMillis();
			Intent myIntent = new Intent();
			myIntent.setAction(BROADCAST_STATUS_CHANGE);
			myIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The enum name is sent, so receivers can turn it back with
			// CacheItem.CacheState.valueOf.
			myIntent.putExtra(EXTRA_STATUS, state.name());
			myIntent.putExtra(EXTRA_FILE, file);
			localBroadcastManager.sendBroadcast(myIntent);
			if(listener != null) {
				listener.onStatusChanged(file, state);
			}
		}
	};
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Assigned in onCreate; every broadcast helper uses it, so none of them may run before
	 * onCreate.
	 */
	LocalBroadcastManager localBroadcastManager;

	/**
	 * Static, so the maps outlive a service instance. startSaver registers a map here and then
	 * passes only its name to AudioCacheSaver, and loaded maps are read back here by name.
	 * putCacheMap creates it on first use.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Actions handled by onStartCommand.
	 */
	public static final String ACTION_START = "com.allarel.tahsin.audio.AudioCache.action.START";
	public static final String ACTION_LOAD_CACHE = "com.allarel.tahsin.audio.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SAVE_CACHE = "com.allarel.tahsin.audio.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_SET_ITEM = "com.allarel.tahsin.audio.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.allarel.tahsin.audio.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.allarel.tahsin.audio.AudioCache.action.DELETE";

	/**
	 * Actions this service broadcasts through LocalBroadcastManager.
	 */
	public static final String BROADCAST_SAVED = "com.allarel.tahsin.audio.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_LOADED = "com.allarel.tahsin.audio.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_CANCELLED = "com.allarel.tahsin.audio.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.allarel.tahsin.audio.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_DOWNLOADING = "com.allarel.tahsin.audio.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.allarel.tahsin.audio.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.allarel.tahsin.audio.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_DELETED = "com.allarel.tahsin.audio.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_STATUS_CHANGE = "com.allarel.tahsin.audio.AudioCache.broadcast.STATUS_CHANGE";

	public static final String EXTRA_FILENAME = "com.allarel.tahsin.audio.extra.FILENAME";
	public static final String EXTRA_FILE = "com.allarel.tahsin.audio.extra.FILE";
	public static final String EXTRA_ERROR_MESSAGE = "com.allarel.tahsin.audio.extra.ERROR_MESSAGE";
	public static final String EXTRA_FROM_URI = "com.allarel.tahsin.audio.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.allarel.tahsin.audio.extra.TO_PATH";
	public static final String EXTRA_AUTOPLAY = "com.allarel.tahsin.audio.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.allarel.tahsin.audio.extra.AUTOPLAY_INTENT";
	public static final String EXTRA_STATUS = "com.allarel.tahsin.audio.extra.STATUS";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.allarel.tahsin.audio.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_OVERWRITE = "com.allarel.tahsin.audio.extra.OVERWRITE";
	public static final String EXTRA_MERGE_AND_DELETE = "com.allarel.tahsin.audio.extra.MERGE_AND_DELETE";

	/**
	 * Registers the map for a name, or removes the entry when the map is null. Null or empty names
	 * are ignored.
	 */
	public static void putCacheMap(String fileName, AudioCacheMap cache) {
		if(fileName != null && fileName.length() > 0) {
			if(cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<>();
			if (cacheMaps != null) {
				if (cache == null) {
					cacheMaps.remove(fileName);
				}
				else
					cacheMaps.put(fileName, cache);
			}
		}
	}

	/**
	 * Returns null for a null or empty name, when nothing has been registered yet, or when the
	 * name has no entry.
	 */
	public static AudioCacheMap getCacheMap(String fileName) {
		if(fileName != null && fileName.length() > 0 && cacheMaps != null)
			return cacheMaps.get(fileName);
		return null;
	}

	public AudioCacheService() {
	}

	/**
	 * Saves under currentFile only when there are unsaved changes. With an empty currentFile,
	 * startSaver does nothing.
	 */
	private void saveCurrentCache() {
		if(hasUnsavedChanges()) {
			startSaver(currentFile, cache);
		}
	}

	/**
	 * Static and given a Context because it only needs preferences. The flag is stored under
	 * "notfound_" plus the file name in the "AudioCacheService" preferences, where loadAndMerge
	 * reads it.
	 */
	private static void markNotFound(Context context, String fileName) {
		if(fileName != null && fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * A request for a name already being saved is dropped, not queued. The map is registered
	 * before the saver starts because the saver receives only the name.
	 */
	private void startSaver(String fileName, AudioCacheMap cache) {
		if(fileName != null && fileName.length() > 0 && cache != null) {
			if (!fileName.equals(savingFile)) {
				// save it
				Intent saverIntent = new Intent(this, AudioCacheSaver.class);
				putCacheMap(fileName, cache);
				saverIntent.putExtra(EXTRA_FILENAME, fileName);
				savingFile = fileName;
				// For example, a save started at t=100 and an edit at t=150 leave lastSaved at 100
				// after SAVED, so 150 > 100 still calls for a save.
				saveStarted = System.currentTimeMillis();
				ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
			}
		}
	}

	/**
	 * Makes fileName current. With no registered map, an empty one is registered and a load is
	 * started to fill it. Otherwise the registered map gets this service's callbacks, and when
	 * reloadCache is true, merge is called on it with the previous map. The previous map is not
	 * saved here; switchFile saves it first.
	 */
	private void switchCache(String fileName, boolean reloadCache) {
		AudioCacheMap newCache = getCacheMap(fileName);
		if(newCache == null) {
			newCache = new AudioCacheMap(mapCallback);
			newCache.statusListener = statusListener;
			putCacheMap(fileName, newCache);
			startLoader(fileName);
		}
		else {
			newCache.onFileDeletedCallback = mapCallback;
			newCache.statusListener = statusListener;
			if (reloadCache) {
				// merge the current cache with the new cache
				if (cache != null) {
					if (newCache != cache) {
						newCache.merge(cache);
					}
				}
			}
		}
		cache = newCache;
		currentFile = fileName;
	}

	/**
	 * A strict comparison: equal timestamps count as saved.
	 */
	private boolean hasUnsavedChanges() {
		return (lastModified > lastSaved);
	}

	/**
	 * Built once, on the "audio_cache" channel that onCreate creates, and then reused. Callers set
	 * text and progress on this shared builder, so a value stays on it until it is set again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if(notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Unlike saveCurrentCache, this saves the map in use under the given name without checking for
	 * changes.
	 */
	private void saveCache(String fileName) {
		startSaver(fileName, cache);
	}

	private void addPending(String uri) {
		if(pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(uri);
	}

	final boolean isPending(String uri) {
		return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
	}

	/**
	 * Each broadcast helper adds CATEGORY_DEFAULT, so a receiver's IntentFilter must also list
	 * that category or it will not match.
	 */
	final void broadcastDownloading(String fromUri, String toPath) {
		Intent myIntent = new Intent();
		myIntent.setAction(BROADCAST_DOWNLOADING);
		myIntent.addCategory(Intent.CATEGORY_DEFAULT);
		myIntent.putExtra(EXTRA_FROM_URI, fromUri);
		myIntent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(myIntent);
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent myIntent = new Intent();
		myIntent.setAction(BROADCAST_DOWNLOADED);
		myIntent.addCategory(Intent.CATEGORY_DEFAULT);
		myIntent.putExtra(EXTRA_FROM_URI, fromUri);
		myIntent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(myIntent);
	}

	/**
	 * Sent by download() when the cached file still exists on disk and overwrite is false.
	 */
	final void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent myIntent = new Intent();
		myIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
		myIntent.addCategory(Intent.CATEGORY_DEFAULT);
		myIntent.putExtra(EXTRA_FROM_URI, fromUri);
		myIntent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(myIntent);
	}

	final void broadcastLoaded(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Carries no message and an empty EXTRA_FILE.
	 */
	final void broadcastError() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILE, "");
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Puts the message and the key under separate extras. mapCallback and deleteCached use it for
	 * failed deletes.
	 */
	final void broadcastErrorWithMessage(String file, String message) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastIntent.putExtra(EXTRA_FILE, file);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastCancelled(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_CANCELLED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent myIntent = new Intent();
		myIntent.setAction(BROADCAST_DELETED);
		myIntent.addCategory(Intent.CATEGORY_DEFAULT);
		myIntent.putExtra(EXTRA_FROM_URI, fromUri);
		myIntent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(myIntent);
	}

	/**
	 * Skips a name that is already loading. The loader is started with startService, while the
	 * saver is started with startForegroundService.
	 */
	final void startLoader(String fileName) {
		if(fileName != null && fileName.length() > 0) {
			if(!fileName.equals(loadingFile)) {
				Intent loadIntent = new Intent(this, AudioCacheLoader.class);
				loadIntent.putExtra(EXTRA_FILENAME, fileName);
				loadingFile = fileName;
				startService(loadIntent);
				if (fileName.equals(queuedFile)) {
					queuedFile = "";
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Clients bind to get this instance as a CacheApi through ServiceBinder.
		return new ServiceBinder<CacheApi>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String NOTIFICATION_CHANNEL_ID = "audio_cache";
			NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		AudioCacheMap.cacheDirectory = new File(getFilesDir(), "audio_cache").getPath();
		// A map that is the static AudioCacheMap.sharedInstance is replaced with a private one, so
		// the listener attached next does not go onto the shared instance.
		if(cache == null || cache == AudioCacheMap.sharedInstance)
			cache = new AudioCacheMap(mapCallback);
		cache.statusListener = statusListener;
		if(downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.allarel.tahsin.audio.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.allarel.tahsin.audio.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.allarel.tahsin.audio.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.allarel.tahsin.audio.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.allarel.tahsin.audio.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if(saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.allarel.tahsin.audio.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.allarel.tahsin.audio.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.allarel.tahsin.audio.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
				// savingFile starts out null and is set to empty here, the idle value the
				// receivers compare against.
				savingFile = "";
			}
		}
		if(loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.allarel.tahsin.audio.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.allarel.tahsin.audio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.allarel.tahsin.audio.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.allarel.tahsin.audio.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFile = "";
			}
		}
		if(updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.allarel.tahsin.audio.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.allarel.tahsin.audio.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.allarel.tahsin.audio.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null)
				localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
		}
	}

	@Override
	public void onDestroy() {
		if(downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if(loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if(updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// save the cache if any changes were not saved
		saveCurrentCache();
		if(cache != null) {
			cache.statusListener = null;
			cache.onFileDeletedCallback = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		// this is called while the service is running when the system is low on memory
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if(action.equals(ACTION_START)) { /* nop */ }
		else if(action.equals(ACTION_SAVE_CACHE)) {
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// if no filename is specified, use the current file
			if((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
				fileName = currentFile;
			// if only save when changed is set, check it here
			if(!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasUnsavedChanges()) {
				saveCache(fileName);
			}
		}
		else if(action.equals(ACTION_LOAD_CACHE)) {
			String loadFileName = intent.getStringExtra(EXTRA_FILENAME);
			// if no filename is specified, use the current file
			if((loadFileName == null || loadFileName.length() == 0) && currentFile != null && currentFile.length() > 0)
				loadFileName = currentFile;
			startLoader(loadFileName);
		}
		else if(action.equals(ACTION_DOWNLOAD)) {
			// download a remote file
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoplayPendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			// The same entry point as the bound API; the return value is not used here.
			download(fromUri, overwrite, autoplay, autoplayPendingIntent);
		}
		else if(action.equals(ACTION_DELETE)) {
			// delete a file from the cache
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCached(fromUri);
		}
		else if(action.equals(ACTION_SET_ITEM)) {
		}
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, rather than onBind, for later binds.
		return true; // allow rebind
	}

	@Override
	public void setProgress(String fromUri, int percentage) {
		// set the progress percentage value for a download
		if(cache != null) {
			cache.setProgress(fromUri, percentage);
		}
	}

	@Override
	public void setDownloaded(String fromUri, boolean downloaded) {
		// mark an item as downloaded or not
		if(cache != null) {
			cache.setDownloaded(fromUri, downloaded);
		}
	}

	@Override
	public void setResumePosition(String fromUri, int position) {
		if(cache != null) {
			cache.setResumePosition(fromUri, position);
			lastModified = System.currentTimeMillis();
		}
	}

	@Override
	public void setStatus(String fromUri, CacheItem.CacheState state) {
		// update the cached item state
		if(cache != null) {
			cache.setStatus(fromUri, state);
		}
	}

	@Override
	public void switchFile(String fileName) {
		if (fileName.length() > 0) {
			if(cache != null) {
				if(fileName.equals(currentFile))
					return; // nothing to do
				if(currentFile == null || currentFile.length() <= 0) {
					switchCache(fileName, true);
					return;
				}
				else {
					putCacheMap(currentFile, cache);
					// save the current file (unless it is already saving) and load the new one
					saveCache(currentFile);
				}
			}
			switchCache(fileName, false);
		}
	}

	@Override
	public void loadAndMerge(String fileName) {
		if (fileName.length() > 0) {
			boolean previouslyFailed = false;
			SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				previouslyFailed = prefs.getBoolean("notfound_" + fileName, false);
			}
			if(!previouslyFailed && !fileName.equals(currentFile)) {
				Intent loadIntent = new Intent(this, AudioCacheLoader.class);
				loadIntent.putExtra(EXTRA_FILENAME, fileName);
				loadIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
				startService(loadIntent);
			}
		}
	}

	@Override
	public boolean queueDownload(String fromUri) {
		// download a file without overwriting and without autoplay
		// return true if the item was queued or already in the cache
		return download(fromUri, false, false, null);
	}

	@Override
	public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayPendingIntent) {
		// return true if it is already pending, was already in the cache, or could be queued
		if(isPending(fromUri))
			return true;
		// A null cache or a null or empty URI returns false.
		if(cache != null && fromUri != null && fromUri.length() > 0) {
			if (!overwrite && cache.isCached(fromUri)) {
				// already cached (get the path)
				String path = cache.getPath(fromUri);
				// A cached key whose file is gone on disk falls through and is downloaded again.
				// if the file has already been cached, we're done; if it doesn't exist, it will be redownloaded
				if (new File(path).exists()) {
					cache.setStatus(fromUri, CacheItem.CacheState.READY);
					broadcastAlreadyInCache(fromUri, path);
					return true;
				}
			}
			// not cached - download it
			if (CacheSettings.isCacheEnabled()) {
				cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
				File dir = new File(cache.getCacheDirectory());
				dir.mkdirs();
				String guid = cache.createGuid(fromUri);
				// setGuid runs before getPath, so the downloader receives the path for the guid
				// just set.
				cache.setGuid(fromUri, guid);

				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
				downloadIntent.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));
				downloadIntent.putExtra("com.allarel.tahsin.audio.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
				// currentFile lets FileDownloaderReceiver match the result with isCurrentFile, or
				// forward it to AudioCacheUpdater if the file was switched in the meantime.
				downloadIntent.putExtra("com.allarel.tahsin.audio.extra.AUDIO_CACHE_FILENAME", currentFile);
				downloadIntent.putExtra("com.allarel.tahsin.audio.extra.TIMESTAMP", System.currentTimeMillis());
				if(autoplayPendingIntent != null)
					downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayPendingIntent);
				downloadIntent.putExtra(EXTRA_OVERWRITE, false);
				ArrayList<String> deniedTypes = new ArrayList<>();
				deniedTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.allarel.tahsin.audio.extra.UNACCEPTABLE_MIME_TYPES", deniedTypes);
				Notification notification = getNotificationBuilder()
						.setContentText("")
						.build();
				// The count rises for every download started here. The terminal handlers in the
				// receivers lower it again.
				activeDownloads++;
				// Runs on every request; repeating it updates the notification with the same id.
				startForeground(R.id.audio_download_notification, notification);
				startService(downloadIntent);
				// Marked pending after the start, so a repeat call for this URI returns true at
				// the top without sending a second request.
				addPending(fromUri);
				return true;
			}
		}
		return false;
	}

	@Override
	public void cancelDownload(String fromUri) {
		// The CANCELLED result then runs the foreground bookkeeping in FileDownloaderReceiver.
		if(cache != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.CacheState state = cache.getStatus(fromUri);
			// Only queued or downloading items are sent a cancel. The current file name lets the
			// CANCELLED result match isCurrentFile.
			if(state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.allarel.tahsin.audio.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra("com.allarel.tahsin.audio.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.allarel.tahsin.audio.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(intent);
			}
		}
	}

	@Override
	public boolean deleteCached(final String fromUri) {
		if(cache != null && fromUri != null && fromUri.length() > 0) {
			if(CacheSettings.isCacheEnabled()) {
				if(cache.isCached(fromUri)) {
					final String path = cache.getPath(fromUri);
					if (path != null && path.length() > 0) {
						File f = new File(path);
						if(f.exists()) {
							FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
								@Override
								public final void onResult(boolean success) {
									// On success the item goes back to READY and not downloaded,
									// so a later download() fetches it again.
									if (success) {
										cache.setDownloaded(fromUri, false);
										cache.setStatus(fromUri, CacheItem.CacheState.READY);
										broadcastDeleted(fromUri, path);
									} else
										broadcastErrorWithMessage(fromUri, getString(R.string.unable_to_delete_file, path));
								}
							});
							task.execute(path);
							return true;
						}
						else {
							cache.setDownloaded(fromUri, false);
							cache.setStatus(fromUri, CacheItem.CacheState.READY);
						}
					}
					// Also reached when the stored path is empty; nothing is changed, but true is
					// still returned.
					return true;
				}
			}
		}
		return false;
	}

    @Override
    public CacheItem getItem(String fileName) {
        // get a cached item
	    if(cache != null)
            return cache.getItem(fileName);
        // Falls back to CacheItem.empty() after onDestroy has cleared cache.
        return CacheItem.empty();
    }

    @Override
    public boolean hasItem(String fileName) {
        // return true if the named file is in the cache
	    if(cache != null)
            return cache.hasItem(fileName);
	    return false;
    }

    @Override
    public boolean isCached(String fileName) {
        // return true if the named file is cached
	    if(cache != null)
            return cache.isCached(fileName);
	    return false;
    }

    @Override
    public String getPath(String fileName) {
        // get the path to the cached file, if any
	    if(cache != null)
            return cache.getPath(fileName);
	    // Returns an empty string rather than null when there is no map.
	    return "";
    }
}
