/*
 * Passes loaded metadata for one track to the activity, which shows it alongside the track. On a
 * load error of type -3 or -1, the failing source string is kept in the activity's lastBadHtml
 * field; other error types are ignored.
 */
package com.allarel.tahsin.audio;

final class Audio444470$16 implements PlaylistCallback.TrackListener
{
    final Audio444470 activity;
    final AudioItem item;

    Audio444470$16(final Audio444470 activity,
            final AudioItem track)
    {
        this.activity = activity;
        item = track;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata trackMetadata)
    {
        activity.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onLoadError(final String source, final int errorType)
    {
        switch (errorType)
        {
        case -3:
        case -1: {
            activity.lastBadHtml = source;
            break;
        }

        default:
            break;
        }
    }
}
