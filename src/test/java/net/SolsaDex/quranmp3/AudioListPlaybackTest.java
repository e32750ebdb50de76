package net.SolsaDex.quranmp3;

import android.content.res.AssetFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import stubs.StandInServer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioListPlaybackTest {
    private StandInServer server;
    private Host host;
    private Audio518538 activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(StandInServer.PORT);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String name : new String[]{"the_opening.mp3", "the_dawn.mp3"}) {
            AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio518538/" + name);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + afd.getStartOffset()),
                    new MediaInfo(10000, 100));
        }
        host = new Host();
        activity = Robolectric.buildActivity(Audio518538.class).setup().get();
        list = (RecyclerView) activity.findViewById(R.id.recycler);
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 4);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void dump(String what) {
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        System.out.println(what + ": title=" + text(R.id.track_title) + " cur=" + text(R.id.time_current)
                + " tot=" + text(R.id.time_total) + " bar=" + bar.getProgress() + "/" + bar.getMax()
                + " en=" + bar.isEnabled() + " play=" + activity.findViewById(R.id.play).getVisibility()
                + " pause=" + activity.findViewById(R.id.pause).getVisibility()
                + " curVis=" + activity.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void explore() throws Exception {
        dump("start");
        list.measure(0, 0); list.layout(0, 0, 100, 1000);
        System.out.println("children " + list.getChildCount());
        list.getChildAt(0).performClick();
        host.run();
        dump("clicked");
        idle(200);
        dump("200");
        idle(2000);
        dump("2200");
        activity.findViewById(R.id.pause).performClick();
        idle(0);
        dump("paused");
        idle(500); dump("p500"); idle(500); dump("p1000");
        activity.findViewById(R.id.play).performClick();
        idle(200); dump("play again");
        activity.findViewById(R.id.next).performClick();
        idle(200); dump("next");
        activity.findViewById(R.id.prev).performClick();
        idle(200); dump("prev");
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        AudioService svc = host.service(AudioService.class);
        System.out.println("before seek pos=" + svc.getCurrentPosition() + " state=" + svc.getState());
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 7000, true);
        System.out.println("after seek pos=" + svc.getCurrentPosition() + " bar=" + bar.getProgress());
        shadowOf(getMainLooper()).idle();
        System.out.println("after idle pos=" + svc.getCurrentPosition() + " bar=" + bar.getProgress() + " same=" + (bar == activity.findViewById(R.id.seekbar)));
        idle(0); dump("seek");
        idle(1000); dump("seek+1000");
        activity.findViewById(R.id.stop);
        shadowOf(activity).clickMenuItem(R.id.stop);
        idle(0); dump("stop");
    }
}
