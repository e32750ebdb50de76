/*
 * Reads the tags of a packaged audio asset with a MediaMetadataRetriever and returns them through
 * the TrackInfoTask callback. It takes ownership of the descriptor passed in and always releases
 * the retriever and closes the descriptor.
 */
package net.SolsaDex.quranmp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an audio file packed in the app's assets. */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

	public AssetTrackInfoTask(Callback callback) {
		super(callback);
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
		// Only the first descriptor is read, and any others are ignored.
		AssetFileDescriptor afd = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// An asset is a slice of the package file, so the offset and length select just that
			// slice of the shared descriptor.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return RemoteTrackInfoTask.readTags(retriever);
		} catch (RuntimeException e) {
			// Not a file the retriever can read
			return null;
		} finally {
			// Runs on success and on failure alike, after the tags have been read. The return
			// value is already computed by then, so closing cannot change it.
			RemoteTrackInfoTask.release(retriever);
			try {
				afd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
