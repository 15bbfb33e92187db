/*
 * Shows the track info dialog for one item using only its title and description, with artist,
 * album, year and shoutcast cleared. The steps match the track-info callback above, except that
 * prepareTrackInfoDialog runs here before the fields are filled rather than after.
 */
package com.allarel.tahsin.audio;

final class Audio444470$18 implements Runnable
{
    final Audio444470 activity;
    final AudioItem item;

    Audio444470$18(final Audio444470 activity,
            final AudioItem track)
    {
        this.activity = activity;
        item = track;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio444470.DIALOG_GETTING_TRACK_INFO);
        activity.resetTimeBlink();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio444470.DIALOG_TRACK_INFO);
    }
}
