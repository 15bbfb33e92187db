package com.allarel.tahsin.audio;

/**
 * STAND-IN for the ad service, which this build does not have: it shows no ads and only counts
 * the requests the screens make, so they can be checked.
 */
public final class AdManager {
    static int loads;

    private AdManager() {
    }

    /** Asks for the content ad shown in R.id.contentAdLayout. */
    public static void loadContentAd() {
        loads++;
    }

    /** Asks for a fresh ad, as after the screen comes back. */
    public static void reload() {
        loadContentAd();
    }
}
