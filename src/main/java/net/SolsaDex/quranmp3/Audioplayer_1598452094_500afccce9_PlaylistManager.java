/*
 * Loads, expands and saves playlists on a background worker thread, one request at a time, and
 * reports each outcome through local broadcasts. Each step writes a PlaylistStatus both to a field
 * and to private shared preferences, so static helpers such as getStatus and isLoadingOrExpanding
 * can query progress from other components. The last loaded or expanded playlist is held in a
 * static field that survives between requests; expand and save both act on it, so a load or
 * setCurrentPlaylist must come first. Cancel requests are handled in onStartCommand on the main
 * thread, which marks the running loader and expander as cancelled; the worker thread then checks
 * them after each step.
 */
package net.SolsaDex.quranmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1598452094_500afccce9_PlaylistManager extends IntentService {
	/**
	 * Prefix for action and broadcast names; the extras below use the shorter PREFIX instead.
	 */
	private static final String ACTION_PREFIX = "net.SolsaDex.quranmp3.Audioplayer_1598452094_500afccce9.PlaylistManager.";
	private static final String PREFIX = "net.SolsaDex.quranmp3.PlaylistManager.";
	public static final String EXTRA_STATUS = PREFIX + "extra.STATUS";
	
	// Key under which the status is kept in the shared preferences
	private static final String STATUS_KEY = "STATUS";
	
	@SuppressWarnings("HardCodedStringLiteral")
	// Actions
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	// Action Broadcasts
	public static final String BROADCAST_ERROR =
		ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	@SuppressWarnings("HardCodedStringLiteral")
	// Extras
	public static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PREFIX +
			"extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = PREFIX +
			"extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = PREFIX +
			"extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PREFIX +
			"extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PREFIX +
			"extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PREFIX +
			"extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = PREFIX +
			"extra.MAX_AGE_MILLISECS";
	
	/**
	 * Used only when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS =
			// Number of milliseconds in a day.
			1000 * 60 * 60 * 24;
	
	private static final String STATUS_PREFS =
			"net.SolsaDex.quranmp3.Audioplayer_1598452094_500afccce9.PlaylistManager";
	/**
	 * Static so the playlist outlives this service instance, which stops once its queue is empty.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread.
	 */
	private volatile boolean cancelled;
	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder;
	private volatile PlaylistStatus status =
			PlaylistStatus.UNKNOWN;
	
	public Audioplayer_1598452094_500afccce9_PlaylistManager() {
		super("Audioplayer_1598452094_500afccce9_PlaylistManager"); //$NON-NLS-1$
	}
	
	/**
	 * A max age of 0 makes loadPlaylist skip its staleness check, so a saved file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1598452094_500afccce9_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Returns null when the load is cancelled, fails, is stale, is not found or hits an IO error.
	 * For example, with a max age of 86,400,000 ms and a file stamped 25 hours ago, age is
	 * 90,000,000, which exceeds the limit, so the result is STALE and null. A timestamp in the
	 * future gives a negative age and is also treated as stale.
	 */
	private Playlist loadPlaylist(String filename,
			long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		try {
			// Taken before loading, so age is measured from when the request started.
			long now = System.currentTimeMillis();
			loader.load(this,
					filename);
			if (loader.isCancelled()
					|| loader.hasFailed()) {
				return playlist;
			} else {
				long age = now - loader.timestamp;
				if (maxAgeMillisecs > 0
						&& (age < 0
								|| age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told only about fresh loads, not about stale or failed ones.
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status, so it reflects the latest setStatus call of any instance;
	 * UNKNOWN when nothing was stored yet. valueOf needs the stored string to be a constant name,
	 * which setStatus writes via name().
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS,
				Context.MODE_PRIVATE);
		if (prefs != null
				&& prefs.contains(STATUS_KEY)) {
			result = PlaylistStatus.valueOf(
					prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	private void sendPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Carries the current status so receivers can tell which step failed; filename and playlist id
	 * are added only when known.
	 */
	private void sendError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made right after sees the new value.
	 */
	private void saveStatus(String statusField, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFS,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(statusField, status.name());
				edit.commit();
			}
		}
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename ends as ERROR_SAVING with an error broadcast;
	 * success ends as SAVED with a saved broadcast.
	 */
	private void savePlaylist(Playlist playlist,
			String filename) {
		if (playlist == null || filename == null || "".equals(filename)) { //$NON-NLS-1$
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this,
					filename);
			setStatus(PlaylistStatus.SAVED);
			sendPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
			return;
		}
	}
	
	/**
	 * Keeps the field, used for broadcasts, and the preferences, used by the static queries, in
	 * step.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS_KEY, newStatus);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A loader that is saving is left alone; only a pending or running load, or an expander, is
	 * marked cancelled here.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isPending()
						|| loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (builder != null
				&& (builder.isPending()
						|| builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Set before the filename is checked, so isLoadingOrExpanding reports true for the
			// whole request.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long MAX_AGE_MILLISECS = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename)) { //$NON-NLS-1$
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename,
					MAX_AGE_MILLISECS);
			// Cancellation wins over the result: a playlist that finished loading just before the
			// cancel is discarded and not published.
			if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (builder != null && builder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist changes only on success; a failed load keeps the
					// previous one.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				return;
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status names the reason, such as STALE or NOT_FOUND.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// Expanding builds a new playlist from the current one, so without a current playlist
			// it fails at once.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			Playlist currentList = currentPlaylist;
			String playlistId = null;
			if (currentList != null) {
				playlistId = currentList.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null,
						null);
				return;
			}
			// The four resource ids default to 0, so callers must supply all of them for
			// getStringArray to find the arrays.
			final int FILES_RES_ID = intent.getIntExtra(EXTRA_FILES_RES_ID,
					0);
			final int TITLES_RES_ID = intent.getIntExtra(EXTRA_TITLES_RES_ID,
					0);
			final int DESCRIPTIONS_RES_ID = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int TRACK_TYPES_RES_ID = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving after expanding needs both the flag and a filename that is not empty.
			final boolean SAVE_AFTER_EXPANDING = !"".equals( //$NON-NLS-1$
							filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendError(null,
						currentList.id);
				return;
			} else if (currentList != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The expander copies id, title and metadata from the current playlist, so the
					// result keeps its identity while its tracks come from the four parallel
					// resource arrays.
					builder = new Playlist.PlaylistExpander(currentList.id,
							currentList.title);
					if (builder != null) {
						final String[] FILES = resources.getStringArray(
								FILES_RES_ID);
						final String[] TITLES = resources.getStringArray(
								TITLES_RES_ID);
						final String[] DESCRIPTIONS = resources
								.getStringArray(DESCRIPTIONS_RES_ID);
						final String[] TRACK_TYPES = resources
								.getStringArray(TRACK_TYPES_RES_ID);
						builder.description = currentList.description;
						builder.category = currentList.category;
						builder.author = currentList.author;
						builder.artwork = currentList.artwork;
						playlist = builder
								.addTracks(FILES, TITLES,
										DESCRIPTIONS, TRACK_TYPES)
								.build();
					}
				}
			}
			// Checked after building, since a cancel can arrive while tracks are being added.
			if (builder != null && builder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendError(null,
						playlistId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the optional save, so the saved playlist and the shared one
					// are the same.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				if (SAVE_AFTER_EXPANDING) {
					savePlaylist(playlist,
							filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, playlistId);
			}
			return;
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whichever playlist is current at the time this request is handled.
			setStatus(PlaylistStatus.SAVING);
			final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, FILENAME);
		} else if (ACTION_CANCEL.equals(action)) {
			// Nothing to do here.
		}
	}
	
	/**
	 * Runs on the main thread as soon as the intent is delivered, so a cancel takes effect without
	 * waiting behind the running request. The flag is never reset, so loads and expands still
	 * queued in this instance also end as cancelled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state =
						Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
