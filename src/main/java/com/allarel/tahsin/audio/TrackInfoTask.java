/*
 * Base of the AsyncTask lookups of track details. Subclasses point a retriever at their source,
 * read it with readTags and free it with release. The five slots that readTags returns match the
 * Listener's parameters in order, so subclasses pass tags[0] to tags[4] straight through.
 */
package com.allarel.tahsin.audio;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track info lookup. The screens keep the running one in infoTask, so a cancelled progress
 * dialog can stop it; a cancelled task tells its listener nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    public interface Listener {
        void onTrackInfoReady(String title, String album, String artist, String year, String comment);
    }

    /**
     * Returns title, album, artist, year and comment from the tags of the retriever's data source.
     * MediaMetadataRetriever has no comment tag, so comment is null.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
                null};
    }

    /**
     * Catches the checked IOException that release declares, so callers can free a retriever in a
     * finally block without a try of their own.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
}
