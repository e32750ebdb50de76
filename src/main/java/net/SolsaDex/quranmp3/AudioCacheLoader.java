/*
 * Runs each request on the IntentService worker thread, one at a time. It loads the named map from
 * private storage and registers it through AudioCacheService.putCache. It then sends a local
 * broadcast, either LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, which carries the file name and
 * the merge flag from the request, so a receiver can tell which load finished and what to do with
 * it.
 */
package net.SolsaDex.quranmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file's map from the app's private files, registers it with
 * AudioCacheService.putCache and then reports the outcome.
 */
public class AudioCacheLoader extends IntentService {

	public static final String BROADCAST_LOADED =
		"net.SolsaDex.quranmp3.AudioCacheLoader.broadcast.LOADED";
	public static final String BROADCAST_FILE_NOT_FOUND =
		"net.SolsaDex.quranmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	public static final String BROADCAST_CANCELLED =
		"net.SolsaDex.quranmp3.AudioCacheLoader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR =
		"net.SolsaDex.quranmp3.AudioCacheLoader.broadcast.ERROR";
	public static final String EXTRA_MERGE_AND_DELETE =
		"net.SolsaDex.quranmp3.extra.MERGE_AND_DELETE";

	/** Set once the service is stopped; a load still running then is not registered. */
	private volatile boolean stopped = false;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result;
		try {
			AudioCacheMap map = AudioCacheMap.load(this, filename);
			// Checked after the slow read, so a map loaded after the service was stopped is never
			// registered.
			if (stopped) {
				result = BROADCAST_CANCELLED;
			}
			else {
				AudioCacheService.putCache(filename, map);
				result = BROADCAST_LOADED;
			}
		} catch (FileNotFoundException e) {
			result = BROADCAST_FILE_NOT_FOUND;
		} catch (IOException | JSONException e) {
			result = BROADCAST_ERROR;
		}
		// The outcome is the action of the broadcast, so receivers filter on the four BROADCAST_
		// constants.
		Intent i = new Intent(result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		// The merge flag is passed back unchanged, with false when the request had none.
		i.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	@Override
	public void onDestroy() {
		stopped = true;
		super.onDestroy();
	}
}
