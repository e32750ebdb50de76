/*
 * Answers network and storage questions without a Context passed in. getActiveNetworkInfo finds
 * the application through getApplication and asks its ConnectivityManager. Any step that yields
 * null makes isConnected report false.
 */
package net.SolsaDex.quranmp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Static network checks for callers that hold no Context (background tasks, the cache service's
 * download path). The application is found through the process's ActivityThread.
 */
public final class ConnectivityChecker {

	private ConnectivityChecker() {
	}

	/**
	 * True when some network is connected, so a download may start.
	 */
	public static boolean isConnected() {
		NetworkInfo info = getActiveNetworkInfo();
		return (info != null) && info.isConnected();
	}

	/**
	 * True while the cache's storage is available, so downloaded files may be kept, on any
	 * network or none.
	 */
	public static boolean isCachingAllowed() {
		return StorageUtils.isExternalStorageAvailable();
	}

	private static NetworkInfo getActiveNetworkInfo() {
		Context context = getApplication();
		if (context == null) {
			return null;
		}
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(
			Context.CONNECTIVITY_SERVICE);
		return (manager != null) ? manager.getActiveNetworkInfo() : null;
	}

	private static Context getApplication() {
		try {
			// Reflection reaches the static currentApplication method. Any failure, such as the
			// class or method not being found, is caught and read as having no application.
			return (Context) Class.forName("android.app.ActivityThread")
				.getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			return null;
		}
	}
}
