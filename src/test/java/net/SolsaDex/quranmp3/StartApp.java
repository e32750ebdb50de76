/*
 * Prints screens as text so the app can be tried without a device: start opens the first screen
 * and then runs each action from the actions property in turn. After an action, act opens any
 * screen of this package that it started, and show then runs the Host and the main looper for a
 * while before printing the current activity's view tree and any dialog on top. print walks views
 * depth first, and the numbers it puts before list rows are the N that tap and hold take.
 */
package net.SolsaDex.quranmp3;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import stubs.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: runs the manifest's launcher activity (or the screen named by -Dscreen)
 * under Robolectric, the host, with the stand-in server up, and prints what the screen shows
 * (on a tall screen, so that the whole list is laid out). -Dactions lists what the user does,
 * comma-separated, and the screen is printed after each: tap:N (the list's row N), hold:N:Title
 * (the row's context menu item), click:id (a view), menu:id (an options menu item), wait:ms.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class StartApp {
    private final Host host = new Host();
    private Activity activity;

    @Test
    public void start() throws Exception {
        // The device's part: each media source plays for ten seconds
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
        StandInServer server = StandInServer.start(StandInServer.PORT);
        try {
            // An empty property means the launcher intent; otherwise the name is taken as a class
            // in the app's package.
            String screen = System.getProperty("screen", "");
            Intent intent = screen.isEmpty()
                    ? RuntimeEnvironment.getApplication().getPackageManager()
                            .getLaunchIntentForPackage("net.SolsaDex.quranmp3")
                    : new Intent().setClassName("net.SolsaDex.quranmp3", "net.SolsaDex.quranmp3." + screen);
            open(intent);
            for (String action : System.getProperty("actions", "").split(",")) {
                if (!action.isEmpty()) {
                    // "hold:2:Stream" splits into "hold", "2" and "Stream"; the trimmed action is
                    // printed with the screen after it.
                    act(action.trim().split(":"));
                    System.out.println("-- after " + action.trim());
                    show(1000);
                }
            }
        } finally {
            // In finally, so the port is freed even when an action throws.
            server.stop();
        }
    }

    private void open(Intent intent) throws Exception {
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> cls =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The new screen replaces the field; the one before is left as it is.
        activity = Robolectric.buildActivity(cls, intent).setup().get();
        System.out.println("== " + cls.getSimpleName());
        show(3000);
    }

    private void act(String[] action) throws Exception {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        switch (action[0]) {
            case "tap":
                // N counts from 1 over the laid-out children, as print numbers them.
                list.getChildAt(Integer.parseInt(action[1]) - 1).performClick();
                break;
            case "hold":
                ContextMenuBuilder menu = new ContextMenuBuilder(activity);
                list.getChildAt(Integer.parseInt(action[1]) - 1).createContextMenu(menu);
                for (int i = 0; i < menu.size(); i++) {
                    // Titles are CharSequences, hence contentEquals; every item with that title is
                    // selected.
                    if (action[2].contentEquals(menu.getItem(i).getTitle())) {
                        activity.onContextItemSelected(menu.getItem(i));
                    }
                }
                break;
            case "click":
                activity.findViewById(id(action[1])).performClick();
                break;
            case "menu":
                shadowOf(activity).clickMenuItem(id(action[1]));
                break;
            // Every other verb, wait included, is read as a pause of action[1] milliseconds of
            // real time.
            default:
                Thread.sleep(Long.parseLong(action[1]));
        }
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Only screens of this package are followed; intents for other apps are skipped.
        if (started != null && started.getComponent() != null
                && started.getComponent().getPackageName().equals(activity.getPackageName())) {
            open(started);
        }
    }

    private int id(String name) {
        // An unknown name gives 0.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private void show(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The loop runs at least once and each round moves the looper 50 ms and sleeps 50 ms, so
        // 1000 ms gives about twenty rounds.
        do {
            host.run();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        print(activity.getWindow().getDecorView(), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("[dialog]");
            print(dialog.getWindow().getDecorView(), "  ");
        }
    }

    static void print(View view, String indent) {
        // A hidden view is skipped with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof Toolbar) {
            System.out.println(indent + "[title] " + ((Toolbar) view).getTitle());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view.getId() != View.NO_ID && !(view instanceof ViewGroup)) {
            System.out.println(indent + "[" + view.getResources().getResourceEntryName(view.getId()) + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Rows of a list get "1. ", "2. " and so on after the indent; other groups keep
                // their parent's indent.
                print(group.getChildAt(i), view instanceof RecyclerView
                        ? indent + "  " + (i + 1) + ". " : indent);
            }
        }
    }
}
