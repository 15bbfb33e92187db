/*
 * Receives the track info for one item and shows it in the activity's track info dialog. It closes
 * the progress dialog and resets the time blink. It then fills the activity's fields from the
 * item's title and description and from the info's artist, album and year, refreshes the views and
 * shows the dialog.
 */
package com.allarel.tahsin.audio;

final class Audio444470$17 implements TrackInfoCallback
{
    final Audio444470 activity;
    final AudioItem item;

    Audio444470$17(final Audio444470 activity,
            final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info)
    {
        // The progress dialog is removed before the track info is rebuilt and shown.
        activity.removeDialog(Audio444470.DIALOG_GETTING_TRACK_INFO);
        activity.resetTimeBlink();
        activity.trackInfoTitle = item.title;
        // A null info has no artist, album or year, so those fields are set to empty strings
        // rather than keeping the values of a track shown earlier.
        if (info != null)
        {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        // Set before prepareTrackInfoDialog and showDialog run.
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(Audio444470.DIALOG_TRACK_INFO);
    }
}
