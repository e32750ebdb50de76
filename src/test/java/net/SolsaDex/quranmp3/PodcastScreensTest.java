package net.SolsaDex.quranmp3;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J9, J10, J11 and J6 on the podcast screens, fed by the stand-in server's feed.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreensTest {
    private static final String EPISODE = "http://localhost:" + StandInServer.PORT + "/audio/episode";
    private StandInServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(StandInServer.PORT);
        // The device's player: every source lasts 10 s and is ready after 100 ms
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(10000, 100));
        host = new Host();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the host, the clock moving 100 ms a turn, until the condition holds. */
    private void runUntil(Callable<Boolean> condition) throws Exception {
        host.runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }

    private static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private static String row(Activity activity, int index) {
        View row = list(activity).findViewHolderForAdapterPosition(index).itemView;
        return ((TextView) row.findViewById(R.id.title_text)).getText() + "|"
                + ((TextView) row.findViewById(R.id.track_text)).getText();
    }

    /** Long-presses the row and returns its context menu's titles. */
    private static List<String> contextMenu(Activity activity, int index, List<MenuItem> items) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list(activity).findViewHolderForAdapterPosition(index).itemView.createContextMenu(menu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i));
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    @Test
    public void listShowsTheFeedAndPlaysFromTheContextMenu() throws Exception {
        Podcast36875 activity = Robolectric.buildActivity(Podcast36875.class).setup().get();
        runUntil(() -> list(activity).getAdapter() != null && list(activity).getAdapter().getItemCount() == 3);
        for (int i = 0; i < 3; i++) {
            System.out.println(row(activity, i));
        }
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.setProgress(EPISODE + "2.mp3", 3000);
        List<MenuItem> items = new ArrayList<>();
        System.out.println(contextMenu(activity, 1, items));
    }
}
