/*
 * Checks the Playlist rules that the screens and the player depend on: moving through tracks under
 * each repeat mode, shuffling, comparing playlists, finding tracks, and building a playlist from a
 * screen's resource arrays. Small playlists are built from bare strings that serve as uri, title
 * and description at once, so each test can name tracks by a single letter. The last test uses
 * real screen resources and assets, and checks that PlaylistLoader fails and records the failure
 * for a missing file.
 */
package com.allarel.tahsin.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;

/** The Playlist rules the screens and the player rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Every track is typed "remote", and each string fills the file, title and description arrays
     * alike, so "a" is a track whose uri is "a".
     */
    private static Playlist playlist(String id, String... uris) {
        String[] types = new String[uris.length];
        java.util.Arrays.fill(types, "remote");
        return new Playlist.Builder(id, "T").addTracks(uris, uris, uris, types).build();
    }

    /**
     * Sets the mode and start index, advances once and returns the new index, checking along the
     * way that advance returns true exactly when the index moved, or always under ONE_TRACK, where
     * finishing replays the same track.
     */
    private static int advanced(Playlist p, Playlist.RepeatMode mode, int from, Playlist.AdvanceReason reason) {
        p.repeatMode = mode;
        p.setCurrentIndex(from);
        boolean moved = p.advance(reason);
        assertEquals(p.getCurrentIndex() != from || mode == Playlist.RepeatMode.ONE_TRACK, moved);
        return p.getCurrentIndex();
    }

    @Test
    public void previousAndAdvanceFollowRepeatModes() {
        Playlist p = playlist("p", "a", "b", "c");
        Playlist.AdvanceReason done = Playlist.AdvanceReason.FINISHED, manual = Playlist.AdvanceReason.MANUAL;
        // With three tracks and repeat off, finishing track 0 moves to 1, finishing the last one
        // stays at 2 and returns false, while a manual skip from 2 wraps to 0.
        assertEquals(1, advanced(p, Playlist.RepeatMode.OFF, 0, done));
        assertEquals(2, advanced(p, Playlist.RepeatMode.OFF, 2, done)); // the end with repeat off stops
        assertEquals(0, advanced(p, Playlist.RepeatMode.OFF, 2, manual));
        // ONE_TRACK repeats only when a track finishes; a manual skip from 1 still moves to 2.
        assertEquals(1, advanced(p, Playlist.RepeatMode.ONE_TRACK, 1, done));
        assertEquals(2, advanced(p, Playlist.RepeatMode.ONE_TRACK, 1, manual));
        assertEquals(0, advanced(p, Playlist.RepeatMode.ALL_TRACKS, 2, done));
        p.setCurrentIndex(1);
        // previous steps back from 1 to 0, then wraps from 0 to the last index, 2.
        p.previous();
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        assertFalse(playlist("e").advance(manual));
        p.setCurrentIndex(7);
        // After prepareAll, an index of 7 in a three-track playlist reads back as -1 and there is
        // no current track.
        Playlist.prepareAll();
        assertEquals(-1, p.getCurrentIndex());
        assertEquals(null, p.getCurrent());
    }

    @Test
    public void shuffleKeepsTheCurrentTrack() {
        // Thirty tracks make it all but certain that a shuffle changes the order, so the
        // isIdenticalTo check below can tell that it ran.
        String[] uris = new String[30];
        for (int i = 0; i < uris.length; i++) {
            uris[i] = "u" + i;
        }
        Playlist p = playlist("p", uris), before = playlist("p", uris);
        p.setCurrentIndex(7);
        AudioItem current = p.getCurrent();
        p.shuffle();
        // The current track stays the same object, and the index follows it to wherever it now
        // sits.
        assertSame(current, p.getCurrent());
        assertEquals(p.getCurrentIndex(), p.indexOf(current));
        assertTrue(p.hasSameTracks(before));
        assertFalse(p.isIdenticalTo(before));
    }

    @Test
    public void comparesPlaylistsAndFindsTracks() {
        Playlist p = playlist("p", "a", "b", "c");
        // isSameAs goes by id alone, so a playlist with other tracks but the same id counts as the
        // same, and null never does.
        assertTrue(p.isSameAs(playlist("p", "x")));
        assertFalse(p.isSameAs(playlist("q", "a", "b", "c")));
        assertFalse(p.isSameAs(null));
        // isIdenticalTo needs the same id, the same tracks and the same order.
        assertTrue(p.isIdenticalTo(playlist("p", "a", "b", "c")));
        assertFalse(p.isIdenticalTo(playlist("p", "a", "c", "b")));
        assertFalse(p.isIdenticalTo(playlist("q", "a", "b", "c")));
        assertFalse(p.isIdenticalTo(playlist("p", "a", "b")));
        // hasSameTracks ignores the id and the order but needs the same tracks and the same count.
        assertTrue(p.hasSameTracks(playlist("q", "c", "a", "b")));
        assertFalse(p.hasSameTracks(playlist("p", "a", "b", "d")));
        assertFalse(p.hasSameTracks(playlist("p", "a", "b", "c", "d")));
        Playlist rebuilt = playlist("p", "c", "b", "a");
        assertEquals(1, p.indexOf(p.get(1)));
        // In the reversed playlist "c", "b", "a" the uri "a" sits at index 2; unknown and null
        // uris give -1.
        assertEquals(2, rebuilt.indexOfUri(p.get(0).uri));
        assertEquals(-1, rebuilt.indexOfUri("z"));
        assertEquals(-1, rebuilt.indexOfUri(null));
    }

    @Test
    public void resourceTracksOpenFromFolderAndLoaderMissesFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.Builder b = new Playlist.Builder(context);
        b.playlistId = "Audio444470/playlist_869572_724619_444470";
        Playlist p = b.withTracks(context, R.array.Audio444470_track_files, R.array.Audio444470_track_titles,
                R.array.Audio444470_track_descriptions, R.array.Audio444470_track_types).build();
        // A playlist built from resources takes its id as its folder, which is where its asset
        // tracks live.
        assertEquals(b.playlistId, p.folder);
        assertEquals(4, p.size());
        // The first title comes from the Audio444470 titles array, so this changes if that
        // resource changes.
        assertEquals("220 Hz Tone", p.get(0).title);
        for (int i = 0; i < 2; i++) {
            assertTrue(p.get(i).isAsset());
            // Opening folder + "/" + uri proves the asset tracks resolve to real files; open
            // throws if one is missing.
            context.getAssets().open(p.folder + "/" + p.get(i).uri).close();
        }
        assertTrue(p.get(2).isCacheable());
        // Row 2 is a cacheable file and row 3 a live stream, and the two carry different sources.
        assertTrue(p.get(3).source.isLiveStream());
        assertNotEquals(p.get(2).source, p.get(3).source);
        assertTrue(Playlist.hasAssets(context, R.array.Audio444470_track_types, R.array.Audio444470_track_files));

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            // A missing file must throw FileNotFoundException, and the loader must also remember
            // that it failed.
            loader.load(context, "no_such_playlist.json");
            fail("a missing file loads");
        } catch (FileNotFoundException expected) {
            assertTrue(loader.hasFailed());
        }
    }
}
