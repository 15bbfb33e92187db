/*
 * Holds the playlist callback interfaces; the nested TrackListener receives either result of a
 * metadata lookup.
 */
package com.allarel.tahsin.audio;

public interface PlaylistCallback {

    /** Told a track's stream metadata, or the uri and error code of a lookup that failed. */
    interface TrackListener {
        void onMetadataLoaded(TrackMetadata metadata);

        void onLoadError(String uri, int errorCode);
    }
}
