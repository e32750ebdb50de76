/*
 * Unit tests for Playlist and its nested PlaylistLoader and PlaylistExpander, run against a local
 * HttpServer that is created fresh for each test. The server answers /feed.xml and /slow.xml with
 * the RSS string FEED, /page.html with a plain HTML page and every other path with a 404. Before
 * answering, /slow.xml signals slowAsked and then blocks on release, so a test can act while the
 * expander is still waiting for the feed. stop releases any blocked handler before the server is
 * shut down. The helpers build lists whose file names serve as both uris and titles, with optional
 * track types.
 */
package net.SolsaDex.quranmp3;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static net.SolsaDex.quranmp3.Playlist.AdvanceMode.AUTOMATIC;
import static net.SolsaDex.quranmp3.Playlist.AdvanceMode.MANUAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Playlist rules: advancing, same-list tests, the JSON file and the expansion of feeds. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Three items: the first has an HTML description in CDATA, a publish date, an enclosure with a
     * query and an h:m:s duration; the second has a duration in plain seconds; the third has no
     * enclosure, and the tests expect no track from it.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
            + "<channel><title>Feed</title>"
            + "<item><title>One</title><description><![CDATA[<p>First</p>]]></description>"
            + "<pubDate>Mon, 06 Jan 2020 10:00:00 GMT</pubDate>"
            + "<enclosure url=\"http://localhost/audio/one.mp3?x=1\" type=\"audio/mpeg\"/>"
            + "<itunes:duration>1:02:03</itunes:duration></item>"
            + "<item><title>Two</title><enclosure url=\"http://localhost/two.mp3\"/>"
            + "<itunes:duration>95</itunes:duration></item>"
            + "<item><title>No audio</title></item>"
            + "</channel></rss>";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Counted down by stop, so a /slow.xml handler that is still waiting returns.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counted down when /slow.xml is requested, so the test knows the expander's fetch has reached
     * the server.
     */
    private final CountDownLatch slowAsked = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if ("/slow.xml".equals(path)) {
                slowAsked.countDown();
                try {
                    // The wait is capped at 10 seconds, so a handler thread still ends if release
                    // is never counted down.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            String body = "/feed.xml".equals(path) || "/slow.xml".equals(path) ? FEED
                    : "/page.html".equals(path) ? "<html><body>Not a feed</body></html>" : "";
            byte[] bytes = body.getBytes("UTF-8");
            // A length of -1 tells HttpExchange there is no body, which the 404 needs; 0 would
            // mean a chunked body of any length.
            exchange.sendResponseHeaders(bytes.length > 0 ? 200 : 404, bytes.length > 0 ? bytes.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            } catch (IOException ignored) {
            }
        });
        // A thread pool lets a handler blocked on /slow.xml leave other requests free to be
        // answered.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        release.countDown();
        server.stop(0);
    }

    private Playlist.PlaylistExpander expander(String name, String[] files, String... types) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.name = name;
        // When no types are passed, the varargs give an empty array, not null.
        return expander.addTracks(files, files, new String[files.length], types);
    }

    private Playlist list(String name, String... files) {
        return expander(name, files).build();
    }

    @Test
    public void repeatModesDecideWhatFollows() {
        Playlist p = list("A/list", "a.mp3", "b.mp3", "c.mp3");
        // A new list has no current track yet, so the first advance yields track 0.
        assertEquals("a.mp3", p.advance(MANUAL).uri);
        p.setCurrentIndex(2);
        // With the repeat mode left as built, an automatic advance past the last track returns
        // null and keeps the index at 2.
        assertNull(p.advance(AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals("c.mp3", p.advance(AUTOMATIC).uri);
        // Under ONE_TRACK an automatic advance replays c.mp3, but a manual advance from the last
        // track still returns null.
        assertNull(p.advance(MANUAL));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals("a.mp3", p.advance(AUTOMATIC).uri);
        // Under ALL_TRACKS the list wraps both ways: from 2 forward to 0, then back from 0 to 2.
        assertEquals("c.mp3", p.previous().uri);
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        // With repeat OFF at index 0, previous stays on the first track instead of returning null.
        assertEquals("a.mp3", p.previous().uri);
    }

    @Test
    public void shufflePlaysEveryOtherTrackOnceAfterTheCurrent() {
        String[] files = new String[10];
        for (int i = 0; i < files.length; i++) {
            files[i] = i + ".mp3";
        }
        Playlist p = list("A/list", files);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(4);
        // Shuffling from index 4 must order the other nine tracks so that each appears once; every
        // advance must add an unseen index, for 10 in all.
        p.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(4);
        while (p.advance(AUTOMATIC) != null) {
            assertTrue(played.add(p.getCurrentIndex()));
        }
        assertEquals(10, played.size());
    }

    @Test
    public void sameListTestsAndFinding() {
        Playlist p = list("A/list", "a.mp3", "http://localhost/b.mp3");
        Playlist rebuilt = list("A/list", "a.mp3", "http://localhost/b.mp3");
        assertTrue(p.matches(rebuilt));
        assertFalse(p.matches(list("B/list", "a.mp3")));
        assertTrue(p.hasSameTracks(rebuilt));
        assertEquals(1, p.indexOf(rebuilt.getItem(1)));
        AudioItem renamed = new AudioItem(AudioItem.Type.REMOTE, "http://localhost/b.mp3", "Renamed", null);
        // The renamed item has the same uri but a different title, so indexOf, which compares
        // whole items, does not find it, while indexOfUri does.
        assertEquals(-1, p.indexOf(renamed));
        assertEquals(1, p.indexOfUri(renamed.uri));
        assertFalse(p.getItem(0).isSame(AudioItem.empty()));
    }

    @Test
    public void loadOfAFileThatIsNoSavedPlaylistFails() throws IOException {
        try (OutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("not json".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            // Text that is not JSON must throw IOException and leave the loader reporting
            // hasFailed.
            loader.load(app, "broken.json");
            fail();
        } catch (IOException expected) {
            assertTrue(loader.hasFailed());
        }
    }

    @Test
    public void expandingTurnsAFeedIntoItsEpisodesAndKeepsTheRest() {
        // The EXPANDABLE feed uri is replaced by the feed's two items with audio, and the item
        // without an enclosure is dropped: intro plus 2 gives 3.
        Playlist p = expander("P/list", new String[]{"intro.mp3", base + "/feed.xml"},
                "ASSET", "EXPANDABLE").build();
        assertEquals(3, p.size());
        assertEquals("intro.mp3", p.getUri(0));
        AudioItem one = p.getItem(1);
        assertEquals(AudioItem.Type.REMOTE, one.type);
        assertEquals("One", one.title);
        assertEquals("<p>First</p>", one.description);
        assertEquals("Mon, 06 Jan 2020 10:00:00 GMT", one.publishDate);
        assertEquals("http://localhost/audio/one.mp3?x=1", one.uri);
        // fileName is the last path segment of the enclosure url, with the query left off.
        assertEquals("one.mp3", one.fileName);
        // "1:02:03" gives 1*3600 + 2*60 + 3 = 3723 seconds, and the plain "95" stays 95.
        assertEquals(3723, one.duration);
        assertEquals(95, p.getItem(2).duration);
    }

    @Test
    public void expandingFailsOnAMissingFeedOrAPageThatIsNoFeed() {
        for (String path : new String[]{"/missing.xml", "/page.html"}) {
            Playlist.PlaylistExpander expander =
                    expander("P/list", new String[]{base + path}, "EXPANDABLE");
            // A 404 and an HTML page both make build return null, and the expander must be left
            // neither cancelled, running nor pending.
            assertNull(expander.build());
            assertFalse(expander.isCancelled() || expander.isRunning() || expander.isPending());
        }
    }

    @Test
    public void cancelStopsAnExpansionWaitingForItsFeed() throws Exception {
        Playlist.PlaylistExpander expander =
                expander("P/list", new String[]{base + "/slow.xml"}, "EXPANDABLE");
        AtomicReference<Playlist> result = new AtomicReference<>();
        // build blocks until the feed arrives, so it runs on its own thread while the test cancels
        // it.
        Thread worker = new Thread(() -> result.set(expander.build()));
        worker.start();
        // The test waits for the server to receive the request, so the expander is running and
        // mid-fetch when cancel is called.
        assertTrue(slowAsked.await(5, TimeUnit.SECONDS));
        assertTrue(expander.isRunning());
        expander.cancel();
        worker.join(5000);
        // The handler is still blocked on release, so build must give up on its own after cancel:
        // it returns null within 5 seconds and the expander reports cancelled.
        assertFalse(worker.isAlive());
        assertNull(result.get());
        assertTrue(expander.isCancelled());
    }
}
