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
        activity.removeDialog(3);
        Audio444470.initializeTrackInfo(activity);
        Audio444470.showTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio444470.modifyTrackInfoDescription(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
