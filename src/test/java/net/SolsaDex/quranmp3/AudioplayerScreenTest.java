/*
 * Opens the Audioplayer_1598452094_500afccce9 activity under a Host and checks which detail views
 * it fills for a tagged remote file, a live stream, an unreachable stream and a missing asset.
 * Tests that need a given track first write the screen's playlist file with savePlaylist. open
 * then runs the Host until the screen sets ready or a toast appears. text returns a view's text
 * only while it is visible, so a null result means the screen hid that field.
 */
package net.SolsaDex.quranmp3;

import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;

import stubs.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Audioplayer_1598452094_500afccce9 screen shows its track and fetches its details, through
 * TrackDetailsCallback (file tags), StreamStatusListener (stream status), ItemOnlyDetails (title
 * and file name only) and TrackInfoUnavailable (toast).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Saves the screen's playlist with this one track, as an earlier run would have. */
    private void savePlaylist(String file, String title, String type) throws Exception {
        // The four arrays are parallel: entry 0 of each gives the single track's file, title,
        // description and type.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.name = "Audioplayer_1598452094_500afccce9/playlist_0";
        Playlist list = builder.addTracks(new String[]{file}, new String[]{title},
                new String[]{"About " + title}, new String[]{type}).build();
        // Written before open, under the file name this screen's playlist is read from.
        new Playlist.PlaylistLoader(list).save(app, "Audioplayer_1598452094_500afccce9_playlist.json");
    }

    private Audioplayer_1598452094_500afccce9 open() throws Exception {
        // The new Host resets LocalBroadcastManager and makes the audio services bindable before
        // the activity is built.
        Host host = new Host();
        final Audioplayer_1598452094_500afccce9 screen =
                Robolectric.buildActivity(Audioplayer_1598452094_500afccce9.class).setup().get();
        // Either condition ends the wait: ready for a screen that got its details, a toast for one
        // that could not.
        host.runUntil(() -> screen.ready || ShadowToast.getLatestToast() != null);
        return screen;
    }

    private static String text(Audioplayer_1598452094_500afccce9 screen, int id) {
        TextView view = (TextView) screen.findViewById(id);
        // Hidden views give null, so a test can assert that a field is absent.
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    @Test
    public void showsItsTrackWithTheFileTags() throws Exception {
        String url = "http://localhost:8089/audio/recitation.mp3";
        // Tags are keyed by the URL string handed to MediaMetadataRetriever; the screen shows the
        // artist tag as the reciter and adds its own labels.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "A. Reciter");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Juz 30");
        Audioplayer_1598452094_500afccce9 screen = open();
        assertEquals("Recitation", text(screen, R.id.audioplayer_title));
        assertEquals("Reciter: A. Reciter", text(screen, R.id.audioplayer_reciter));
        assertEquals("Album: Juz 30", text(screen, R.id.audioplayer_album));
        assertEquals("Source: " + url, text(screen, R.id.audioplayer_source));
        assertEquals("File: recitation.mp3", text(screen, R.id.audioplayer_file_name));
        // The details dialog stays showing after the fetch.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aLiveStreamShowsItsServerStatus() throws Exception {
        StandInServer server = StandInServer.start(StandInServer.PORT);
        String live = "http://localhost:" + StandInServer.PORT + "/live";
        // Two listeners from one address, each field of the status in its place
        InputStream first = new URL(live).openStream();
        InputStream second = new URL(live).openStream();
        try {
            // Reading from each stream makes sure both connections are open before the screen asks
            // for the status.
            first.read(new byte[100]);
            second.read(new byte[100]);
            savePlaylist(live, "Radio", "LIVE_STREAM");
            Audioplayer_1598452094_500afccce9 screen = open();
            // The server's stream title is shown on a second line under the track title.
            assertEquals("Radio\nStand-in live recitation", text(screen, R.id.audioplayer_title));
            assertEquals("Stream is online\nListeners: 2 (1 unique)\nPeak listeners: 2\nMax listeners: 32\n"
                    + "Bitrate: 32 kbps", text(screen, R.id.audioplayer_extra));
            assertEquals(null, text(screen, R.id.audioplayer_reciter));
        } finally {
            first.close();
            second.close();
            server.stop();
        }
    }

    @Test
    public void anUnreadableStreamStatusFallsBackToTitleAndFileName() throws Exception {
        // No server is started here, so reading the status fails to connect. The screen then shows
        // the title, uses the last path segment as file name, and puts the exception in the error
        // view.
        savePlaylist("http://localhost:" + StandInServer.PORT + "/radio", "Radio", "LIVE_STREAM");
        Audioplayer_1598452094_500afccce9 screen = open();
        assertEquals("Radio", text(screen, R.id.audioplayer_title));
        assertEquals("File: radio", text(screen, R.id.audioplayer_file_name));
        assertEquals(null, text(screen, R.id.audioplayer_source));
        assertEquals(null, text(screen, R.id.audioplayer_extra));
        assertTrue(text(screen, R.id.audioplayer_error).startsWith("Error: java.net.ConnectException"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aMissingAssetToastsAndKeepsTheTrack() throws Exception {
        // The asset is not in the package, so its tags can't be read: the screen toasts, never
        // sets ready, and still shows the saved title.
        savePlaylist("missing.mp3", "Lost", "ASSET");
        Audioplayer_1598452094_500afccce9 screen = open();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.ready);
        assertEquals("Lost", text(screen, R.id.audioplayer_title));
        // Dialog 3 is removed (Robolectric forgets it without dismissing it).
        assertNull(shadowOf(screen).getDialogById(3));
    }
}
