/*
 * On a background thread, doInBackground turns the stream URL into the server's status page
 * address, downloads it with read, and parses the comma-separated line inside the body. That line
 * yields the listener counts, bitrate and song title. Each failing step calls fail, which stores a
 * message and position in the task's fields and returns empty metadata. onPostExecute then hands
 * that pair to the callback, when it implements Listener, before the normal delivery.
 */
package net.SolsaDex.quranmp3;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads a live stream's server status from the stream server's status page, SHOUTcast's 7.html
 * (http://host:port/7.html), whose body is
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 * Every failure ends in TrackMetadata.empty(); a Listener is told about the failure first.
 */
public class StreamStatusTask extends TrackInfoTask<String> {

	/**
	 * onError positions: -1 the page could not be read, -2 the stream URL is not understood,
	 * -3 the page holds no status line, 0..5 the status field that is not a number.
	 */
	public interface Listener extends TrackInfoTask.Callback {
		void onError(String message, int position);
	}

	private static final int FIELD_COUNT = 7;

	/**
	 * Set only by fail on the worker thread and read in onPostExecute on the main thread; null
	 * means the parse succeeded.
	 */
	private String errorMessage;
	private int errorPosition;

	public StreamStatusTask(Callback callback) {
		super(callback);
	}

	@Override
	protected TrackMetadata doInBackground(String... urls) {
		String page;
		try {
			URL stream = new URL(urls[0]);
			// Keeps the scheme, host and port and replaces the path; a URL with no port passes -1,
			// which keeps the default port.
			page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").toString();
		} catch (MalformedURLException e) {
			return fail(e.getMessage(), -2);
		}
		String body;
		try {
			body = read(page);
		} catch (IOException e) {
			return fail(e.toString(), -1);
		}
		// The status line is the text of <body>
		String lower = body.toLowerCase();
		// The tags are matched in a lower-cased copy, so any letter case is accepted.
		int start = lower.indexOf("<body>");
		int end = lower.indexOf("</body>");
		if (start < 0 || end < start) {
			return fail("No status in " + page, -3);
		}
		// The limit of 7 keeps commas inside the song title: "12,1,30,100,9,128,Al-Fatiha, Part 1"
		// gives 12 listeners, status 1, peak 30, max 100, unique 9, bitrate 128 and the title
		// "Al-Fatiha, Part 1".
		String[] fields = body.substring(start + "<body>".length(), end).split(",", FIELD_COUNT);
		if (fields.length < FIELD_COUNT) {
			return fail("No status in " + page, -3);
		}
		// Only the first six fields are numeric; the seventh is the title.
		int[] values = new int[FIELD_COUNT - 1];
		for (int i = 0; i < values.length; i++) {
			try {
				// A field that is not a number reports its own index 0 to 5 as the error position.
				values[i] = Integer.parseInt(fields[i].trim());
			} catch (NumberFormatException e) {
				return fail("Not a number: " + fields[i], i);
			}
		}
		TrackMetadata metadata = new TrackMetadata();
		metadata.currentListeners = values[0];
		metadata.serverStatus = values[1];
		metadata.peakListeners = values[2];
		metadata.maxListeners = values[3];
		metadata.uniqueListeners = values[4];
		metadata.bitrate = values[5];
		// The title is kept as sent, untrimmed.
		metadata.songTitle = fields[6];
		return metadata;
	}

	private TrackMetadata fail(String message, int position) {
		errorMessage = message;
		errorPosition = position;
		return TrackMetadata.empty();
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		// A plain Callback gets no error details, only the empty metadata.
		if (errorMessage != null && callback instanceof Listener) {
			((Listener) callback).onError(errorMessage, errorPosition);
		}
		super.onPostExecute(metadata);
	}

	private static String read(String page) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
		// SHOUTcast servers answer the status page only to browsers
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		try {
			// Any status other than 200 becomes an IOException, which doInBackground reports as
			// position -1.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(page + ": " + connection.getResponseCode());
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// Line breaks are dropped, so a body split over several lines is joined into one
				// string before the tags are searched.
				sb.append(line);
			}
			reader.close();
			return sb.toString();
		} finally {
			// Runs on every path, including when the response code is rejected.
			connection.disconnect();
		}
	}
}
