/*
 * Loads, expands and saves a playlist on a worker thread, one intent at a time, and reports each
 * outcome through local broadcasts. onHandleIntent dispatches LOAD, EXPAND and SAVE to
 * loadPlaylist, the builder-based expansion and savePlaylist. onStartCommand runs before an intent
 * is queued, so it can handle CANCEL at once by flagging the current loader and builder. The
 * static currentPlaylist is shared with callers: EXPAND and SAVE read it, and a successful LOAD or
 * EXPAND replaces it. Each stage is recorded through setStatus in SharedPreferences, so the static
 * isLoading, isExpanding and isSaving checks can read it from any context.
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

public class Audio444470_PlaylistManager extends IntentService {

    // -----------------------------------------------------------------------
    private static Playlist currentPlaylist = null;

    /**
     * Last status passed to setStatus. It is volatile because the worker thread writes it and
     * onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent in onStartCommand on the main thread and checked by the worker in
     * onHandleIntent. Nothing in this class clears it, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Loader for the current load, or for the save once savePlaylist has run. It is volatile so
     * that the cancel paths on the main thread see the latest one.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder of the latest EXPAND; calling cancel() on it is how onStartCommand and onDestroy
     * stop an expansion in progress.
     */
    private volatile Playlist.Builder expander;

    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent, so the broadcast code
     * below can rely on it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio444470_PlaylistManager() {
        super("Audio444470_PlaylistManager");
    }

    // -----------------------------------------------------------------------
    static Intent createLoadIntent(final Context context, final String filename) {
        // Builds an explicit LOAD intent for this service. MAX_AGE_MILLISECS is set to 0, and
        // loadPlaylist skips its age check when the maximum is not positive, so a playlist loaded
        // this way is never reported STALE. The 86400000 default in onHandleIntent applies only
        // when the extra is absent.
        Intent intent = new Intent("com.allarel.tahsin.audio.Audio444470.PlaylistManager.action.LOAD", null, context,
                Audio444470_PlaylistManager.class);

        intent.putExtra("com.allarel.tahsin.audio.PlaylistManager.extra.FILENAME", filename);

        intent.putExtra("com.allarel.tahsin.audio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads and parses the named playlist, sets FRESH, notifies AudioService and returns the
     * playlist; otherwise it returns null. The status it leaves explains the null: STALE,
     * NOT_FOUND (FileNotFoundException, caught before the broader IOException), ERROR_LOADING, or,
     * for a cancelled load that has not failed, the LOADING status the caller set.
     */
    private Playlist loadPlaylist(final String filename, final long maximumAgeMilliseconds) {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Captured before load, so the time spent loading does not count toward the
                // playlist's age.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled()
                        && !loader.hasFailed()) {
                    final long playlistAge = now - loader.timestamp;

                    // Example: with a maximum of 60000 and a timestamp 90000 ms before now, the
                    // age is 90000, which is over the limit, so the result is STALE and null. A
                    // timestamp later than now gives a negative age, which is also STALE.
                    if (maximumAgeMilliseconds > 0
                            && (playlistAge < 0
                            || playlistAge > maximumAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    // Attempt to parse the playlist file
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, before the caller replaces currentPlaylist and
                    // broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return playlist;
    }

    /**
     * Writes the playlist to the named file and broadcasts PLAYLIST_SAVED with the filename on
     * success. error starts true and is cleared only after save returns. So a null playlist, a
     * null or empty filename, or an IOException all end in ERROR_SAVING and an ERROR broadcast
     * carrying the filename, which may be null.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean error = true;

        if ((playlist != null) && (filename != null)
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so while this save runs, onStartCommand and onDestroy act
            // on the saving loader rather than on an earlier load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    error = false;
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }

            if (!error) {
                final Intent response = new Intent();
                response.setAction("com.allarel.tahsin.audio.Audio444470.PlaylistManager.broadcast.PLAYLIST_SAVED");
                response.addCategory(Intent.CATEGORY_DEFAULT);
                response.putExtra("com.allarel.tahsin.audio.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(response);
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the status in memory for this instance and also stores its enum name under STATUS.
     * This lets the static queries, which only receive a context, see the same value. commit()
     * writes synchronously, so the value is stored before the broadcast that follows each call.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        // Save the current status.
        final SharedPreferences savedState = getSharedPreferences(
                "com.allarel.tahsin.audio.Audio444470.PlaylistManager", Context.MODE_PRIVATE);
        if (savedState != null) {
            final SharedPreferences.Editor editor = savedState.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status name, so setStatus must be called first.
     * The filename and playlist ID are added only when not null: EXPAND errors carry only the ID,
     * and LOAD and SAVE errors carry only the filename.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {

        // Broadcast the error status via a local intent.
        final Intent response = new Intent();
        response.setAction("com.allarel.tahsin.audio.Audio444470.PlaylistManager.broadcast.ERROR");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.allarel.tahsin.audio.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            response.putExtra("com.allarel.tahsin.audio.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            response.putExtra("com.allarel.tahsin.audio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(response);
    }

    // -----------------------------------------------------------------------
    public static String getActionPrefix() {
        return "com.allarel.tahsin.audio.Audio444470.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return Audio444470_PlaylistManager.currentPlaylist;
    }

    /**
     * Callers set this before sending EXPAND or SAVE, since both read their playlist from here.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Audio444470_PlaylistManager.currentPlaylist = playlist;
    }

    // -----------------------------------------------------------------------
    static boolean isExpanding(final ContextWrapper context) {
        return Audio444470_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * A status of either LOADING or EXPANDING counts as loading.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = Audio444470_PlaylistManager.getStatus(context);

        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true for SAVING and also for EXPANDING.
     */
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = Audio444470_PlaylistManager.getStatus(context);

        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the status stored by setStatus and returns UNKNOWN when nothing has been stored.
     * PlaylistStatus.valueOf throws IllegalArgumentException if the stored name matches no
     * constant.
     */
    private static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences savedState = context
                .getSharedPreferences("com.allarel.tahsin.audio.Audio444470.PlaylistManager", Context.MODE_PRIVATE);
        if (savedState != null) {
            if (savedState.contains("STATUS")) {
                final String savedStatus = savedState.getString(
                        "STATUS", PlaylistStatus.UNKNOWN.name());

                status = PlaylistStatus.valueOf(savedStatus);
            }
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called as part of the destruction process of this <code>Service</code>.
     */
    @Override
    public void onDestroy() {
        // If a save operation is in progress, it isn't possible to
        // cancel it, so ride it out.
        if (status != PlaylistStatus.SAVING) {

            // The loader is cancelled by setting its state directly; a loader that is neither
            // running nor pending is left alone.
            if ((loader != null)
                    && (loader.isRunning() || loader.isPending())) {

                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The builder is cancelled whatever the status, because the SAVING check above covers only
        // the loader.
        if ((expander != null)
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * IntentService calls this on its worker thread, one intent at a time, so LOAD, EXPAND and
     * SAVE never overlap within this service.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.allarel.tahsin.audio.Audio444470.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent
                        .getStringExtra("com.allarel.tahsin.audio.PlaylistManager.extra.FILENAME");
                final long maxAge = intent.getLongExtra(
                        "com.allarel.tahsin.audio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A null or empty filename skips loading and reports ERROR_LOADING.
                if ((filename != null) && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // Check whether loading was cancelled before reporting
                    // the result.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (this.expander != null && this.expander.isCancelled())) {
                        // Cancellation wins even when a playlist was returned. A load that
                        // completed while a CANCEL arrived is therefore reported as
                        // CANCELLED_LOADING, and currentPlaylist is not replaced, although
                        // loadPlaylist has already notified AudioService.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        final Intent response = new Intent();
                        response.setAction("com.allarel.tahsin.audio.Audio444470.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast is sent, so receivers
                        // can read it through getCurrentPlaylist.
                        Audio444470_PlaylistManager.currentPlaylist = playlist;
                        response.putExtra("com.allarel.tahsin.audio.PlaylistManager.extra.FILENAME", filename);
                        response.putExtra("com.allarel.tahsin.audio.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        broadcastManager.sendBroadcast(response);
                    } else {
                        final Intent response = new Intent();
                        response.setAction("com.allarel.tahsin.audio.Audio444470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is the last status loadPlaylist set: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        response.putExtra("com.allarel.tahsin.audio.PlaylistManager.extra.STATUS", status.name());
                        response.putExtra("com.allarel.tahsin.audio.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(response);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.allarel.tahsin.audio.Audio444470.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND builds a full playlist from currentPlaylist's ID, title, description,
                // category, author and artwork, plus tracks read from four string-array resources
                // whose IDs arrive as extras.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist partialPlaylist = Audio444470_PlaylistManager.currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                Resources resources = null;
                String[] files = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] trackTypes = null;
                Playlist playlist = null;

                if (partialPlaylist != null) {

                    // Fetch the various extras.
                    playlistId = partialPlaylist.id;
                    // Each of the four resource IDs defaults to 0. Resources.getStringArray throws
                    // Resources.NotFoundException for an ID that does not exist, so callers must
                    // supply all four.
                    final int filesId = intent.getIntExtra("com.allarel.tahsin.audio.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    final int titlesId = intent.getIntExtra("com.allarel.tahsin.audio.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    final int descriptionsId = intent.getIntExtra(
                            "com.allarel.tahsin.audio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesId = intent.getIntExtra(
                            "com.allarel.tahsin.audio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent
                            .getStringExtra("com.allarel.tahsin.audio.PlaylistManager.extra.FILENAME");
                    // Saving needs both the flag and a filename other than the empty string. A
                    // null filename passes this test and then fails in savePlaylist with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent
                            .getBooleanExtra("com.allarel.tahsin.audio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // A CANCEL that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, partialPlaylist.id);
                        return;
                    } else if (partialPlaylist != null) {
                        if ((resources = getResources()) != null) {

                            this.expander = new Playlist.Builder(
                                    partialPlaylist.id,
                                    partialPlaylist.title);
                            if (this.expander != null) {
                                files = resources.getStringArray(filesId);
                                titles = resources.getStringArray(titlesId);
                                descriptions = resources
                                        .getStringArray(descriptionsId);
                                trackTypes = resources
                                        .getStringArray(trackTypesId);

                                this.expander.description = partialPlaylist.description;
                                this.expander.category = partialPlaylist.category;
                                this.expander.author = partialPlaylist.author;
                                this.expander.artwork = partialPlaylist.artwork;

                                expandedPlaylist = this.expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // The builder may have been cancelled from the main thread while addTracks or
                    // build ran. That case is reported as CANCELLED_EXPANDING even if a playlist
                    // was built.
                    if (this.expander != null) {
                        if (this.expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                            return;
                        }

                    }

                    if (expandedPlaylist != null) {
                        // On success the order is: status EXPANDED, AudioService notified,
                        // currentPlaylist replaced, PLAYLIST_EXPANDED broadcast, then the optional
                        // save, which moves the status on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService
                                .onPlaylistExpanded(expandedPlaylist);
                        playlist = expandedPlaylist;
                        if (playlist != null) {
                            final Intent response = new Intent();
                            response.setAction("com.allarel.tahsin.audio.Audio444470.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio444470_PlaylistManager.currentPlaylist = playlist;
                            response.putExtra("com.allarel.tahsin.audio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(response);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a current playlist there is nothing to expand, and playlistId is
                    // still null, so the ERROR broadcast carries neither an ID nor a filename.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.allarel.tahsin.audio.Audio444470.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever currentPlaylist holds; if that is null, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio444470_PlaylistManager.currentPlaylist,
                        intent.getStringExtra("com.allarel.tahsin.audio.PlaylistManager.extra.FILENAME"));
            } else if ("com.allarel.tahsin.audio.Audio444470.PlaylistManager.action.CANCEL".equals(action)) {
                // Nothing to do here; cancellation is handled in
                // onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread for every start request, before the intent is queued, which lets
     * CANCEL reach a loader or builder that the worker is still using. The CANCEL intent is still
     * passed to super and queued, and onHandleIntent then does nothing with it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {
        if ((intent != null) && "com.allarel.tahsin.audio.Audio444470.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // stopSelf() asks the service to stop; onDestroy then applies its own cancellation
            // checks to the loader and builder.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
