/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the action: LOAD
 * reads a saved file through loadPlaylist, EXPAND rebuilds currentPlaylist with tracks from four
 * string-array resources and can then save it, and SAVE writes currentPlaylist. Every status
 * change goes through setStatus, which mirrors the field into private SharedPreferences so the
 * static isLoading, isExpanding and isSaving checks work from any Context. CANCEL is acted on in
 * onStartCommand, on the main thread, so it can reach a loader or builder that is mid-run.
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

public class Audio444471_PlaylistManager extends IntentService
{
  /**
   * Written on the worker thread by setStatus and read by onDestroy on the main thread, hence
   * volatile.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;
  /**
   * Loader of the current load or save; onStartCommand and onDestroy set its state from the main
   * thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Builder of the current EXPAND; cancelled from the main thread like the loader.
   */
  private volatile Playlist.Builder expander;
  /**
   * Set by a CANCEL intent and never reset, so for the rest of this instance every LOAD and EXPAND
   * ends as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Static so it outlives each service instance; the LOAD and EXPAND broadcast steps replace it
   * and SAVE and EXPAND read it.
   */
  private static Playlist currentPlaylist;

  public Audio444471_PlaylistManager()
  {
    // The name is given to the IntentService worker thread.
    super("Audio444471_PlaylistManager");
  }

  /**
   * Action and broadcast names start with this prefix; extra keys use the shorter
   * "com.allarel.tahsin.audio.PlaylistManager.extra." prefix.
   */
  public static String getActionPrefix() {
    return "com.allarel.tahsin.audio.Audio444471.PlaylistManager.";
  }

