/*
 * Runs as an AsyncTask. doInBackground fetches and parses the status page off the main thread, and
 * onPostExecute hands the result to the Listener on the main thread. Every failure (network, a
 * short body, a field that is not a number) falls back to the shared empty instance. The listener
 * therefore always receives a non-null value and can compare it with TrackMetadata.empty() by
 * reference.
 */
package com.allarel.tahsin.audio;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's status page, /7.html at the stream's host and
 * port. Its body holds "currentListeners,serverStatus,peakListeners,maxListeners,uniqueListeners,
 * bitrate,title" (the title may hold commas), optionally inside HTML tags. A failed lookup gives
 * TrackMetadata.empty().
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, TrackMetadata> {

    public interface Listener {
        void onMetadataReady(TrackMetadata metadata);
    }

    private final Listener listener;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            // Resolving the absolute path "/7.html" against the stream uri keeps its scheme, host
            // and port but drops the stream's own path.
            connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
            // Servers send the stream itself instead of the page to agents without "Mozilla".
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            // The page is short; reading stops at 4096 characters.
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            char[] page = new char[4096];
            int length = 0;
            int count;
            // Loops because a single read may return fewer characters than asked; it stops at end
            // of stream (-1) or when the buffer is full.
            while (length < page.length && (count = reader.read(page, length, page.length - length)) > 0) {
                length += count;
            }
            reader.close();

            // fromHtml strips the tags and decodes entities. The split limit of 7 keeps any commas
            // in the title inside the last field; for example "5,1,9,100,7,128,Artist, Song" gives
            // the title "Artist, Song".
            String[] fields = Html.fromHtml(new String(page, 0, length)).toString().trim().split(",", 7);
            if (fields.length < 7) {
                return TrackMetadata.empty();
            }
            TrackMetadata metadata = new TrackMetadata(fields[6].trim());
            // A field that is not a number throws NumberFormatException, a RuntimeException caught
            // below, so the result is the empty instance rather than a partly filled one.
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.serverStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        }
        catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return TrackMetadata.empty();
        }
        finally {
            if (connection != null) {
                // Runs on every path, including the early returns, so the connection is always
                // released.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onMetadataReady(metadata);
    }
}
