/*
 * Robolectric tests that build the app's activities and drive them as a user would, then check the
 * outcome through Robolectric shadows: the intents a screen starts, the service connections it
 * binds and unbinds, the pixels a view draws and how menu clicks are handled. Most tests create a
 * Host before building any activity. setup() runs each activity through create, start and resume,
 * so every check sees a fully shown screen. The last test changes a ListPreference and reads the
 * value back through PodcastPreferences.getDefaultPlayMode.
 */
package net.SolsaDex.quranmp3;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.os.Looper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start, navigation and preferences: the drawer reaches every top-level screen, the episode screen goes Up to the
 * podcast list, the drawer panel paints its scrim, and the play mode preference shows its choice.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Test
    public void drawerStartsEachTopLevelScreen() throws Exception {
        new Host();
        Activity launcher = Robolectric.buildActivity(Audio518538.class).setup().get();
        // The two arrays are read in step: index i of the classes array and index i of the titles
        // array describe the same drawer entry, so the drawer's item order must match them.
        String[] classes = launcher.getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = launcher.getResources().getStringArray(R.array.activity_000_titles);
        RecyclerView screens = (RecyclerView) launcher.findViewById(R.id.drawer_list);
        for (int i = 0; i < classes.length; i++) {
            // The array holds class names relative to the package, so the package prefix is added
            // before they are compared with the started component's class name.
            classes[i] = "net.SolsaDex.quranmp3." + classes[i];
            // findViewHolderForAdapterPosition returns null for an item that is not laid out, so
            // this relies on every drawer entry being bound once setup has finished.
            screens.findViewHolderForAdapterPosition(i).itemView.performClick();
            Intent started = shadowOf(launcher).getNextStartedActivity();
            Activity screen = launcher;
            // Clicking the launcher's own entry starts nothing, so its title is checked on the
            // launcher itself. Any other entry must start exactly the listed class, which is then
            // built from the started intent so that the screen receives that intent's extras.
            if (!classes[i].equals(Audio518538.class.getName())) {
                assertEquals(classes[i], started.getComponent().getClassName());
                screen = Robolectric.buildActivity(
                        Class.forName(classes[i]).asSubclass(Activity.class), started).setup().get();
            } else {
                assertNull(started);
            }
            // Both branches end here, so every entry's toolbar must show the title at the same
            // index.
            assertEquals(titles[i], ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        }
    }

    @Test
    public void drawerPanelPaintsItsScrimInTheWindowInsets() {
        new Host();
        Activity launcher = Robolectric.buildActivity(Audio518538.class).setup().get();
        View decor = launcher.getWindow().getDecorView();
        // A 24-pixel top system inset is dispatched to the decor view. Layout is then requested
        // and the main looper idled, so the panel is measured and laid out before it is drawn into
        // a bitmap of its own size.
        decor.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(0, 24, 0, 0)).build());
        decor.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        View panel = launcher.findViewById(R.id.drawer_panel);
        Bitmap bitmap = Bitmap.createBitmap(panel.getWidth(), panel.getHeight(), Bitmap.Config.ARGB_8888);
        panel.draw(new Canvas(bitmap));
        assertFalse(panel.willNotDraw());
        // willNotDraw must be false for the panel's own drawing to run at all; the pixel at (10,
        // 10) lies inside the 24-pixel top inset, where the scrim is expected.
        assertEquals(0x44000000, bitmap.getPixel(10, 10));
    }

    /** A service that went away (its process ended) is let go when its screen stops, and bound again when it starts. */
    @Test
    public void screensBindTheirServicesAgainAfterTheyWentAway() {
        new Host();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Class<? extends Activity> cls : Arrays.asList(Audio518538.class, Podcast36875.class, Podcast36875_Episode.class)) {
            // Connections that are already bound are copied first, so that removeAll leaves only
            // the connections this screen adds.
            List<ServiceConnection> others = new ArrayList<>(app.getBoundServiceConnections());
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(cls).setup();
            List<ServiceConnection> bound = new ArrayList<>(app.getBoundServiceConnections());
            bound.removeAll(others);
            for (ServiceConnection connection : bound) {
                // onServiceDisconnected is called by hand, as the system would call it when the
                // service's process ends; the screen must then unbind on stop and bind the same
                // connection objects again on restart.
                connection.onServiceDisconnected(new ComponentName(screen.get(), AudioService.class));
            }
            screen.pause().stop();
            // The class name is the assertion message, so a failure names the screen that did not
            // unbind or rebind.
            assertTrue(cls.getName(), app.getUnboundServiceConnections().containsAll(bound));
            screen.restart().start();
            assertTrue(cls.getName(), app.getBoundServiceConnections().containsAll(bound));
            // Each screen is stopped and destroyed before the next one is built, so its
            // connections do not count among the next screen's existing ones.
            screen.stop().destroy();
        }
    }

    /** Robolectric keeps no task for navigateUpTo to act on, so this checks Up is taken and its target. */
    @Test
    public void upFromEpisodeGoesToThePodcastList() {
        new Host();
        AppCompatActivity episode = Robolectric.buildActivity(Podcast36875_Episode.class).setup().get();
        // clickMenuItem returns whether the Home item was handled, which shows that Up is taken.
        assertTrue(shadowOf(episode).clickMenuItem(android.R.id.home));
        assertEquals(Podcast36875.class.getName(),
                episode.getSupportParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void playModeSummaryFollowsTheChoice() {
        // No Host is created here; only the preference screen and its fragment are built.
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) activity
                .getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // With nothing stored, the summary shows the "Stream" entry. Setting the DOWNLOAD enum
        // name as the value must change both the summary and what getDefaultPlayMode reads back.
        assertEquals("Stream", playMode.getSummary());
        playMode.setValue(PlayMode.DOWNLOAD.name());
        assertEquals("Download, then play", playMode.getSummary());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
    }
}
