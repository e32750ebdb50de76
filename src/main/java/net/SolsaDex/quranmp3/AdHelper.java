/*
 * Answers the ad calls the screens make without showing any ad. The ad area is hidden, a queued
 * start runs at once and the lifecycle hooks do nothing.
 */
package net.SolsaDex.quranmp3;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad calls: this build has no ad network. The ad area stays empty (hidden),
 * activities start at once, and the lifecycle calls have nothing to refresh.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
        // GONE rather than INVISIBLE, so the empty ad area takes no room in the layout.
        adLayout.setVisibility(View.GONE);
    }

    public static void onResumed() {
    }

    public static void startWithAd(Activity activity, ActivityStarter starter) {
        // Runs synchronously, so the new activity is requested before this call returns.
        starter.start();
    }

    public static void onActivityStopped(Activity activity) {
    }
}
