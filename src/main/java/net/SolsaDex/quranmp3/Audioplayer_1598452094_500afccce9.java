/*
 * Shows one track from this screen's own saved playlist and fetches that track's details. onCreate
 * registers for the playlist manager's broadcasts and asks it to load the JSON file. A not-loaded
 * reply makes expandPlaylist build the list from resource arrays and save it, and a loaded or
 * expanded reply runs showTrack. showTrack copies the item's fields and starts one fetch task
 * chosen by the kind of item, under progress dialog 3; the nested result classes write the shared
 * fields, refresh the views, set ready and open details dialog 2. The fields and ready survive
 * recreation through the saved instance state.
 */
package net.SolsaDex.quranmp3;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import static net.SolsaDex.quranmp3.Audioplayer_1598452094_500afccce9_PlaylistManager.BROADCAST_ERROR;
import static net.SolsaDex.quranmp3.Audioplayer_1598452094_500afccce9_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED;
import static net.SolsaDex.quranmp3.Audioplayer_1598452094_500afccce9_PlaylistManager.BROADCAST_PLAYLIST_LOADED;
import static net.SolsaDex.quranmp3.Audioplayer_1598452094_500afccce9_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED;
import static net.SolsaDex.quranmp3.Audioplayer_1598452094_500afccce9_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID;
import static net.SolsaDex.quranmp3.Audioplayer_1598452094_500afccce9_PlaylistManager.EXTRA_FILENAME;
import static net.SolsaDex.quranmp3.Audioplayer_1598452094_500afccce9_PlaylistManager.EXTRA_FILES_RES_ID;
import static net.SolsaDex.quranmp3.Audioplayer_1598452094_500afccce9_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING;
import static net.SolsaDex.quranmp3.Audioplayer_1598452094_500afccce9_PlaylistManager.EXTRA_TITLES_RES_ID;
import static net.SolsaDex.quranmp3.Audioplayer_1598452094_500afccce9_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID;

/**
 * A top-level screen with one track from its own playlist, which
 * Audioplayer_1598452094_500afccce9_PlaylistManager loads (or, the first time, expands from the
 * resources and saves). It shows the track and fetches its details: a live stream's server status,
 * or a file's own tags. Dialog 3 shows while fetching; dialog 2 shows the details.
 * The nested StreamStatusListener, TrackDetailsCallback, ItemOnlyDetails and TrackInfoUnavailable
 * take the fetch results.
 */
public class Audioplayer_1598452094_500afccce9 extends AndromoActivity {
	/**
	 * The same file name is used to load the list and to save it after expanding, so the first
	 * launch expands and later launches load.
	 */
	private static final String PLAYLIST_FILE = "Audioplayer_1598452094_500afccce9_playlist.json";

	// What the screen shows; written by the nested result classes too
	String streamError;
	String trackTitle;
	String reciterName;
	String album;
	String sourceUrl;
	String extra;
	String fileName;
	/** The details of the track have been fetched. */
	boolean ready;

