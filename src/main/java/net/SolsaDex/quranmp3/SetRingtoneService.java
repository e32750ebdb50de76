/*
 * Runs on the IntentService worker thread. onHandleIntent reads the item, its asset folder and the
 * sound type from extras named with PREFIX. copyToMediaStore then opens the source through
 * openTrack, writes it out with copy and inserts the MediaStore row, and only after that is the
 * default set. The outcome is a local broadcast whose action is PREFIX plus the result name, so
 * receivers must register for those full strings. copyToMediaStore owns and closes the input
 * stream, while copy closes only the output stream.
 */
package net.SolsaDex.quranmp3;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (the asset in the
 * playlist's folder, the downloaded file in the cache, or else the remote file) to the shared
 * sound folder, registers it in MediaStore and sets it as the default. Broadcasts RINGTONE_SET,
 * or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {
	private static final String TAG = "SetRingtoneService";
	private static final String PREFIX = "net.SolsaDex.quranmp3.SetRingtoneService.";

	public SetRingtoneService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// Without this extra the track becomes the phone ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Starts as the error action, so any exception below leaves it unchanged and the broadcast
		// still goes out.
		String result = PREFIX + "ERROR";
		try {
			Uri soundUri = copyToMediaStore(item, folder, type);
			// Reached only after the copy and insert returned a uri; a RuntimeException thrown
			// here also ends in ERROR.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
			result = PREFIX + "RINGTONE_SET";
		} catch (IOException | RuntimeException e) {
			Log.w(TAG, "Unable to set the sound", e);
		}
		// Sent exactly once for every intent, on success or failure.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
	}

	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// Assets are addressed relative to the playlist's folder, so the folder extra must be
			// set for asset items.
			return getAssets().open(folder + "/" + item.uri);
		}
		// A null cache, or an item not yet downloaded, falls through to streaming the file from
		// its own URL.
		AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
		if (cache != null && cache.isDownloaded(item.uri)) {
			return new FileInputStream(cache.getFilePath(item.uri));
		}
		// For non-asset items, item.uri is used directly as the web address.
		return new URL(item.uri).openStream();
	}

	/**
	 * Copies the track into the folder for its sound type and returns its MediaStore uri.
	 */
	private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
		// Ringtone and notification get their own folders; any other type value lands in the
		// alarms folder.
		String directory = (type == RingtoneManager.TYPE_RINGTONE) ? Environment.DIRECTORY_RINGTONES :
				(type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS :
				Environment.DIRECTORY_ALARMS;
		// Guessed from the file name's extension; when the extension is unknown, MP3 is assumed.
		String mimeType = URLConnection.guessContentTypeFromName(item.fileName);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
		// For each of the three constants exactly one flag is true, and IS_MUSIC is false, so the
		// row is marked only as a system sound.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		ContentResolver resolver = getContentResolver();
		// Opened before the version branch so that the single finally closes it on every path,
		// including when insert returns null.
		InputStream in = openTrack(item, folder);
		try {
			// From Android 10 the row is inserted first, and the bytes are written through the uri
			// it returns.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Scoped storage: MediaStore makes the file and hands out a stream to it.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, item.fileName);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null) {
					throw new IOException("MediaStore refused " + item.fileName);
				}
				// copy closes the output stream once the last byte is written.
				copy(in, resolver.openOutputStream(uri));
				return uri;
			}
			// Older releases write into the public folder directly and then register that path
			// through DATA.
			File file = new File(Environment.getExternalStoragePublicDirectory(directory), item.fileName);
			// The result of mkdirs is ignored; if the folder cannot be made, FileOutputStream
			// throws and the error path is taken.
			file.getParentFile().mkdirs();
			copy(in, new FileOutputStream(file));
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			Uri uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			if (uri == null) {
				throw new IOException("MediaStore refused " + file);
			}
			return uri;
		} finally {
			in.close();
		}
	}

	/**
	 * Copies in 8 KiB chunks until end of input, and closes out even when a read or write throws;
	 * in is left to the caller.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
		}
	}
}
