/*
 * Keeps download records for audio files in AudioCacheMap objects, one map per cache file name,
 * and runs the work through helper services: FileDownloader fetches audio, AudioCacheLoader and
 * AudioCacheSaver read and write maps, and AudioCacheUpdater records finished downloads in a map
 * that is no longer current. Requests arrive as bound method calls or as start intents. Results
 * come back as local broadcasts to four receivers registered in onCreate, and these update the
 * current map, the pending URL set and a foreground counter. Each status change stamps
 * lastChangeTime, and the map is saved only when that stamp is newer than the last confirmed save.
 * The save happens when the last foreground download ends, before switching to another file, and
 * in onDestroy.
 */
package net.SolsaDex.quranmp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Only one map is current at a time; getStatus and getProgress serve the AudioCacheSource
 * contract, and every other accessor also reads currentCache.
 */
public class AudioCacheService extends Service implements AudioCacheSource {
	
	
	/**
	 * Static, so maps outlive any one service instance; keyed by cache file name, null until the
	 * first putCache creates it as a ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> audioCacheMaps = null;
	
	/**
	 * Name under which currentCache is stored and saved; empty until setCurrentFile picks one, and
	 * downloads are tagged with it.
	 */
	private String currentFileName = "";
	private AudioCacheMap currentCache = null;
	/**
	 * Timestamps that drive hasPendingChanges: statusListener and loads set lastChangeTime,
	 * startSaver records saveStartTime, and a confirmed save copies it into lastSaveTime.
	 */
	private long lastChangeTime = 0;
	private long lastSaveTime = 0;
	private long saveStartTime = 0;
	/**
	 * Name of the file currently being loaded or saved, or "" when idle; loadFile and startSaver
	 * use these to drop repeat requests, and the receivers ignore results for any other name.
	 */
	private String loadingFileName;
	private String savingFileName;
  /**
   * A file to load once the running save ends; the saver receiver loads it and clears it, and
   * loadFile clears it when it loads that same name.
   */
  private String pendingFileName = "";

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	LocalBroadcastManager localBroadcastManager;

