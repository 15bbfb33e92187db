/*
 * Reads the user's chosen player type from the app's default shared preferences.
 */
package com.allarel.tahsin.audio;

import android.content.Context;
import android.preference.PreferenceManager;

public class PodcastPreferences {

    /** The player type stored under "player_type" in the default preferences, STREAM if unset. */
    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException if the stored string names no PlayerType
        // constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
