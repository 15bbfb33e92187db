/*
 * Resolves theme attributes to resource ids and colors. getThemeStyle layers a style on a copy of
 * a context's theme, and the result can be passed to the color readers. All color reads go through
 * one helper that reads a single attribute with a fallback.
 */
package com.allarel.tahsin.audio;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Reads styles and colors from themes. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource a theme attribute points at (a style, say), or 0. */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true flag follows references, so an attribute that points at another attribute still
        // gives the final resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context's theme with the style applied over it. */
    public static Resources.Theme getThemeStyle(Context context, int style) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copying first leaves the context's own theme unchanged; force true lets the style
        // override attributes the theme already sets.
        theme.setTo(context.getTheme());
        theme.applyStyle(style, true);
        return theme;
    }

    /** The theme's primary text color (white when it has none). */
    public static int getPrimaryColor(Resources.Theme theme) {
        return color(theme, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /** The theme's secondary text color, or fallback. */
    public static int getStyleColor(Resources.Theme theme, int fallback) {
        return color(theme, android.R.attr.textColorSecondary, fallback);
    }

    /** The color a theme attribute of the context names, or 0. */
    public static int resolveColor(Context context, int attr) {
        return color(context.getTheme(), attr, 0);
    }

    private static int color(Resources.Theme theme, int attr, int fallback) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{attr});
        try {
            // getColor returns fallback when the theme leaves the attribute unset; the finally
            // block recycles the TypedArray even if getColor throws.
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
