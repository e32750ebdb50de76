/*
 * Fetches the title, reciter, album and bitrate tags of a remote audio URL on a background thread.
 * The result carries that URL, or is null when the source cannot be opened or read. readTags and
 * release are static package-level helpers that work on any retriever.
 */
package net.SolsaDex.quranmp3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of an audio file on a web server. */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {

	public RemoteTrackInfoTask(Callback callback) {
		super(callback);
	}

	@Override
	protected TrackMetadata doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only urls[0] is used, and the empty header map sends no extra request headers.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			TrackMetadata metadata = readTags(retriever);
			// Set after the tags are read, so the result records which URL it came from.
			metadata.sourceUrl = urls[0];
			return metadata;
		} catch (RuntimeException e) {
			// Unreachable, or not a file the retriever can read
			return null;
		} finally {
			// Runs on success and on failure, so the retriever's native resources are freed before
			// any result is returned.
			release(retriever);
		}
	}

	/** Title, artist (the reciter), album and bitrate (in kbps) of the retriever's source. */
	static TrackMetadata readTags(MediaMetadataRetriever retriever) {
		TrackMetadata metadata = new TrackMetadata();
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		// A missing title becomes the empty string, while a missing artist or album stays null.
		metadata.songTitle = (title != null) ? title : "";
		metadata.reciterName = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		if (bitrate != null) {
			try {
				// The retriever reports bits per second, and integer division gives kbps: "128000"
				// becomes 128 and "127999" becomes 127.
				metadata.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
			} catch (NumberFormatException e) {
				// Left at 0
			}
		}
		return metadata;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			// Declared from API 29
			e.printStackTrace();
		}
	}
}
