/*
 * Runs each request on the IntentService worker thread and saves the map that AudioCacheService
 * has registered under the requested file name. It then sends a local broadcast, either SAVED,
 * CANCELLED or ERROR, that carries the file name. createNotification is also used by
 * AudioCacheUpdater for its foreground notice.
 */
package net.SolsaDex.quranmp3;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under a cache file name (AudioCacheService.getCache) to the app's
 * private file of that name. It is started with startForegroundService, so it goes to the
 * foreground at once.
 */
public class AudioCacheSaver extends IntentService {

	public static final String BROADCAST_SAVED =
		"net.SolsaDex.quranmp3.AudioCacheSaver.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED =
		"net.SolsaDex.quranmp3.AudioCacheSaver.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR =
		"net.SolsaDex.quranmp3.AudioCacheSaver.broadcast.ERROR";

	/**
	 * This id differs from AudioCacheUpdater's, so the two services post separate notifications.
	 */
	private static final int NOTIFICATION_ID = 0x5a7e;
	private static final String CHANNEL_ID = "audio_cache";

	/** Set once the service is stopped; a save not yet written then is dropped. */
	private volatile boolean stopped = false;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The notification the cache helper services show while in the foreground, on the channel
	 * that AudioCacheService, which starts them, has made.
	 */
	static Notification createNotification(Context context) {
		return new NotificationCompat.Builder(context, CHANNEL_ID)
			.setContentTitle(context.getString(R.string.status_saving_cache))
			.setCategory(NotificationCompat.CATEGORY_SERVICE)
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setOnlyAlertOnce(true)
			.setShowWhen(false)
			.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Called on every start request, before the intent is queued, so the foreground call comes
		// soon after startForegroundService.
		startForeground(NOTIFICATION_ID, createNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		// Only a map that is already registered is saved; nothing is loaded from disk here.
		AudioCacheMap map = AudioCacheService.getCache(filename);
		String result;
		// With no registered map there is nothing to write, which is reported as an error.
		if (map == null) {
			result = BROADCAST_ERROR;
		}
		else if (stopped) {
			result = BROADCAST_CANCELLED;
		}
		else {
			try {
				map.save(this, filename);
				result = BROADCAST_SAVED;
			} catch (IOException | JSONException e) {
				result = BROADCAST_ERROR;
			}
		}
		Intent i = new Intent(result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	@Override
	public void onDestroy() {
		stopped = true;
		super.onDestroy();
	}
}
