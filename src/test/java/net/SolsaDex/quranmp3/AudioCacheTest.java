/*
 * Robolectric tests of the download cache against a real HttpServer on a free localhost port. The
 * server has three endpoints: the full audio body, an HTML page, and a body that sends half at
 * once and then trickles. Each setUp clears the static map registry by reflection, creates the
 * service through Host, records the cache's broadcasts, and makes audio_cache.dat current. Tests
 * call the service, wait on broadcasts or statuses, then check the files on disk and the
 * foreground state. Two latches let the test thread and the slow handler's thread meet.
 */
package net.SolsaDex.quranmp3;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioCacheService downloads into the cache through FileDownloader from a small HTTP server
 * on localhost (made here), keeps, saves, loads and merges the cache maps through
 * AudioCacheSaver and AudioCacheLoader.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String PREFIX = "net.SolsaDex.quranmp3.";
    /**
     * Filled in setUp with the repeating pattern 0, 1, … 127, -128, …, so a shifted or truncated
     * copy fails assertArrayEquals.
     */
    private static final byte[] AUDIO = new byte[40000];

    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> broadcasts;
    /**
     * Held at 1 while a test runs, so the slow handler keeps trickling; tearDown counts it down to
     * end the loop.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counted down by the slow handler once the first 40000 bytes are flushed, so the test knows
     * the download is under way.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1);
    /**
     * Written on a server thread and read on the test thread, hence volatile. It stays null unless
     * /audio.mp3 was requested, and one test relies on that.
     */
    private volatile String acceptHeader;
    private HttpServer server;
    private String base;
    private Host host;
    private AudioCacheService cache;
    private AudioCacheService next;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port; base is built from the port chosen.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // One thread per exchange, so a handler busy trickling does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/audio.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
                send(exchange, "audio/mpeg", AUDIO, AUDIO.length);
            }
        });
        server.createContext("/page.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] page = "<html><body>Not found</body></html>".getBytes("UTF-8");
                send(exchange, "text/html; charset=utf-8", page, page.length);
            }
        });
        // Declares 80000 bytes while the body holds 40000. send writes the rest in 100-byte pieces
        // every 50 ms, which would take about 20 s if release were never counted down.
        server.createContext("/slow.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Half the file at once, then a trickle
                send(exchange, "audio/mpeg", AUDIO, AUDIO.length * 2);
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();

        // The registry of maps is static: a test starts as a new process would.
        Field maps = AudioCacheService.class.getDeclaredField("audioCacheMaps");
        maps.setAccessible(true);
        // Null in the static field drops every map an earlier test left. getDeclaredField throws
        // if the name stops matching the field.
        maps.set(null, null);

        host = new Host();
        cache = host.service(AudioCacheService.class);
        // Collects the cache's broadcasts for the five named actions; broadcast() searches this
        // list with the same prefix.
        broadcasts = Host.record(PREFIX + "AudioCache.broadcast.", "DOWNLOADED", "ALREADY_IN_CACHE",
                "ERROR", "LOADED", "SAVED");
        // As the screens do once the cache service is bound; there is no saved cache yet.
        cache.setCurrentFile("audio_cache.dat");
        // Waits out the ERROR this first load reports, then clears it so that a test's own
        // waitFor("ERROR") cannot match it.
        waitFor("ERROR");
        broadcasts.clear();
    }

    private void send(HttpExchange exchange, String type, byte[] body, int length) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A positive length sets Content-Length, so on the slow endpoint the client expects 80000
        // bytes while only half has arrived.
        exchange.sendResponseHeaders(200, length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.flush();
        if (length > body.length) {
            halfSent.countDown();
            try {
                // Starting at 40000, another 100 bytes (the body's first 100 again) go out every
                // 50 ms until the declared length is reached or release is counted down.
                for (int sent = body.length; sent < length && release.getCount() > 0; sent += 100) {
                    Thread.sleep(50);
                    out.write(body, 0, 100);
                    out.flush();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        exchange.close();
    }

    @After
    public void tearDown() {
        // Services are destroyed first; then the trickle is released and the server stopped with
        // no delay.
        cache.onDestroy();
        if (next != null) {
            next.onDestroy();
        }
        release.countDown();
        server.stop(0);
    }

    private static boolean noFileAt(String path) {
        // Neither the finished file nor a partial .part file may be left.
        return !new File(path).exists() && !new File(path + ".part").exists();
    }

    private Intent broadcast(String action) {
        for (Intent intent : broadcasts) {
            if ((PREFIX + "AudioCache.broadcast." + action).equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    private void waitFor(final String action) throws Exception {
        host.runUntil(() -> broadcast(action) != null);
    }

    @Test
    public void downloadsIntoTheCacheSavesItAndPlaysWhenAsked() throws Exception {
        String url = base + "/audio.mp3";
        // A distinct request code from IdGenerator keeps this PendingIntent from matching another
        // one with an equal intent.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, IdGenerator.next(),
                new Intent(PREFIX + "test.AUTOPLAY"), 0);

        assertTrue(cache.downloadWithAutoplay(url, false, true, autoplay));
        waitFor("DOWNLOADED");

        assertEquals("audio/*", acceptHeader);
        String path = cache.getFilePath(url);
        assertEquals(path, broadcast("DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isReady(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getStatus(url));
        boolean played = false;
        // The autoplay PendingIntent was fired, which shows up as a broadcast with its action.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            played |= (PREFIX + "test.AUTOPLAY").equals(intent.getAction());
        }
        assertTrue(played);
        // No foreground service remains once the only download has ended.
        assertTrue(shadowOf(cache).isForegroundStopped());
        // The last download done saves the cache file.
        host.runUntil(() -> app.getFileStreamPath("audio_cache.dat").exists());
        assertTrue(AudioCacheMap.load(app, "audio_cache.dat").isDownloaded(url));
    }

    @Test
    public void alreadyInCacheNeedsNoDownloadNorNotification() throws Exception {
        String url = base + "/audio.mp3";
        // Sets up an entry marked downloaded with its file already on disk, so download must
        // answer from the map without a request.
        AudioCacheMap map = AudioCacheService.getCache("audio_cache.dat");
        String path = map.createFilePath(url);
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), AUDIO);
        map.setFilePath(url, path);
        map.setDownloaded(url, true);

        assertTrue(cache.download(url, true));
        host.run();

        assertEquals(path, broadcast("ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertEquals(CacheItem.CacheStatus.READY, cache.getStatus(url));
        assertNull(acceptHeader);
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void offlineStartsNothing() throws Exception {
        ConnectivityManager manager =
                (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, download returns false before any service or notification
        // starts.
        shadowOf(manager).setActiveNetworkInfo(null);

        assertFalse(cache.download(base + "/audio.mp3", false));
        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void refusesAnHtmlPageAndKeepsNoFile() throws Exception {
        String url = base + "/page.mp3";

        assertTrue(cache.download(url, false));
        waitFor("ERROR");

        Intent error = broadcast("ERROR");
        assertEquals(url, error.getStringExtra(PREFIX + "extra.FILE"));
        assertTrue(error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getStatus(url));
        assertFalse(cache.isReady(url));
        assertTrue(noFileAt(cache.getFilePath(url)));

        // Asked again, with another cache file made current before the result: it still ends
        assertTrue(cache.download(url, false));
        assertFalse(shadowOf(cache).isForegroundStopped());
        cache.setCurrentFile("Podcast36875_cache.dat");
        host.runUntil(() -> shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelMidwayLeavesNoFile() throws Exception {
        final String url = base + "/slow.mp3";

        assertTrue(cache.download(url, false));
        host.run();
        // Blocks the test thread until the server has flushed the first half, so the status poll
        // below sees a download in mid-body.
        halfSent.await();
        host.runUntil(() -> cache.getStatus(url) == CacheItem.CacheStatus.DOWNLOADING);

        // The cancel must not wait behind the running download.
        cache.cancelDownload(url);
        // CANCELLED status, no file and no foreground must all follow while the server is still
        // trickling.
        host.runUntil(() -> cache.getStatus(url) == CacheItem.CacheStatus.CANCELLED);

        assertFalse(cache.isReady(url));
        assertTrue(noFileAt(cache.getFilePath(url)));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void savedCacheComesBackInANewProcess() throws Exception {
        String url = base + "/audio.mp3";
        cache.setProgressAndStatus(url, 1000, CacheItem.CacheStatus.PLAYING);
        // requestSave starts the saver service; the test hands that started intent to
        // AudioCacheSaver itself.
        AudioCacheService.requestSave(app, cache);
        // The saver writes the file, and the status changes before its reply comes
        host.service(AudioCacheSaver.class).onHandleIntent(shadowOf(app).getNextStartedService());
        // Sleeping 5 ms puts the PAUSED change at a later clock time than the save just written.
        Thread.sleep(5);
        cache.setProgressAndStatus(url, 1234, CacheItem.CacheStatus.PAUSED);
        host.run();
        broadcasts.clear();
        AudioCacheService.requestSave(app, cache);
        waitFor("SAVED");

        // Destroying the service and clearing the registry leaves the fresh service only the saved
        // file to learn the values from.
        cache.onDestroy();
        Field maps = AudioCacheService.class.getDeclaredField("audioCacheMaps");
        maps.setAccessible(true);
        maps.set(null, null);
        next = org.robolectric.Robolectric.buildService(AudioCacheService.class).create().get();
        next.setCurrentFile("audio_cache.dat");
        waitFor("LOADED");

        // 1234 and PAUSED come from the second save, not 1000 and PLAYING from the first.
        assertEquals(CacheItem.CacheStatus.PAUSED, next.getStatus(url));
        assertEquals(1234, next.getProgress(url));
    }

    @Test
    public void mergeKeepsDownloadsAndTheNewerEntries() throws Exception {
        // The map to merge: a and b are downloaded, a has a path outside the cache directory, and
        // d is paused at 1.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        old.setStatus("a", CacheItem.CacheStatus.DOWNLOADED);
        old.setDownloaded("a", true);
        old.setFilePath("a", "/x/a.mp3");
        old.setStatus("b", CacheItem.CacheStatus.DOWNLOADED);
        old.setDownloaded("b", true);
        old.setProgressAndStatus("d", 1, CacheItem.CacheStatus.PAUSED);
        old.save(app, "Podcast36875_cache.dat");
        cache.setStatus("b", CacheItem.CacheStatus.QUEUED);
        cache.setProgressAndStatus("d", 9, CacheItem.CacheStatus.PLAYING);
        cache.setProgressAndStatus("c", 7, CacheItem.CacheStatus.PAUSED);

        // Loads the other file into the current map and reports LOADED, then deletes the file; the
        // poll waits for that deletion.
        cache.mergeAndDelete("Podcast36875_cache.dat");
        waitFor("LOADED");
        host.runUntil(() -> !app.getFileStreamPath("Podcast36875_cache.dat").exists());

        assertTrue(cache.isReady("a"));
        // a's path is rewritten into the cache directory, keeping only its file name.
        assertEquals(new File(cache.getCacheDirectory(), "a.mp3").getPath(), cache.getFilePath("a"));
        assertTrue(cache.isReady("b"));
        // A downloaded entry wins over the current QUEUED status.
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getStatus("b"));
        // d is downloaded in neither map, so the current PLAYING at 9 wins over PAUSED at 1.
        assertEquals(CacheItem.CacheStatus.PLAYING, cache.getStatus("d"));
        assertEquals(9, cache.getProgress("d"));
        assertEquals(7, cache.getProgress("c"));
        // The merged file's map is gone from the registry, while the current one remains.
        assertNull(AudioCacheService.getCache("Podcast36875_cache.dat"));
        assertNotNull(AudioCacheService.getCache("audio_cache.dat"));
    }
}
