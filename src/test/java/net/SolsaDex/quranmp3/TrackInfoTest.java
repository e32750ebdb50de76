package net.SolsaDex.quranmp3;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J5 for live streams: a stream server's status page that could not be read is not asked again.
 * The status itself is read through the screens (AudioplayerScreenTest, ListScreenInfoAndSoundTest).
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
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
}
