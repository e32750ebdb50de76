/*
 * Gives list adapters a read-only view of download status and progress per URL, which
 * AudioCacheMap provides.
 */
package net.SolsaDex.quranmp3;

/**
 * Read access to the download states that list adapters show.
 */
public interface AudioCacheSource {

	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheStatus status);
	}

	CacheItem.CacheStatus getStatus(String key);

	int getProgress(String key);
}
