package net.SolsaDex.quranmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists. Expanding adds to the current
 * playlist items built from resource string arrays.
 */
public class Audio518538_PlaylistManager extends IntentService {

    private static final String STATUS_KEY = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives this service instance and stays readable through
     * getCurrentPlaylist while the process lives.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio518538_PlaylistManager() {
        super("Audio518538_PlaylistManager");
    }

    /**
     * Tells whether currently expanding a playlist.
     *
     * @param contextWrapper The {@link android.content.ContextWrapper} instance to be
     *                       used to read <code>PlaylistManager</code>'s status.
     * @return true if currently expanding a playlist; false otherwise.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Tells whether loading or expanding a playlist.
     *
     * @param contextWrapper The {@link android.content.ContextWrapper} instance to be
     *                       used to read <code>PlaylistManager</code>'s status.
     * @return true if currently loading or expanding a playlist; false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus plsMgrStatus = readStatus(contextWrapper);
        return plsMgrStatus == PlaylistStatus.LOADING ||
                plsMgrStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Tells whether saving or expanding a playlist.
     *
     * @param contextWrapper The {@link android.content.ContextWrapper} instance to be
     *                       used to read <code>PlaylistManager</code>'s status.
     * @return true if currently saving or expanding a playlist; false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus plsMgrStatus = readStatus(contextWrapper);
        return plsMgrStatus == PlaylistStatus.SAVING ||
                plsMgrStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets the current playlist, expanded if the intent for playlist
     * expansion was handled.
     *
     * @return The current or recently saved playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets (for future retrieval) the current or recently saved playlist.
     *
     * @param playlist An instance of {@link Playlist}
     *                 or null to unset the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio518538_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Gets this PlaylistManager's status from the shared preferences.
     *
     * @param contextWrapper The {@link android.content.ContextWrapper} instance to be
     *                       used to read <code>PlaylistManager</code>'s status.
     * @return The newly-read status of this PlaylistManager.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus plsMgrStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(
                        "net.SolsaDex.quranmp3.Audio518538.PlaylistManager", Context.MODE_PRIVATE);
        // The status is kept in the same preferences file that putStatus writes, so static callers
        // can read it with only a ContextWrapper. A missing key gives UNKNOWN.
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            String statusName = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            plsMgrStatus = PlaylistStatus.valueOf(statusName);
        }
        return plsMgrStatus;
    }

    /**
     * Gets the prefix for actions sent to this PlaylistManager.
     *
     * @return The prefix for actions sent to {@code Audio518538_PlaylistManager}.
     */
    public static String getActionPrefix() {
        // onHandleIntent compares the full action strings as literals, so this prefix must stay
        // equal to their leading part.
        return "net.SolsaDex.quranmp3.Audio518538.PlaylistManager.";
    }

    /**
     * Sends a broadcast informing listeners that the playlist was saved.
     *
     * @param fileName The {@code fileName} of the playlist that was saved.
     */
    private void broadcastPlaylistSaved(String fileName) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                Audio518538_PlaylistManager.getActionPrefix() + "broadcast." +
                        "PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.SolsaDex.quranmp3.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends a broadcast informing listeners that there was a playlist-related error.
     *
     * @param fileName   The {@code fileName} of the playlist, if available.
     * @param playlistID The {@code id} of playlist, if available.
     */
    private void broadcastError(String fileName, String playlistID) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                Audio518538_PlaylistManager.getActionPrefix() +
                        "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The STATUS extra reports whatever status was set last, so callers must call setStatus
        // before broadcastError.
        broadcastIntent.putExtra(
                "net.SolsaDex.quranmp3.PlaylistManager.extra.STATUS",
                this.status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(
                    "net.SolsaDex.quranmp3.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(
                    "net.SolsaDex.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns null when the load is stale, not found, failed or cancelled. In the first three
     * cases the reason is recorded in the status.
     */
    private Playlist loadPlaylist(final String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus newStatus = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long millisBefore = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age is measured from the moment before loading started. A negative age means
                    // the stored timestamp is later than that moment, and the next check treats it
                    // as stale too. For example, with a maximum of 86400000 ms (one day) and a
                    // timestamp 90000000 ms old, the playlist is rejected as STALE.
                    final long age = millisBefore - loader.timestamp;
                    // A positive maximum age rejects playlists that are too old.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        newStatus = PlaylistStatus.STALE;
                    } else {
                        // FRESH is set and AudioService is notified before onHandleIntent
                        // broadcasts the loaded playlist.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (newStatus != null) {
                setStatus(newStatus);
            }
        }
        return playlist;
    }

