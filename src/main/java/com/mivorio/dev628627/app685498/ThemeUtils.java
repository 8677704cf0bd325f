/*
 * Resolves theme attributes and derives colours from them, and the three static methods can be
 * chained. getThemeAttr turns an attribute into the resource it names, resolveAttribute reads
 * colorPrimary under that resource used as an overlay, and getColor picks black or white for text
 * on the resulting background. No state is kept between calls.
 */
package com.mivorio.dev628627.app685498;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Turns a theme attribute such as R.attr.toolbar_theme into the colour that the episode screens
 * tint their controls and text with when no swatch colour is known.
 */
public final class ThemeUtils {

    /** The resource the theme attribute attr points to, 0 when the theme does not set it. */
    public static int getThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another attribute ends
        // at the final resource id.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The bar colour (colorPrimary) under the theme overlay themeRes. */
    public static int resolveAttribute(Context context, int themeRes) {
        TypedArray array = new ContextThemeWrapper(context, themeRes)
                .obtainStyledAttributes(new int[] {R.attr.colorPrimary});
        // Black is the fallback when the overlay leaves colorPrimary unset; the recycle after it
        // hands the typed array back and must come after the read.
        int color = array.getColor(0, Color.BLACK);
        array.recycle();
        return color;
    }

    /** The colour that reads on background: black on a light one, white on a dark one. */
    public static int getColor(int background) {
        // Luminance runs from 0 to 1: white gives 1.0 and gets black text, while a mid grey such
        // as 0x808080 gives about 0.22 and gets white.
        return ColorUtils.calculateLuminance(background) > 0.5 ? Color.BLACK : Color.WHITE;
    }
}
