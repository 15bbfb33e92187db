package com.allarel.tahsin.audio;

/**
 * STAND-IN for the ad service, which this build does not have: there is no ad network here, so
 * it loads and shows no ads; the screens' requests end here.
 */
public final class AdManager {
    private AdManager() {
    }

    /** Asks for the content ad shown in R.id.contentAdLayout. */
    public static void loadContentAd() {
    }

    /** Asks for a fresh ad, as after the screen comes back. */
    public static void reload() {
        loadContentAd();
    }
}
