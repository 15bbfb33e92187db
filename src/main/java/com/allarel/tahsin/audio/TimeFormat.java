/*
 * Turns a count of milliseconds into a clock string; negative input shows as 0:00.
 */
package com.allarel.tahsin.audio;

import java.util.Locale;

/** Formats a time in milliseconds as m:ss, or h:mm:ss from an hour on. */
public final class TimeFormat {
    private TimeFormat() {
    }

    public static String format(int ms) {
        int s = Math.max(ms, 0) / 1000;
        // 3725000 ms gives 3725 s, shown as 1:02:05; 65000 ms gives 1:05. The leading field is
        // never padded.
        return s >= 3600
                ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }
}
