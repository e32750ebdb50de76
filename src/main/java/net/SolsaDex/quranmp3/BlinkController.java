/*
 * Repeats an action on the main thread. start() schedules tick after one interval, and tick runs
 * the action and then schedules itself again, so the calls go on until stop() removes the pending
 * tick.
 */
package net.SolsaDex.quranmp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every 500 ms on the main thread, from 500 ms after start() until stop().
 * Starting again while running restarts the period instead of adding a second loop.
 */
public class BlinkController {
    private static final long BLINK_INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            action.run();
            // The tick is reposted after the action returns, so the period is counted from the end
            // of each run. A stop() called from inside the action is undone by this repost.
            handler.postDelayed(this, BLINK_INTERVAL_MS);
        }
    };

    public BlinkController(Runnable action) {
        this.action = action;
    }

    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, BLINK_INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
