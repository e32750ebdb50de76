/*
 * Robolectric test that asks the package manager for the launch intent and checks that it targets
 * Audio518538. It runs that activity through setup and waits until its list fills from the
 * StandInServer. The server is started before each test and stopped after it.
 */
package net.SolsaDex.quranmp3;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInServer;

import static org.junit.Assert.assertEquals;

/** The app starts from its launcher activity, and the audio list shows its tracks. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        // StandInServer.PORT is fixed, so that port must be free when each test starts.
        server = StandInServer.start(StandInServer.PORT);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void launcherShowsTitlePlayerBarAndTracks() throws Exception {
        Host host = new Host();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("net.SolsaDex.quranmp3");
        assertEquals(Audio518538.class.getName(), intent.getComponent().getClassName());
        final Activity activity = Robolectric.buildActivity(Audio518538.class, intent).setup().get();

        assertEquals("Quran Audio", activity.getTitle().toString());
        // Before anything plays, the player bar shows the placeholder title.
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The asset, remote and live tracks, then the feed's episodes in place of the feed
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 4);
        TrackListAdapter adapter = (TrackListAdapter) list.getAdapter();
        assertEquals("The Opening", ((AudioItem) adapter.getItem(0)).title);
        // Indices 0 to 3 are the fixed tracks, so index 3 is the live stream and index 4 the first
        // episode.
        assertEquals(AudioItem.Type.LIVE_STREAM, ((AudioItem) adapter.getItem(3)).type);
        assertEquals(AudioItem.Type.REMOTE, ((AudioItem) adapter.getItem(4)).type);
    }
}
