/*
 * Parameterized tests that run the same cases against four playlist manager IntentServices. Each
 * parameter row gives the service class, its name, its extra prefix, and references to the class's
 * static setter and getter for the current playlist. The constructor builds the action, broadcast
 * and preferences prefix from the name. Before each test, Host.record starts collecting broadcasts
 * whose actions end in the given suffixes, and the current playlist is cleared. handle starts
 * intents and waits through host.runUntil for one more broadcast. status reads the STATUS key from
 * the manager's preferences, and lastBroadcast shortens the newest broadcast to its action suffix
 * plus its status extra.
 */
package net.SolsaDex.quranmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import stubs.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * LOAD (with max age), EXPAND, SAVE and CANCEL on each of the four playlist managers: the status
 * kept in its preferences and the broadcast it sends. As the screens do, the list to save or
 * expand is handed over with setCurrentPlaylist, then the intent is started.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Every extra key is this prefix followed by a suffix such as FILENAME, STATUS or PLAYLIST_ID.
     */
    private static final String EXTRA = "net.SolsaDex.quranmp3.PlaylistManager.extra.";

    /**
     * "{1}" names each run after the second column, the manager's name, so test reports tell the
     * four managers apart.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static Collection<Object[]> managers() {
        // The two method references are unbound static references to each manager's own
        // current-playlist holder, so each row reads and writes only its own class.
        return Arrays.asList(new Object[][]{
                {Audio518538_PlaylistManager.class, "Audio518538", EXTRA,
                        (Consumer<Playlist>) Audio518538_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio518538_PlaylistManager::getCurrentPlaylist},
                {Podcast36875_PlaylistManager.class, "Podcast36875", EXTRA,
                        (Consumer<Playlist>) Podcast36875_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Podcast36875_PlaylistManager::getCurrentPlaylist},
                // This one spells its extras without "extra.".
                {Audioplayer_1598451989_b3c95aa6fe_PlaylistManager.class,
                        "Audioplayer_1598451989_b3c95aa6fe", "net.SolsaDex.quranmp3.PlaylistManager.",
                        (Consumer<Playlist>) Audioplayer_1598451989_b3c95aa6fe_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audioplayer_1598451989_b3c95aa6fe_PlaylistManager::getCurrentPlaylist},
                {Audioplayer_1598452094_500afccce9_PlaylistManager.class,
                        "Audioplayer_1598452094_500afccce9", EXTRA,
                        (Consumer<Playlist>) Audioplayer_1598452094_500afccce9_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audioplayer_1598452094_500afccce9_PlaylistManager::getCurrentPlaylist},
        });
    }

    private final Class<? extends IntentService> cls;
    private final String prefix;
    private final String extra;
    private final Consumer<Playlist> setCurrent;
    private final Supplier<Playlist> current;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Filled by Host.record in setUp and grown as broadcasts arrive; tests index into it from 0 in
     * arrival order.
     */
    private List<Intent> broadcasts;
    private final Host host = new Host();

    public PlaylistManagersTest(Class<? extends IntentService> cls, String name, String extra,
            Consumer<Playlist> setCurrent, Supplier<Playlist> current) {
        this.cls = cls;
        // Example: name "Podcast36875" gives "net.SolsaDex.quranmp3.Podcast36875.PlaylistManager",
        // so LOAD becomes that string plus ".action.LOAD", and the preferences file has the same
        // name.
        this.prefix = "net.SolsaDex.quranmp3." + name + ".PlaylistManager";
        this.extra = extra;
        this.setCurrent = setCurrent;
        this.current = current;
    }

    @Before
    public void setUp() throws Exception {
        broadcasts = Host.record(prefix + ".broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR");
        // The holder is static, so clearing it keeps a list set in one test from reaching the next
        // test run in the same process.
        setCurrent.accept(null);
    }

    private Intent intent(String action, String fileName) {
        // The FILENAME extra is put even when fileName is null, as it is for CANCEL.
        return new Intent(prefix + ".action." + action, null, app, cls).putExtra(extra + "FILENAME", fileName);
    }

    /** Starts the intents, as the screens do, and waits for the last one's broadcast. */
    private void handle(Intent... intents) throws Exception {
        // The target is counted from the size before any intent starts, so the wait ends at the
        // first new broadcast, whichever intent sends it.
        int expected = broadcasts.size() + 1;
        for (Intent intent : intents) {
            app.startService(intent);
        }
        host.runUntil(() -> broadcasts.size() >= expected);
    }

    private String status() {
        // Reads the manager's own preferences file, named by the prefix; the result is null if no
        // status was ever written.
        return app.getSharedPreferences(prefix, Context.MODE_PRIVATE).getString("STATUS", null);
    }

    /** The last broadcast: its action after "broadcast." and its status extra, if any. */
    private String lastBroadcast() {
        Intent last = broadcasts.get(broadcasts.size() - 1);
        String status = last.getStringExtra(extra + "STATUS");
        // Example: the action "...broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE" gives
        // "PLAYLIST_NOT_LOADED STALE"; without a status extra it gives the suffix alone.
        return last.getAction().substring(last.getAction().lastIndexOf('.') + 1)
                + (status != null ? " " + status : "");
    }

    private Playlist list(String name, String... files) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.name = name;
        // The file names serve as both uris and titles; descriptions are all null and no track
        // types are given.
        return expander.addTracks(files, files, new String[files.length], null).build();
    }

    @Test
    public void savedListLoadsFreshWithinItsMaxAge() throws Exception {
        // "a.mp3" has no scheme and must come back as an ASSET item. The repeat mode and the
        // 61-second duration are set so that the reload has to carry them through the saved file.
        Playlist saved = list("X/list", "a.mp3", "http://localhost/b.mp3");
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.getItem(1).duration = 61;
        setCurrent.accept(saved);
        handle(intent("SAVE", "managed.json"));
        assertEquals("SAVED", status());
        assertEquals("PLAYLIST_SAVED", lastBroadcast());

        setCurrent.accept(null);
        // The file was saved moments earlier, well inside the 60000 ms max age, so it must load as
        // FRESH.
        handle(intent("LOAD", "managed.json").putExtra(extra + "MAX_AGE_MILLISECS", 60000L));
        assertEquals("FRESH", status());
        assertEquals("PLAYLIST_LOADED", lastBroadcast());
        // Index 1 is the LOAD's broadcast, because index 0 was the SAVE's. The id "X/list" carries
        // through, and the folder is the part before the slash.
        assertEquals("X/list", broadcasts.get(1).getStringExtra(extra + "PLAYLIST_ID"));
        Playlist loaded = current.get();
        assertTrue(loaded.hasSameTracks(saved));
        assertEquals("X", loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(AudioItem.Type.ASSET, loaded.getItem(0).type);
        assertEquals(61, loaded.getItem(1).duration);
    }

    @Test
    public void oldOrMissingFileIsNotLoaded() throws Exception {
        // 2 * 86400000 ms is two days. The file is written by hand with that timestamp, the id and
        // an empty track list, so only its age can decide the outcome.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        try (OutputStream out = app.openFileOutput("old.json", Context.MODE_PRIVATE)) {
            out.write(("{\"timestamp\":" + twoDaysAgo + ",\"id\":\"X/list\",\"tracks\":[]}").getBytes("UTF-8"));
        }
        // Without MAX_AGE_MILLISECS the manager's default limit rejects the two-day-old file as
        // STALE, while a max age of 0 lets it load. A missing file gives NOT_FOUND, both in the
        // broadcast and in the stored status.
        handle(intent("LOAD", "old.json"));
        assertEquals("PLAYLIST_NOT_LOADED STALE", lastBroadcast());
        handle(intent("LOAD", "old.json").putExtra(extra + "MAX_AGE_MILLISECS", 0L));
        assertEquals("PLAYLIST_LOADED", lastBroadcast());
        handle(intent("LOAD", "none.json"));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", lastBroadcast());
        assertEquals("NOT_FOUND", status());
    }

    @Test
    public void saveWithoutAListIsAnError() throws Exception {
        // setUp cleared the current list, so there is nothing to save.
        handle(intent("SAVE", "managed.json"));
        assertEquals("ERROR ERROR_SAVING", lastBroadcast());
        assertEquals("ERROR_SAVING", status());
    }

    @Test
    public void expandFetchesTheFeedKeepsTheOtherTracksAndSaves() throws Exception {
        StandInServer server = StandInServer.start(StandInServer.PORT);
        // The player holds the list that is expanded
        AudioService player = host.service(AudioService.class);
        // The player starts with an empty list whose id is "Audio518538/playlist_0"; expanding
        // must leave the player's list with the same tracks as the manager's.
        player.setPlaylist(list("Audio518538/playlist_0"));
        try {
            setCurrent.accept(player.getPlaylist());
            // The four resource arrays describe the tracks to expand into, and
            // SAVE_AFTER_EXPANDING makes the manager follow PLAYLIST_EXPANDED with a save.
            handle(intent("EXPAND", "expanded.json")
                    .putExtra(extra + "FILES_RES_ID", R.array.Audio518538_track_files)
                    .putExtra(extra + "TITLES_RES_ID", R.array.Audio518538_track_titles)
                    .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio518538_track_descriptions)
                    .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio518538_track_types)
                    .putExtra(extra + "SAVE_AFTER_EXPANDING", true));
            // handle returns at the first broadcast, PLAYLIST_EXPANDED; this waits for the second
            // one, PLAYLIST_SAVED.
            host.runUntil(() -> broadcasts.size() == 2);
        } finally {
            // The server is stopped and the player destroyed even when the wait above fails, so
            // the port and service do not leak into later runs.
            server.stop();
            player.onDestroy();
        }
        assertEquals(prefix + ".broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("PLAYLIST_SAVED", lastBroadcast());
        assertEquals("SAVED", status());
        Playlist expanded = current.get();
        assertEquals("Audio518538", expanded.folder);
        // The first four tracks come from the resource arrays, and the fourth must be a live
        // stream. Everything after them must be a REMOTE feed episode served from the
        // StandInServer.
        assertEquals(AudioItem.Type.LIVE_STREAM, expanded.getItem(3).type);
        assertTrue(expanded.size() > 4);
        assertTrue(player.getPlaylist().hasSameTracks(expanded));
        for (int i = 4; i < expanded.size(); i++) {
            assertEquals(AudioItem.Type.REMOTE, expanded.getItem(i).type);
            assertTrue(expanded.getUri(i).startsWith("http://localhost:8089/audio/"));
        }
    }

    @Test
    public void expandWithoutAListIsAnError() throws Exception {
        // No current list is set, so EXPAND has nothing to work on and must report
        // ERROR_EXPANDING.
        handle(intent("EXPAND", "managed.json"));
        assertEquals("ERROR ERROR_EXPANDING", lastBroadcast());
    }

    @Test
    public void cancelDuringALoadReportsItCancelled() throws Exception {
        setCurrent.accept(list("X/list"));
        handle(intent("SAVE", "managed.json"));
        // CANCEL and LOAD are started back to back, CANCEL first; the LOAD must end as
        // CANCELLED_LOADING instead of loading the file that was just saved.
        handle(intent("CANCEL", null), intent("LOAD", "managed.json"));
        assertEquals("ERROR CANCELLED_LOADING", lastBroadcast());
        assertEquals("CANCELLED_LOADING", status());
    }
}
