/*
 * Opens the Audio518538 and Podcast36875 list screens under a Host, with StandInServer running,
 * and picks context-menu items on given rows. It then checks the track-info dialogs and the
 * ringtone, alarm and notification sound flows. Dialog 3 is the progress dialog shown while info
 * is fetched and dialog 2 is the info itself; infoDialog waits for the switch from one to the
 * other. ready waits until every row is in and lays the list out, because item needs the row's
 * child view to build its menu. The sound tests set the write-settings app-op, the storage state
 * and a MediaStore provider to walk each permission step.
 */
package net.SolsaDex.quranmp3;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import net.SolsaDex.quranmp3.SetRingtoneTest.MediaStoreHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import stubs.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.robolectric.Shadows.shadowOf;

/**
 * Track info and system sounds from the context menus of Audio518538 (rows: 2 assets, a
 * remote file, the live stream, 3 episodes) and Podcast36875 (3 episodes).
 */
@RunWith(RobolectricTestRunner.class)
public class ListScreenInfoAndSoundTest {
    /**
     * The status with nobody connected, since these tests open no stream themselves.
     */
    private static final String LIVE_STATUS = "Stream is online\nListeners: 0 (0 unique)\n"
            + "Peak listeners: 0\nMax listeners: 32\nBitrate: 32 kbps";
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        // Started before the Host and the screens, which fetch from it; tearDown stops it so the
        // port is free for the next test.
        server = StandInServer.start(StandInServer.PORT);
        host = new Host();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private <A extends Activity> ActivityController<A> open(Class<A> cls) throws Exception {
        ActivityController<A> controller = Robolectric.buildActivity(cls).setup();
        ready(controller.get());
        return controller;
    }

