/*
 * Passes one AudioItem's metadata result to Audio444471.showTrackInfo and keeps the failing URL
 * for some load errors.
 */
package com.allarel.tahsin.audio;

final class Audio444471$16 implements PlaylistCallback.TrackListener {
    final Audio444471 audio;
    final AudioItem item;

    Audio444471$16(Audio444471 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata md) {
        audio.showTrackInfo(item, md);
    }

    @Override
    public final void onLoadError(String url, int errorCode) {
        // Only error codes -3 and -1 store the URL in lastBadHtml; any other code is ignored and
        // nothing is shown.
        if ((errorCode == -3) || (errorCode == -1)) {
            audio.lastBadHtml = url;
        }
    }
}