    /**
     * Sets this PlaylistManager's status. The new status is written to shared preferences.
     *
     * @param newStatus <code>PlaylistManager</code>'s new status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set as well, because broadcastError and the not-loaded broadcast read
        // this.status rather than the preferences.
        this.status = newStatus;
        putStatus(STATUS_KEY, newStatus);
    }

    /**
     * Saves the new status of this PlaylistManager in the shared preferences.
     *
     * @param key       The key associated with the setting to be saved.
     * @param newStatus <code>PlaylistManager</code>'s new status.
     */
    private void putStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(
                "net.SolsaDex.quranmp3.Audio518538.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously, so readStatus sees the new status before any
                // broadcast that follows setStatus.
                editor.commit();
            }
        }
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty file name skips straight to ERROR_SAVING and an error
        // broadcast without a playlist id.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                    // Returning here keeps a successful save from falling through to the error
                    // path.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Provides an Intent for loading a playlist with the given fileName.
     *
     * @param context  The Context to be used to create the loadIntent.
     * @param fileName The name of the playlist's file.
     * @return The loadIntent that starts this service to load the playlist.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // A load intent names this class explicitly, so it always starts this service.
        final Intent loadIntent = new Intent(
                Audio518538_PlaylistManager.getActionPrefix() +
                        "action.LOAD", null, context,
                Audio518538_PlaylistManager.class);
        loadIntent.putExtra("net.SolsaDex.quranmp3.PlaylistManager.extra.FILENAME", fileName);
        // A maximum age of 0 turns off the staleness check in loadPlaylist.
        loadIntent.putExtra("net.SolsaDex.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is also used for saving, so a save is never cancelled here. Only a pending or
        // running load is marked CANCELLED.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.SolsaDex.quranmp3.Audio518538.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(
                        "net.SolsaDex.quranmp3.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is absent. createLoadIntent
                // always puts 0, so loads started through it skip the age check.
                long maxAgeMillis = intent.getLongExtra(
                        "net.SolsaDex.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS
                );
                // A null or empty file name is reported as ERROR_LOADING without attempting a
                // load.
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked after the load returns and overrides whatever status
                    // loadPlaylist set.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (playlist == null) {
                            //loadPlaylist has set the reason in the status.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    Audio518538_PlaylistManager.getActionPrefix() +
                                            "broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(
                                    "net.SolsaDex.quranmp3.PlaylistManager.extra.STATUS",
                                    this.status.name());
                            broadcastIntent.putExtra(
                                    "net.SolsaDex.quranmp3.PlaylistManager.extra.FILENAME", fileName);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastPlaylistLoaded(fileName, playlist);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ("net.SolsaDex.quranmp3.Audio518538.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist originalPlaylist =
                        Audio518538_PlaylistManager.currentPlaylist;
                if (originalPlaylist != null) {
                    // The id is captured before currentPlaylist is replaced further down. Error
                    // broadcasts therefore carry the original playlist's id, never the expanded
                    // one's.
                    final String originalPlaylistId = originalPlaylist.id;
                    playlist = null;
                    // Each of the four IDs must name a string-array resource. The default 0 makes
                    // getStringArray throw Resources.NotFoundException.
                    final int filesResID =
                            intent.getIntExtra(
                                    "net.SolsaDex.quranmp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResID =
                            intent.getIntExtra(
                                    "net.SolsaDex.quranmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResID =
                            intent.getIntExtra(
                                    "net.SolsaDex.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResID =
                            intent.getIntExtra(
                                    "net.SolsaDex.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String outputFileName =
                            intent.getStringExtra("net.SolsaDex.quranmp3.PlaylistManager.extra.FILENAME");
                    // An empty output file name turns saving off. A null name does not, but
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (!("".equals(outputFileName))) &&
                                    intent.getBooleanExtra(
                                            "net.SolsaDex.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                            false);

                    // A cancel that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        playlist = null;
                        return;
                    } else if (originalPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    originalPlaylist.id,
                                    originalPlaylist.title);
                            if (expander != null) {
                                final String filesArray[] =
                                        resources.getStringArray(filesResID);
                                final String titlesArray[] =
                                        resources.getStringArray(titlesResID);
                                final String descriptionsArray[] =
                                        resources.getStringArray(descriptionsResID);
                                final String trackTypesArray[] =
                                        resources.getStringArray(trackTypesResID);
                                // The expanded playlist keeps the original's metadata. Its id and
                                // title come through the expander's constructor.
                                expander.creator = originalPlaylist.creator;
                                expander.info = originalPlaylist.info;
                                expander.annotation = originalPlaylist.annotation;
                                expander.image = originalPlaylist.image;
                                playlist = expander.addTracks(filesArray, titlesArray,
                                        descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    Audio518538_PlaylistManager.getActionPrefix() +
                                            "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist get the expanded playlist.
                            Audio518538_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(
                                    "net.SolsaDex.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, outputFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("net.SolsaDex.quranmp3.Audio518538.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whichever playlist is current. If none is set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String outputFileName =
                        intent.getStringExtra("net.SolsaDex.quranmp3.PlaylistManager.extra.FILENAME");
                savePlaylist(Audio518538_PlaylistManager.currentPlaylist,
                        outputFileName);
            } else if ("net.SolsaDex.quranmp3.Audio518538.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, while onHandleIntent runs queued intents one at
        // a time on the worker thread. A CANCEL handled there would only be seen after the current
        // load or expansion had finished, so it takes effect here instead. That is why the fields
        // it touches are volatile.
        if (intent != null && "net.SolsaDex.quranmp3.Audio518538.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            // The flag is set before the loader and expander are cancelled, so onHandleIntent
            // reports a cancellation even if neither object exists yet.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued by the superclass. onHandleIntent then reaches the
        // CANCEL branch and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }



    /**
     * Sends a broadcast informing listeners that the playlist was loaded.
     *
     * @param fileName The {@code fileName} attribute of the playlist that was loaded.
     * @param playlist The playlist that was loaded.
     */
    private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
        if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(
                    Audio518538_PlaylistManager.getActionPrefix() +
                            "broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with expansion, currentPlaylist is set before the broadcast is handed over.
            Audio518538_PlaylistManager.currentPlaylist = playlist;
            broadcastIntent.putExtra(
                    "net.SolsaDex.quranmp3.PlaylistManager.extra.FILENAME", fileName);
            broadcastIntent.putExtra(
                    "net.SolsaDex.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }
}
