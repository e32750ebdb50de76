/*
 * Serves download and cancel requests in arrival order on the IntentService worker. onStartCommand
 * records a cancel in cancelTimes at once. onHandleIntent then either clears that record or runs
 * download, which checks cancelTimes before starting and between blocks. Every outcome is a local
 * broadcast built by newBroadcast, so each reply carries the request's URI, target path and cache
 * file name for the receiver to match.
 */
package net.SolsaDex.quranmp3;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL per request into a file, one request after another on a worker thread, and
 * reports through local broadcasts. The file is written under a temporary name and renamed only
 * when complete, so a cancelled or failed download leaves no file behind. A CANCEL request takes
 * effect at once: the running download of its URL stops at its next block, and a queued one
 * requested before it never starts.
 */
public class FileDownloader extends IntentService {

	public static final String ACTION_CANCEL =
		"net.SolsaDex.quranmp3.FileDownloader.action.CANCEL";
	public static final String BROADCAST_DOWNLOADING =
		"net.SolsaDex.quranmp3.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED =
		"net.SolsaDex.quranmp3.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_PROGRESS =
		"net.SolsaDex.quranmp3.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_CANCELLED =
		"net.SolsaDex.quranmp3.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR =
		"net.SolsaDex.quranmp3.FileDownloader.broadcast.ERROR";
	public static final String EXTRA_ACCEPT_HEADER =
		"net.SolsaDex.quranmp3.extra.ACCEPT_HEADER";
	public static final String EXTRA_TIMESTAMP =
		"net.SolsaDex.quranmp3.extra.TIMESTAMP";
	public static final String EXTRA_AUTOPLAY_INTENT =
		"net.SolsaDex.quranmp3.extra.AUTOPLAY_INTENT";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
		"net.SolsaDex.quranmp3.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_PROGRESS_BYTES =
		"net.SolsaDex.quranmp3.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES =
		"net.SolsaDex.quranmp3.extra.TOTAL_BYTES";

	private static final int BUFFER_SIZE = 16 * 1024;
	private static final long PROGRESS_INTERVAL = 500;

