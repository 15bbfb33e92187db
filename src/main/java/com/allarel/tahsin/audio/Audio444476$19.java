/*
 * Keeps only the activity reference, used both to remove dialog 3 and as the toast's Context.
 */
package com.allarel.tahsin.audio;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast.
 */
final class Audio444476$19 implements Runnable {
    final Audio444476 audio;

    Audio444476$19(Audio444476 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // The message comes from the unable_to_get_track_info string resource.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