    /** Waits for the screen's whole list and lays it out. */
    private <A extends Activity> A ready(A activity) throws Exception {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Waiting on the full count, 3 or 7, keeps tests from acting on a partly loaded list.
        int rows = (activity instanceof Podcast36875) ? 3 : 7;
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows);
        // A fixed 480 x 4000 px layout makes every row a child, so getChildAt(row) finds it.
        list.measure(makeMeasureSpec(480, EXACTLY), makeMeasureSpec(4000, EXACTLY));
        list.layout(0, 0, 480, 4000);
        return activity;
    }

    /** The item with that title in the row's context menu (long press), or null. */
    private static MenuItem item(Activity activity, int row, String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Matched by title text; null means the screen left that item out.
            if (title.contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
        }
        return null;
    }

    private Dialog infoDialog(Activity activity) throws Exception {
        // Also checks that dialog 3 is gone, so the progress dialog was removed once the info
        // arrived.
        host.runUntil(() -> shadowOf(activity).getDialogById(2) != null);
        assertNull(shadowOf(activity).getDialogById(3));
        return shadowOf(activity).getDialogById(2);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** The user's write-settings switch for the app (Settings.System.canWrite). */
    private void allowWriteSettings(boolean on) {
        // canWrite follows this app-op for the package's uid; MODE_ERRORED makes the screen ask
        // for the setting first.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), on ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Says OK to the screen's request and returns its text. */
    private String confirm() {
        // The latest dialog must be an AlertDialog; host.run then delivers whatever pressing OK
        // started, before its message is read.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The device's storage: mounted, writable, with a MediaStore. */
    private MediaStoreHost storage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registered under "media" and also under "0@media", the authority with user 0 prefixed,
        // so URIs in either form reach the same provider.
        MediaStoreHost media = Robolectric.setupContentProvider(MediaStoreHost.class, "media");
        ShadowContentResolver.registerProviderInternal("0@media", media);
        return media;
    }

    private Uri sound(int type) throws Exception {
        // Polls until the screen's save has set the default sound of that type.
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
        return RingtoneManager.getActualDefaultRingtoneUri(app, type);
    }

    @Test
    public void liveStreamInfoShowsTheServerStatusAndOutlivesRotations() throws Exception {
        ActivityController<Audio518538> controller = open(Audio518538.class);
        // Row 3 is the live stream; asking for its info shows progress dialog 3 while the status
        // is fetched.
        controller.get().onContextItemSelected(item(controller.get(), 3, "Track info"));
        assertTrue(shadowOf(controller.get()).getDialogById(3) instanceof ProgressDialog);
        // Rotated during the fetch: the new screen asks again (the test restores the showing
        // managed dialog, as the framework does and Robolectric does not)
        controller.recreate();
        controller.get().showDialog(3);
        // The fetch started by the recreated screen fills dialog 2 with the stream title under the
        // track title, the status and the description.
        Dialog info = infoDialog(controller.get());
        assertEquals("Live recitation radio\n\nStand-in live recitation", text(info, R.id.title_text));
        assertEquals(LIVE_STATUS, text(info, R.id.shoutcast_text));
        assertEquals("A live stream of recitations.", text(info, R.id.description_text));
        // Rotated with the info showing: it comes back from the saved state alone
        server.stop();
        controller.recreate();
        // With the server stopped, the status shown here can only come from the saved state.
        controller.get().showDialog(2);
        assertEquals(LIVE_STATUS, text(shadowOf(controller.get()).getDialogById(2), R.id.shoutcast_text));
        // With the server down the status can't be read; that stream is then not asked again
        Audio518538 activity = ready(controller.get());
        // removeDialog drops the cached dialog 2, so the next request builds it afresh.
        activity.removeDialog(2);
        activity.onContextItemSelected(item(activity, 3, "Track info"));
        assertNull(text(infoDialog(activity), R.id.shoutcast_text));
        // Restarted on the same port, yet the status view stays hidden on the next request.
        server = StandInServer.start(StandInServer.PORT);
        activity.removeDialog(2);
        activity.onContextItemSelected(item(activity, 3, "Track info"));
        assertNull(text(infoDialog(activity), R.id.shoutcast_text));
    }

    @Test
    public void assetInfoReadsTheFileTags() throws Exception {
        // The same descriptor-to-name transform as in the service tests, so the tag is keyed to
        // this asset's offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = app.getAssets().openFd("Audio518538/the_dawn.mp3")) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + afd.getStartOffset()),
                    MediaMetadataRetriever.METADATA_KEY_TITLE, "Al-Fajr");
        }
        ActivityController<Audio518538> controller = open(Audio518538.class);
        // Row 1 is the_dawn.mp3; the fetch is still running when the activity is recreated.
        controller.get().onContextItemSelected(item(controller.get(), 1, "Track info"));
        // Rotated during the fetch: with no list yet to find the asset in, the restored fetch
        // ends; asked again, the info comes
        controller.recreate();
        controller.get().showDialog(3);
        Audio518538 activity = ready(controller.get());
        // The restored progress dialog was removed, not left showing.
        assertNull(shadowOf(activity).getDialogById(3));
        activity.onContextItemSelected(item(activity, 1, "Track info"));
        Dialog info = infoDialog(activity);
        // The asset's title tag is shown under the list title.
        assertEquals("The Dawn\n\nAl-Fajr", text(info, R.id.title_text));
    }

    @Test
    public void episodeInfoReadsTheRemoteTagsAndCancelStopsTheFetch() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:" + StandInServer.PORT + "/audio/episode2.mp3",
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged episode");
        Podcast36875 activity = open(Podcast36875.class).get();
        MenuItem info = item(activity, 1, "Track info");
        // The fetch is held until the user cancels, then let go
        List<Runnable> fetches = new ArrayList<>();
        // Every AsyncTask goes into fetches instead of running, so the cancel lands before the
        // fetch does.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        activity.onContextItemSelected(info);
        shadowOf(activity).getDialogById(3).cancel();
        host.run();
        // The held fetch runs after the cancel; host.run delivers its result, which must show
        // neither dialog.
        fetches.remove(0).run();
        host.run();
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(shadowOf(activity).getDialogById(2));

        // AsyncTasks now run inline, so the second request finishes within infoDialog's wait.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity.onContextItemSelected(info);
        Dialog dialog = infoDialog(activity);
        assertEquals("Episode 2\n\nTagged episode", text(dialog, R.id.title_text));
        assertEquals("Recitation number 2.", text(dialog, R.id.description_text));
    }

    @Test
    public void ringtoneGoesThroughBothPermissionSteps() throws Exception {
        // With write-settings off, the screen first explains why and then opens the settings page
        // for this package.
        allowWriteSettings(false);
        Audio518538 activity = open(Audio518538.class).get();
        activity.onContextItemSelected(item(activity, 0, "Set as ringtone"));
        assertEquals("To set a sound, the app needs permission to change system settings.", confirm());
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("package:net.SolsaDex.quranmp3", settings.intent.getDataString());

        allowWriteSettings(true);
        // Coming back from settings with the app-op now allowed moves on to the storage permission
        // request.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        // Storage and the provider are in place before the grant arrives, so the save that follows
        // can write the sound.
        MediaStoreHost media = storage();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Uri uri = sound(RingtoneManager.TYPE_RINGTONE);
        // Row 0 is The Opening, and its title is stored on the saved sound's row.
        assertEquals("The Opening", media.row(uri).getAsString(MediaStore.MediaColumns.TITLE));
    }

    @Test
    public void refusedSoundsSayWhy() throws Exception {
        // Storage permission is granted but storage is not mounted, so the alarm sound is refused
        // for lack of storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio518538 activity = open(Audio518538.class).get();
        activity.onContextItemSelected(item(activity, 0, "Set as alarm sound"));
        assertEquals("No storage to save the alarm sound", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Row 3 is the live stream, which is refused even with storage mounted.
        activity.onContextItemSelected(item(activity, 3, "Set as notification sound"));
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());

        // Taken before the phone type changes, because the menu then leaves the ringtone item out.
        // Selecting it anyway checks that the screen also refuses at selection and starts no
        // service.
        MenuItem ringtone = item(activity, 0, "Set as ringtone");
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(item(activity, 0, "Set as ringtone"));
        activity.onContextItemSelected(ringtone);
        assertEquals("This device cannot have a ringtone", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void refusedPermissionsDropTheRequest() throws Exception {
        allowWriteSettings(false);
        Audio518538 activity = open(Audio518538.class).get();
        activity.onContextItemSelected(item(activity, 0, "Set as notification sound"));
        // Cancelling the explanation dialog drops the pending request.
        ShadowDialog.getLatestDialog().cancel();
        host.run();
        // Allowed in the settings after all: nothing is left to go on with
        allowWriteSettings(true);
        // A settings result arriving after the cancel leads to no storage permission request.
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        activity.onContextItemSelected(item(activity, 0, "Set as notification sound"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // With storage permission denied, no service is started.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(app).getNextStartedService());
    }
}
