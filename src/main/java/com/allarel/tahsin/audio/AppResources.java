package com.allarel.tahsin.audio;

import android.content.Context;

/** The app's label, as a resource and as text. */
public final class AppResources {
    private AppResources() {
    }

    /** The resource id of the app's label. */
    public static int getDefault(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getLabel(Context context, int labelRes) {
        return context.getString(labelRes);
    }
}
