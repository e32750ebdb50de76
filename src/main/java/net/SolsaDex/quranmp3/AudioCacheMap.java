/*
 * Keeps one cache file's download entries in a LinkedHashMap ordered by access, trimmed to
 * maxSize. The entry that was used longest ago is dropped first, and its file is deleted in the
 * background. The setters and getters lock on the map, because even a get reorders an
 * access-ordered map, while the listeners are called outside the lock. save and load move the
 * entries to and from a JSON array in private storage, in the map's order.
 */
package net.SolsaDex.quranmp3;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache of one cache file: CacheItems keyed by URL, kept in least-recently-used
 * order and limited to a number of entries. An entry pushed out by that limit takes its
 * downloaded file with it, and deleteListener hears the outcome. The methods may be called from
 * any thread.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onDeleted(String key, String path, boolean success);
	}

	/** A map that holds nothing; a placeholder compared by reference. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	private static final Charset UTF8 = Charset.forName("UTF-8");

	public DeleteListener deleteListener;
	public AudioCacheSource.StatusListener statusListener;

	private final int maxSize;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(int size, DeleteListener listener) {
		maxSize = size;
		deleteListener = listener;
		// The third argument true orders entries by access, so every get or put moves that key to
		// the end and the eldest entry is the least recently used.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Called after each put. With maxSize 2, putting a third URL gives size 3 > 2, so
				// the least recently used entry is dropped and its file is deleted.
				if (size() <= maxSize) {
					return false;
				}
				// The file is deleted before the entry leaves the map, and an entry with no file
				// name is dropped without touching the disk.
				deleteFile(eldest.getKey(), eldest.getValue());
				return true;
			}
		};
	}

	private void deleteFile(final String key, CacheItem item) {
		if ((item.fileName == null) || (item.fileName.length() == 0)) {
			return;
		}
		final String path = new File(getDirectory(), item.fileName).getAbsolutePath();
		if (!new File(path).exists()) {
			return;
		}
		new FileDeleter(new FileDeleter.DeleteCallback() {
			@Override
			public void onResult(boolean deleted) {
				// Read once into a local, so a listener cleared while the delete runs is either
				// called in full or skipped.
				DeleteListener listener = deleteListener;
				if (listener != null) {
					listener.onDeleted(key, path, deleted);
				}
			}
		}).execute(path);
	}

	/**
	 * Takes over the other map's entries. Where both hold a URL the other's entry wins, unless
	 * only this map's entry has a downloaded file.
	 */
	public void merge(AudioCacheMap other) {
		List<Map.Entry<String, CacheItem>> entries = new ArrayList<Map.Entry<String, CacheItem>>();
		// The other map's entries are collected under its own lock and applied afterwards under
		// this lock, so the two locks are never held together.
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				entries.add(new java.util.AbstractMap.SimpleEntry<String, CacheItem>(
					entry.getKey(), new CacheItem(entry.getValue())));
			}
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : entries) {
				CacheItem mine = items.get(entry.getKey());
				// Example: if this map has the URL downloaded and the other has it undownloaded,
				// this map keeps its entry; in every other case the other's entry replaces it.
				if ((mine == null) || !mine.flagged || entry.getValue().flagged) {
					// A put here can push old entries past maxSize, which evicts them and deletes
					// their files.
					items.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	/**
	 * The folder the downloaded files go to, in the app's part of the shared storage.
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
			"Android/data/net.SolsaDex.quranmp3/cache/audio").getAbsolutePath();
	}

	/**
	 * The lock is needed even for reads, because get on an access-ordered map moves the entry.
	 */
	public synchronized CacheItem.CacheStatus getStatus(String key) {
		CacheItem item = items.get(key);
		return (item != null) ? item.status : CacheItem.CacheStatus.NONE;
	}

	public synchronized int getProgress(String key) {
		CacheItem item = items.get(key);
		return (item != null) ? item.progress : 0;
	}

	public synchronized void setDownloaded(String key, boolean downloaded) {
		obtain(key).flagged = downloaded;
	}

	public void setStatus(String key, CacheItem.CacheStatus status) {
		boolean changed;
		synchronized (this) {
			CacheItem item = obtain(key);
			// The status is compared before it is overwritten, so repeated calls with the same
			// status send no notification.
			changed = (item.status != status);
			item.status = status;
		}
		// The listener is called after the lock is released, so it may call back into this map.
		AudioCacheSource.StatusListener listener = statusListener;
		if (changed && (listener != null)) {
			listener.onStatusChanged(key, status);
		}
	}

	public synchronized void setProgress(String key, int progress) {
		obtain(key).progress = progress;
	}

	/**
	 * These are two separate locked steps, so a reader can see the new progress with the old
	 * status in between.
	 */
	public void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
		setProgress(key, progress);
		setStatus(key, status);
	}

	public synchronized boolean isDownloaded(String key) {
		CacheItem item = items.get(key);
		return (item != null) && item.flagged;
	}

	/**
	 * The full path of the file kept for a URL in this map ("" if it has none). Anything that is
	 * not a URL in the map is taken as a file name inside the cache directory.
	 */
	public String getFilePath(String key) {
		// A key with no entry is kept as the name, so getFilePath("x.mp3") resolves to x.mp3 in
		// the cache directory.
		String name = key;
		synchronized (this) {
			CacheItem item = items.get(key);
			if (item != null) {
				name = item.fileName;
			}
		}
		// An entry with no file name gives "" rather than the bare directory path.
		if ((name == null) || (name.length() == 0)) {
			return "";
		}
		return new File(getDirectory(), name).getAbsolutePath();
	}

	public synchronized void setFilePath(String key, String path) {
		// Only the last name is stored, so a path in another folder is later resolved inside the
		// cache directory; null becomes "".
		obtain(key).fileName = (path != null) ? new File(path).getName() : "";
	}

	/**
	 * A path in the cache directory named after the URL's hash, keeping the URL's extension.
	 */
	public String createFilePath(String key) {
		String extension = "";
		// The query is not part of the last path segment, so a URL ending in /001.mp3?x=1 still
		// yields .mp3.
		String segment = Uri.parse(key).getLastPathSegment();
		if (segment != null) {
			int dot = segment.lastIndexOf('.');
			// The extension is kept only if it is a dot followed by one to five letters or digits.
			// ".mp3" passes, while ".backup1", with seven characters after the dot, is dropped.
			if ((dot >= 0) && segment.substring(dot).matches("\\.[A-Za-z0-9]{1,5}")) {
				extension = segment.substring(dot);
			}
		}
		return new File(getDirectory(), getCacheKey(key) + extension).getAbsolutePath();
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	/**
	 * The hex MD5 of the URL, the base of its file name.
	 */
	public String getCacheKey(String key) {
		try {
			// This gives 16 digest bytes, written as 32 lowercase hex digits, and the same URL
			// always gives the same name.
			byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(UTF8));
			StringBuilder builder = new StringBuilder();
			for (byte b : digest) {
				builder.append(String.format("%02x", b & 0xff));
			}
			return builder.toString();
		} catch (NoSuchAlgorithmException e) {
			// If MD5 is not available the hex of the String hash is used, which is shorter and can
			// collide.
			return Integer.toHexString(key.hashCode());
		}
	}

	/**
	 * A copy of the entry as it is now, or CacheItem.empty().
	 */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return (item != null) ? new CacheItem(item) : CacheItem.empty();
	}

	/**
	 * Callers must hold the lock. A new key counts as a put, so it can evict the least recently
	 * used entry.
	 */
	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/**
	 * Writes the entries, oldest first, as JSON to the app's private file fileName.
	 */
	void save(Context context, String fileName) throws IOException, JSONException {
		JSONArray array = new JSONArray();
		synchronized (this) {
			// Iteration runs from least to most recently used, and load puts the entries back in
			// that order, so the order survives a save and load.
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				JSONObject object = new JSONObject();
				object.put("key", entry.getKey());
				object.put("status", item.status.name());
				object.put("flagged", item.flagged);
				object.put("fileName", item.fileName);
				object.put("progress", item.progress);
				array.put(object);
			}
		}
		// AtomicFile writes beside the real file and swaps it in on finishWrite, so a failed write
		// leaves the last saved version in place.
		AtomicFile file = new AtomicFile(context.getFileStreamPath(fileName));
		FileOutputStream out = file.startWrite();
		try {
			out.write(array.toString().getBytes(UTF8));
			file.finishWrite(out);
		} catch (IOException e) {
			// The partial write is thrown away before the error is rethrown to the caller.
			file.failWrite(out);
			throw e;
		}
	}

	/**
	 * Reads a map written by save; FileNotFoundException if there is no such file.
	 */
	static AudioCacheMap load(Context context, String fileName) throws IOException, JSONException {
		AtomicFile file = new AtomicFile(context.getFileStreamPath(fileName));
		JSONArray array = new JSONArray(new String(file.readFully(), UTF8));
		// The map gets the current default size and no delete listener. A saved file with more
		// entries than that evicts its oldest entries while loading, and their files are deleted
		// with nobody told.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			CacheItem item = new CacheItem();
			try {
				item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
			} catch (IllegalArgumentException e) {
				// One unknown status fails the whole load rather than skipping that entry.
				throw new JSONException("Unknown status " + object.getString("status"));
			}
			item.flagged = object.getBoolean("flagged");
			item.fileName = object.getString("fileName");
			item.progress = object.getInt("progress");
			// A duplicate key later in the array replaces the earlier entry and moves it to the
			// end of the order.
			map.items.put(object.getString("key"), item);
		}
		return map;
	}
}