	/**
	 * Set only by the receiver, from the manager's current playlist.
	 */
	private Playlist playlist;
	/**
	 * Held so cancelFetch can cancel the running task; the result classes set it back to null.
	 */
	private TrackInfoTask infoTask;
	/**
	 * Created on the main thread, so posted results run there after showTrack has returned,
	 * including its refreshDisplay.
	 */
	private final Handler handler = new Handler();

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// No saved list yet: it is built from the resources instead.
			if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				expandPlaylist();
			} else if (BROADCAST_ERROR.equals(action)) {
				// An error replaces the title only while no list is held; a screen that already
				// shows a track keeps it.
				if (playlist == null) {
					((TextView) findViewById(R.id.audioplayer_title)).setText(R.string.error_no_playlist);
				}
			} else {
				// Loaded or expanded
				playlist = Audioplayer_1598452094_500afccce9_PlaylistManager.getCurrentPlaylist();
				showTrack();
			}
		}
	};

	@Override
	protected void setContentView() {
		setContentView(R.layout.audioplayer_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio Player";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1598452094_500afccce9_activity_title);
	}

	@Override
	protected boolean isParentReachable() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The string array of parent screen class names is handed to the base activity.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audioplayer_1598452094_500afccce9_activity_title);
		// Restored fields, ready included, let showTrack skip a second fetch after recreation.
		if (savedInstanceState != null) {
			trackTitle = savedInstanceState.getString("TrackTitle");
			reciterName = savedInstanceState.getString("ReciterName");
			album = savedInstanceState.getString("Album");
			sourceUrl = savedInstanceState.getString("SourceUrl");
			extra = savedInstanceState.getString("Extra");
			fileName = savedInstanceState.getString("FileName");
			streamError = savedInstanceState.getString("StreamError");
			ready = savedInstanceState.getBoolean("Ready");
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(BROADCAST_PLAYLIST_LOADED);
		filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
		filter.addAction(BROADCAST_ERROR);
		// Matches only broadcasts that carry the default category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		// The receiver is registered first, so the manager's reply cannot arrive before anyone
		// listens for it.
		startService(Audioplayer_1598452094_500afccce9_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putString("TrackTitle", trackTitle);
		state.putString("ReciterName", reciterName);
		state.putString("Album", album);
		state.putString("SourceUrl", sourceUrl);
		state.putString("Extra", extra);
		state.putString("FileName", fileName);
		state.putString("StreamError", streamError);
		state.putBoolean("Ready", ready);
	}

	@Override
	protected void onDestroy() {
		// Unregistering and cancelling stop any later result from writing to a destroyed screen.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		cancelFetch();
		super.onDestroy();
	}

	private void cancelFetch() {
		if (infoTask != null) {
			// true lets the running task be interrupted.
			infoTask.cancel(true);
			infoTask = null;
		}
	}

	/**
	 * The saved list is missing: an empty list with this screen's name is handed to the manager,
	 * which fills it from the resources and saves it.
	 */
	private void expandPlaylist() {
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Audioplayer_1598452094_500afccce9/playlist_0";
		builder.title = getString(R.string.Audioplayer_1598452094_500afccce9_activity_title);
		// The owner class name makes AudioService's notification open this screen.
		builder.ownerClassName = getClass().getName();
		// The manager is given this empty list before the expand starts, so the expand fills this
		// instance.
		Audioplayer_1598452094_500afccce9_PlaylistManager.setCurrentPlaylist(builder.build());
		Intent i = new Intent(Audioplayer_1598452094_500afccce9_PlaylistManager.getActionPrefix() + "action.EXPAND",
				null, this, Audioplayer_1598452094_500afccce9_PlaylistManager.class);
		i.putExtra(EXTRA_FILES_RES_ID, R.array.Audioplayer_1598452094_500afccce9_track_files);
		i.putExtra(EXTRA_TITLES_RES_ID, R.array.Audioplayer_1598452094_500afccce9_track_titles);
		i.putExtra(EXTRA_DESCRIPTIONS_RES_ID,
				R.array.Audioplayer_1598452094_500afccce9_track_descriptions);
		i.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audioplayer_1598452094_500afccce9_track_types);
		i.putExtra(EXTRA_FILENAME, PLAYLIST_FILE);
		// Saving makes the next launch load the file instead of expanding again.
		i.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(i);
	}

	/** Shows the list's current track (else its first) and, until they are in, fetches its details. */
	private void showTrack() {
		int index = playlist.getCurrentIndex();
		// A current index of -1 (nothing selected) shows the first track.
		AudioItem item = playlist.getItem(index < 0 ? 0 : index);
		if (item == null) {
			((TextView) findViewById(R.id.audioplayer_title)).setText(R.string.no_track);
			return;
		}
		// Once ready, the restored details stay on screen and no new fetch starts.
		if (!ready) {
			trackTitle = item.title;
			reciterName = item.artist;
			album = item.album;
			sourceUrl = item.uri;
			extra = item.description;
			fileName = item.fileName;
			fetchTrackInfo(item);
		}
		// The item's own fields are shown at once, while the fetch still runs.
		refreshDisplay(this);
	}

	private void fetchTrackInfo(AudioItem item) {
		// Every result path closes this dialog with removeDialog(3), so the next showDialog(3)
		// builds a new one.
		showDialog(3);
		// A live stream is checked before the asset and remote cases, so its server status is
		// fetched whatever its uri is.
		if (item.type.isLiveStream()) {
			StreamStatusTask task = new StreamStatusTask(new StreamStatusListener(this, item));
			infoTask = task;
			task.execute(item.uri);
		} else if (item.isAsset()) {
			String folder = playlist.folder;
			try {
				AssetFileDescriptor afd = getAssets().openFd(
						(folder != null && !"".equals(folder)) ? folder + "/" + item.uri : item.uri);
				AssetTrackInfoTask task = new AssetTrackInfoTask(new TrackDetailsCallback(this, item));
				infoTask = task;
				task.execute(afd);
			} catch (IOException e) {
				e.printStackTrace();
				// Opening the asset failed, so the posted runnable closes the progress dialog and
				// shows a toast.
				handler.post(new TrackInfoUnavailable(this));
			}
		} else if (item.isRemote()) {
			RemoteTrackInfoTask task = new RemoteTrackInfoTask(new TrackDetailsCallback(this, item));
			infoTask = task;
			task.execute(item.uri);
		} else {
			// Nothing to read details from
			handler.post(new ItemOnlyDetails(this, item));
		}
	}

	/** A live stream's server status; empty metadata (no status) falls back to the item alone. */
	static void applyTrackMetadata(Audioplayer_1598452094_500afccce9 owner, AudioItem item,
			TrackMetadata meta) {
		// Only the shared empty instance counts as no status; a result without it is used as the
		// server's status.
		if (meta == TrackMetadata.empty()) {
			new ItemOnlyDetails(owner, item).run();
			return;
		}
		owner.removeDialog(3);
		clearInfoTask(owner);
		String separator = System.getProperty("line.separator");
		// Example: item title "Radio" and song "News" give "Radio" and "News" on two lines; an
		// empty song title leaves "Radio" alone.
		owner.trackTitle = (meta.getSongTitle().length() > 0) ?
				item.title + separator + meta.getSongTitle() : item.title;
		owner.reciterName = "";
		owner.album = "";
		owner.sourceUrl = item.uri;
		// The extra text stacks status, current and unique listeners, peak, maximum and bitrate,
		// one per line.
		owner.extra = owner.getString((meta.serverStatus != 0) ?
				R.string.metadata_status_online : R.string.metadata_status_offline) + separator
				+ owner.getString(R.string.metadata_current_listeners, meta.currentListeners,
						meta.uniqueListeners) + separator
				+ owner.getString(R.string.metadata_peak_listeners, meta.peakListeners) + separator
				+ owner.getString(R.string.metadata_max_listeners, meta.maxListeners) + separator
				+ owner.getString(R.string.metadata_bitrate, meta.bitrate);
		owner.fileName = item.fileName;
		refreshDisplay(owner);
		owner.ready = true;
		// Dialog 2's message is read from the views, so the refresh must come first.
		owner.showDialog(2);
	}

	/** The fetch is over. */
	static void clearInfoTask(Audioplayer_1598452094_500afccce9 owner) {
		owner.infoTask = null;
	}

	static void refreshDisplay(Audioplayer_1598452094_500afccce9 owner) {
		// A format of 0 shows the value as it is; the others go through their string resources.
		owner.show(R.id.audioplayer_title, 0, owner.trackTitle);
		owner.show(R.id.audioplayer_reciter, R.string.audioplayer_reciter, owner.reciterName);
		owner.show(R.id.audioplayer_album, R.string.audioplayer_album, owner.album);
		owner.show(R.id.audioplayer_source, R.string.audioplayer_source, owner.sourceUrl);
		owner.show(R.id.audioplayer_file_name, R.string.audioplayer_file_name, owner.fileName);
		owner.show(R.id.audioplayer_extra, 0, owner.extra);
		owner.show(R.id.audioplayer_error, R.string.error_message, owner.streamError);
	}

	/** Stops the app's player, before the details dialog opens. */
	static void stopPlayback(Audioplayer_1598452094_500afccce9 owner) {
		// The action must match AudioService's private PLAY/STOP constant text, since it is
		// written out here.
		owner.startService(new Intent("net.SolsaDex.quranmp3.audio.action.STOP", null, owner,
				AudioService.class));
	}

	/** Sets a view's text (through a format, unless 0); an empty value hides the view. */
	private void show(int viewId, int formatRes, String value) {
		TextView view = (TextView) findViewById(viewId);
		// Example: a null or empty album hides the album row rather than showing an empty label.
		boolean empty = value == null || value.length() == 0;
		view.setText(empty ? "" : (formatRes != 0) ? getString(formatRes, value) : value);
		view.setVisibility(empty ? View.GONE : View.VISIBLE);
	}

	/** The text of the details dialog: what the screen shows. */
	private String getDetailsText() {
		StringBuilder sb = new StringBuilder();
		int[] ids = {R.id.audioplayer_title, R.id.audioplayer_reciter, R.id.audioplayer_album,
				R.id.audioplayer_source, R.id.audioplayer_file_name, R.id.audioplayer_extra,
				R.id.audioplayer_error};
		for (int id : ids) {
			CharSequence text = ((TextView) findViewById(id)).getText();
			// Hidden rows hold empty text and are skipped; the kept texts are separated by a blank
			// line.
			if (text.length() > 0) {
				sb.append(sb.length() > 0 ? "\n\n" : "").append(text);
			}
		}
		return sb.toString();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are built once and reused, so onPrepareDialog refreshes dialog 2's
		// message each time it shows.
		if (id == 3) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the fetch, so no result opens dialog 2
					// afterwards.
					cancelFetch();
				}
			});
			return progress;
		} else if (id == 2) {
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setMessage(getDetailsText())
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			((AlertDialog) dialog).setMessage(getDetailsText());
		}
	}

	/** Receives the metadata lookup result for a track, and remembers the message of certain errors. */
	static final class StreamStatusListener implements StreamStatusTask.Listener {
		final Audioplayer_1598452094_500afccce9 owner;
		final AudioItem item;

		StreamStatusListener(final Audioplayer_1598452094_500afccce9 owner,
				final AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(final TrackMetadata meta) {
			// All stream results, the empty one included, go through applyTrackMetadata.
			applyTrackMetadata(owner, item, meta);
		}

		@Override
		public final void onError(final String message, final int position) {
			// Only positions -3 and -1 keep their message in streamError; other errors are dropped.
			if (position == -3 || position == -1) {
				// The message appears in the error row only at the next refreshDisplay; this
				// method does not refresh the views itself.
				owner.streamError = message;
			}
		}
	}

	/** Fills in the track details from the fetched info and shows dialog 2. */
	static final class TrackDetailsCallback implements TrackInfoTask.Callback {
		final Audioplayer_1598452094_500afccce9 owner;
		final AudioItem item;

		TrackDetailsCallback(final Audioplayer_1598452094_500afccce9 owner,
				final AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(final TrackMetadata track) {
			owner.removeDialog(3);
			clearInfoTask(owner);
			// The title always comes from the item, not from the fetched metadata.
			owner.trackTitle = item.title;
			// A null track blanks these fields, so details of an earlier track are not shown with this
			// title.
			if (track != null) {
				owner.reciterName = track.reciterName;
				owner.album = track.album;
				owner.sourceUrl = track.sourceUrl;
			} else {
				owner.reciterName = "";
				owner.album = "";
				owner.sourceUrl = "";
			}
			// Extra is always cleared, so a description from the item is not shown once details
			// arrive.
			owner.extra = "";
			owner.fileName = item.fileName;
			refreshDisplay(owner);
			// ready is set only after the display is refreshed, and playback is stopped before dialog
			// 2 opens.
			owner.ready = true;
			stopPlayback(owner);
			owner.showDialog(2);
		}
	}

	/** Shows the track with only the title and file name of the item. */
	static final class ItemOnlyDetails implements Runnable {
		final Audioplayer_1598452094_500afccce9 owner;
		final AudioItem item;

		ItemOnlyDetails(final Audioplayer_1598452094_500afccce9 owner,
				final AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void run() {
			// Like the other result paths, it closes the progress dialog and clears the task
			// before touching the fields.
			owner.removeDialog(3);
			clearInfoTask(owner);
			// Ends in the same state as the track info callback with a null track, but here playback
			// is stopped before the fields change.
			stopPlayback(owner);
			owner.trackTitle = item.title;
			owner.reciterName = "";
			owner.album = "";
			owner.sourceUrl = "";
			owner.extra = "";
			owner.fileName = item.fileName;
			// The views are refreshed before ready is set and dialog 2 opens, so the dialog reads
			// the new text.
			refreshDisplay(owner);
			owner.ready = true;
			owner.showDialog(2);
		}
	}

	/** Closes the progress dialog and tells the user the track info could not be fetched. */
	static final class TrackInfoUnavailable implements Runnable {
		final Audioplayer_1598452094_500afccce9 owner;

		TrackInfoUnavailable(final Audioplayer_1598452094_500afccce9 owner) {
			this.owner = owner;
		}

		@Override
		public final void run() {
			// Only dialog 3 is closed; the track fields and the ready flag keep their values.
			owner.removeDialog(3);
			// A long toast tells the user the details could not be fetched.
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
