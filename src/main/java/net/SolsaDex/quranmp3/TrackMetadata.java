/*
 * Plain mutable holder: tasks set its public fields directly, so unset ints stay 0 and unset tag
 * strings stay null.
 */
package net.SolsaDex.quranmp3;

/**
 * What a track-info task found: a live stream's server status (SHOUTcast 7.html), or the tags of
 * an audio file. empty() is the shared "nothing found" value, compared by reference.
 */
public class TrackMetadata {
	/**
	 * One instance serves every empty() call, so callers must not write to its fields, or every
	 * holder of it sees the change.
	 */
	private static final TrackMetadata EMPTY = new TrackMetadata();

	// Server status of a live stream
	public int serverStatus;
	public int currentListeners;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;

	// The stream's current song, or a file's title tag
	String songTitle = "";

	// A file's tags
	public String reciterName;
	public String album;
	public String sourceUrl;

	public static TrackMetadata empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
