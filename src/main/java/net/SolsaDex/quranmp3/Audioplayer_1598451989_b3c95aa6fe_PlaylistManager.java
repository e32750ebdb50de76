/*
 * Loads, saves and expands playlists on an IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. Each step records a status through
 * setStatus, which also persists it to shared preferences, so other components can poll it with
 * readStatus and the is... helpers without an instance. The working playlist lives in a static
 * field: loading and expanding replace it, and saving writes it out. CANCEL is acted on in
 * onStartCommand on the main thread, so it can interrupt the loader or expander that the worker is
 * running. AudioService is told of each fresh load and each expansion.
 */
package net.SolsaDex.quranmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1598451989_b3c95aa6fe_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts share this long prefix, while extras use the shorter EXTRA_PREFIX.
	 */
	private static final String ACTION_PREFIX = "net.SolsaDex.quranmp3."
			+ "Audioplayer_1598451989_b3c95aa6fe" + ".PlaylistManager.";
	private static final String EXTRA_PREFIX = "net.SolsaDex.quranmp3." + "PlaylistManager.";

	public static String getActionPrefix() { return ACTION_PREFIX; }

	public static final String  ACTION_CANCEL = 	ACTION_PREFIX + "action.CANCEL",
								ACTION_EXPAND =		ACTION_PREFIX + "action.EXPAND",
								ACTION_LOAD = 		ACTION_PREFIX + "action.LOAD",
								ACTION_SAVE = 		ACTION_PREFIX + "action.SAVE";
								
	public static final String  EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
								EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
								EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
								EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
								EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
								EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
								EXTRA_STATUS = EXTRA_PREFIX + "STATUS",
								EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
								EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
				
	public static final String  BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	public static final String 
			BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR",
			BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
			BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED",
			BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
			BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	/**
	 * 86,400,000 ms, the default maximum age used when a LOAD intent carries no age extra.
	 */
	private static final long MILLISECONDS_PER_DAY = 24L * 60 * 60 * 1000;

	private static final String PREFS_NAME = "net.SolsaDex.quranmp3.Audioplayer_1598451989_b3c95aa6fe.PlaylistManager";

	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist in the same process.
	 */
	private static Playlist currentPlaylist;

	// Constructors

	public Audioplayer_1598451989_b3c95aa6fe_PlaylistManager() {
		super("Audioplayer_1598451989_b3c95aa6fe_PlaylistManager");
	}

	//Static Factory methods

	static Intent newLoadIntent(Context context, String namedStorageFilename) {
		// A max age of 0 makes loadPlaylist skip the age check, so any stored copy is accepted.
		return new Intent(ACTION_LOAD, null, context, Audioplayer_1598451989_b3c95aa6fe_PlaylistManager.class)
				.putExtra(EXTRA_FILENAME, namedStorageFilename)
				.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	}

	// Instance variables

	private volatile Playlist.PlaylistLoader playlistStore;

	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while the worker
	 * thread replaces them.
	 */
	private volatile Playlist.PlaylistExpander playlistBuilder;

	/**
	 * In-memory copy of the persisted status; broadcastError and the NOT_LOADED broadcast send its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and read by the LOAD and EXPAND branches.
	 */
	private volatile boolean  cancelled;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	// Helpers

	private Playlist loadPlaylist(String namedStorageFilename, long maxAgeMilliseconds) {
		// Returns a playlist only when the loader neither fails nor is cancelled and the stored
		// copy is young enough; every other case returns null with the status set to say why.
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before the load so the time spent loading does not count toward the age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, namedStorageFilename);
				// The status stays LOADING here, as set by onHandleIntent.
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					// The handling is the same for cancelled or interrupted.
					// Leave the current playlist unchanged and in progress.
				} else {
					long lastModified = playlistStore.timestamp;
					long age = now - lastModified;
					// With a max age of 86,400,000 and a timestamp two hours old, the age is
					// 7,200,000, so the playlist is FRESH. A timestamp in the future gives a
					// negative age, which counts as STALE unless the max age is 0 or less.
					if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService hears of the playlist before onHandleIntent makes it
						// current and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
						
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because it is a subclass; swapping the order would
				// fold a missing file into ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. Enum valueOf throws
	 * IllegalArgumentException for a name that matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	private void broadcastPlaylistSaved(String namedStorageFilename) {
		Intent intent = new Intent()
	        .setAction(BROADCAST_PLAYLIST_SAVED)
	        .addCategory(Intent.CATEGORY_DEFAULT)
	        .putExtra(EXTRA_FILENAME, namedStorageFilename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries the current status so receivers can tell which step failed; the filename and id are
	 * added only when known.
	 */
	private void broadcastError(String namedStorageFilename, String playlistId) {
		Intent intent = new Intent()
	        .setAction(BROADCAST_ERROR)
	        .addCategory(Intent.CATEGORY_DEFAULT)
	        .putExtra(EXTRA_STATUS, status.name());
		if (namedStorageFilename != null) {
			intent.putExtra(EXTRA_FILENAME, namedStorageFilename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so once setStatus returns, a readStatus on another thread sees
	 * the new value.
	 */
	private void saveStatusPref(String key, PlaylistStatus newValue) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newValue.name());
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String namedStorageFilename) {
		if (playlist != null && namedStorageFilename != null && !"".equals(namedStorageFilename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, namedStorageFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(namedStorageFilename);
				// Returning here skips the shared error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(namedStorageFilename, null);
	}
	
	private void setStatus(PlaylistStatus newValue) {
		status = newValue;
		saveStatusPref("STATUS", status);
	}

	// Getters and Setters

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	/**
	 * Reads the persisted status, not the field, so it works from any context without this service
	 * running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	// Overrides
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set before the first intent reaches onHandleIntent, which relies on it for every
		// broadcast.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled, so a write in progress is left to finish; an
		// active expander is always cancelled.
		if (status != PlaylistStatus.SAVING
				&& playlistStore != null
				&& (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String namedStorageFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra defaults to one day, while newLoadIntent sends 0 for no limit.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_PER_DAY);
				if (namedStorageFilename != null && !"".equals(namedStorageFilename)) {
					Playlist playlist = loadPlaylist(namedStorageFilename, maxAge);
					// Checked after the load so a CANCEL that arrived meanwhile wins over any
					// result.
					if (cancelled
							|| playlistStore != null && playlistStore.isCancelled()
							|| playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(namedStorageFilename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent nextIntent = new Intent()
		                        .setAction(BROADCAST_PLAYLIST_LOADED)
		                        .addCategory(Intent.CATEGORY_DEFAULT);
							// Made current before the broadcast so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							nextIntent.putExtra(EXTRA_FILENAME, namedStorageFilename)
									  .putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(nextIntent);
						}
                    } else {
						// The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or still
						// LOADING when the loader reported failure.
						Intent nextIntent = new Intent()
	                        .setAction(BROADCAST_PLAYLIST_NOT_LOADED)
	                        .addCategory(Intent.CATEGORY_DEFAULT)
	                        .putExtra(EXTRA_STATUS, status.name())
							.putExtra(EXTRA_FILENAME, namedStorageFilename);
						broadcastManager.sendBroadcast(nextIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(namedStorageFilename, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; this earlier call covers the time spent
				// reading the intent.
				setStatus(PlaylistStatus.SAVING);
				String namedStorageFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, namedStorageFilename);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = currentPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					playlistId = playlist.id;
					
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String namedStorageFilename = intent.getStringExtra(EXTRA_FILENAME);
					
					// "".equals(null) is false, so a missing filename still passes this test when
					// the flag is set; savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(namedStorageFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A CANCEL received before this point stops the expansion before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources res = getResources();
							if (res != null) {
								playlistBuilder 
									= new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (playlistBuilder != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									// Tracks come from the resource arrays, while the id, title and
									// other metadata are copied from the current playlist.
									playlistBuilder.title = playlist.title;
									playlistBuilder.reciterName = playlist.reciterName;
									playlistBuilder.album = playlist.album;
									playlistBuilder.sourceUrl = playlist.sourceUrl;
									expandedPlaylist = playlistBuilder
											.addTracks(files, titles, descriptions, trackTypes)
						    				.build();
								}
							}
						}
					}
					// Checked before the result, so a cancel that reached the expander during
					// build reports CANCELLED_EXPANDING even if build returned a playlist.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							Intent nextIntent = new Intent()
		                        .setAction(BROADCAST_PLAYLIST_EXPANDED)
		                        .addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the current playlist before the broadcast, so a later SAVE
							// writes the expanded one.
							currentPlaylist = expandedPlaylist;
							nextIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(nextIntent);
						}
	                    // Runs after the EXPANDED broadcast, so the persisted status then moves on
	                    // to SAVED or ERROR_SAVING.
	                    if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, namedStorageFilename);
	                    }
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No current playlist to expand, so there is neither a filename nor an id to
					// report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here; cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread even while the worker is busy, which is what lets CANCEL reach a
		// job in progress. super still queues the intent, and onHandleIntent then ignores it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				// Stops the service once the running job is flagged to end.
				stopSelf();
			}
		}
        return super.onStartCommand(intent, flags, startId);
	}

	
}
