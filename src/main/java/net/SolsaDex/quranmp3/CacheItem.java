/*
 * Holds the cache state of one URL. CacheStatus maps each state to the string resource shown for
 * it. empty() hands out one shared default entry, while the copy constructor gives a caller an
 * entry it can change.
 */
package net.SolsaDex.quranmp3;

import android.content.Context;

/**
 * One entry of an AudioCacheMap: the download state of one URL, the name of its file in the
 * cache directory and the playback position kept for it.
 */
public class CacheItem {

	public enum CacheStatus {
		/**
		 * A resource id of 0 marks a status with no text, and getDisplayText checks for it instead
		 * of looking up resource 0.
		 */
		NONE(0),
		READY(R.string.status_ready),
		QUEUED(R.string.status_queued),
		DOWNLOADING(R.string.status_downloading),
		DOWNLOADED(R.string.status_downloaded),
		CANCELLED(R.string.status_cancelled),
		ERROR(R.string.status_error),
		PLAYING(R.string.status_playing),
		STREAMING(R.string.status_streaming),
		PAUSED(R.string.status_paused),
		STOPPED(R.string.status_stopped);

		private final int textResId;

		CacheStatus(int textResId) {
			this.textResId = textResId;
		}

		/**
		 * The status line shown for this status; NONE has no text.
		 */
		public String getDisplayText(Context context) {
			return (textResId != 0) ? context.getString(textResId) : "";
		}
	}

	/**
	 * This one instance, with public and mutable fields, is returned to every caller of empty(),
	 * so a change made to it is seen by all of them.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	public CacheStatus status = CacheStatus.NONE;
	/** Set while the downloaded file is kept for this URL. */
	public boolean flagged = false;
	/** Name of the downloaded file inside the cache directory, "" if none. */
	public String fileName = "";
	/** Playback position kept for this URL, in ms. */
	public int progress = 0;

	CacheItem() {
	}

	CacheItem(CacheItem other) {
		status = other.status;
		flagged = other.flagged;
		fileName = other.fileName;
		progress = other.progress;
	}

	public static CacheItem empty() {
		return EMPTY;
	}
}
