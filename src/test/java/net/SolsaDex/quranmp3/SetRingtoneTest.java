/*
 * Runs SetRingtoneService under Robolectric and checks what it leaves behind: the action it
 * broadcasts, the default sound uri RingtoneManager returns and the row and file the
 * MediaStoreHost provider holds for that uri. setUp creates a new provider per test, registers it
 * under both authorities the uris may use and hooks one receiver to the service's success and
 * error actions. setSound resets the last result, starts the service with the item, the asset
 * folder and the sound type as extras, then steps the main looper until a broadcast arrives or ten
 * seconds pass. tearDown puts null under the cache name that the cache test fills, so no test sees
 * another's cache.
 */
package net.SolsaDex.quranmp3;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The system sound service: SetRingtoneService copies the track to shared storage and makes it the default
 * sound. Robolectric has no MediaStore; MediaStoreHost does the device's part.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    private static final String PREFIX = "net.SolsaDex.quranmp3.SetRingtoneService.";

    /** The device's MediaStore: keeps the rows and the files written to them. */
    public static class MediaStoreHost extends ContentProvider {
        /**
         * Row i of the list is the row with id i + 1; nothing is ever removed.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Ids count from 1 in insert order: the third insert gives ".../3".
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public String getType(Uri uri) {
            // The MIME type is the one the service stored when it inserted the row.
            return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // A mode such as "w" includes create, so the file appears on the first write; reading
            // an id never written throws FileNotFoundException.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }
        /**
         * Queries give no cursor and updates and deletes change nothing, so only inserted values
         * are ever seen.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }

        /**
         * An id with no inserted row throws IndexOutOfBoundsException.
         */
        ContentValues row(Uri uri) { return rows.get((int) ContentUris.parseId(uri) - 1); }
        /**
         * Files live in the cache directory as media-<id>, so each row has its own file.
         */
        File file(Uri uri) { return new File(getContext().getCacheDir(), "media-" + ContentUris.parseId(uri)); }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private MediaStoreHost media;
    /**
     * Set by the receiver on the main looper and cleared at the start of each setSound.
     */
    private Intent result;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { result = intent; }
    };

    @Before
    public void setUp() {
        // "media" is MediaStore's authority, the one the service's insert uris carry.
        media = Robolectric.setupContentProvider(MediaStoreHost.class, "media");
        // RingtoneManager tags the uri with the user ("content://0@media/...").
        ShadowContentResolver.registerProviderInternal("0@media", media);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        // One receiver for both actions, so setSound tells success from failure by the action
        // alone.
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // The value set in downloadedTrackIsCopiedFromTheCache would otherwise stay registered for
        // later tests.
        AudioCacheService.putCache("audio_cache.dat", null);
    }

    @Test
    public void eachSoundTypeBecomesTheDefault() throws Exception {
        // The three arrays run in parallel: entry i of each belongs to the same sound type.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] folders = {"Ringtones", "Notifications", "Alarms"};
        byte[] asset = readAll(app.getAssets().open("Audio518538/the_opening.mp3"));
        for (int i = 0; i < types.length; i++) {
            assertEquals(PREFIX + "RINGTONE_SET", setSound(
                    new AudioItem(AudioItem.Type.ASSET, "the_opening.mp3", "The Opening", null), types[i]));
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            // The provider is new for this test and each loop inserts one row, so type i lands in
            // row i + 1.
            assertEquals(i + 1, ContentUris.parseId(uri));
            ContentValues row = media.row(uri);
            assertTrue(row.getAsBoolean(flags[i]));
            assertEquals(folders[i], row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            assertEquals("audio/mpeg", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
            // The stored file must hold the asset byte for byte.
            assertArrayEquals(asset, Files.readAllBytes(media.file(uri).toPath()));
        }
    }

    @Test
    public void downloadedTrackIsCopiedFromTheCache() throws Exception {
        String url = "http://localhost:1/episode.mp3";
        AudioCacheMap cache = new AudioCacheMap(10, null);
        // createFilePath only names the file, so its folder is made before writing.
        File cached = new File(cache.createFilePath(url));
        cached.getParentFile().mkdirs();
        byte[] bytes = {1, 2, 3, 4};
        FileOutputStream out = new FileOutputStream(cached);
        out.write(bytes);
        out.close();
        cache.setFilePath(url, cached.getPath());
        cache.setDownloaded(url, true);
        // Registered under the name tearDown clears; the service is expected to find the
        // downloaded file through it.
        AudioCacheService.putCache("audio_cache.dat", cache);

        assertEquals(PREFIX + "RINGTONE_SET", setSound(
                new AudioItem(AudioItem.Type.REMOTE, url, "Episode", null), RingtoneManager.TYPE_ALARM));
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        // The four bytes are not an MP3, so matching them shows a plain copy of the cached file.
        assertArrayEquals(bytes, Files.readAllBytes(media.file(uri).toPath()));
    }

    @Test
    public void missingTrackBroadcastsErrorAndKeepsTheSound() throws Exception {
        assertEquals(PREFIX + "ERROR", setSound(
                new AudioItem(AudioItem.Type.ASSET, "missing.mp3", "Missing", null), RingtoneManager.TYPE_RINGTONE));
        // After the error the default is still unset, as it was at the start.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    /** Starts the service as Audio518538.setSystemSound does and waits for its broadcast. */
    private String setSound(AudioItem item, int type) throws Exception {
        result = null;
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", "Audio518538")
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // The wait runs on real time, and the main looper is idled each 10 ms because the
        // broadcast reaches the receiver only when that looper runs; after ten seconds with none
        // it gives null, which fails the caller's assertEquals.
        long end = System.currentTimeMillis() + 10000;
        while (result == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return (result != null) ? result.getAction() : null;
    }

    private static byte[] readAll(InputStream in) throws Exception {
        // For this asset available() is taken as the whole length, and the assertion checks that
        // one read filled the buffer.
        byte[] buffer = new byte[in.available()];
        assertEquals(buffer.length, in.read(buffer));
        in.close();
        return buffer;
    }
}
