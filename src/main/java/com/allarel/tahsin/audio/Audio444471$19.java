/*
 * Holds only the activity, which is both the owner of dialog 3 and the Context for the toast.
 */
package com.allarel.tahsin.audio;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast.
 */
final class Audio444471$19 implements Runnable {
    final Audio444471 audio;

    Audio444471$19(Audio444471 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // LENGTH_LONG keeps the failure message up for the longer standard toast duration.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
