/*
 * Holds a Context and an Intent until start is called, so the caller decides when the activity
 * opens. Each call to start opens it again.
 */
package net.SolsaDex.quranmp3;

import android.content.Context;
import android.content.Intent;

/**
 * An activity start kept for later, so an ad may be shown before it runs.
 */
public class ActivityStarter {
    private final Context context;
    private final Intent intent;

    public ActivityStarter(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    public void start() {
        context.startActivity(intent);
    }
}
