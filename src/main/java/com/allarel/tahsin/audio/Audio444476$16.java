/*
 * Sends one item's loaded track metadata to Audio444476.showTrackInfo and records the URL behind
 * some load errors.
 */
package com.allarel.tahsin.audio;

final class Audio444476$16 implements PlaylistCallback.TrackListener {
    final Audio444476 audio;
    final AudioItem item;

    Audio444476$16(Audio444476 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata md) {
        audio.showTrackInfo(item, md);
    }

    @Override
    public final void onLoadError(String url, int errorCode) {
        // Codes -3 and -1 are the only ones that set lastBadHtml; others leave it unchanged.
        if ((errorCode == -3) || (errorCode == -1)) {
            audio.lastBadHtml = url;
        }
    }
}
