/*
 * Reports whether shared storage is mounted for reading and writing; a read-only mount counts as
 * unavailable.
 */
package net.SolsaDex.quranmp3;

import android.os.Environment;

/**
 * Checks on the shared storage that holds the download cache.
 */
public final class StorageUtils {

	private StorageUtils() {
	}

	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
