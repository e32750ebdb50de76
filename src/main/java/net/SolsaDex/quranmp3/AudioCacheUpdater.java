/*
 * Runs each request on the IntentService worker thread. It takes the map for a cache file,
 * preferring the one registered in AudioCacheService, then the saved file, and otherwise starting
 * a new one. It marks the URL as downloaded at the given path and saves the file, then broadcasts
 * the outcome with the key. A successful broadcast also carries the path and the autoplay data
 * from the request.
 */
package net.SolsaDex.quranmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: the file's map (the
 * registered one, else the saved one, else a new one) gets the URL as downloaded at its path
 * and is saved. Started with startForegroundService, so it goes to the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {

	public static final String ACTION_SET_DOWNLOADED =
		"net.SolsaDex.quranmp3.AudioCacheUpdater.action.SET_DOWNLOADED";
	public static final String BROADCAST_SAVED =
		"net.SolsaDex.quranmp3.AudioCacheUpdater.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED =
		"net.SolsaDex.quranmp3.AudioCacheUpdater.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR =
		"net.SolsaDex.quranmp3.AudioCacheUpdater.broadcast.ERROR";
	public static final String EXTRA_PATH = "net.SolsaDex.quranmp3.extra.PATH";

	private static final int NOTIFICATION_ID = 0x5a7f;

	/** Set once the service is stopped; an update not yet made then is dropped. */
	private volatile boolean stopped = false;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(NOTIFICATION_ID, AudioCacheSaver.createNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Requests with any other action are dropped without a broadcast.
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		// The file name comes from EXTRA_AUDIO_CACHE_FILENAME, not from the EXTRA_FILENAME the
		// loader and saver use.
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
		String path = intent.getStringExtra(EXTRA_PATH);
		String result;
		if (stopped) {
			result = BROADCAST_CANCELLED;
		}
		else {
			try {
				// A registered map is changed in place, so other users of that map see the
				// download at once.
				AudioCacheMap map = AudioCacheService.getCache(filename);
				if (map == null) {
					try {
						map = AudioCacheMap.load(this, filename);
					} catch (FileNotFoundException e) {
						// A missing file starts an empty map; a corrupt one goes to the error
						// branch instead.
						map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
					}
				}
				// The path is set before the flag and the status, so a status listener told of
				// DOWNLOADED can already resolve the file.
				map.setFilePath(key, path);
				map.setDownloaded(key, true);
				// Only a registered map can have a status listener, so a map that was loaded or
				// new tells nobody.
				map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
				// Every request rewrites the whole file, even one that changes only this one
				// entry.
				map.save(this, filename);
				result = BROADCAST_SAVED;
			} catch (IOException | JSONException e) {
				result = BROADCAST_ERROR;
			}
		}
		Intent i = new Intent(result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(AudioCacheService.EXTRA_KEY, key);
		// The path and autoplay data are added only on success, so a receiver that starts playback
		// never gets a path that was not recorded.
		if (BROADCAST_SAVED.equals(result)) {
			i.putExtra(EXTRA_PATH, path);
			FileDownloader.putAutoplay(intent, i);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	@Override
	public void onDestroy() {
		stopped = true;
		super.onDestroy();
	}
}
