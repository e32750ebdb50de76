/*
 * Drives the podcast list and episode activities under Robolectric against StandInServer's
 * three-item feed, checking their context menus, play controls and options menu items, and how the
 * play mode preference changes what Play does. setUp starts the server, sets every media source's
 * length and readiness, marks external storage mounted, clears AudioCacheService's static
 * audioCacheMaps field and takes both services from a new Host. Tests seed or read state straight
 * on those services and wait for asynchronous results through runUntil. startList and openEpisode
 * keep their activity controllers in fields so that tearDown can finish them before the services
 * and the server.
 */
package net.SolsaDex.quranmp3;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The podcast list, its episode screen and what the play mode preference makes Play do, on the
 * stand-in server's feed of three episodes. The device's part: the player gives every source
 * 10 s, ready after 100 ms, and the shared storage is mounted.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreensTest {
    /**
     * Prefix of the feed's enclosure URLs: appending "2.mp3" gives the second episode, list
     * position 1, which is the key the tests pass to the cache.
     */
    private static final String EPISODE = "http://localhost:" + StandInServer.PORT + "/audio/episode";
    private StandInServer server;
    private Host host;
    private AudioService player;
    private AudioCacheService cache;
    /**
     * Null until startList or openEpisode sets it; tearDown skips null controllers, so a test that
     * destroys a screen itself sets its field back to null.
     */
    private ActivityController<Podcast36875> listScreen;
    private ActivityController<Podcast36875_Episode> episodeScreen;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(StandInServer.PORT);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(10000, 100));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The cache maps' registry is static: each test starts as a new process would.
        Field maps = AudioCacheService.class.getDeclaredField("audioCacheMaps");
        maps.setAccessible(true);
        // The receiver argument is null because the field is static.
        maps.set(null, null);
        host = new Host();
        player = host.service(AudioService.class);
        // Both services come from the same Host, so the screens and the test see one player and
        // one cache.
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives the test: the screens and services leave it.
        for (ActivityController<?> screen : Arrays.asList(episodeScreen, listScreen)) {
            // Episode screen first, then the list, the reverse of the order the tests build them
            // in.
            if (screen != null) {
                screen.pause().stop().destroy();
            }
        }
        // The services go before the server, whose stop also shuts its executor and so ends any
        // open /live responses.
        player.onDestroy();
        cache.onDestroy();
        server.stop();
    }

    /** Runs the host, the clock moving 100 ms a turn, until the condition holds. */
    private void runUntil(Callable<Boolean> condition) throws Exception {
        host.runUntil(() -> {
            // The clock moves before the condition is read, so a change that needs the 100 ms
            // preparation delay can already be seen on the first check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }

    private Podcast36875 startList() throws Exception {
        listScreen = Robolectric.buildActivity(Podcast36875.class).setup();
        Podcast36875 list = listScreen.get();
        // The adapter is null until the feed has been fetched and parsed, so it is checked before
        // its count; 3 is the number of items the feed holds.
        runUntil(() -> rows(list).getAdapter() != null && rows(list).getAdapter().getItemCount() == 3);
        return list;
    }

    /** Taps the episode in the list and starts the screen that asks for. */
    private Podcast36875_Episode openEpisode(Podcast36875 list, int index) throws Exception {
        // Robolectric only records the intent the click starts, so the screen is built from that
        // recorded intent, which keeps its extras such as TRACK_INDEX.
        row(list, index).performClick();
        episodeScreen = Robolectric.buildActivity(Podcast36875_Episode.class,
                shadowOf(list).getNextStartedActivity()).setup();
        // Lets the services answer the new screen before the test reads it.
        host.run();
        return episodeScreen.get();
    }

    private static RecyclerView rows(Activity list) {
        return (RecyclerView) list.findViewById(R.id.recycler);
    }

    private static View row(Activity list, int index) {
        // Only a bound row has a holder, so index must be one of the three laid-out rows, 0 to 2.
        return rows(list).findViewHolderForAdapterPosition(index).itemView;
    }

    private static String rowText(Activity list, int index) {
        // Row 0 gives "Episode 1|Jun 1, 2020\nRecitation number 1.": the row's track text holds
        // the date and the description.
        return text(row(list, index), R.id.title_text) + "|" + text(row(list, index), R.id.track_text);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int... ids) {
        StringBuilder texts = new StringBuilder();
        for (int id : ids) {
            // The separator goes only between texts: title_text and track_text give "Episode 3|3
            // of 3".
            texts.append(texts.length() > 0 ? "|" : "").append(text(activity.getWindow().getDecorView(), id));
        }
        return texts.toString();
    }

    /** Long-presses the view, picks the item so titled (if there is one) and gives the menu's titles. */
    private static List<String> longPress(Activity activity, View view, String choice) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The view's context menu listener fills the builder as a long press would, so the titles
        // are those the user would see at that moment.
        view.createContextMenu(menu);
        List<String> titles = new ArrayList<>();
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
            // A later title equal to the choice replaces an earlier match, and a choice that is in
            // no title leaves chosen null, so the menu is only listed.
            chosen = titles.get(i).equals(choice) ? menu.getItem(i) : chosen;
        }
        if (chosen != null) {
            activity.onContextItemSelected(chosen);
        }
        return titles;
    }

    @Test
    public void listShowsTheEpisodesAndPlaysThemFromTheContextMenu() throws Exception {
        Podcast36875 list = startList();
        // The feed dates item i on day 7 * i - 6 of June, so item 1 is Jun 1 and item 2 is Jun 8.
        assertEquals("Episode 1|Jun 1, 2020\nRecitation number 1.", rowText(list, 0));
        // Left at 3 s in an earlier session: streaming resumes there
        cache.setProgress(EPISODE + "2.mp3", 3000);
        // Before anything plays the row offers Stream, and picking it sends the second episode to
        // the player.
        assertEquals(Arrays.asList("Stream", "Rewind", "Track info"), longPress(list, row(list, 1), "Stream"));
        runUntil(player::isPlaying);
        assertEquals(1, player.trackIndex);
        assertTrue(player.isStreaming());
        // A start at 3000 ms or later shows the saved progress was applied, not a start from 0.
        assertTrue(player.getCurrentPosition() >= 3000);

        // With each source 10 s long, 5000 ms is reached well before the episode ends.
        runUntil(() -> player.getCurrentPosition() >= 5000);
        // While the row's track plays, the menu swaps Stream for Pause and Stop.
        assertEquals(Arrays.asList("Pause", "Stop", "Rewind", "Track info"), longPress(list, row(list, 1), "Pause"));
        runUntil(player::isPaused);
        // Coming back to the list, its rows show the cache status taken from the player
        listScreen.pause().stop().restart().start().resume();
        runUntil(() -> rowText(list, 1).endsWith("\nPaused 0:03"));
        // Stream on the paused row goes on from where it was paused, not from the saved 3 s
        int pausedAt = player.getCurrentPosition();
        longPress(list, row(list, 1), "Stream");
        runUntil(player::isPlaying);
        assertTrue(player.getCurrentPosition() >= pausedAt);

        // The item is shown only while the player has a track, here the paused and resumed episode
        // 2.
        assertTrue(shadowOf(list).getOptionsMenu().findItem(R.id.goto_current_track).isVisible());
        assertTrue(shadowOf(list).clickMenuItem(R.id.goto_current_track));
        Intent episode = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast36875_Episode.class.getName(), episode.getComponent().getClassName());
        // TRACK_INDEX is the player's track index, 1, not the row the user last touched.
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
        shadowOf(list).clickMenuItem(R.id.stop);
        runUntil(() -> rowText(list, 1).endsWith("\nStopped 0:03"));
        // Rewind on a stopped row sets the saved progress back to 0.
        longPress(list, row(list, 1), "Rewind");
        assertEquals(0, cache.getProgress(EPISODE + "2.mp3"));
    }

    @Test
    public void episodeDownloadsThenPlaysAndFollowsThePlayer() throws Exception {
        Podcast36875 list = startList();
        // commit writes synchronously, so the episode screen opened next already reads DOWNLOAD.
        PreferenceManager.getDefaultSharedPreferences(list).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast36875_Episode episode = openEpisode(list, 1);
        // "2 of 3" is position 1 counted from one; Jun 8 follows from 7 * 2 - 6.
        assertEquals("Episode 2|2 of 3|Jun 8, 2020|Recitation number 2.", text(episode,
                R.id.title_text, R.id.track_text, R.id.date_text, R.id.description_text));
        // The status line as each download progress report leaves it
        final List<String> statusLine = new ArrayList<>();
        IntentFilter progress = new IntentFilter("net.SolsaDex.quranmp3.FileDownloader.broadcast.PROGRESS");
        // An intent category missing from a filter fails the match, so the filter carries
        // CATEGORY_DEFAULT for progress intents that carry it.
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver watcher = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statusLine.add(text(episode, R.id.status_text));
            }
        };
        LocalBroadcastManager.getInstance(episode).registerReceiver(watcher, progress);

        episode.findViewById(R.id.play).performClick();
        // Once downloaded, it plays from the file
        runUntil(() -> text(episode, R.id.status_text).equals("Playing"));
        LocalBroadcastManager.getInstance(episode).unregisterReceiver(watcher);
        // Only the first report's text is checked, against a pattern, since the sizes depend on
        // how much had arrived; the message shows the text on failure.
        assertTrue(statusLine.get(0), statusLine.get(0).matches("Downloading [\\d.]+ kB of [\\d.]+ kB"));
        assertTrue(cache.isReady(EPISODE + "2.mp3"));
        assertTrue(player.isPlayingLocalFile());
        episode.findViewById(R.id.pause).performClick();
        runUntil(() -> text(episode, R.id.status_text).equals("Paused"));
        episode.findViewById(R.id.play).performClick();
        runUntil(() -> text(episode, R.id.status_text).equals("Playing"));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        // Delete download sits in the context menu of the Pause button and works while the file
        // plays.
        longPress(episode, episode.findViewById(R.id.pause), "Delete download");
        runUntil(() -> text(episode, R.id.status_text).equals("Deleted"));
        assertFalse(cache.isReady(EPISODE + "2.mp3"));
        // At the episode's end the player goes on to the next one, and so does the screen
        runUntil(() -> player.trackIndex == 2 && player.isPlaying());
        assertEquals("Episode 3|3 of 3", text(episode, R.id.title_text, R.id.track_text));
        assertTrue(player.isStreaming());
    }

    @Test
    public void episodeReadsThePlayModeEachTimeItStarts() throws Exception {
        // No preference has been written, so Play uses the default mode, which this test shows to
        // be streaming.
        Podcast36875_Episode episode = openEpisode(startList(), 0);
        episode.findViewById(R.id.play).performClick();
        runUntil(player::isPlaying);
        assertTrue(player.isStreaming());
        assertEquals("Streaming", text(episode, R.id.status_text));
        shadowOf(episode).clickMenuItem(R.id.stop);
        runUntil(player::isStopped);
        // Stop leaves the status line empty rather than "Stopped".
        assertEquals("", text(episode, R.id.status_text));

        // Preferences from the options menu; there the user picks "Download, then play"
        assertTrue(shadowOf(episode).clickMenuItem(R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
        // The preference changes while the screen is stopped, and restart, start and resume are
        // what must make the screen read it again.
        episodeScreen.pause().stop();
        PreferenceManager.getDefaultSharedPreferences(episode).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        episodeScreen.restart().start().resume();
        host.run();

        episode.findViewById(R.id.play).performClick();
        runUntil(player::isPlaying);
        assertTrue(player.isPlayingLocalFile());
    }

    /** The download cache on the host's default network, which is mobile data, then with none. */
    @Test
    public void downloadedEpisodeStaysDownloadedOnTheListAndPlaysOffline() throws Exception {
        Podcast36875 list = startList();
        Podcast36875_Episode episode = openEpisode(list, 1);
        assertTrue(shadowOf(episode).clickMenuItem(R.id.download));
        runUntil(() -> text(episode, R.id.status_text).equals("Downloaded"));
        // The field is cleared so that tearDown does not finish this screen a second time.
        episodeScreen.pause().stop().destroy();
        episodeScreen = null;
        // Restarting the list makes its rows ask again for the cache status, now "Downloaded".
        listScreen.pause().stop().restart().start().resume();
        runUntil(() -> rowText(list, 1).endsWith("\nDownloaded"));

        ConnectivityManager network = (ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the offline case is set up; the list is then restarted so
        // it reads that state.
        shadowOf(network).setActiveNetworkInfo(null);
        listScreen.pause().stop().restart().start().resume();
        host.run();
        // For a downloaded row the menu offers Play and Delete download in place of Stream and
        // Rewind, also offline.
        assertEquals(Arrays.asList("Play", "Delete download", "Track info"), longPress(list, row(list, 1), "Play"));
        runUntil(player::isPlaying);
        assertTrue(player.isPlayingLocalFile());
        // and its file can be deleted while offline
        longPress(list, row(list, 1), "Delete download");
        runUntil(() -> !cache.isReady(EPISODE + "2.mp3"));
    }

    @Test
    public void episodeOnAnotherTrackStaysIdleUntilItGoesToTheCurrentOne() throws Exception {
        Podcast36875 list = startList();
        // Position 2, the third episode, becomes the player's current track.
        longPress(list, row(list, 2), "Stream");
        runUntil(player::isPlaying);
        Podcast36875_Episode episode = openEpisode(list, 0);
        // The screen for episode 1 is not on the player's track, so it shows Play, not Pause, even
        // though the player is playing.
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, episode.findViewById(R.id.pause).getVisibility());
        assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.goto_current_track).isVisible());

        assertTrue(shadowOf(episode).clickMenuItem(R.id.goto_current_track));
        // Go to current track switches this same screen to the player's episode rather than
        // starting another, and Pause then shows because that track plays.
        assertEquals("Episode 3|3 of 3", text(episode, R.id.title_text, R.id.track_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
    }
}
