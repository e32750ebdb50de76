/*
 * Abstract base: a subclass supplies doInBackground for its parameter type P, and the returned
 * metadata goes unchecked to the callback.
 */
package net.SolsaDex.quranmp3;

import android.os.AsyncTask;

/**
 * Fetches the details of one track off the main thread and hands them to its callback on the
 * main thread. A cancelled task calls nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackMetadata> {

	public interface Callback {
		void onTrackInfo(TrackMetadata metadata);
	}

	/**
	 * Called unconditionally when the task finishes, so it must not be null.
	 */
	final Callback callback;

	TrackInfoTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		callback.onTrackInfo(metadata);
	}
}
