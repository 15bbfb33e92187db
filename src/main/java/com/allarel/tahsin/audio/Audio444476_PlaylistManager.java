/*
 * Runs playlist work on an IntentService worker thread. Load intents read a playlist file and
 * reject it when it is older than a maximum age. Expand intents rebuild the current playlist with
 * tracks from four string-array resources and may then save it, and save intents write the current
 * playlist to a named file. Each step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, so the static isLoading, isSaving and isExpanding checks can read it
 * from a Context without a service instance. Outcomes go out as local broadcasts, the loaded or
 * expanded playlist is kept in a static field shared with the package, and cancel intents are
 * intercepted in onStartCommand on the main thread.
 */
package com.allarel.tahsin.audio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio444476_PlaylistManager extends IntentService {

    /**
     * Also names the SharedPreferences file that setStatus writes and getStatus reads, so both
     * build the file name from this same value.
     */
    private final static String PACKAGE = "com.allarel.tahsin.audio.Audio444476";

    /**
     * Every action and broadcast name starts with this prefix, which getActionPrefix exposes to
     * callers.
     */
    private static final String INTENT_PREFIX = PACKAGE + ".PlaylistManager.";
    // Extras use a prefix without the class part
    private static final String EXTRA_PREFIX = "com.allarel.tahsin.audio.PlaylistManager.";

    // Local service actions
    public static final String ACTION_LOAD_PLAYLIST = INTENT_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = INTENT_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = INTENT_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL_PLAYLIST = INTENT_PREFIX + "action.CANCEL";

    // Extra arguments for actions
    public static final String EXTRA_AUDIO_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    // Broadcast actions
    public static final String BROADCAST_PLAYLIST_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent with the filename and with EXTRA_STATUS holding the reason set by loadPlaylist, such as
     * STALE, NOT_FOUND or ERROR_LOADING.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_PREFIX +  "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = INTENT_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = INTENT_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Used for every failure and cancellation; receivers tell them apart by EXTRA_STATUS and get
     * the filename or playlist id when known.
     */
    public static final String BROADCAST_PLAYLIST_ERROR = INTENT_PREFIX + "broadcast.ERROR";

    // Broadcast extras
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Written by the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; it holds the most recent loader, whether that loader loaded or saved.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.Builder expander;
    /**
     * Set by a cancel intent; onHandleIntent checks it after loading and before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance and is shared with the package-level
     * accessors; it is replaced after each successful load or expansion.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirror of the persisted status; broadcasts read this field, so it must be set before any
     * broadcast is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    public Audio444476_PlaylistManager() {
        super("Audio444476_PlaylistManager");
    }

    /**
     * Passes a maximum age of 0, which turns off the staleness check in loadPlaylist; without this
     * extra, onHandleIntent would apply a 24-hour limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio444476_PlaylistManager.class);
        intent.putExtra(EXTRA_AUDIO_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the file loads, is young enough and is read; otherwise it
     * returns null, and on failure the reason is left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        PlaylistStatus status;
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the time spent loading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null without changing status, a failed one sets
                // ERROR_LOADING. onHandleIntent tells cancellation apart using its own flags.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                long age = now - loader.timestamp;
                // A limit of 0 or less accepts any age, and a timestamp later than now counts as
                // stale. Example: with the 86,400,000 ms default and a file stamped 90,000,000 ms
                // before now, age exceeds the limit and STALE is recorded.
                if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // Notifies AudioService before onHandleIntent stores the playlist in
                // currentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                // This local shadows the status field; it carries the reason to the single
                // setStatus call after the catch blocks.
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(status);
        }
        return playlist;
    }

    public static String getActionPrefix() {
        return INTENT_PREFIX;
    }

    /*package*/ static void setCurrentPlaylist(Playlist playlist) {
        // Lets other classes in the package install the playlist that later expand or save intents
        // act on.
        Audio444476_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING, with the filename
     * as given, before the loader field is touched.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set before loader is replaced, so onDestroy, which skips cancelling the loader while
        // SAVING, lets the write run on.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                // SAVED is stored before the broadcast, so a receiver calling isSaving already
                // sees the write as finished.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_AUDIO_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously, so the static status readers see the new value as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PACKAGE + ".PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers set the failure status first; a null
     * filename or id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_AUDIO_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /* package */ static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so it answers from any context even when no service instance
        // exists.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /* package */ static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /* package */ static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /* package */ static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gives UNKNOWN when no status has been stored yet; otherwise the stored name is turned back
     * into the enum, so it must match a PlaylistStatus constant.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PACKAGE + ".PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to run; a load is cancelled by setting its state directly, and a
        // running or pending expansion is cancelled regardless of status.
        if (status != PlaylistStatus.SAVING) {
            // stop the loader
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoading reports true
                // for the whole job.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_AUDIO_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);  // default is 86,400,000 millisecs = 24 hours

                // A missing or empty filename ends with ERROR_LOADING and an error broadcast,
                // which has no filename extra when it was null.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any cancel signal overrides the load result, including a cancel flag set
                    // after the file was read, and the status becomes CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Status gives reason why playlist could not be loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_AUDIO_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers calling getCurrentPlaylist get
                        // this playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_AUDIO_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // populate a new playlist from the current one and the given resource arrays
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Copied into a local, so a concurrent setCurrentPlaylist cannot swap the source
                // halfway through the expansion.
                Playlist currentPlaylist = Audio444476_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    final String currentPlaylistId = currentPlaylist.id;

                    // A missing extra gives resource id 0, which is not a valid resource id, so
                    // callers need to supply all four arrays.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_AUDIO_FILENAME); // used if save has been requested
                    // A null filename passes the empty-string test. Example: no filename with the
                    // save flag true gives saveRequested true, and savePlaylist then reports
                    // ERROR_SAVING after the expansion is broadcast.
                    boolean saveRequested = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received before the builder exists ends the job here with
                    // CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new playlist keeps the current playlist's id and title; author,
                            // description, category and artwork are copied before the tracks are
                            // added.
                            expander = new Playlist.Builder(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypeResId);
                                expander.author = currentPlaylist.author;
                                expander.description = currentPlaylist.description;
                                expander.category = currentPlaylist.category;
                                expander.artwork = currentPlaylist.artwork;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The builder may be cancelled from onStartCommand or onDestroy while tracks
                    // are added, so its flag is checked before the result is used.
                    if (expander != null && expander.isCancelled()) {
                        // expanding was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then currentPlaylist is replaced and the
                        // expanded broadcast sent, all before any save, so listeners get
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or a save error.
                        AudioService.onPlaylistExpanded(playlist);
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio444476_PlaylistManager.currentPlaylist = playlist;
                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistExpandedIntent);
                        if (saveRequested) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static current playlist; if none was loaded, expanded or set,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_AUDIO_FILENAME));
            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be busy on the worker thread, so
        // cancellation reaches the running job through the volatile fields instead of waiting in
        // the queue.
        if (intent != null && ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued by the superclass, and onHandleIntent then does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
