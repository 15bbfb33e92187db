/*
 * Sets Audio444476's track-info fields from a TrackInfo result for one AudioItem, refreshes the
 * views, then replaces dialog 3 with dialog 2.
 */
package com.allarel.tahsin.audio;

final class Audio444476$17 implements TrackInfoCallback {
    final Audio444476 audio;
    final AudioItem item;

    Audio444476$17(Audio444476 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(3);
        this.audio.stopBlinking();
        this.audio.trackInfoTitle = this.item.title;
        // With no result, artist, album and year become empty strings so nothing from an earlier
        // item remains; the shoutcast field is cleared either way.
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Views are refreshed and the flag set before the dialog is prepared and shown, so dialog
        // 2 opens with this item's data.
        this.audio.refreshTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
