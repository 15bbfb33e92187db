/*
 * Opens dialog 2 for one item showing only its title and description, with the other track-info
 * fields emptied.
 */
package com.allarel.tahsin.audio;

final class Audio444476$18 implements Runnable {
    final Audio444476 audio;
    final AudioItem item;

    Audio444476$18(Audio444476 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.stopBlinking();
        // Preparation comes before the fields are assigned; refreshTrackInfoViews still runs
        // before showDialog(2).
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