  static Intent createLoadIntent(Context context, String filename)
  {
    // MAX_AGE 0 turns off the age check in loadPlaylist, so a saved file of any age is read;
    // without the extra the default would be one day.
    Intent intent = new Intent("com.allarel.tahsin.audio.Audio444471.PlaylistManager.action.LOAD", null, context, Audio444471_PlaylistManager.class);
    intent.putExtra("com.allarel.tahsin.audio.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.allarel.tahsin.audio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    // EXPANDING counts for both isLoading and isSaving, so both report busy during an expand.
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
  }

  private static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Reads the persisted value, not the field, so no service instance is needed; nothing stored
    // gives UNKNOWN, and a stored string that is not a PlaylistStatus name makes valueOf throw
    // IllegalArgumentException.
    SharedPreferences prefs = context.getSharedPreferences("com.allarel.tahsin.audio.Audio444471.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast method uses this manager, so it must exist before the first intent is
    // handled.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader that is saving is left alone; only a pending or running load is flagged CANCELLED.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
    {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread as the intent arrives, so this reaches work that
    // onHandleIntent is still doing; the CANCEL intent is still queued by super and ignored there.
    if ((intent != null) && ("com.allarel.tahsin.audio.Audio444471.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.allarel.tahsin.audio.Audio444471.PlaylistManager.action.LOAD".equals(action)) {
        // Persisted first so isLoading reports true for the whole time this intent is handled.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.allarel.tahsin.audio.PlaylistManager.extra.FILENAME");
        long maxAge = intent.getLongExtra("com.allarel.tahsin.audio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // A null or empty filename fails at once; with null the ERROR broadcast carries no
        // FILENAME extra.
        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // The result is reported only if neither the flag, the loader nor the builder shows
          // cancellation, otherwise CANCELLED_LOADING is sent even if a playlist was read. A null
          // playlist (stale, missing or failed) goes out as PLAYLIST_NOT_LOADED with the status
          // loadPlaylist left.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (playlist != null) {
              broadcastPlaylistLoaded(filename, playlist);
            }
            else {
              broadcastPlaylistNotLoaded(filename, playlist);
            }
          }
          else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
      }
      else if ("com.allarel.tahsin.audio.Audio444471.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on the shared currentPlaylist, so a LOAD or setCurrentPlaylist must come
        // first.
        Playlist playlist = currentPlaylist;
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = playlist.id;
        Playlist expandedPlaylist = null;
        // Resource ids of the four string arrays handed to addTracks; a missing extra gives 0.
        int filesResId = intent.getIntExtra("com.allarel.tahsin.audio.PlaylistManager.extra.FILES_RES_ID", 0);
        Resources resources = null;
        int titlesResId = intent.getIntExtra("com.allarel.tahsin.audio.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.allarel.tahsin.audio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.allarel.tahsin.audio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.allarel.tahsin.audio.PlaylistManager.extra.FILENAME");
        // Needs the flag and a filename other than ""; a null filename passes this test, and
        // savePlaylist then ends with ERROR_SAVING.
        boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.allarel.tahsin.audio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        if (this.cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        else if (playlist != null) {
          resources = getResources();
          if (resources != null) {
            // The builder reuses the source playlist's id and title and copies its description,
            // author, category and artwork.
            this.expander = new Playlist.Builder(playlist.id, playlist.title);
            if (this.expander != null) {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              this.expander.description = playlist.description;
              this.expander.author = playlist.author;
              this.expander.category = playlist.category;
              this.expander.artwork = playlist.artwork;
              expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // A builder cancelled during addTracks or build wins over any playlist it returned.
        if ((this.expander != null) && (this.expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        }
        else if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is told before PLAYLIST_EXPANDED receivers, and the broadcast step also
          // makes the expanded playlist current.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          broadcastPlaylistExpanded(expandedPlaylist);
          if (saveAfterExpanding) {
            // Status then moves from EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
            savePlaylist(expandedPlaylist, filename);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else if ("com.allarel.tahsin.audio.Audio444471.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is current; a null playlist or a null or empty filename ends as
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.allarel.tahsin.audio.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.allarel.tahsin.audio.Audio444471.PlaylistManager.action.CANCEL".equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  private void broadcastPlaylistExpanded(Playlist playlist) {
    Intent intent = new Intent();
    intent.setAction("com.allarel.tahsin.audio.Audio444471.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // currentPlaylist is replaced before the null check, so a null playlist clears it without any
    // broadcast.
    currentPlaylist = playlist;
    if (playlist != null) {
      intent.putExtra("com.allarel.tahsin.audio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      this.broadcastManager.sendBroadcast(intent);
    }
  }

  private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
    Intent intent = new Intent();
    intent.setAction("com.allarel.tahsin.audio.Audio444471.PlaylistManager.broadcast.PLAYLIST_LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Makes the loaded playlist current before receivers hear about it.
    currentPlaylist = playlist;
    if (playlist != null) {
      intent.putExtra("com.allarel.tahsin.audio.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.allarel.tahsin.audio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      this.broadcastManager.sendBroadcast(intent);
    }
  }

  private void broadcastPlaylistNotLoaded(String filename, Playlist playlist) {
    Intent intent = new Intent();
    intent.setAction("com.allarel.tahsin.audio.Audio444471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status name tells receivers why nothing was loaded, for example STALE, NOT_FOUND or
    // ERROR_LOADING.
    intent.putExtra("com.allarel.tahsin.audio.PlaylistManager.extra.STATUS", this.status.name());
    intent.putExtra("com.allarel.tahsin.audio.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * STATUS is taken from this.status, so callers set the status first; FILENAME and PLAYLIST_ID
   * are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.allarel.tahsin.audio.Audio444471.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.allarel.tahsin.audio.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      intent.putExtra("com.allarel.tahsin.audio.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.allarel.tahsin.audio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }

  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      try {
        // The age is measured from this moment, taken before the file is loaded.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed())) {
          long age = now - this.loader.timestamp;
          // maxAge 0 or less accepts any age; otherwise age must lie in [0, maxAge]. With maxAge
          // 86400000, a file 2 hours old (7200000 ms) is FRESH, one 25 hours old is STALE, and a
          // timestamp after now (negative age) is STALE too.
          if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge))) {
            // Only a fresh file is read into a Playlist, and AudioService hears of it before the
            // LOADED broadcast; STALE returns null unread.
            playlist = this.loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
          else {
            setStatus(PlaylistStatus.STALE);
          }
        }
        else if (this.loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException exc) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException exc)
      {
        exc.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader means onDestroy sees this saving loader, which it skips while
            // status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                // Becomes true only after save returns, so an IOException falls through to
                // ERROR_SAVING.
                boolean saved = false;
                try {
                    this.loader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.allarel.tahsin.audio.Audio444471.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.allarel.tahsin.audio.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(intent);
                } catch (IOException exc) {
                    exc.printStackTrace();
                }
                if (!saved) {
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences("com.allarel.tahsin.audio.Audio444471.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        // commit() writes synchronously; every caller runs on the IntentService worker thread.
        editor.commit();
      }
    }
  }
}
