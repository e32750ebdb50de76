/*
 * Static helpers that read colours and dimensions from themes and the resource configuration,
 * keeping no state between calls. A caller looks up an overlay style with getAttrResId, stacks it
 * on the context theme with resolveTheme, and reads colours from the result with getTextColor,
 * getDimmedColor or getPrimaryColor. getForegroundColor then picks readable text for a colour.
 * Every TypedArray is recycled as soon as its one value is read.
 */
package net.SolsaDex.quranmp3;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;

/**
 * Reads colours and sizes from the themes: the toolbar theme's colours for the player's tints,
 * and the width the list columns are sized for.
 */
public final class ThemeResolver {

    /**
     * Only static members; no instance is ever made.
     */
    private ThemeResolver() {
    }

    /**
     * The resource an attribute of the context's theme refers to (e.g. R.attr.toolbar_theme), or
     * 0 when the theme has none.
     */
    public static int getAttrResId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        // The value is copied out before recycle, since the array may not be read once it goes
        // back to the pool.
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /**
     * The context's theme with the given theme (an overlay such as the toolbar theme) on top.
     */
    public static Resources.Theme resolveTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // newTheme starts empty, so the context theme is copied first to keep every attribute the
        // overlay leaves unset; force=true lets the overlay's values replace the copied ones.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * The theme's primary text colour.
     */
    public static int getTextColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /**
     * The colour with its alpha scaled by the theme's disabledAlpha, as for a control that is
     * off.
     */
    public static int getDimmedColor(Resources.Theme theme, int color) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        float disabledAlpha = a.getFloat(0, 0.5f);
        a.recycle();
        // For an opaque colour (alpha 255) and a disabledAlpha of 0.5, the new alpha is
        // round(127.5) = 128. The value 0.5 is also used when the theme sets no disabledAlpha.
        return ColorUtils.setAlphaComponent(color, Math.round(Color.alpha(color) * disabledAlpha));
    }

    /**
     * The colour an attribute of the context's theme gives (e.g. R.attr.colorPrimary).
     */
    public static int getAttrColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    /**
     * colorPrimary under the given theme on top of the context's.
     */
    public static int getPrimaryColor(Context context, int themeResId) {
        return getColor(resolveTheme(context, themeResId), R.attr.colorPrimary, 0);
    }

    /**
     * The colour an attribute gives under the theme, or defaultColor when it gives none.
     */
    private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, defaultColor);
        a.recycle();
        return color;
    }

    /**
     * Black or white, whichever reads better on the colour.
     */
    public static int getForegroundColor(int backgroundColor) {
        // Luminance runs from 0 to 1: white (1.0) gets black, while pure blue (about 0.07) gets
        // white.
        return (ColorUtils.calculateLuminance(backgroundColor) > 0.5) ? Color.BLACK : Color.WHITE;
    }

    /**
     * Lists set their column count for the screen's narrowest width; they adapt it when the
     * screen is wider than that (turned sideways).
     */
    public static boolean shouldAdaptColumns(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        // A phone 360 dp wide gives false when upright (360 > 360 fails) and true when turned
        // sideways (for example 640 > 360).
        return configuration.screenWidthDp > configuration.smallestScreenWidthDp;
    }

    /**
     * The width, in pixels, a list's column count is set for: the screen's narrowest width.
     */
    public static int getReferenceWidth(Context context) {
        Resources resources = context.getResources();
        // Example: 360 dp at density 3.0 gives 1080 px.
        return Math.round(resources.getConfiguration().smallestScreenWidthDp
                * resources.getDisplayMetrics().density);
    }
}
