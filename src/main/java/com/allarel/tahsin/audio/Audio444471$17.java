/*
 * Fills Audio444471's track-info fields for one item from a TrackInfo result, then closes dialog 3
 * and opens dialog 2.
 */
package com.allarel.tahsin.audio;

final class Audio444471$17 implements TrackInfoCallback {
    final Audio444471 audio;
    final AudioItem item;

    Audio444471$17(Audio444471 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.stopBlinking();
        audio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year instead of keeping values left from a
        // previous item.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The fields are all set before refreshTrackInfoViews and showDialog(2), so both read this
        // item's values.
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
