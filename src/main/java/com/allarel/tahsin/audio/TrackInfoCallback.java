/*
 * Single-method callback that receives a looked-up TrackInfo.
 */
package com.allarel.tahsin.audio;

public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
