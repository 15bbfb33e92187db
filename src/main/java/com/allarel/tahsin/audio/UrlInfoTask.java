/*
 * Reads the tags on a background thread with a MediaMetadataRetriever pointed at the uri, then
 * passes the five values to the Listener on the main thread.
 */
package com.allarel.tahsin.audio;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file, executed on its uri. A file that cannot be read gives null
 * for every value.
 */
public class UrlInfoTask extends TrackInfoTask<String, String[]> {
    private final Listener listener;

    public UrlInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload that takes a headers map (empty here) accepts a network uri; a source
            // that cannot be opened makes it throw a RuntimeException.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        }
        catch (RuntimeException e) {
            e.printStackTrace();
            // An all-null array of the same length keeps onPostExecute's five index reads in
            // range.
            return new String[5];
        }
        finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onTrackInfoReady(tags[0], tags[1], tags[2], tags[3], tags[4]);
    }
}
