/*
 * Gives the screens a few values read from the Context: the app theme, the text to share and the
 * titles of the top-level screens. Each method is a static lookup that keeps no state, so the
 * methods may be called in any order.
 */
package net.SolsaDex.quranmp3;

import android.content.Context;

/**
 * Small lookups the screens share: their theme, the text shared when nothing is playing and the
 * titles of the top-level screens.
 */
public final class ActivityHelper {

    private ActivityHelper() {
    }

    /**
     * The app's theme resource, or -1 when the manifest gives none.
     */
    public static int getThemeResId(Context context) {
        int theme = context.getApplicationInfo().theme;
        // ApplicationInfo.theme is 0 when the manifest sets no theme. That case is turned into -1,
        // so callers test a single sentinel.
        return (theme != 0) ? theme : -1;
    }

    /**
     * The app's name and its store page. The text is the same under every theme, so themeResId
     * (as getThemeResId gave it) does not change it.
     */
    public static String getShareLink(Context context, int themeResId) {
        return context.getString(R.string.app_name)
                + " https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    /**
     * The title of the top-level screen at that index of R.array.activity_000_classes, or null
     * for an index outside it (-1: not found).
     */
    public static String getParentTitle(Context context, int parentClassIndex) {
        // Titles sit at the same positions as the class names in activity_000_classes. Index 2 of
        // one array names the screen at index 2 of the other, and index 5 with only four titles
        // gives null.
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        return (parentClassIndex >= 0 && parentClassIndex < titles.length)
                ? titles[parentClassIndex] : null;
    }
}
