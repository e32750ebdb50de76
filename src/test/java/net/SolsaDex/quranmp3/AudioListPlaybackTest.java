/*
 * Robolectric tests that drive the launcher screen by clicks, drags and menu items, then check
 * both the views and the AudioService state. setUp starts the StandInServer and makes every media
 * source 10 s long and prepared after 100 ms. It then creates the service through Host, builds the
 * activity and waits for its seven rows. idle() runs Host's work, advances the paused main looper
 * by the given time, and runs Host again. Time-based events such as progress, blinking and track
 * ends therefore happen only when a test lets time pass.
 */
package net.SolsaDex.quranmp3;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.time.Duration;

import stubs.StandInServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback, shuffle and repeat on the launcher's audio list, as a user runs them: rows, the player bar's buttons,
 * the seek bar and the options menu. The device's part: every data source plays for 10 s and is
 * ready after 100 ms.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioListPlaybackTest {
    private StandInServer server;
    private Host host;
    private AudioService service;
    private ActivityController<Audio518538> controller;
    private Audio518538 activity;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(StandInServer.PORT);
        // 10000 is the duration in ms and 100 the preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(10000, 100));
        host = new Host();
        service = host.service(AudioService.class);
        controller = Robolectric.buildActivity(Audio518538.class).setup();
        open();
    }

    @After
    public void tearDown() {
        // The next test starts as a new process would, with no cache maps
        AudioCacheService.putCache("audio_cache.dat", null);
        server.stop();
    }

    /** Waits for the list: the asset, remote and live tracks, then the feed's three episodes. */
    private void open() throws Exception {
        activity = controller.get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Waits for exactly seven rows, so all three episodes are in before a test starts.
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 7);
        idle(0);
    }

    private void idle(long millis) {
        host.run();
        // Moves the looper clock forward, running every message due by then.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    private void tapRow(int index) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Scrolls and lays out first, since findViewHolderForAdapterPosition returns null for a
        // row that is not attached.
        list.scrollToPosition(index);
        idle(0);
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        // 200 ms covers the 100 ms preparation, so the tapped track is playing when this returns.
        idle(200);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle(200);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void drag(SeekBar bar, float fromFraction, float toFraction) {
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // Example: on a 1000 px bar, 0.1 and 0.75 give x = 100 for the press, then 750 for both
        // the move and the release.
        float[] xs = {fromFraction * bar.getWidth(), toFraction * bar.getWidth(), toFraction * bar.getWidth()};
        for (int i = 0; i < 3; i++) {
            // One gesture: every event shares the down time t, and they are 50 ms apart.
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, actions[i], xs[i], y, 0));
        }
        idle(0);
    }

    @Test
    public void playStartsTheListAndTheBarControlsIt() {
        click(R.id.play);
        idle(2000);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals("The Opening", text(R.id.track_title));
        // 200 ms from the click plus 2000 ms, less the 100 ms preparation, is about 2.1 s played,
        // shown as 0:02.
        assertEquals("0:02", text(R.id.time_current));
        assertEquals("0:10", text(R.id.time_total));
        assertTrue(bar.isEnabled() && bar.getProgress() >= 2000);
        assertTrue(shown(R.id.pause) && !shown(R.id.play));

        // Pause: the position holds and the time blinks until play resumes the same track
        click(R.id.pause);
        int pausedAt = service.getCurrentPosition();
        assertTrue(service.isPaused() && shown(R.id.play));
        // Counting the click's 200 ms, the time label is hidden 600 ms into the pause and shown
        // again 1100 ms in.
        idle(400);
        assertFalse(shown(R.id.time_current));
        idle(500);
        assertTrue(shown(R.id.time_current));
        assertEquals(pausedAt, service.getCurrentPosition());
        click(R.id.play);
        // Play resumes from the held position rather than restarting the track.
        assertTrue(service.isPlaying() && service.getCurrentPosition() > pausedAt);
        assertEquals(0, service.trackIndex);

        click(R.id.next);
        assertEquals("The Dawn", text(R.id.track_title));
        assertEquals(1, service.trackIndex);
        click(R.id.prev);
        assertEquals("The Opening", text(R.id.track_title));

        drag(bar, 0.1f, 0.75f);
        // A drag to three quarters of a 10 s track lands at or past 6000 ms, and the time label
        // follows the bar's progress.
        assertTrue(service.getCurrentPosition() >= 6000);
        assertEquals(TimeFormatter.formatMillis(bar.getProgress()), text(R.id.time_current));

        shadowOf(activity).clickMenuItem(R.id.stop);
        idle(0);
        assertTrue(service.isStopped());
        // Stop returns the bar to its no-track state.
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
    }

    @Test
    public void streamsPlaysTheDownloadedFileAndTheNotificationReopensTheList() throws Exception {
        tapRow(4);
        assertEquals("Episode 1", text(R.id.track_title));
        // Row 4 is the first feed episode, so it plays from the network.
        assertTrue(service.isPlaying() && service.isStreaming());

        // Downloaded earlier (the podcast screens' cache), then played from its file
        final AudioCacheService cache = host.service(AudioCacheService.class);
        cache.setCurrentFile("audio_cache.dat");
        final String url = "http://localhost:" + StandInServer.PORT + "/audio/remote1.mp3";
        // This is the same URL as row 2's track, so row 2 then plays from the cached file.
        assertTrue(cache.download(url, false));
        host.runUntil(() -> cache.isReady(url));
        tapRow(2);
        assertEquals("Remote recitation", text(R.id.track_title));
        assertTrue(service.isPlaying() && service.isPlayingLocalFile());

        // The list came from the feed through the playlist manager; a tap on the notification
        // opens this screen again, on the same track, without restarting it
        idle(1000);
        // Read after a second of playback, so the position check after the relaunch shows the
        // track was not restarted.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Remote recitation", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved intent behind the notification's content PendingIntent launches a new activity
        // instance.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        controller = Robolectric.buildActivity(Audio518538.class, tap).setup();
        open();
        host.runUntil(() -> "Remote recitation".equals(text(R.id.track_title)));
        // The same track index and a position of at least 1000 ms show that the service kept
        // playing through the relaunch.
        assertEquals(2, service.trackIndex);
        assertTrue(service.isPlaying() && service.getCurrentPosition() >= 1000);
    }

    /**
     * Sums up the shuffle and repeat state in one string. It holds the service's modes, the
     * checked menu items, which indicators share the next button's tint, and the repeat icon's
     * resource name.
     */
    private String modes() {
        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
        ImageView next = (ImageView) activity.findViewById(R.id.next);
        // Refreshes the menu's checks from the current modes before they are read.
        activity.invalidateOptionsMenu();
        idle(0);
        String checked = "";
        for (int id : new int[]{R.id.shuffle_mode_on, R.id.repeat_mode_off, R.id.repeat_mode_single,
                R.id.repeat_mode_all}) {
            if (((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id).isChecked()) {
                checked += activity.getResources().getResourceEntryName(id) + " ";
            }
        }
        // Active controls are tinted as the next button is
        return service.getShuffleMode() + " " + service.getRepeatMode() + " | " + checked + "| "
                + (shuffle.getColorFilter().equals(next.getColorFilter()) ? "shuffle " : "")
                + (repeat.getColorFilter().equals(next.getColorFilter()) ? "repeat " : "")
                + activity.getResources().getResourceEntryName(
                        shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shuffleAndRepeatFollowButtonsAndMenuAreKeptAndHonoured() throws Exception {
        assertEquals("SEQUENTIAL OFF | repeat_mode_off | ic_repeat_black_24dp", modes());
        click(R.id.indicator_repeat);
        // The repeat button steps through OFF, ONE_TRACK and ALL_TRACKS; its icon changes only for
        // ONE_TRACK.
        assertEquals("SEQUENTIAL ONE_TRACK | repeat_mode_single | repeat ic_repeat_one_black_24dp", modes());
        click(R.id.indicator_repeat);
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE ALL_TRACKS | shuffle_mode_on repeat_mode_all | shuffle repeat ic_repeat_black_24dp",
                modes());
        // The repeat choice is stored in the AudioActivity preferences under REPEAT_MODE.
        assertEquals("ALL_TRACKS", activity.getSharedPreferences("net.SolsaDex.quranmp3.AudioActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", null));

        // The choice comes back with the recreated screen
        controller.recreate();
        open();
        assertEquals("SHUFFLE ALL_TRACKS | shuffle_mode_on repeat_mode_all | shuffle repeat ic_repeat_black_24dp",
                modes());

        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertEquals("SEQUENTIAL ONE_TRACK | repeat_mode_single | repeat ic_repeat_one_black_24dp", modes());

        // The service plays by them: the last track plays again at its end ...
        tapRow(6);
        // Runs 200 ms past the 10 s end. With ONE_TRACK, the last track starts over and is less
        // than 1 s in.
        idle(10000 + 200);
        assertEquals(6, service.trackIndex);
        assertTrue(service.isPlaying() && service.getCurrentPosition() < 1000);
        click(R.id.next);
        // Next also stays on this track while repeating one and not shuffling.
        assertEquals(6, service.trackIndex);
        // ... and shuffled, Next goes on from it to another track
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        click(R.id.next);
        // With shuffle on, Next picks a different track.
        assertNotEquals(6, service.trackIndex);
        assertTrue(service.isPlaying());
    }

    /** Share: a row's Share sends its own text, the menu's Share the now-playing one. */
    @Test
    public void shareSendsTheTrackAndTheNowPlayingText() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Builds the row's context menu as a long press would, then hands its Share item to the
        // activity as a selection.
        list.findViewHolderForAdapterPosition(1).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if ("Share".contentEquals(menu.getItem(i).getTitle())) {
                activity.onContextItemSelected(menu.getItem(i));
            }
        }
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // The text names row 1's own track, although nothing is playing.
        assertEquals("Listening to The Dawn", sent.getStringExtra(Intent.EXTRA_TEXT));

        tapRow(2);
        shadowOf(activity).clickMenuItem(R.id.share);
        // The menu's Share adds the track's URL. The expected text fixes port 8089, so it must
        // equal StandInServer.PORT.
        assertEquals("Listening to Remote recitation http://localhost:8089/audio/remote1.mp3",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
