package net.SolsaDex.quranmp3;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import stubs.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J5 for live streams: the server status read from the stream server's 7.html. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /** Not the data's port: no other test can have found this status page unreadable. */
    static final int LIVE_PORT = StandInServer.PORT + 3;
    private final List<TrackMetadata> results = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final CacheInfoTask.Listener listener = new CacheInfoTask.Listener() {
        @Override
        public void onTrackInfo(TrackMetadata metadata) {
            results.add(metadata);
        }

        @Override
        public void onError(String message, int position) {
            errors.add(position + " " + message);
        }
    };

    private TrackMetadata fetch(String streamUrl) throws Exception {
        int before = results.size();
        new CacheInfoTask(listener).execute(streamUrl);
        long end = System.currentTimeMillis() + 10000;
        while (results.size() == before && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(before + 1, results.size());
        return results.get(before);
    }

    @Test
    public void statusComesFromTheLiveConnections() throws Exception {
        StandInServer server = StandInServer.start(LIVE_PORT);
        String live = "http://localhost:" + LIVE_PORT + "/live";
        InputStream first = new URL(live).openStream();
        InputStream second = new URL(live).openStream();
        try {
            first.read(new byte[100]);
            second.read(new byte[100]);
            TrackMetadata status = fetch(live);
            assertEquals(2, status.currentListeners);
            assertEquals(2, status.peakListeners);
            assertEquals(1, status.uniqueListeners);
            assertEquals(32, status.maxListeners);
            assertEquals(32, status.bitrate);
            assertEquals(1, status.serverStatus);
            assertEquals("Stand-in live recitation", status.getSongTitle());
            assertTrue(errors.isEmpty());
        } finally {
            first.close();
            second.close();
            server.stop();
        }
    }

    @Test
    public void anUnreadablePageIsReportedOnceAndNotAskedAgain() throws Exception {
        int port = StandInServer.PORT + 1;
        String live = "http://localhost:" + port + "/live";
        assertSame(TrackMetadata.empty(), fetch(live));
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).startsWith("-1 "));
        // Even once the page can be read, it is not asked again.
        StandInServer server = StandInServer.start(port);
        try {
            assertSame(TrackMetadata.empty(), fetch(live));
            assertEquals(1, errors.size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aCancelledFetchReportsNothing() throws Exception {
        StandInServer server = StandInServer.start(LIVE_PORT);
        try {
            CacheInfoTask task = new CacheInfoTask(listener);
            task.execute("http://localhost:" + LIVE_PORT + "/live");
            task.cancel(true);
            for (int i = 0; i < 25; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(results.isEmpty());
            assertTrue(errors.isEmpty());
        } finally {
            server.stop();
        }
    }
}
