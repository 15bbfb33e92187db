/*
 * Keeps a playlist's tracks in order with the index of the current one, and moves that index for
 * previous, next, repeat and shuffle. Builder turns parallel resource string arrays (files,
 * titles, descriptions, types) into AudioItems and can be cancelled from another thread while it
 * adds them. PlaylistLoader writes a playlist as JSON to an app-private file and reads it back,
 * load finding the file before readPlaylist parses it. Each playlist built is put in a weak
 * registry, so prepareAll can reset stale indexes in every playlist still referenced.
 */
package com.allarel.tahsin.audio;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * An ordered list of tracks with a current index, the modes it plays in and its descriptive fields.
 * Its folder is its id; asset tracks open as folder + "/" + uri.
 */
public class Playlist {

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /** MANUAL always moves on; FINISHED (a track played to its end) follows the repeat mode. */
    public enum AdvanceReason { MANUAL, FINISHED }

    /** Every playlist still in use, for prepareAll. */
    private static final Map<Playlist, Boolean> LIVE = new WeakHashMap<Playlist, Boolean>();

    public String id;
    public String title;
    public String description;
    public String category;
    public String author;
    public String artwork;
    public String folder;
    /**
     * Not written by save, so a playlist read back by readPlaylist is Stopped again.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public PlaylistMode playlistMode;
    public RepeatMode repeatMode;

    /**
     * A copy of the builder's list, so tracks added to the builder later do not reach this
     * playlist; shuffle reorders it in place.
     */
    private final List<AudioItem> tracks;
    /**
     * -1 means no current track; setCurrentIndex and readPlaylist store any value, so it can be
     * out of range until prepareAll runs.
     */
    private int currentIndex;

    private Playlist(Builder b) {
        id = b.playlistId;
        title = b.title;
        description = b.description;
        category = b.category;
        author = b.author;
        artwork = b.artwork;
        folder = b.playlistId;
        playlistMode = b.playlistMode;
        repeatMode = b.repeatMode;
        tracks = new ArrayList<AudioItem>(b.tracks);
        // An empty playlist starts with no current track, any other one on its first track.
        currentIndex = tracks.isEmpty() ? -1 : 0;
        // A WeakHashMap key does not keep the playlist alive; its entry drops out once nothing
        // else refers to it.
        synchronized (LIVE) {
            LIVE.put(this, Boolean.TRUE);
        }
    }

    /** Before playlists are compared: a current index that points at no track becomes -1. */
    public static void prepareAll() {
        // The lock is held for the whole loop so a playlist being constructed on another thread
        // cannot change the map during iteration.
        synchronized (LIVE) {
            for (Playlist p : LIVE.keySet()) {
                // With 3 tracks an index of 5 becomes -1, and -1 stays -1.
                if (!p.isValidIndex(p.currentIndex)) {
                    p.currentIndex = -1;
                }
            }
        }
    }

