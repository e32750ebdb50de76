/*
 * Drives AudioService the way the screens do, by calling onStartCommand with its intents, and
 * checks the local broadcasts, playlist state and foreground notification that follow. setUp gives
 * both bundled assets a 10 s length and starts recording broadcasts before any service exists. It
 * then builds the cache service, hands its binder to bindService, builds AudioService and gives it
 * a two-track playlist. Each test sends commands, moves the main looper's virtual clock with idle
 * so the shadow player prepares (100 ms) and plays, and reads the outcome back through last and
 * events.
 */
package net.SolsaDex.quranmp3;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioService as the screens drive it: their intents in, its local broadcasts out. The host's
 * part is done here: the service is built for real, the download cache's binder is handed to its
 * bind, and the shadow player is told the length of each data source (10 s, ready after 100 ms).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by every action, extra and broadcast name the service uses, so P +
     * "extra.TRACK_INDEX" gives the full extra key.
     */
    private static final String P = "net.SolsaDex.quranmp3.";
    /**
     * Each test that plays this URL first registers its own MediaInfo or exception for it.
     */
    private static final String REMOTE_URL = "http://localhost:8089/audio/remote1.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every recorded broadcast in arrival order, filled from setUp on, so it also holds what the
     * service sends while being created.
     */
    private List<Intent> broadcasts;
    private AudioCacheService cache;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws IOException {
        // An asset's descriptor is named by its offset in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The shadow player matches data sources by string. Each asset is therefore registered
        // under the name the transform above gives its descriptor: 10000 ms long and prepared 100
        // ms after preparing starts.
        for (String name : new String[]{"the_opening.mp3", "the_dawn.mp3"}) {
            AssetFileDescriptor afd = app.getAssets().openFd("Audio518538/" + name);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + afd.getStartOffset()),
                    new MediaInfo(10000, 100));
        }
        // Recording starts before either service is built, so no early broadcast is missed.
        broadcasts = Host.record(P + "broadcast.", "STATE_CHANGED", "POSITION_CHANGED",
                "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR");

        // The cache is built first and its binder is handed to any bindService for its component,
        // so AudioService finds it when created.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
        service = Robolectric.buildService(AudioService.class).create().get();
        playlist = list(new AudioItem(AudioItem.Type.ASSET, "the_opening.mp3", "The Opening", null),
                new AudioItem(AudioItem.Type.ASSET, "the_dawn.mp3", "The Dawn", null));
        // The following idle(0) runs what create and setPlaylist posted to the main looper without
        // moving the clock.
        service.setPlaylist(playlist);
        idle(0);
    }

    /**
     * Wraps the items in a mutable list and sets the id, folder and owner class. The first test
     * expects the notification's tap intent to open that owner class.
     */
    private static Playlist list(AudioItem... items) {
        Playlist list = new Playlist(new ArrayList<>(Arrays.asList(items)));
        list.id = "Audio518538/playlist_0";
        list.folder = "Audio518538";
        list.ownerClassName = Audio518538.class.getName();
        return list;
    }

    /**
     * Explicit intent to AudioService; command("PLAY") has the action P + "audio.action.PLAY".
     */
    private static Intent command(String action) {
        return new Intent(P + "audio.action." + action, null, RuntimeEnvironment.getApplication(),
                AudioService.class);
    }

    private void send(Intent intent) {
        // Calls onStartCommand directly rather than through startService, so the command runs at
        // once on the test thread; the start id is always 1.
        service.onStartCommand(intent, 0, 1);
    }

    private void play(int index) {
        // Player type 0 is what the first test expects echoed back in STATE_CHANGED.
        send(command("PLAY").putExtra(P + "extra.TRACK_INDEX", index).putExtra(P + "extra.PLAYER_TYPE", 0));
    }

    private void idle(long millis) {
        // The shadow player's prepare delay and playback position follow this virtual clock, so
        // idle(200) covers the 100 ms prepare.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Intent last(String broadcast) {
        // Scans from the end, so the most recent broadcast with that action wins; null when none
        // was sent.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if ((P + "broadcast." + broadcast).equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    /** The STATE_CHANGED and ERROR broadcasts so far, in order. */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // endsWith matches without the prefix; POSITION_CHANGED and the rest are skipped,
            // leaving only state names and error messages.
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                events.add(intent.getStringExtra(P + "extra.STATE"));
            } else if (intent.getAction().endsWith("ERROR")) {
                events.add(intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
            }
        }
        return events;
    }

    @Test
    public void playsAnAssetTrackWithItsBroadcastsAndNotification() {
        play(1);
        idle(200);
        // Preparing is sent on play, and Playing follows once the 100 ms prepare delay has passed
        // within the 200 ms idled.
        assertEquals(Arrays.asList("Preparing", "Playing"), events());
        Intent state = last("STATE_CHANGED");
        assertEquals(0, state.getIntExtra(P + "extra.PLAYER_TYPE", -1));
        assertEquals("the_dawn.mp3", ((AudioItem) state.getParcelableExtra(P + "extra.CURRENT_ITEM")).uri);
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals("The Dawn", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals(10000, service.getDuration());
        assertFalse(service.isStreaming());

        // Playback began during the first idle, so after 2000 ms more the reported position must
        // be at least 2000.
        idle(2000);
        Intent position = last("POSITION_CHANGED");
        assertTrue(position.getIntExtra(P + "extra.SEEK_POSITION", -1) >= 2000);
        assertEquals("the_dawn.mp3", position.getStringExtra(P + "extra.FILE"));

        // The notification's tap intent reopens the owner screen at the track being played and
        // marks that it came from the notification.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("The Dawn", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio518538.class.getName(), tap.getComponent().getClassName());
        assertEquals(1, tap.getIntExtra("AutoPlayTrack", -1));
        assertEquals(1, tap.getIntExtra("TRACK_INDEX", -1));
        assertTrue(tap.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void endOfTheLastTrackWithRepeatOffStops() {
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(1);
        // 10000 ms of track, plus the 100 ms prepare, plus slack, so the last track's completion
        // has fired. With repeat off the index stays 1 instead of wrapping to 0.
        idle(10000 + 100 + 200);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(1, service.trackIndex);
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void aSourceThatFailsIsReportedAsAnError() {
        // setDataSource for this URL throws, and the IOException's message ends up in the error
        // text.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE_URL), new IOException("Not Found"));
        service.setPlaylist(list(new AudioItem(AudioItem.Type.REMOTE, REMOTE_URL, "Remote", null)));
        play(0);
        idle(200);
        // Stopped comes first, so a screen that blanks its title on Stopped keeps the message
        assertEquals(Arrays.asList("Preparing", "Stopped", "Error: Not Found"), events());
    }

    @Test
    public void anErrorWhilePlayingStopsWithoutAdvancing() {
        ShadowMediaPlayer.MediaInfo info = new MediaInfo(10000, 100);
        // An error with what 1 and extra -1004 fires 500 ms into playback, inside the 1000 ms
        // idled.
        info.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE_URL), info);
        service.setPlaylist(list(new AudioItem(AudioItem.Type.REMOTE, REMOTE_URL, "Remote", null),
                new AudioItem(AudioItem.Type.ASSET, "the_dawn.mp3", "The Dawn", null)));
        play(0);
        idle(1000);
        // Here the message carries the URL, and trackIndex stays 0: the next track is not started.
        assertEquals(Arrays.asList("Preparing", "Playing", "Stopped", "Error: " + REMOTE_URL), events());
        assertEquals(0, service.trackIndex);
    }

    @Test
    public void playWithoutAPlaylistLoadsItThenPlays() {
        // With no playlist set, PLAY must fire the PendingIntent it carries. Clearing started
        // services first leaves that load intent as the only one seen.
        service.setPlaylist(null);
        shadowOf(app).clearStartedServices();
        Intent load = new Intent("load", null, app, Audio518538_PlaylistManager.class);
        send(command("PLAY").putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 7, load, PendingIntent.FLAG_IMMUTABLE)));
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());

        // A playlist with another id arrives first; it is ignored, so no playlist is set and no
        // state or error is broadcast.
        Playlist other = list(new AudioItem(AudioItem.Type.ASSET, "the_opening.mp3", "The Opening", null));
        other.id = "Podcast36875/podcast_playlist_3";
        AudioService.onPlaylistLoaded(other);
        idle(200);
        assertNull(service.getPlaylist());
        assertTrue(events().isEmpty());

        // The id matches the one in the PLAY intent, so the service takes this playlist and plays
        // the pending track 1.
        AudioService.onPlaylistLoaded(playlist);
        idle(200);
        assertSame(playlist, service.getPlaylist());
        assertEquals(1, service.trackIndex);
        assertTrue(service.isPlaying());
    }

    @Test
    public void playWithoutSeekToResumesWhereTheCacheLeftTheTrackWhenActive() {
        // The cache holds 3000 ms of progress for this URL. With no seek position in the intent,
        // play starts from there, so after 200 ms the position is at least 3000.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE_URL), new MediaInfo(10000, 100));
        cache.setCurrentFile("audio_cache.dat");
        cache.setProgress(REMOTE_URL, 3000);
        service.setPlaylist(list(new AudioItem(AudioItem.Type.REMOTE, REMOTE_URL, "Remote", null)));
        // The podcast screens set the service active, so play resumes at the cache's position
        service.setActive(true);
        play(0);
        idle(200);
        assertTrue(service.isPlaying() && service.isStreaming());
        assertTrue(service.getCurrentPosition() >= 3000);
    }
}
