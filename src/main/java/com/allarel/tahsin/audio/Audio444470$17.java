package com.allarel.tahsin.audio;

final class Audio444470$17 implements TrackInfoCallback
{
    final Audio444470 activity;
    final AudioItem item;

    Audio444470$17(final Audio444470 activity,
            final AudioItem itemIn)
    {
        this.activity = activity;
        item = itemIn;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info)
    {
        // Dialog 3 is removed before the track info is rebuilt and dialog 2 is shown.
        activity.removeDialog(3);
        activity.resetTimeBlink();
        activity.trackInfoTitle = item.title;
        // A null info leaves artist, album and year as empty strings. Title and description always
        // come from the item.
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
        // Set before showTrackInfo and showDialog(2) run.
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