    /** True when the arrays hold at least one track with a file and a known type. */
    public static boolean hasAssets(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // Only indexes present in both arrays are checked; a track counts when its file name is
        // non-empty and sourceOf maps its type to a Source, so " remote " counts and "video" does
        // not.
        for (int i = 0; i < files.length && i < types.length; i++) {
            if (files[i].length() > 0 && Builder.sourceOf(types[i]) != null) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return tracks.size();
    }

    /** The track at index, or null when there is none. */
    public AudioItem get(int index) {
        // Negative and too large indexes both give null, so getCurrent is null while the index is
        // -1.
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public AudioItem getCurrent() {
        return get(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Stores the value unchecked; get and getCurrent simply return null for an index outside the
     * tracks.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /** The uri of the track at index (the cache's key for it), or null. */
    public String getUri(int index) {
        AudioItem item = get(index);
        return (item != null) ? item.uri : null;
    }

    /** The index of this very item, or -1. */
    public int indexOf(AudioItem item) {
        return tracks.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            // A null uri never matches, so it gives -1; with duplicate uris the first index wins.
            if (uri != null && uri.equals(tracks.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Moves to the previous track, from the first to the last. */
    public void previous() {
        if (!tracks.isEmpty()) {
            // With 4 tracks, 2 becomes 1 and 0 or -1 becomes 3; a stale index of 9 is capped
            // first, min(9, 4) - 1 = 3, the last track.
            currentIndex = (currentIndex > 0) ? Math.min(currentIndex, tracks.size()) - 1 : tracks.size() - 1;
        }
    }

    /**
     * Moves to the next track, from the last to the first when MANUAL or repeating all tracks.
     * A FINISHED track stays current when repeating one track. Returns false, leaving the index
     * as it is, when there is no next track to play (an empty list, or the end with repeat off).
     */
    public boolean advance(AdvanceReason reason) {
        if (tracks.isEmpty()) {
            return false;
        }
        // Replaying one track only applies when the current index is valid; otherwise the normal
        // advance below picks a track.
        if (reason == AdvanceReason.FINISHED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // Math.max turns -1 into 0, so advancing with no current track starts at the first.
        int next = Math.max(currentIndex + 1, 0);
        if (next >= tracks.size()) {
            // With 3 tracks on index 2, a FINISHED advance with repeat OFF or ONE_TRACK returns
            // false and stays on 2, while MANUAL or ALL_TRACKS wraps to 0.
            if (reason != AdvanceReason.MANUAL && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = next;
        return true;
    }

    /** Puts the tracks in a random order; the current track stays the current one. */
    public void shuffle() {
        // The current item is taken before the reorder and found again after it; with no current
        // track the index is kept as it was.
        AudioItem current = getCurrent();
        Collections.shuffle(tracks);
        if (current != null) {
            currentIndex = tracks.indexOf(current);
        }
    }

    public boolean isSameAs(Playlist other) {
        // Sameness rests on the id alone: a playlist with a null id is not the same as any other,
        // not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** Same id and the same tracks in the same order. */
    public boolean isIdenticalTo(Playlist other) {
        // Comparing sizes first lets the loop index both playlists with the same i.
        if (!isSameAs(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.areSame(get(i), other.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same tracks, in any order. */
    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        // Matching is by uri and repeats are not counted, so [a, a] and [a, b] give true when this
        // is the first one.
        for (AudioItem item : tracks) {
            if (other.indexOfUri(item.uri) == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds playlists from the resource arrays; the playlist managers also run it as their
     * expander, which a CANCEL stops between tracks.
     */
    public static class Builder {
        public String playlistId;
        public String ownerClass;
        public String title;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String category;
        public String author;
        public String artwork;

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * volatile so a cancel from another thread is seen by the loop in addTracks before its
         * next track.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /** The title is the activity's title, or else the app's label. */
        public Builder(Context context) {
            this(null, String.valueOf(context instanceof Activity ? ((Activity) context).getTitle()
                    : context.getApplicationInfo().loadLabel(context.getPackageManager())));
        }

        public Builder(String id, String title) {
            this.playlistId = id;
            this.title = title;
        }

        /** "asset", "remote" or "stream" as a source; null for any other type. */
        static AudioItem.Source sourceOf(String type) {
            try {
                // Trimming and upper-casing with Locale.US make " Remote" match the same constant
                // on every device locale; an unknown name throws IllegalArgumentException, turned
                // into null.
                return AudioItem.Source.valueOf(type.trim().toUpperCase(Locale.US));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        public Builder withTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            // The four arrays are read in parallel by index, so their entries must line up.
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /** Adds a track per file; a file whose type is unknown is left out. */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancelled builder stays cancelled and adds nothing; any other state, including
            // DONE from an earlier call, becomes RUNNING.
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            // The state is checked before every track so a cancel stops the loop between tracks;
            // titles, descriptions and types must be at least as long as files, or the array
            // access throws.
            for (int i = 0; i < files.length && state == PlaylistLoader.LoaderState.RUNNING; i++) {
                AudioItem.Source source = sourceOf(types[i]);
                if (source != null) {
                    tracks.add(new AudioItem(files[i], titles[i], descriptions[i], source));
                }
            }
            // Only a run that was not cancelled ends DONE; a cancelled one keeps CANCELLED along
            // with the tracks added so far.
            if (state == PlaylistLoader.LoaderState.RUNNING) {
                state = PlaylistLoader.LoaderState.DONE;
            }
            return this;
        }

        /**
         * Adds without touching the state or checking the source, which is how readPlaylist
         * rebuilds saved tracks.
         */
        Builder addTrack(AudioItem item) {
            tracks.add(item);
            return this;
        }

        public Playlist build() {
            // Works in any state, so a cancelled builder still builds a playlist of whatever it
            // added.
            return new Playlist(this);
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }
    }

    /**
     * Saves a playlist as JSON in the app's private files and reads it back. load finds the file
     * and its timestamp; readPlaylist then reads it. state may be set to CANCELLED from another
     * thread.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** The loaded file's last modification time, in milliseconds. */
        public long timestamp;

        private final Playlist playlist;
        /**
         * Set only by a successful load; readPlaylist opens this name, so load must come first.
         */
        private String fileName;

        /**
         * A loader without a playlist can load and read; save needs the playlist given to the
         * other constructor.
         */
        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        private void begin() {
            // A loader cancelled before it starts stays CANCELLED rather than being set RUNNING.
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.RUNNING;
            }
        }

        private void end(LoaderState next) {
            // The state only moves on from RUNNING, so a cancel made during the work is kept; load
            // RUNNING, then CANCELLED, then end(PENDING) leaves CANCELLED.
            if (state == LoaderState.RUNNING) {
                state = next;
            }
        }

        /** Finds the saved file; it is left PENDING for readPlaylist. */
        public void load(Context context, String name) throws FileNotFoundException {
            begin();
            File file = context.getFileStreamPath(name);
            if (!file.isFile()) {
                end(LoaderState.FAILED);
                throw new FileNotFoundException(file.getPath());
            }
            fileName = name;
            timestamp = file.lastModified();
            // Going back to PENDING marks the file as found and lets readPlaylist's begin set
            // RUNNING again.
            end(LoaderState.PENDING);
        }

        public Playlist readPlaylist(Context context) throws IOException {
            begin();
            InputStream in = context.openFileInput(fileName);
            try {
                // The buffer is sized from the file's current length, and readFully fills it
                // exactly, throwing EOFException if the file got shorter.
                byte[] data = new byte[(int) context.getFileStreamPath(fileName).length()];
                new DataInputStream(in).readFully(data);
                JSONObject o = new JSONObject(new String(data, "UTF-8"));
                // org.json's put drops a key whose value is null, so fields saved as null are
                // absent and the null fallback of optString restores them.
                Builder b = new Builder(o.optString("id", null), o.optString("title", null));
                b.description = o.optString("description", null);
                b.category = o.optString("category", null);
                b.author = o.optString("author", null);
                b.artwork = o.optString("artwork", null);
                // Enums are saved as their names; a missing key gives the default, and an unknown
                // name throws IllegalArgumentException, caught below.
                b.playlistMode = PlaylistMode.valueOf(o.optString("playlistMode", "SEQUENTIAL"));
                b.repeatMode = RepeatMode.valueOf(o.optString("repeatMode", "OFF"));
                JSONArray list = o.getJSONArray("tracks");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject t = list.getJSONObject(i);
                    AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
                            t.optString("description", null), AudioItem.Source.valueOf(t.getString("source")));
                    item.artist = t.optString("artist", null);
                    item.album = t.optString("album", null);
                    item.year = t.optString("year", null);
                    b.addTrack(item);
                }
                Playlist p = b.build();
                // Overwrites the folder the builder took from the id; a file without a folder key
                // gives null.
                p.folder = o.optString("folder", null);
                // Restored as saved without a range check; a missing currentIndex throws
                // JSONException.
                p.currentIndex = o.getInt("currentIndex");
                end(LoaderState.DONE);
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                end(LoaderState.FAILED);
                throw new IOException(e);
            } finally {
                // The input is closed on every path, failure included.
                in.close();
            }
        }

        /** Writes the playlist given to the constructor to the app's private file name. */
        public void save(Context context, String name) throws IOException {
            begin();
            try {
                JSONObject o = new JSONObject();
                // currentIndex is written as it stands, even -1 or out of range.
                o.put("id", playlist.id).put("title", playlist.title).put("description", playlist.description)
                        .put("category", playlist.category).put("author", playlist.author)
                        .put("artwork", playlist.artwork).put("folder", playlist.folder)
                        .put("playlistMode", playlist.playlistMode).put("repeatMode", playlist.repeatMode)
                        .put("currentIndex", playlist.currentIndex);
                JSONArray list = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    list.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("source", item.source));
                }
                o.put("tracks", list);
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                end(LoaderState.DONE);
            } catch (JSONException | IOException e) {
                end(LoaderState.FAILED);
                // IOExceptions pass through unchanged; a JSONException is wrapped so callers
                // handle only IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }
    }
}