	/** URL -> time of its latest cancel request; a download requested until then is cancelled. */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the request arrives, ahead of the queue, which
		// is how a cancel reaches a download that is already running. The map is concurrent
		// because the worker reads it at the same time. A cancel without a timestamp records
		// Long.MAX_VALUE, which cancels every request for that URL until the cancel itself is
		// handled.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			cancelTimes.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
				intent.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE));
		}
		// The cancel request is queued too: once the requests before it are done, it clears its
		// entry.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// Every download requested before this cancel has been handled by now
			cancelTimes.remove(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
				intent.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE));
			return;
		}
		download(intent);
	}

	private boolean isCancelled(String uri, long timestamp) {
		Long cancelTime = cancelTimes.get(uri);
		// A download is cancelled when it was requested at or before the latest cancel of its URL.
		// With a cancel at 1000, a request stamped 900 is cancelled and one stamped 1100 runs. A
		// request without a timestamp counts as 0, so any recorded cancel covers it.
		return (cancelTime != null) && (timestamp <= cancelTime);
	}

	private void download(Intent request) {
		final String uri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		final String toPath = request.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		final long timestamp = request.getLongExtra(EXTRA_TIMESTAMP, 0);
		if (isCancelled(uri, timestamp)) {
			broadcast(BROADCAST_CANCELLED, request, null);
			return;
		}
		File file = new File(toPath);
		// Without EXTRA_OVERWRITE, an existing target counts as done, and DOWNLOADED is sent
		// without touching the network.
		if (!request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && file.exists()) {
			// Only complete files ever get this name
			broadcast(BROADCAST_DOWNLOADED, request, null);
			return;
		}
		broadcast(BROADCAST_DOWNLOADING, request, null);

		// Data is written to the .part file first. The finally block below deletes it whenever
		// done is false, so the target name only appears through the final rename.
		File partFile = new File(toPath + ".part");
		HttpURLConnection connection = null;
		String error = null;
		boolean done = false;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				error = getString(R.string.status_http_error, code,
					(connection.getResponseMessage() != null) ? connection.getResponseMessage() : "");
			}
			else if (isUnacceptable(connection.getContentType(),
					request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES))) {
				error = getString(R.string.status_unacceptable_type, connection.getContentType());
			}
			else {
				// getContentLength returns -1 when the length is unknown or does not fit an int.
				// Clamping it to 0 marks the total as unknown, which turns off the incomplete
				// check below and is sent as 0 in PROGRESS.
				long total = Math.max(connection.getContentLength(), 0);
				// AudioCacheService has made the cache directory
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(partFile);
				long bytes = 0;
				try {
					byte[] buffer = new byte[BUFFER_SIZE];
					long lastProgress = 0;
					int count;
					// The cancel check runs before each read, so a cancel stops the download
					// within one block of BUFFER_SIZE bytes.
					while (!isCancelled(uri, timestamp) && ((count = in.read(buffer)) != -1)) {
						out.write(buffer, 0, count);
						bytes += count;
						long now = System.currentTimeMillis();
						// lastProgress starts at 0, so the first block always sends PROGRESS.
						// Later blocks send it only when at least PROGRESS_INTERVAL ms have
						// passed.
						if (now - lastProgress >= PROGRESS_INTERVAL) {
							lastProgress = now;
							broadcastProgress(request, bytes, total);
						}
					}
				} finally {
					out.close();
					in.close();
				}
				if (!isCancelled(uri, timestamp)) {
					// When the total is known, a short body is an error: a total of 1000 with 800
					// bytes read gives the incomplete-download message.
					if ((total > 0) && (bytes < total)) {
						error = getString(R.string.status_incomplete_download);
					}
					else {
						// This last PROGRESS reports the final count, even when the throttle
						// skipped the last blocks.
						broadcastProgress(request, bytes, total);
						// The old target is removed first, so the rename does not depend on
						// File.renameTo replacing an existing file. If the rename fails, the
						// target path becomes the error text.
						file.delete();
						if (partFile.renameTo(file)) {
							done = true;
						}
						else {
							error = toPath;
						}
					}
				}
			}
		} catch (IOException e) {
			// An exception without a message is reported by its toString, so ERROR carries some
			// text.
			error = (e.getMessage() != null) ? e.getMessage() : e.toString();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			if (!done) {
				partFile.delete();
			}
		}

		if (done) {
			broadcast(BROADCAST_DOWNLOADED, request, null);
		}
		else if (isCancelled(uri, timestamp)) {
			broadcast(BROADCAST_CANCELLED, request, null);
		}
		else {
			broadcast(BROADCAST_ERROR, request, error);
		}
	}

	private static boolean isUnacceptable(String contentType, ArrayList<String> unacceptable) {
		if (contentType == null) {
			return false;
		}
		String mimeType = contentType;
		// Parameters after ';' are dropped, and the type is trimmed and lower-cased, so
		// "Audio/MPEG; charset=x" matches a listed "audio/mpeg". A response without a Content-Type
		// is never rejected.
		int semicolon = mimeType.indexOf(';');
		if (semicolon >= 0) {
			mimeType = mimeType.substring(0, semicolon);
		}
		mimeType = mimeType.trim().toLowerCase(Locale.US);
		for (String type : unacceptable) {
			if (mimeType.equals(type.toLowerCase(Locale.US))) {
				return true;
			}
		}
		return false;
	}

	private void broadcastProgress(Intent request, long bytes, long total) {
		Intent i = newBroadcast(BROADCAST_PROGRESS, request);
		i.putExtra(EXTRA_PROGRESS_BYTES, bytes);
		i.putExtra(EXTRA_TOTAL_BYTES, total);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	private void broadcast(String action, Intent request, String errorMessage) {
		Intent i = newBroadcast(action, request);
		if (BROADCAST_DOWNLOADED.equals(action)) {
			putAutoplay(request, i);
		}
		if (errorMessage != null) {
			i.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	/**
	 * Echoes a request's AUTOPLAY and AUTOPLAY_INTENT on its reply (here and in
	 * AudioCacheUpdater), for AudioCacheService to start the playback.
	 */
	static void putAutoplay(Intent request, Intent reply) {
		// AUTOPLAY defaults to false when the request lacks it, and the pending intent is copied
		// only when the request has one.
		reply.putExtra(AudioCacheService.EXTRA_AUTOPLAY,
			request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
		PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
		if (autoplayIntent != null) {
			reply.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
		}
	}

	private static Intent newBroadcast(String action, Intent request) {
		Intent i = new Intent(action);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(AudioCacheService.EXTRA_FROM_URI,
			request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		i.putExtra(AudioCacheService.EXTRA_TO_PATH,
			request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		i.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME,
			request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME));
		return i;
	}
}
