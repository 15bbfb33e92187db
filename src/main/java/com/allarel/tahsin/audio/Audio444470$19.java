package com.allarel.tahsin.audio;

import android.widget.Toast;

final class Audio444470$19 implements Runnable
{
    final Audio444470 activity;

    Audio444470$19(final Audio444470 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        // Closes the progress dialog so it does not stay open behind the failure toast.
        activity.removeDialog(Audio444470.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(
                activity,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