	/**
	 * Capacity passed to every AudioCacheMap this service creates.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}
	
	/**
	 * Turns deletions reported by a map into broadcasts: success sends BROADCAST_DELETED, and
	 * failure sends BROADCAST_ERROR with a localized message naming the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener =
			 new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleted(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			}
			else {
				String message = getString(
					R.string.unable_to_delete_file, path);
				broadcastErrorMessage(key, message);
			}
		}
	};
	
	{
		// Runs at construction, before onCreate, so currentCache is never null while the service
		// lives; onCreate still replaces it if it is AudioCacheMap.EMPTY.
		currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
	}
	
	/**
	 * Attached to whichever map is current; each status change marks the cache as changed,
	 * broadcasts the new status, and forwards it to callback when one is set.
	 */
	private AudioCacheSource.StatusListener statusListener =
			 new AudioCacheSource.StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheStatus status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(key, status);
			if (callback != null) {
				callback.onStatusChanged(key, status);
			}
		}
	};
	
	/**
	 * Reads the "notfound_<filename>" flag from the private "AudioCacheService" preferences; a
	 * null or empty name counts as not marked.
	 */
	private static boolean isNotFound(Context context, String filename) {
		boolean result = false;
		if ((filename != null) && (filename.length() > 0)) {
			SharedPreferences prefs =
				context.getSharedPreferences("AudioCacheService",
					Context.MODE_PRIVATE);
			if (prefs != null) {
				result = prefs.getBoolean("notfound_" + filename, false);
			}
		}
		return result;
	}

	/**
	 * Sets the flag that makes mergeAndDelete skip this name from then on; apply() writes
	 * asynchronously, and this class never clears the flag.
	 */
	private static void markNotFound(Context context, String filename) {
		if ((filename != null) && (filename.length() > 0)) {
			SharedPreferences prefs =
				context.getSharedPreferences("AudioCacheService",
					Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/***
	 * AudioCacheUpdaterReceiver
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		/**
		 * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for
		 * downloads tagged with a file other than the current one; a key still in pendingDownloads
		 * ends its foreground slot here.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String key;

			if ("net.SolsaDex.quranmp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && (key.length() > 0)) {
					String path = intent.getStringExtra(
						"net.SolsaDex.quranmp3.extra.PATH");
					boolean autoplay = intent.getBooleanExtra(
						EXTRA_AUTOPLAY, false);
					// Autoplay runs before the bookkeeping, and a cancelled PendingIntent is
					// ignored so the steps after it still run.
					if (autoplay) {
						PendingIntent pendingIntent = intent.getParcelableExtra(
						"net.SolsaDex.quranmp3.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// Remove the key and reset an emptied set to null, as isPending expects, then
					// give back one foreground slot; only when the count reaches zero is the
					// current map saved and the notification removed.
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;

							saveCurrent();

							stopForeground(true);
						}
					}
					else {
						// When the key is no longer pending, the earlier DOWNLOADED broadcast has
						// already released its slot, so only the announcement is repeated.
						broadcastDownloaded(key, path);
					}
				}
				return;
			}

			// A cancelled update releases the slot of a pending key but sends no broadcast.
			if ("net.SolsaDex.quranmp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && (key.length() > 0) && isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;

						saveCurrent();

						stopForeground(true);
					}
				}
				return;
			}

			// Same release as CANCELLED; errors from the updater send no broadcast.
			if ("net.SolsaDex.quranmp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && (key.length() > 0) && isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;

						saveCurrent();

						stopForeground(true);
					}
				}
			}
		}
	}
	
	/***
	 * AudioCacheSaverReceiver
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		/**
		 * Results from AudioCacheSaver count only if they name the file being saved, so a late
		 * result for an older save leaves the state alone.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String key;
			if ("net.SolsaDex.quranmp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				key = intent.getStringExtra(EXTRA_FILENAME);
				if (key != null && key.equals(savingFileName)) {
					// Changes made after the save started are not in the file, so they stay unsaved.
					lastSaveTime = saveStartTime;
					// Tell local listeners the save of this file finished.
					Intent i = new Intent();
					i.setAction(BROADCAST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, key);
					localBroadcastManager.sendBroadcast(i);
					// Clearing the name lets startSaver accept the next save of this file; the
					// queued file is then loaded whatever the save's outcome.
					savingFileName = "";
					if (pendingFileName != null &&
							pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
				return;
			}
			if ("net.SolsaDex.quranmp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				key = intent.getStringExtra(EXTRA_FILENAME);
				if (key != null && key.equals(savingFileName)) {
					broadcastCancelled(key);
					savingFileName = "";
					if (pendingFileName != null &&
							pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
				return;
			}
			if ("net.SolsaDex.quranmp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				key = intent.getStringExtra(EXTRA_FILENAME);
				if (key != null && key.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (pendingFileName != null &&
							pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}
	
	/***
	 * AudioCacheLoaderReceiver
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		/**
		 * Handles two kinds of load: normal loads started by loadFile, and merge loads started by
		 * mergeAndDelete, which carry MERGE_AND_DELETE.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String key;
			boolean mergeAndDelete;
			if ("net.SolsaDex.quranmp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				key = intent.getStringExtra(EXTRA_FILENAME);
				if (key != null && (key.length() > 0)) {
					mergeAndDelete = intent.getBooleanExtra(
						"net.SolsaDex.quranmp3.extra.MERGE_AND_DELETE", false);
					// Merge load of another file, for example current "a" and key "b": the map
					// stored for "b" has merge called on it with the current map, becomes current,
					// and is stored under "a". Then file "b" is deleted in the background, marked
					// not-found and dropped from the table. If the table holds no map for the key,
					// nothing changes and no LOADED broadcast is sent.
					if (mergeAndDelete) {
						boolean madeChanges = false;
						if (key != null &&
								(key.length() > 0) &&
								!key.equals(currentFileName)) {
							AudioCacheMap cache = getCache(key);
							if (cache != null) {
								if (cache != null) {
									// Point the loaded map's callbacks at this instance before it
									// becomes current.
									cache.deleteListener = deleteListener;
									cache.statusListener = statusListener;
									if ((cache != currentCache) && (currentCache != null)) {
										cache.merge(currentCache);
									}
									currentCache = cache;
									// now update caches with current map
									putCache(currentFileName, currentCache);
								}

								final File fileobj = getFileStreamPath(key);
								final String path = fileobj.getAbsolutePath();
								if (fileobj.exists()) {
									new FileDeleter(
										new FileDeleter.DeleteCallback() {
										@Override
										public void onResult(
												boolean deleted) {
										}
									}).execute(path);
								}
								markNotFound(AudioCacheService.this, key);
								if (key != null &&
										(key.length() > 0) &&
										(audioCacheMaps != null)) {
									audioCacheMaps.remove(key);
								}

								madeChanges = true;
							}
						}
						if (madeChanges) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(key);
						}
					}
					else {
						// A normal load counts only if its file is still current. If the table has
						// no map for the key, switchCache creates one and calls loadFile, which
						// returns at once while loadingFileName still equals the key; that is why
						// loadingFileName is cleared only after the switch.
						if (key.equals(currentFileName)) {
							switchCache(key, true);
							if (key.equals(pendingFileName)) {
								pendingFileName = "";
							}

							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(key);

							loadingFileName = "";
						}
					}
				}
				return;
			}
			// Only a cancel for the file being loaded is reported.
			if ("net.SolsaDex.quranmp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				key = intent.getStringExtra(EXTRA_FILENAME);
				if (key != null && key.equals(loadingFileName)) {
					broadcastCancelled(key);
					loadingFileName = "";
				}
				return;
			}
			// For a merge load, the missing file is marked so it is not requested again; for a
			// normal load of the current in-flight name, a generic error goes out.
			if ("net.SolsaDex.quranmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				key = intent.getStringExtra(EXTRA_FILENAME);
				mergeAndDelete = intent.getBooleanExtra(
					"net.SolsaDex.quranmp3.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, key);
				}
				else if (key != null && key.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
				return;
			}
			// Errors from merge loads are dropped without a broadcast.
			if ("net.SolsaDex.quranmp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				key = intent.getStringExtra(EXTRA_FILENAME);
				mergeAndDelete = intent.getBooleanExtra(
					"net.SolsaDex.quranmp3.extra.MERGE_AND_DELETE", false);
				if (!mergeAndDelete && key != null &&
						key.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}
	
	

	/***
	 * switchCache
	 */
	private void switchCache(String newfile, boolean merge) {
		// A name with no stored map gets a new empty map, which is registered in the table, made
		// current at once so calls keep working, and filled by a background load. A stored map
		// gets this instance's listeners, since the static table outlives instances. When merge is
		// true and it differs from the current map, it also takes the current map's entries.
		AudioCacheMap cache = getCache(newfile);
		if (cache == null) {
			cache = new AudioCacheMap(
				getDefaultCacheSize(), deleteListener);
			cache.statusListener = statusListener;
			putCache(newfile, cache);
			// Load the file if it exists
			loadFile(newfile);
		}
		else {
			cache.deleteListener = deleteListener;
			cache.statusListener = statusListener;
			if (merge && (currentCache != null) &&
					(cache != currentCache)) {
				cache.merge(currentCache);
			}
		}
		currentCache = cache;
		currentFileName = newfile;
		return;
	}
	
	/***
	 * AudioCacheService Implementation
	 */
	private AudioCacheSource.StatusListener callback = null;
	
	/**
	 * Like every accessor below, this returns a neutral value when currentCache is null (NONE, -1,
	 * "", false or CacheItem.empty()), which happens after onDestroy.
	 */
	public final String getCacheDirectory() {
		return (currentCache != null) ? currentCache.getDirectory() : "";
	}

	@Override
	public final CacheItem.CacheStatus getStatus(String key) {
		return (currentCache != null) ? currentCache.getStatus(key) :
			CacheItem.CacheStatus.NONE;
	}
	
	@Override
	public final int getProgress(String key) {
		return (currentCache != null) ? currentCache.getProgress(key) : -1;
	}
	
	/**
	 * Sets the map's downloaded flag for the key.
	 */
	public final void setFlag(String key, boolean flag) {
		if (currentCache != null) {
			currentCache.setDownloaded(key, flag);
		}
	}
	
	public final void setStatus(String key, CacheItem.CacheStatus status) {
		if (currentCache != null) {
			currentCache.setStatus(key, status);
		}
	}
	
	public final void setProgress(String key, int progress) {
		if (currentCache != null) {
			currentCache.setProgress(key, progress);
		}
	}
	
	public final void setProgressAndStatus(String key, int progress,
			CacheItem.CacheStatus status) {
		if (currentCache != null) {
			currentCache.setProgressAndStatus(key, progress, status);
		}
	}
	
	/**
	 * Plain download: never overwrites and passes no autoplay intent.
	 */
	public final boolean download(String url, boolean autoplay) {
		return downloadWithAutoplay(url, false, autoplay, null);
	}
	
	/**
	 * Returns true when the request was started, is already pending, or the file is already
	 * cached; it does not wait for the download. It returns false for an empty URL, no current
	 * map, or no connection.
	 */
	public final boolean downloadWithAutoplay(String url,
			boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(url)) {
			return true;
		}

		if (currentCache == null) return false;
		if (url == null || url.length() == 0) {
			return false;
		}

		String path;

		// The downloaded flag alone is not enough; if the file is gone from disk, the method goes
		// on to download it again.
		if (!overwrite && currentCache.isDownloaded(url)) {
			path = currentCache.getFilePath(url);
			if (new File(path).exists()) {
				// Ensure that the status is updated
				currentCache.setStatus(url, CacheItem.CacheStatus.READY);
				broadcastAlreadyInCache(url, path);
				return true;
			}
		}

		// Don't try to download if we're not connected
		if (!ConnectivityChecker.isConnected()) return false;

		// Setting QUEUED goes through statusListener, which marks the cache as changed.
		currentCache.setStatus(url, CacheItem.CacheStatus.QUEUED);
	
		// Make sure that the directory exists
		new File(currentCache.getDirectory()).mkdirs();

		// The new path is stored in the entry, and the intent reads it back from there.
		path = currentCache.createFilePath(url);
		currentCache.setFilePath(url, path);

		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra(EXTRA_FROM_URI, url);
		intent.putExtra(EXTRA_TO_PATH, currentCache.getFilePath(url));
		intent.putExtra("net.SolsaDex.quranmp3.extra.ACCEPT_HEADER",
			"audio/*");
		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
		// Tagging the request with the current file name lets FileDownloaderReceiver tell whether
		// the result belongs to the map that is current when it arrives.
		intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME,
			currentFileName
		);
		intent.putExtra("net.SolsaDex.quranmp3.extra.TIMESTAMP",
			System.currentTimeMillis()
		);
		if (autoplayIntent != null) {
			intent.putExtra("net.SolsaDex.quranmp3.extra.AUTOPLAY_INTENT",
				autoplayIntent);
		}
		intent.putExtra(EXTRA_OVERWRITE, false);
		ArrayList<String> unacceptable = new ArrayList<String>();
		unacceptable.add("text/html");
		intent.putStringArrayListExtra(
			"net.SolsaDex.quranmp3.extra.UNACCEPTABLE_MIME_TYPES",
			unacceptable
		);
		// Each request enters the foreground and adds one to foregroundCount before the downloader
		// starts; every DOWNLOADED, CANCELLED or ERROR result for it gives one back.
		Notification notification = getNotificationBuilder()
			.setContentText("")
			.build();

		showNotification(notification);

		startService(intent);

		// Marked pending last; until then isPending is false for this URL.
		addPending(url);

		return true;
	}
	
	/**
	 * Only entries in QUEUED or DOWNLOADING state send a cancel; the outcome returns later as a
	 * CANCELLED broadcast from FileDownloader.
	 */
	public final void cancelDownload(String url) {
		if (currentCache == null) return;

		if (url == null || url.length() == 0) {
			return;
		}

		CacheItem.CacheStatus status = currentCache.getStatus(url);
		if (status == CacheItem.CacheStatus.QUEUED ||
				status == CacheItem.CacheStatus.DOWNLOADING) {
			Intent intent = new Intent(
				"net.SolsaDex.quranmp3.FileDownloader.action.CANCEL",
				null, getApplicationContext(), FileDownloader.class);
			intent.putExtra(EXTRA_FROM_URI, url);
			intent.putExtra("net.SolsaDex.quranmp3.extra.TIMESTAMP",
				System.currentTimeMillis());
			intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
			startService(intent);
		}
	}
	
	/**
	 * Returns false when nothing is downloaded for the URL, and true otherwise, before any file
	 * deletion finishes. A downloaded entry with an empty path returns true unchanged.
	 */
	public final boolean deleteDownload(final String url) {
		if (currentCache == null) return false;

		if (url == null || url.length() == 0) {
			return false;
		}

		if (!currentCache.isDownloaded(url)) {
			return false;
		}

		final String path = currentCache.getFilePath(url);
		if ((path == null) || (path.length() == 0)) {
			return true;
		}

		// An existing file is deleted in the background, and the entry is reset only if that
		// succeeds; if the file is already missing, the entry is reset at once and no broadcast is
		// sent.
		if (new File(path).exists()) {
			new FileDeleter(new FileDeleter.DeleteCallback() {
				@Override
				public void onResult(boolean deleted) {
					if (deleted) {
						currentCache.setDownloaded(url, false);
						currentCache.setStatus(
							url, CacheItem.CacheStatus.READY);
						broadcastDeleted(url, path);
					}
					else {
						String message = getString(
							R.string.unable_to_delete_file, path);
						broadcastErrorMessage(url, message);
					}
				}
			}).execute(path);
		}
		else {
			currentCache.setDownloaded(url, false);
			currentCache.setStatus(url, CacheItem.CacheStatus.READY);
		}

		return true;
	}
	
	public final boolean isCached(String key) {
		return (currentCache != null) ? currentCache.contains(key) : false;
	}
	
	public final boolean isReady(String key) {
		return (currentCache != null) ? currentCache.isDownloaded(key) : false;
	}
	
	public final String getFilePath(String key) {
		return (currentCache != null) ? currentCache.getFilePath(key) : "";
	}
	
	public final String getCacheKey(String key) {
		return (currentCache != null) ? currentCache.getCacheKey(key) : "";
	}
	
	public final CacheItem getCacheItem(String key) {
		return (currentCache != null) ? currentCache.getItem(key) : CacheItem.empty();
	}
	
	/**
	 * newfile must be non-null. The same name does nothing. With a named current file, that map is
	 * stored and saved, then replaced without merging. With no name yet, entries gathered so far
	 * are merged into the new file's map. With no current map, the method just switches.
	 */
	public final void setCurrentFile(String newfile) {
		if (newfile.length() == 0) return;
		if (currentCache != null) {
			if (newfile.equals(currentFileName)) {
				return;
			}
			if ((currentFileName != null) && (currentFileName.length() > 0)) {
				// Backup the current stuff
				refreshCurrent();
			}
			else {
				// Switch to the new file but merge any unsaved changes in
				// currentCache
				switchCache(newfile, true);
				return;
			}
		}
		// Switch to the new file but don't merge any unsaved changes in the
		// current cache
		switchCache(newfile, false);
	}
	
	/**
	 * Asks AudioCacheLoader to read another cache file for merging; the LOADED handler does the
	 * merge and deletion. loadingFileName is not set, so this never blocks loadFile.
	 */
	public final void mergeAndDelete(String newfile) {
		if (newfile.length() == 0) return;
		if (isNotFound(this, newfile)) return;
		if (newfile.equals(currentFileName)) return;
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(EXTRA_FILENAME, newfile);
		intent.putExtra("net.SolsaDex.quranmp3.extra.MERGE_AND_DELETE",
			true);
		startService(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Always return true so that onRebind() will be called
		return true;
	}
	
	/**
	 * A null cache removes the entry, and an empty name is ignored.
	 */
	public static void putCache(String filename, AudioCacheMap cache) {
		if (filename == null || filename.length() <= 0) return;
		if (audioCacheMaps == null) {
			audioCacheMaps = new ConcurrentHashMap<>();
		}
		if (audioCacheMaps == null) return;
		if (cache != null) {
			audioCacheMaps.put(filename, cache);
		}
		else {
			audioCacheMaps.remove(filename);
		}
		return;
	}
	
	/**
	 * Returns null for an empty name, before the table exists, or when the name has no map.
	 */
	public static AudioCacheMap getCache(String filename) {
		AudioCacheMap cache = null;
		if (filename != null && filename.length() > 0) {
			if (audioCacheMaps != null) {
				cache = audioCacheMaps.get(filename);
			}
		}
		return cache;
	}
	
	/**
	 * With a live instance the save happens directly and only if something changed; otherwise a
	 * SAVE_CACHE intent with ONLY_IF_CHANGED goes through onStartCommand.
	 */
	static void requestSave(Context context, AudioCacheService source) {
		if (source != null) {
			source.saveCurrent();
		}
		else {
			Intent i = new Intent(AudioCacheService.ACTION_SAVE_CACHE,
				null, context.getApplicationContext(), AudioCacheService.class);
			i.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
			context.startService(i);
		}
	}
	
	/**
	 * Example: a change at 1000 ms, a save started at 2000 ms, and another change at 2500 ms; once
	 * the save confirms, lastSaveTime is 2000, which is less than 2500, so a save is still
	 * pending.
	 */
	private boolean hasPendingChanges() {
		return (lastChangeTime > lastSaveTime);
	}
	
	/**
	 * Always writes the current map, under whatever name is given.
	 */
	private void saveFile(String filename) {
		startSaver(filename, currentCache);
	}
	
	private void refreshCurrent() {
		// Store the current cache under its filename and save it to disk
		putCache(currentFileName, currentCache);
		saveFile(currentFileName);
	}

	/**
	 * A second save of a name already being saved is dropped, not queued. saveStartTime is taken
	 * before the saver starts, so changes that arrive during the save stay pending.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		if (filename == null || filename.length() <= 0) return;
		if (cache == null) return;
		if (filename.equals(savingFileName)) return;
		Intent i = new Intent(this, AudioCacheSaver.class);
		putCache(filename, cache);
		i.putExtra(EXTRA_FILENAME, filename);
		savingFileName = filename;
		saveStartTime = System.currentTimeMillis();
		// Uses startForegroundService on Android O and later, and plain startService before that.
		ContextCompat.startForegroundService(this, i);
	}
	
	/**
	 * Used at the end of downloads and in onDestroy; it skips the save when nothing changed since
	 * the last confirmed one.
	 */
	private void saveCurrent() {
		if (hasPendingChanges()) {
			startSaver(currentFileName, currentCache);
		}
	}
	
	/**
	 * ACTION_* values are start-intent actions handled in onStartCommand, where START and SET_ITEM
	 * do nothing. BROADCAST_* values are sent locally to listeners, and EXTRA_* values are the
	 * intent keys shared with the helper services.
	 */
	public static final String ACTION_START =
		"net.SolsaDex.quranmp3.AudioCache.action.START";
	public static final String ACTION_LOAD_CACHE =
		"net.SolsaDex.quranmp3.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SAVE_CACHE =
		"net.SolsaDex.quranmp3.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_SET_ITEM =
		"net.SolsaDex.quranmp3.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD =
		"net.SolsaDex.quranmp3.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE =
		"net.SolsaDex.quranmp3.AudioCache.action.DELETE";
	public static final String EXTRA_AUDIO_CACHE_FILENAME =
		"net.SolsaDex.quranmp3.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_ONLY_IF_CHANGED =
		"net.SolsaDex.quranmp3.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_FILENAME =
		"net.SolsaDex.quranmp3.extra.FILENAME";
	public static final String EXTRA_FROM_URI =
		"net.SolsaDex.quranmp3.extra.FROM_URI";
	public static final String EXTRA_TO_PATH =
		"net.SolsaDex.quranmp3.extra.TO_PATH";
	public static final String EXTRA_KEY =
		"net.SolsaDex.quranmp3.extra.KEY";
	public static final String EXTRA_STATUS =
		"net.SolsaDex.quranmp3.extra.STATUS";
	public static final String EXTRA_OVERWRITE =
		"net.SolsaDex.quranmp3.extra.OVERWRITE";
	public static final String EXTRA_AUTOPLAY =
		"net.SolsaDex.quranmp3.extra.AUTOPLAY";
	public static final String BROADCAST_STATUS_CHANGE =
		"net.SolsaDex.quranmp3.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_ALREADY_IN_CACHE =
		"net.SolsaDex.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_DOWNLOADED =
		"net.SolsaDex.quranmp3.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_DELETED =
		"net.SolsaDex.quranmp3.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_CANCELLED =
		"net.SolsaDex.quranmp3.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR =
		"net.SolsaDex.quranmp3.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_DOWNLOADING =
		"net.SolsaDex.quranmp3.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_SAVED =
		"net.SolsaDex.quranmp3.AudioCache.broadcast.SAVED";
	public static final String EXTRA_FILE =
		"net.SolsaDex.quranmp3.extra.FILE";
	public static final String EXTRA_ERROR_MESSAGE =
		"net.SolsaDex.quranmp3.extra.ERROR_MESSAGE";
	public static final String BROADCAST_LOADED =
		"net.SolsaDex.quranmp3.AudioCache.broadcast.LOADED";
	
	/**
	 * Foreground downloads not yet finished: showNotification adds one per started download, and
	 * the result handlers subtract one and clamp at zero. At zero the map is saved and the
	 * notification removed.
	 */
	private int foregroundCount = 0;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * URLs whose results are still expected, kept in an ArraySet and reset to null when emptied.
	 */
	private Set<String> pendingDownloads = null;

	/**
	 * pendingDownloads is null whenever empty; a removal that empties it resets it to null.
	 */
	final boolean isPending(String url) {
		return ((pendingDownloads != null) &&
			(url != null) &&
			pendingDownloads.contains(url));
	}

	/**
	 * Every download uses the same notification id, so they share one notification, which PROGRESS
	 * updates in place.
	 */
	private void showNotification(Notification notification) {
		foregroundCount++;
		startForeground(
			R.id.audio_download_notification, notification);
	}

	/**
	 * Adding a URL twice leaves one entry, so DOWNLOADING may repeat it harmlessly.
	 */
	private void addPending(String url) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(url);
	}
	
	/**
	 * The binder hands clients this instance, so they call the public methods directly instead of
	 * sending intents.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new AudioCacheBinder<AudioCacheService>(this);
	}
	
	/**
	 * On Android O and later, the "audio_cache" channel must exist before notifications can be
	 * posted on it; it is created with low importance, hidden on the lock screen, with no badge,
	 * lights or vibration.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(
			Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
				"audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(
				Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(
				AudioCacheService.getDefaultCacheSize(), deleteListener);
		}
		// Callbacks from the current map reach this instance only after this assignment.
		currentCache.statusListener = statusListener;

		// Each receiver is registered once, with LocalBroadcastManager, so only broadcasts from
		// this process arrive, and only for the listed actions with CATEGORY_DEFAULT.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"net.SolsaDex.quranmp3.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction(
				"net.SolsaDex.quranmp3.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction(
				"net.SolsaDex.quranmp3.FileDownloader.broadcast.PROGRESS");
			filter.addAction(
				"net.SolsaDex.quranmp3.FileDownloader.broadcast.CANCELLED");
			filter.addAction(
				"net.SolsaDex.quranmp3.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"net.SolsaDex.quranmp3.AudioCacheSaver.broadcast.SAVED");
			filter.addAction(
				"net.SolsaDex.quranmp3.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction(
				"net.SolsaDex.quranmp3.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"net.SolsaDex.quranmp3.AudioCacheLoader.broadcast.LOADED");
			filter.addAction(
				"net.SolsaDex.quranmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction(
				"net.SolsaDex.quranmp3.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction(
				"net.SolsaDex.quranmp3.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"net.SolsaDex.quranmp3.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction(
				"net.SolsaDex.quranmp3.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction(
				"net.SolsaDex.quranmp3.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}
	
	/**
	 * Relies on a non-null intent with an action; START_NOT_STICKY means the system does not
	 * restart the service with a null intent after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		
		if (action.equals(ACTION_START)) {
		}
		else if (action.equals(ACTION_SAVE_CACHE)) {
			// With no name given, the current file is used; ONLY_IF_CHANGED skips the save when
			// nothing is pending.
			String filename =
				intent.getStringExtra(EXTRA_FILENAME);
			if ((filename == null ||
					(filename.length() == 0)) &&
					(currentFileName != null) &&
					(currentFileName.length() > 0)) {
				filename = currentFileName;
			}
			boolean onlyIfChanged = intent.getBooleanExtra(
				EXTRA_ONLY_IF_CHANGED, false);
			if (!onlyIfChanged || hasPendingChanges()) {
				saveFile(filename);
			}
		}
		else if (action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if ((filename == null ||
					(filename.length() == 0)) &&
					(currentFileName != null) &&
					(currentFileName.length() > 0)) {
				filename = currentFileName;
			}
			loadFile(filename);
		}
		else if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {
		}
		else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
			// Reads the same extras that downloadWithAutoplay puts on its FileDownloader intent.
			final String url = intent.getStringExtra(EXTRA_FROM_URI);
			final boolean overwrite = intent.getBooleanExtra(
				EXTRA_OVERWRITE, false);
			final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(
				"net.SolsaDex.quranmp3.extra.AUTOPLAY_INTENT");
			downloadWithAutoplay(url, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals(AudioCacheService.ACTION_DELETE)) {
			final String url = intent.getStringExtra(EXTRA_FROM_URI);
			deleteDownload(url);
		}

		return START_NOT_STICKY;
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}
	
	/**
	 * Receivers are unregistered first so no late result touches the state. The map is then saved
	 * and its listeners detached, because it may stay in the static table after this instance is
	 * gone.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		
		saveCurrent();
		
		if (currentCache != null) {
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;
		
		super.onDestroy();
	}
	
	/***
	 * FileDownloaderReceiver
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * isCurrent compares the file the download was started for with the current file; each
		 * handler updates the current map only when isCurrent is true or that map already has the
		 * URL.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String filename =
				intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			final boolean isCurrent = filename != null &&
				filename.equals(currentFileName);

			String url;

			if ("net.SolsaDex.quranmp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				url = intent.getStringExtra(EXTRA_FROM_URI);
				if ((url == null) || (url.length() == 0)) {
					return;
				}
				if (isCurrent || currentCache.contains(url)) {
					currentCache.setStatus(
						url, CacheItem.CacheStatus.DOWNLOADING);
				}
				else {
					return;
				}
				// DOWNLOADING re-marks the URL pending but leaves foregroundCount unchanged.
				addPending(url);
				broadcastDownloading(
					url,
					intent.getStringExtra(EXTRA_TO_PATH));
				return;
			}

			if ("net.SolsaDex.quranmp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				url = intent.getStringExtra(EXTRA_FROM_URI);
				if ((url == null) || (url.length() == 0)) {
					return;
				}
				if (isCurrent || currentCache.contains(url)) {
					String path = intent.getStringExtra(EXTRA_TO_PATH);
					currentCache.setDownloaded(url, true);
					currentCache.setStatus(
						url, CacheItem.CacheStatus.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra(
						EXTRA_AUTOPLAY, false);
					if (autoplay) {
						PendingIntent pendingIntent = intent.getParcelableExtra(
							"net.SolsaDex.quranmp3.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					broadcastDownloaded(url, path);
				}
				// Only downloads of the current file or ones in pendingDownloads decrement
				// foregroundCount, those asked for before a switch of the current file too; other
				// results still update the entry and are announced.
				if (isCurrent || isPending(url)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(url);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;

						saveCurrent();

						stopForeground(true);
					}
				}
				// A download tagged with another file is passed on, with all its original extras
				// plus the file, key and path, to AudioCacheUpdater. That service records it in
				// the file's stored map, and its reply reaches AudioCacheUpdaterReceiver.
				if (!isCurrent && (filename != null)) {
					String path = intent.getStringExtra(EXTRA_TO_PATH);
					if ((filename != null) && (filename.length() > 0) &&
							(url != null) && (url.length() > 0) &&
							(path != null) && (path.length() > 0)) {
						Intent i = new Intent(
							"net.SolsaDex.quranmp3.AudioCacheUpdater.action.SET_DOWNLOADED",
							null, AudioCacheService.this.getApplicationContext(),
							AudioCacheUpdater.class);
						if (intent != null) {
							i.putExtras(intent.getExtras());
						}
						i.putExtra(
							AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME,
							filename);
						i.putExtra(EXTRA_KEY, url);
						i.putExtra("net.SolsaDex.quranmp3.extra.PATH", path);
						ContextCompat.startForegroundService(
							AudioCacheService.this, i);
					}
				}
				return;
			}

			// Progress only redraws the notification; entry status is unchanged and nothing is
			// broadcast.
			if ("net.SolsaDex.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
				url = intent.getStringExtra(EXTRA_FROM_URI);
				if ((url == null) || (url.length() == 0)) {
					return;
				}
				if (isCurrent || currentCache.contains(url)) {
					long progress = intent.getLongExtra(
						"net.SolsaDex.quranmp3.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra(
						"net.SolsaDex.quranmp3.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra(EXTRA_TO_PATH);

					String fileName = "";

					// Basename example: "/x/y/a.mp3" gives "a.mp3"; with no '/' the last '\\' is
					// used, and a name with neither separator stays whole.
					if (path != null) {
						fileName = path;

						// Keep only the basename of the path
						int i = fileName.lastIndexOf('/');
						if (i < 0) i = fileName.lastIndexOf('\\');
						if (i >= 0) fileName = fileName.substring(i + 1);
					}

					// The byte counts are cast to int for the notification's progress bar.
					Notification notification = getNotificationBuilder()
						.setContentText(fileName)
						.setProgress(
							(int) total, (int) progress, false)
						.build();

					notificationManager.notify(
						R.id.audio_download_notification, notification);
				}
				return;
			}

			if ("net.SolsaDex.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
				url = intent.getStringExtra(EXTRA_FROM_URI);
				if ((url == null) || (url.length() == 0)) {
					return;
				}
				// The entry is marked CANCELLED, and no cancel broadcast goes out from here.
				if (isCurrent || currentCache.contains(url)) {
					currentCache.setStatus(
						url, CacheItem.CacheStatus.CANCELLED);
				}
				// A download asked for before a switch of the current file ends here too.
				if (isCurrent || isPending(url)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(url);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;

						saveCurrent();

						stopForeground(true);
					}
				}
				return;
			}

			if ("net.SolsaDex.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
				url = intent.getStringExtra(EXTRA_FROM_URI);
				if ((url == null) || (url.length() == 0)) {
					return;
				}
				// The downloader's message is sent when present; otherwise a generic error with an
				// empty file goes out.
				if (isCurrent || currentCache.contains(url)) {
					currentCache.setStatus(
						url, CacheItem.CacheStatus.ERROR);

					String message = intent.getStringExtra(
						EXTRA_ERROR_MESSAGE);
					if (message != null && message.length() > 0) {
						broadcastErrorMessage(url, message);
					}
					else {
						broadcastError();
					}
				}
				// A download asked for before a switch of the current file ends here too.
				if (isCurrent || isPending(url)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(url);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;

						saveCurrent();

						stopForeground(true);
					}
				}
				return;
			}
		}
	}
	
	/**
	 * Status travels as the enum's name() string, with the key in EXTRA_FILE.
	 */
	private void broadcastStatusChange(String key,
			CacheItem.CacheStatus status) {
		Intent i = new Intent();
		i.setAction(BROADCAST_STATUS_CHANGE);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILE, key);
		localBroadcastManager.sendBroadcast(i);
	}
	
	/**
	 * This and the broadcasts below are local to the process; download results carry the URL in
	 * EXTRA_FROM_URI and the path in EXTRA_TO_PATH.
	 */
	private void broadcastAlreadyInCache(String key, String path) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ALREADY_IN_CACHE);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FROM_URI, key);
		i.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(i);
	}
	
	final void broadcastDownloaded(String key, String path) {
		Intent i = new Intent();
		i.setAction(BROADCAST_DOWNLOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FROM_URI, key);
		i.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(i);
	}
	
	final void broadcastDeleted(String key, String path) {
		Intent i = new Intent();
		i.setAction(BROADCAST_DELETED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FROM_URI, key);
		i.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(i);
	}
	
	/**
	 * Has no key to report, so EXTRA_FILE is empty.
	 */
	final void broadcastError() {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILE, "");
		localBroadcastManager.sendBroadcast(i);
	}

	final void broadcastErrorMessage(String key, String message) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_ERROR_MESSAGE, message);
		i.putExtra(EXTRA_FILE, key);
		localBroadcastManager.sendBroadcast(i);
	}

	private void broadcastDownloading(String url, String path) {
		Intent i = new Intent();
		i.setAction(BROADCAST_DOWNLOADING);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FROM_URI, url);
		i.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(i);
	}
	
	/**
	 * One builder is created lazily and reused, so settings from earlier calls, such as a progress
	 * bar, carry over into later notifications.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder =
				new NotificationCompat.Builder(
					getApplicationContext(),
					"audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}
	
	/**
	 * An empty name or one already loading is ignored; loadingFileName is set before the loader
	 * starts, so a repeat call in the meantime is dropped.
	 */
	final void loadFile(String filename) {
		if (filename == null || filename.length() <= 0) return;
		if (filename.equals(loadingFileName)) return;
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		loadingFileName = filename;
		startService(intent);
		
		// The pending file is being loaded now, so nothing is pending anymore
		if (filename.equals(pendingFileName)) {
			pendingFileName = "";
		}
	}
	
	/**
	 * Sent after a normal or merge load has been applied.
	 */
	final void broadcastLoaded(String filename) {
		Intent i = new Intent();
		i.setAction(AudioCacheService.BROADCAST_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(i);
	}
	
	/**
	 * Used for both load and save cancellations, naming the file.
	 */
	final void broadcastCancelled(String filename) {
		Intent i = new Intent();
		i.setAction(AudioCacheService.BROADCAST_CANCELLED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(i);
	}

}
