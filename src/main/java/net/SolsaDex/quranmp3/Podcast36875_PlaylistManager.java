/*
 * Runs playlist load, expand, save and cancel requests and reports each outcome through local
 * broadcasts. Every step records a PlaylistStatus in a volatile field and, through setStatus, in
 * private SharedPreferences, so the static getStatus helpers can read progress from any
 * ContextWrapper. A successful load or expand replaces the static currentPlaylist, and later
 * expand and save requests read it. An expand can chain into a save. Cancel requests are acted on
 * in onStartCommand, ahead of the queue, by flagging the running loader or expander so the handler
 * reports a cancelled status.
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

public class Podcast36875_PlaylistManager extends IntentService {

  /**
   * Public action strings that callers set on intents for this service. All of them, and the
   * broadcast actions below, start with getActionPrefix().
   */
  public static final String ACTION_CANCEL =
      "net.SolsaDex.quranmp3.Podcast36875.PlaylistManager.action.CANCEL";
  public static final String ACTION_EXPAND =
      "net.SolsaDex.quranmp3.Podcast36875.PlaylistManager.action.EXPAND";
  public static final String ACTION_LOAD =
      "net.SolsaDex.quranmp3.Podcast36875.PlaylistManager.action.LOAD";
  public static final String ACTION_SAVE =
      "net.SolsaDex.quranmp3.Podcast36875.PlaylistManager.action.SAVE";
  /**
   * Broadcast actions sent through LocalBroadcastManager with CATEGORY_DEFAULT. They are private,
   * so a receiver can match them only by the literal string or by the shared prefix.
   */
  private static final String BROADCAST_ERROR =
      "net.SolsaDex.quranmp3.Podcast36875.PlaylistManager.broadcast.ERROR";

  private static final String BROADCAST_PLAYLIST_EXPANDED =
      "net.SolsaDex.quranmp3.Podcast36875.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  private static final String BROADCAST_PLAYLIST_LOADED =
      "net.SolsaDex.quranmp3.Podcast36875.PlaylistManager.broadcast.PLAYLIST_LOADED";

  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      "net.SolsaDex.quranmp3.Podcast36875.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

  private static final String BROADCAST_PLAYLIST_SAVED =
      "net.SolsaDex.quranmp3.Podcast36875.PlaylistManager.broadcast.PLAYLIST_SAVED";

  /**
   * Extra keys use a prefix without the Podcast36875 segment, so unlike the actions they do not
   * start with getActionPrefix().
   */
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "net.SolsaDex.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  public static final String EXTRA_FILENAME =
      "net.SolsaDex.quranmp3.PlaylistManager.extra.FILENAME";

  public static final String EXTRA_FILES_RES_ID =
      "net.SolsaDex.quranmp3.PlaylistManager.extra.FILES_RES_ID";

  /**
   * When this extra is absent, onHandleIntent uses DEFAULT_MAX_AGE_MILLISECONDS. A value of zero
   * or less turns off the staleness check in loadPlaylist.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS =
      "net.SolsaDex.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";

  public static final String EXTRA_PLAYLIST_ID =
      "net.SolsaDex.quranmp3.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * Read only for ACTION_EXPAND, where true makes the expanded playlist be saved to
   * EXTRA_FILENAME.
   */
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "net.SolsaDex.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  public static final String EXTRA_STATUS =
      "net.SolsaDex.quranmp3.PlaylistManager.extra.STATUS";

  private static final String EXTRA_TITLES_RES_ID =
      "net.SolsaDex.quranmp3.PlaylistManager.extra.TITLES_RES_ID";

  private static final String EXTRA_TRACK_TYPES_RES_ID =
      "net.SolsaDex.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  /**
   * Name of the private preferences file that holds the last status under the key STATUS.
   */
  private static final String PREFERENCES_NAME =
      "net.SolsaDex.quranmp3.Podcast36875.PlaylistManager";

  private static final String STATUS = "STATUS";

  // One day
  private static final long DEFAULT_MAX_AGE_MILLISECONDS = 86400000L;

  /**
   * Static, so the playlist outlives this service instance, which IntentService stops once its
   * queue is empty. A successful load or expand writes it; expand and save read it.
   */
  private static Playlist currentPlaylist = null;

  /**
   * Written on the main thread in onStartCommand and read on the worker thread, hence volatile. It
   * is never reset, so load and expand requests handled later by this instance report
   * cancellation.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;
  /**
   * Replaced by each expand. Kept in a field so onStartCommand and onDestroy can cancel it from
   * another thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Replaced by each load and each save, so it always refers to the most recent file operation.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Podcast36875_PlaylistManager() {
    super(Podcast36875_PlaylistManager.class.getSimpleName());
  }


  /**
   * A max age of 0 skips the staleness check in loadPlaylist, so a file with any timestamp is
   * accepted.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Podcast36875_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  public static String getActionPrefix() {
    return "net.SolsaDex.quranmp3.Podcast36875.PlaylistManager.";
  }

  /**
   * Returns UNKNOWN until a status has been stored. Only saveStatus writes the value, as an enum
   * name, so valueOf maps it back to the constant.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences =
        contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    if ((preferences != null) && preferences.contains(STATUS)) {
      String statusString = preferences
          .getString(STATUS, PlaylistStatus.UNKNOWN.name());
      return PlaylistStatus.valueOf(statusString);
    }
    return playlistStatus;
  }

  static void setCurrentPlaylist(Playlist currentPlaylist) {
    Podcast36875_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * Status is never cleared, so after the service ends these helpers report the last step that was
   * stored.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return playlistStatus == PlaylistStatus.LOADING
        || playlistStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return playlistStatus == PlaylistStatus.SAVING
        || playlistStatus == PlaylistStatus.EXPANDING;
  }

  /**
   * Callers set status before calling this, so the STATUS extra names the specific failure, for
   * example CANCELLED_LOADING or ERROR_SAVING. A null filename or playlistId is left out of the
   * intent.
   */
  private void broadcastError(String filename, String playlistId) {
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

  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Returns the playlist only when the load completes and the file is fresh; otherwise it returns
   * null. Stale, missing and I/O-error files record STALE, NOT_FOUND and ERROR_LOADING. A loader
   * that was cancelled or failed without throwing leaves the status unchanged.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
    Playlist playlist = null;

    this.loader = new Playlist.PlaylistLoader();

    if (null != this.loader) {
      try {
        // The time is taken before the load, so the time spent reading the file does not count
        // toward the file's age.
        long currentTimeMillis = System.currentTimeMillis();
        this.loader.load(this, filename);
        if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
          // Example: with the one-day default of 86400000, a timestamp 30 hours old gives an age
          // of 108000000, which is STALE. A timestamp in the future gives a negative age and is
          // also treated as stale.
          long fileAgeMilliseconds = (currentTimeMillis - this.loader.timestamp);
          if (maxAgeMilliseconds > 0 && ((fileAgeMilliseconds < 0)
              || (fileAgeMilliseconds > maxAgeMilliseconds))) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = this.loader.getPlaylist(this);

            setStatus(PlaylistStatus.FRESH);
            // AudioService receives the playlist before onHandleIntent stores it and broadcasts
            // PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException e) {
        // This catch must come before the IOException catch, because FileNotFoundException is a
        // subclass of it; Java rejects the reverse order.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * A null playlist, or a null or empty filename, skips the write and goes straight to
   * ERROR_SAVING with an error broadcast. Success records SAVED and sends PLAYLIST_SAVED. The new
   * loader stays in the field, and onDestroy leaves it alone while the status is SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    IOException ex = null;
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (null == this.loader) {
        return;
      }
      try {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      } catch (IOException e) {
        ex = e;
      }
    }
    if (ex != null) {
      ex.printStackTrace();
    }
    // Reached after invalid input or a failed write. A successful save returns earlier.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit() writes synchronously on the calling worker thread, so the value is stored before the
   * next step runs.
   */
  private void saveStatus(String key, PlaylistStatus newStatus) {
    SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(key, newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * All status changes go through here so that the field read by broadcasts and the stored value
   * read by getStatus stay equal.
   */
  private void setStatus(PlaylistStatus newStatus) {
    this.status = newStatus;
    saveStatus(STATUS, newStatus);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // The broadcaster must exist before any intent is handled, because every broadcast helper uses
    // it.
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While a save is in progress the loader is not marked cancelled. The expander is cancelled in
    // either case.
    if (status != PlaylistStatus.SAVING) {
      if (null != this.loader && (this.loader.isRunning() || this.loader.isPending())) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }

    if (null != this.expander && (this.expander.isRunning() || this.expander.isPending())) {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is recorded before the filename is checked, so even a request without a filename
        // passes through LOADING before ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMilliseconds = intent
            .getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECONDS);
        if (null != filename && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
          // Cancellation is checked after loadPlaylist returns and takes priority over a loaded
          // playlist. Any of these leads to CANCELLED_LOADING: the cancelled flag, the loader's
          // state, or a cancelled expander left from an earlier expand in this instance.
          if (cancelled || (null != this.loader && this.loader.isCancelled())
              || (null != this.expander && this.expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (null != playlist) {
            if (null != playlist) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // The playlist is stored before the broadcast, so receivers that call
              // getCurrentPlaylist see the new playlist.
              currentPlaylist = playlist;

              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

              broadcaster.sendBroadcast(broadcastIntent);
            }
          } else {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // The STATUS extra carries STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING when
            // the loader failed without throwing.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

            broadcaster.sendBroadcast(broadcastIntent);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expanding needs a playlist from an earlier load or from setCurrentPlaylist; otherwise
        // the outer else records ERROR_EXPANDING.
        Playlist playlist = currentPlaylist;
        if (null != playlist) {
          Playlist expandedPlaylist = null;
          final String playlistId = playlist.id;
          // A missing resource-id extra gives 0, which getStringArray rejects with
          // Resources.NotFoundException.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A missing filename is null, which is not equal to "", so the save still runs and
          // savePlaylist then records ERROR_SAVING.
          final boolean expandAndSave = !"".equals(filename) && intent
              .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          // A cancel that arrived before expanding starts returns here without building the
          // expander.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (null != playlist) {
            Resources resources = getResources();
            if (null != resources) {
              this.expander =
                  new Playlist.PlaylistExpander(playlist.id,
                      playlist.name);

              if (null != expander) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);

                this.expander.summary = playlist.summary;
                this.expander.language = playlist.language;
                this.expander.category = playlist.category;
                this.expander.copyright = playlist.copyright;
                // The four arrays go to addTracks together, and build() produces a new Playlist;
                // currentPlaylist is not changed until the expansion succeeds.
                expandedPlaylist =
                    this.expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancel raised during addTracks or build takes priority over a built playlist.
          if (null != this.expander && this.expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (null != expandedPlaylist) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);

            if (null != expandedPlaylist) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // Later save or expand requests now use the expanded playlist.
              currentPlaylist = expandedPlaylist;

              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

              broadcaster.sendBroadcast(broadcastIntent);
            }
            // The save runs after the EXPANDED broadcast, so receivers get that broadcast before
            // PLAYLIST_SAVED or the save error.
            if (expandAndSave) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Saves whatever the last load or expand stored. Unlike load and expand, this path does
        // not check the cancelled flag.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      if (ACTION_CANCEL.equals(intent.getAction())) {
        this.cancelled = true;

        if (null != this.loader) {
          this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (null != this.expander) {
          this.expander.cancel();
        }

        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
