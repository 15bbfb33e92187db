package com.allarel.tahsin.audio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track, executed on its AssetFileDescriptor, which it closes. A file
 * that cannot be read gives null for every value.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final Listener listener;

    public AssetInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return readTags(retriever);
        }
        catch (RuntimeException e) {
            e.printStackTrace();
            return new String[5];
        }
        finally {
            release(retriever);
            try {
                files[0].close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onTrackInfoReady(tags[0], tags[1], tags[2], tags[3], tags[4]);
    }
}
