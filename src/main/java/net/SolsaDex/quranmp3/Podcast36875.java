package net.SolsaDex.quranmp3;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Serves as the click, track-selection and context-menu listener for both the track list callbacks
 * and EpisodeAdapter; refreshEpisodeList passes this object three times when it creates the
 * adapter, so rows report taps and menu requests straight back here.
 */
public class Podcast36875 extends AndromoActivity
        implements View.OnClickListener,
        TrackListCallbacks.OnTrackClickListener,
        TrackListCallbacks.OnTrackContextMenuListener,
        EpisodeAdapter.OnItemClickListener,
        EpisodeAdapter.OnItemContextMenuListener
{
    /**
     * Shared by every instance of the screen; isParentReachable asks it whether the parent screen
     * can be reached for the "material" style.
     */
    private static AndromoActivity.ActivityChecker activityHelper = new AndromoActivity.ActivityChecker();
    /**
     * Gates only the two download entries in buildTrackMenu; the cancel, stream, play and rewind
     * entries are added without looking at it.
     */
    private static boolean downloadEnabled;

    /**
     * Resolved once in onCreate and later passed to ActivityHelper.getShareLink whenever share
     * text has to fall back to the app link.
     */
    int themeResId = -1;
    /**
     * Written only by onToolbarSwatchReady, and only for a colour other than -1, so a -1 report
     * keeps the previous value.
     */
    private int toolbarColor;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Last text put in the title view; it is written even when the view cannot be found, saved
     * under "StatusText" and shown again in onCreate, so the message survives recreation.
     */
    private String statusText;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Read by the blink runnable before it is flipped, so the label takes the state the flag had
     * before each run.
     */
    private boolean timeLabelVisible = false;

    /**
     * Null until a playlist is built or loaded, which for expandable playlists happens only when
     * the manager's LOADED or EXPANDED broadcast arrives; it can also be replaced by the service's
     * own copy in onServiceConnected, which is why almost every use is null-checked.
     */
    private Playlist playlist;
    protected RecyclerView episodeList;
    protected LinearLayoutManager episodeLayoutManager;
    /**
     * One toast reused by setRepeatMode, so quick taps on the repeat indicator replace the shown
     * text instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Overwritten from PodcastPreferences on every onStart, so the STREAM value here only holds
     * until the first start.
     */
    private PlayMode defaultMode = PlayMode.STREAM;

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast36875_activity_title);
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    private static String analyticsEventName()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Managed dialog ids: the progress dialog is shown first and its onPrepareDialog step starts
     * the fetch, and showTrackInfo then removes it and shows the info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it to resume or drop the pending sound request.
     */
    private static final int REQUEST_MOD_SETTINGS = 50;

    // Context menu group ids
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    /**
     * Every context-menu entry carries its action in the group id and the track index in the item
     * id, so onContextItemSelected can recover both from the MenuItem alone.
     */
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD = 11;
    private static final int MENU_GROUP_DOWNLOAD_ONLY = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Each run makes the time label visible when timeLabelVisible was true and invisible
     * otherwise, then flips the flag, so successive runs alternate; before currentTimeView has
     * been looked up the run does nothing.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeLabelVisible ? View.VISIBLE : View.INVISIBLE );
                timeLabelVisible = !timeLabelVisible;
            }
        }
    });

    // Updates the seek bar and time label once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 is still pushed to the seek bar unchanged, but the label
                    // shows 0:00 rather than formatting a negative time.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Rescheduling only while playing lets the loop end by itself on pause or
                    // stop; onStop also nulls seekBar, which ends it at the next run.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Taken from the binder in audioConnection and nulled in onDestroy; until the bind completes
     * it is null, so every use is guarded.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * audioBindRequested turns true as soon as bindService is called and audioBound only when
     * onServiceConnected runs; onStart checks both so no second bind is issued while the first is
     * still pending.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    /**
     * Same two-flag scheme as the audio binding, applied to the cache service connection.
     */
    private boolean cacheBindRequested;

    private boolean cacheBound;

    /**
     * Holds the running sync task so startCacheSync can cancel the one it replaces and onStop can
     * cancel it outright.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and nulls the field, so each is registered at most once per start.
     */
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * These gate the ringtone, alarm, notification and share actions in the context-menu handlers;
     * shareAvailable alone decides whether the toolbar share item stays in the options menu.
     */
    private boolean ringtoneActionEnabled = false;
    private boolean alarmActionEnabled = false;
    private boolean notificationActionEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareAvailable = false;

    /**
     * Inflated once in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads the
     * scroll offset of its scroll view.
     */
    private View trackInfoView;

    /**
     * Snapshot of what the info dialog shows; these fields are saved and restored so the dialog
     * can be refilled after recreation without rerunning the background fetch.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * URI of the last live stream whose status request gave empty metadata; isNewBadHtml compares
     * against it, so that stream is shown with empty info straight away until some other stream
     * fails.
     */
    volatile String lastBadHtml;

    /**
     * Set just before the progress dialog is shown and cleared by showTrackInfo, an open failure
     * or a cancel; onSaveInstanceState stores it so a fetch cut off by recreation starts again.
     */
    AudioItem pendingItem;
    TrackInfoTask currentInfoTask;
    boolean trackInfoShowing;

    /**
     * Created on the main thread when the activity is constructed, so runnables posted from task
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private boolean playlistExpandable;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu has no
     * refresh action; both spinner methods check it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner asked for before the menu existed; onCreateOptionsMenu starts it, and it
     * is saved across recreation.
     */
    private boolean refreshProgressPending;
    private boolean needRefreshAction;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 meaning none; whichever comes last of
     * the service connection and refreshEpisodeList plays it and resets it.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over non-configuration state and reset in onPause.
     */
    private boolean configurationChanging;
    /**
     * Screen rotation read at the end of onCreate; it stays -1 when no default display is
     * returned.
     */
    private int displayRotation = -1;

    /**
     * The sound request waiting on a permission step: the ACTION_SET_* type and the track index.
     * Both -1 means nothing is pending, and every dialog, result and callback path either consumes
     * or clears the pair.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheSource pendingInfoItem;

    private int unsetPosition = -536870913;
    private int unsetDuration = -536870913;

    /**
     * Stores type and index first because the rationale dialog, the permission callback and
     * onActivityResult all read the pair after control has left this method. Without
     * WRITE_EXTERNAL_STORAGE it either shows the rationale dialog or requests the permission
     * directly; with it, it sets the sound at once. Example: type ACTION_SET_ALARM with index 5
     * and the permission already granted leads to setAsSound(5, TYPE_ALARM), and then the pair is
     * reset to -1.
     */
    private void requestStoragePermissionAndSet(int type, int index)
    {
        pendingRequestCode = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show a dialog to explain why we need to access the storage.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode because this listener
                                        // runs later; it is the type passed in unless another
                                        // request has replaced it meanwhile.
                                        ActivityCompat.requestPermissions(Podcast36875.this,
                                                new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears the pair, so a later onActivityResult
                                        // or permission callback has nothing to replay.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        // There is no request pending or we got rejected
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Back or an outside tap dismisses without any button, so the
                                // pending pair is cleared here as well.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                // There is no request pending
                            }
                        });
            } else {
                // The action constant doubles as the request code, which lets
                // onRequestPermissionsResult map the answer back to a sound type; the pair stays
                // set until that callback clears it.
                ActivityCompat.requestPermissions(this,
                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);

            }
            // PERMISSION IS NOT GRANTED
        } else {
            // PERMISSION IS GRANTED
            switch (type) {
                case ACTION_SET_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case ACTION_SET_NOTIFICATION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ACTION_SET_ALARM:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                // An unknown type sets nothing but still falls through to clearing the pending
                // pair.
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;

            // There is no request pending
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds; the answer comes back as PLAYLIST_LOADED, which installs the list, or
     * PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver start an expansion instead.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("net.SolsaDex.quranmp3.Podcast36875.PlaylistManager.action.LOAD", null, Podcast36875.this, Podcast36875_PlaylistManager.class);
        intent.putExtra("net.SolsaDex.quranmp3.PlaylistManager.extra.FILENAME", "Podcast36875_playlist.json");
        intent.putExtra("net.SolsaDex.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers dismissal by back or an outside tap, which fires no button.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The intent carries only the file name, so the playlist to save is handed over through the
     * manager's static current-playlist slot before the service is started.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("net.SolsaDex.quranmp3.Podcast36875.PlaylistManager.action.SAVE", null, Podcast36875.this, Podcast36875_PlaylistManager.class);
        intent.putExtra("net.SolsaDex.quranmp3.PlaylistManager.extra.FILENAME", "Podcast36875_playlist.json");
        Podcast36875_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds a playlist shell with the same name, modes and owner class as the static path in
     * onCreate, publishes it as the manager's current playlist, and asks the manager to fill it
     * from the four resource arrays and save it afterwards. The result arrives as
     * PLAYLIST_EXPANDED, which adopts the filled list and stops the spinner started at the end
     * here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("net.SolsaDex.quranmp3.Podcast36875.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast36875_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast36875/podcast_playlist_3";
        expander.loadMode = Playlist.LoadMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = "net.SolsaDex.quranmp3.Podcast36875_Episode";

        Podcast36875_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.SolsaDex.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast36875_track_files);
        intent.putExtra("net.SolsaDex.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast36875_track_titles);
        intent.putExtra("net.SolsaDex.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast36875_track_descriptions);
        intent.putExtra("net.SolsaDex.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast36875_track_types);
        intent.putExtra("net.SolsaDex.quranmp3.PlaylistManager.extra.FILENAME", "Podcast36875_playlist.json");
        intent.putExtra("net.SolsaDex.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // When the menu is not built yet this only marks the spinner as pending, and
        // onCreateOptionsMenu starts it later.
        startRefreshProgress();
    }

    private void restoreScrollPosition()
    {
        // Reads the row written by savePlaybackState, defaulting to 0; refreshEpisodeList calls
        // this after each adapter change, so the list reopens at the saved first row.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (episodeLayoutManager != null) {
                episodeLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void savePlaybackState()
    {
        if (episodeLayoutManager != null) {
            // Takes the first fully visible row; NO_POSITION, for instance when no row fits
            // completely on screen, is stored as 0.
            int scrollPosition = episodeLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == RecyclerView.NO_POSITION) {
                scrollPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollPosition);
                    // Save some audio stuff here
                    if (playlist != null) {
                        // Stores the state by enum name and the current index beside the scroll
                        // row; no method in this class reads these two keys back.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk by the time onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only when the service is bound and its playlist matches this screen's; prev and
        // next use it to choose between commanding the service and moving the local cursor, and
        // AudioServiceReceiver drops every broadcast while it is false.
        return ((audioService != null)  && (playlist != null)
                && playlist.matches(audioService.getPlaylist()));
    }

    private void refreshEpisodeList()
    {
        // The adapter is created on first use with this screen as all three listeners and the
        // current cache service, which may still be null; later calls only swap in the playlist
        // and, once bound, the cache source.
        if (episodeList == null) return;

        if (episodeList.getAdapter() == null) {
            EpisodeAdapter adapter = new EpisodeAdapter(this, this, this, playlist, cacheService);
            episodeList.setAdapter(adapter);
        } else {
            EpisodeAdapter adapter = (EpisodeAdapter)episodeList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheSource(cacheService);
                }
            }
        }
        restoreScrollPosition();

        // Returning here keeps autoPlayTrack set, so onServiceConnected can still play it once the
        // service arrives.
        if (playlist == null || audioService == null) return;

        // Example: with autoPlayTrack 3 and the service stopped, track 3 starts; with the service
        // already playing this same playlist nothing starts, yet the request is dropped either
        // way.
        if (autoPlayTrack >= 0) {
            boolean matches = playlist.matches(audioService.getPlaylist());
            // Java binds && tighter than ||, so this reads isStopped() || (isPaused() &&
            // !matches). Auto-play happens while the service is stopped, or when it is paused on a
            // different playlist, but never while it is playing.
            if (audioService.isStopped() || audioService.isPaused() && !matches) {
                playTrack(autoPlayTrack);
            }
            // Reset whether or not playback started, so later refreshes never replay the requested
            // track.
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean matches = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !matches) {
                playTrack(0);
            }
        } else  return;
        // Reached only from the two auto-play branches; the pending flag is cleared even when
        // playback was skipped because the service was busy.
        autoPlayPending = false;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Yields SEQUENTIAL; expandPlaylist, the static build in onCreate and both playlist
        // broadcasts use the result as the playlist's shuffle mode, and the shuffle indicator
        // click compares against it.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private static Playlist.RepeatMode repeatModeOff()
    {
        return Playlist.RepeatMode.OFF;
    }

    @Override
    public void onTrackSelected(int index)
    {
        // Negative indices are ignored; otherwise the episode screen opens for that index, with
        // CLEAR_TOP bringing back an existing episode screen on the stack instead of stacking
        // another.
        if (index < 0) return;

        Intent intent = new Intent(this, Podcast36875_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);

        // The episode screen receives only TRACK_INDEX, so the playlist itself is handed over
        // through the manager's static slot before the start.
        Podcast36875_PlaylistManager.setCurrentPlaylist(playlist);
        AdHelper.startWithAd(Podcast36875.this,
                new ActivityStarter(this, intent));
    }

    @Override
    public void onClick(View v)
    {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The play button always makes the service take this playlist; the index sent
                    // is the playlist's current one, or 0 when there is no playlist, and mode and
                    // PLAYER_TYPE get the same value 2 as every other play path here.
                    audioService.setPlaylist(playlist);
                    audioService.mode = 2;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Podcast36875.this, audioService.getClass());
                    playIntent.putExtra("net.SolsaDex.quranmp3.extra.TRACK_INDEX", (playlist != null)?playlist.getCurrentIndex():0);
                    playIntent.putExtra("net.SolsaDex.quranmp3.extra.PLAYER_TYPE", 2);
                    startService(playIntent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this playlist the step goes to the service; otherwise
                // only the local cursor moves and the list redraws, so the highlighted row changes
                // and the next play starts from there.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle mode itself is not changed here
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Change repeat mode
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : repeatModeOff();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast; without a playlist the start counts as OFF, so the first tap selects
                // ONE_TRACK.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void buildTrackMenu(ContextMenu menu, int index)
    {
        // An invalid index or missing playlist leaves the menu completely empty, not even a
        // header; the header is the item's title, or a generic title when the item is null.
        if (playlist == null || !playlist.isValidIndex(index)) return;

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // With the cache service bound there are two branches: remote streamable items not yet
        // ready in the cache get download, cancel and stream entries, and everything else gets
        // play, pause, stop, rewind and delete. Without the cache service only info and, when
        // enabled, share are offered.
        if (cacheService != null) {
            if (item != null && item.isStreamable() && !item.isLocal() && !cacheService.isReady(item.uri)) {
                if (downloadEnabled) {
                    String uri = item.uri;
                    CacheItem.CacheStatus downloadStatus;
                    // The status is read once inside the condition; example: STOPPED or NONE
                    // qualifies, while QUEUED, DOWNLOADING, DOWNLOADED and PLAYING do not.
                    boolean isDownloadable = cacheService != null
                            && (downloadStatus = cacheService.getStatus(uri)) != CacheItem.CacheStatus.QUEUED
                            && downloadStatus != CacheItem.CacheStatus.DOWNLOADING
                            && downloadStatus != CacheItem.CacheStatus.DOWNLOADED
                            && downloadStatus != CacheItem.CacheStatus.PLAYING;
                    if (isDownloadable) {
                        // While the item is streaming only the plain download entry is added, not
                        // download-and-play.
                        if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(MENU_GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(MENU_GROUP_DOWNLOAD_ONLY, index, 0, R.string.audio_context_menu_download);
                    }
                }

                // Always allow cancellation of active downloads
                String uri = item.uri;
                // Cancel is offered only while the status is DOWNLOADING, whatever downloadEnabled
                // says.
                boolean isCancelable = cacheService != null
                        && cacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
                if (isCancelable) {
                    menu.add(MENU_GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                }
                uri = item.uri;
                CacheItem.CacheStatus streamStatus;
                // Example: a QUEUED or NONE item can still be streamed, while STREAMING,
                // DOWNLOADING, DOWNLOADED and PLAYING items get no stream entry.
                boolean isStreamable = cacheService != null
                        && (streamStatus = cacheService.getStatus(uri)) != CacheItem.CacheStatus.STREAMING
                        && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                        && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                        && streamStatus != CacheItem.CacheStatus.PLAYING;
                if (isStreamable) {
                    menu.add(MENU_GROUP_STREAM, index, 0, R.string.audio_context_menu_stream);
                }
                // Current means the service holds this playlist and the row is that playlist's
                // current index; pause needs active playback, stop and rewind also accept pause,
                // and rewind needs a position past 0.
                boolean isCurrent = (audioService != null && playlist.matches(audioService.getPlaylist()))
                        && playlist.isCurrentIndex(index);
                if (isCurrent && audioService.isPlaying()) {
                    menu.add(MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                }
                if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(item.uri) > 0) {
                    menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                boolean isCurrent = (audioService != null && playlist.matches(audioService.getPlaylist()))
                        && playlist.isCurrentIndex(index);
                // This branch reads the playlist's stored playbackState instead of asking the
                // service; play is offered unless the row is current and Playing, and pause also
                // covers Preparing.
                AudioService.PlaybackState state = playlist.playbackState;

                if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                    menu.add(MENU_GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
                }
                if (isCurrent) {
                    if (state == AudioService.PlaybackState.Playing
                            || state == AudioService.PlaybackState.Preparing) {
                        menu.add(MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(item.uri) > 0) {
                    menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                }
                // Delete is offered only for items the cache reports as ready.
                if ((item != null) && (cacheService.isReady(item.uri))) {
                    menu.add(MENU_GROUP_DELETE, index, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        menu.add(MENU_GROUP_INFO, index, 0, R.string.audio_context_menu_track_info);
        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Starts from the saved "ShowingTrackInfo" flag, which the field keeps, but also turns
        // true when a track info request was still pending.
        boolean trackInfoWillShow;

        // Order matters: views and the layout manager come before any refreshEpisodeList call,
        // saved state before the playlist decision, because the decision reads the restored
        // track-info flags.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast36875_activity_title);
        episodeList = (RecyclerView) findViewById(R.id.recycler);
        episodeList.setHasFixedSize(true);
        episodeLayoutManager = new LinearLayoutManager(this);
        episodeList.setLayoutManager(episodeLayoutManager);
        // -1 marks the theme as not resolved yet.
        if (themeResId == -1) {
            // Resolved here so the share fallback in the menu handlers has a theme id to pass.
            themeResId = ActivityHelper.getThemeResId(this);
        }

        if (savedInstanceState != null) {
            trackInfoWillShow = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.trackInfoShowing = trackInfoWillShow;
            // Restoring the last failing stream keeps a rotation from retrying a status request
            // that already failed.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A track info task was started but hadn't finished
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoWillShow = true;
            }

            // In case the screen was rotated, we don't want the user to have
            // to redo the task.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the last status message back into the freshly inflated title view.
                showTrackTitle(statusText);
            }

            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoWillShow = false;
        }

        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            // Without the extra the default -1 means no auto play.
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Now we can handle the playlist.
        if (!Podcast36875_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast36875_track_types, R.array.Podcast36875_track_files);
            if (playlistExpandable) {
                // Only expandable playlists get the refresh action and are loaded from the saved
                // JSON file. The age limit passed below is one day. It drops to 0 while track info
                // is, or is about to be, shown. Both the
                // field and the local flag are checked because a restored pending info request
                // sets only the local one.
                needRefreshAction = true;
                // When track info was showing, don't refresh an expired playlist
                loadPlaylist(!this.trackInfoShowing && !trackInfoWillShow ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Create static playlist in track list order
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast36875/podcast_playlist_3";
                expander.fromResources(this, R.array.Podcast36875_track_files,
                        R.array.Podcast36875_track_titles,
                        R.array.Podcast36875_track_descriptions,
                        R.array.Podcast36875_track_types);
                expander.loadMode = Playlist.LoadMode.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = "net.SolsaDex.quranmp3.Podcast36875_Episode";
                // The static playlist is complete right away, so the list is filled now instead of
                // waiting for a manager broadcast.
                playlist = expander.build();
                refreshEpisodeList();
            }
        } else {
            // When the manager is busy its result will come by broadcast; on a fresh start the
            // expandable flags are computed here, while after recreation they keep the values
            // restored from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast36875_track_types, R.array.Podcast36875_track_files);
            }
            // Only an expansion shows the spinner; a load in progress shows none.
            if (Podcast36875_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Let the volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Stored so the screen knows the rotation it was created with.
            displayRotation = display.getRotation();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        // Share stays only when shareAvailable, shown as an always-visible action with its own
        // icon; otherwise it is removed.
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Determine whether the sharing option should be enabled
        if (shareAvailable) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh exists only when needRefreshAction, set for expandable playlists; the item is
        // kept so the spinner can replace its icon, and a spinner requested before the menu
        // existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater and menu to the base class overload with true as its third argument.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean enabled = false;
            // Go-to-current is visible only when the service plays this playlist and it has a
            // current index; supportInvalidateOptionsMenu calls from the receivers and service
            // connection rerun this check.
            if ((playlist != null) && (audioService != null)) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                enabled = matches && (index != -1);
            }
            item.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Load ads after initial display is shown
        super.onDelayedAdLoad();
        // Loads the ad into the same layout used in onCreate once the delayed-load signal arrives.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists react to a restart: EXPANDED status rebuilds and expands the
        // list again, SAVED reloads the file with a one-day age limit, and any other status
        // changes nothing.
        if (playlistExpandable) {
            AdHelper.onResumed();
            PlaylistStatus status = Podcast36875_PlaylistManager.getStatus(this);
            // The list expanded while this screen was stopped is rebuilt and re-read; a saved list
            // is reloaded if it is at most one day old, and rebuilt otherwise.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being rebuilt for a configuration change; onPause resets it.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // If a track info task is still running, we will want to get the track
        // info again.
        if (pendingItem != null) {
            // The item is stored only while a fetch is unfinished, and onCreate then treats the
            // info dialog as about to show.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        // If track info is showing, we need to store some data
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is saved only while the dialog shows and its scroll view exists;
        // otherwise the key is absent and onCreate reads 0.
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // These three flags keep the refresh action and a pending spinner across recreation, which
        // matters when the manager is still busy and onCreate skips recomputing them.
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Read on every start, so a change made in the preferences screen counts when the user
        // comes back.
        defaultMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;

            // The audio service is bound with BIND_AUTO_CREATE but not started here; starting
            // happens through play intents.
            Intent playIntent = new Intent("net.SolsaDex.quranmp3.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("net.SolsaDex.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            // The cache service is started as well as bound, so unbinding in onStop does not by
            // itself end it, and BIND_IMPORTANT raises the priority of the binding.
            Intent intent = new Intent("net.SolsaDex.quranmp3.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // When already bound no new connection callback will come, so the cache-file setup
            // normally done in onServiceConnected is repeated here.
            if (cacheBound && (cacheService != null)) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeAndDelete("Podcast36875_cache.dat");
            }
        }

        // All receivers take CATEGORY_DEFAULT and listen only on the local broadcast manager, so
        // only broadcasts sent inside this app reach them.
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.SolsaDex.quranmp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.SolsaDex.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.SolsaDex.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("net.SolsaDex.quranmp3.AudioCache.broadcast.DELETED");
            filter.addAction("net.SolsaDex.quranmp3.AudioCache.broadcast.LOADED");
            filter.addAction("net.SolsaDex.quranmp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("net.SolsaDex.quranmp3.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.SolsaDex.quranmp3.broadcast.STATE_CHANGED");
            filter.addAction("net.SolsaDex.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.SolsaDex.quranmp3.broadcast.POSITION_CHANGED");
            filter.addAction("net.SolsaDex.quranmp3.broadcast.TRACK_CHANGED");
            filter.addAction("net.SolsaDex.quranmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.SolsaDex.quranmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.SolsaDex.quranmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.SolsaDex.quranmp3.Podcast36875.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.SolsaDex.quranmp3.Podcast36875.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.SolsaDex.quranmp3.Podcast36875.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.SolsaDex.quranmp3.Podcast36875.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.SolsaDex.quranmp3.Podcast36875.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saves the scroll row and playback state on every pause, including pauses that precede
        // recreation.
        savePlaybackState();
        configurationChanging = false;
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is saved at stop unless the manager is already saving or
        // expanding, which would save anyway.
        if (playlistExpandable) {
            if (!Podcast36875_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Disconnect from audio playing service.
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        // The adapter loses its cache source before the cache binding is released, so rows no
        // longer read from a service this screen is letting go of.
        EpisodeAdapter adapter = (EpisodeAdapter)episodeList.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource(null);
        }
        // Called before cacheService is nulled, so it receives the live reference, or null when
        // the service never connected.
        AudioCacheService.requestSave(this, cacheService);

        if (cacheBound || cacheBindRequested) {
            // cacheService is nulled along with the flags, which is what CacheSyncTask and the
            // menu builder test before using the cache.
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The title view is looked up again on demand by showTrackTitle. A null seekBar also stops
        // progressUpdater from rescheduling itself.
        titleView = null;
        // Together with the nulled titleView this makes the views be looked up again after the
        // next start.
        seekBar = null;
        // Resets the refresh action view and the pending flag, so no spinner is left over for the
        // next start.
        stopRefreshProgress();
    }

    @Override
    public void onDestroy()
    {
        if (currentInfoTask != null) {
            // Cancels a running info fetch and drops its item before the base class destroys the
            // activity.
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }
        pendingItem = null;

        // Drop the service reference so this activity is not kept alive by it
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent = null;
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                // Share text comes from the service's track when it has one. Otherwise it is built
                // from this playlist's current item, and the app's share link is the last fallback.
                String text = "";
                // Example: the service plays a track whose now-playing text is "Track A"; the text
                // becomes listening_to for "Track A", followed by a space and the item's URI. A
                // title that is empty or equals the no_track string is skipped, leaving only the
                // URI.
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    // Get title information from audio service
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else {
                    // Without a service track the current playlist item is described with
                    // describeItem, which adds artist, album and date when present.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        text = describeItem(audioItem);
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ActivityHelper.getShareLink(this, themeResId));
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;

            case R.id.refresh:
                // Save information about the current playlist.
                savePlaybackState();
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // Shuffle items leave handled false, so they fall through to the base class.
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                // Left to the default handling
                break;

            case R.id.repeat_mode_off:
                // Each repeat item is handled only when a playlist exists; otherwise it falls
                // through to the base class. These pass no message, so no toast appears.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // Start the episode activity for the current track
                boolean found = false;
                // Uses the same test as onPrepareOptionsMenu; if the menu was stale and no current
                // track exists, a toast appears instead. This path starts the screen directly,
                // without the ad wrapper used by onTrackSelected.
                if ((playlist != null) && (audioService != null)) {
                    boolean matches = playlist.matches(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (matches && (index != -1)) {
                        intent = new Intent(this, Podcast36875_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);

                        Podcast36875_PlaylistManager.setCurrentPlaylist(playlist);
                        found = true;
                    }
                }
                if (found) {
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.stop:
                // Stop playback
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.preferences:
                // Start preferences activity
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;

            default:
                break;
        }

        // The base class is asked only for items this switch did not handle.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes are the ACTION_SET_* values from requestStoragePermissionAndSet; an empty
        // grantResults array counts as not granted, and unknown codes go to the base class.
        switch (requestCode) {
            case ACTION_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case ACTION_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ACTION_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pair is cleared for every code, granted or not, so nothing is replayed later.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The mode goes to both the service and the local playlist, so it holds whichever of them
        // drives the next advance.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save it so repeat mode can be retrieved on restart
        SharedPreferences prefs = getSharedPreferences("net.SolsaDex.quranmp3.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name under REPEAT_MODE; commit writes synchronously.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // A null or empty message gives no toast, which is how the options-menu paths stay silent
        // while the indicator click shows text.
        if ((message != null) && (message.length() > 0)) {
            if ((message != null) && (message.length() > 0)) {
                // Display the mode in a pop-up toast
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Builds "title (artist, album, date) uri" and wraps it in the listening_to string; each part
     * inside the parentheses appears only when non-empty, and the parentheses only when at least
     * one does. Example: title "T" with only album "B" gives "T (B) " followed by the URI; with no
     * title the text is just the URI.
     */
    private String describeItem(AudioItem audioItem)
    {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artistString = audioItem.artist;
                String albumString = audioItem.album;
                String yearString = audioItem.publishDate;

                boolean hasArtist = ((artistString != null)
                        && (artistString.length() > 0));
                boolean hasAlbum = ((albumString != null)
                        && (albumString.length() > 0));
                boolean hasYear = ((yearString != null)
                        && (yearString.length() > 0));

                // Separators are added only between present parts: artist first, then ", album",
                // then ", date"; a date on its own follows the parenthesis with no comma.
                if ((hasArtist || hasAlbum || hasYear)) {
                    String midString = title + " (";
                    if (hasArtist) {
                        midString += artistString;
                        if (hasAlbum) {
                            midString += ", " + albumString;
                        }
                        if (hasYear) {
                            // The year string goes through DateParser and is shown as an
                            // abbreviated date by DateUtils.
                            Date date = DateParser.parse(yearString);
                            midString += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (hasAlbum) {
                            midString += albumString;
                            if (hasYear) {
                                Date date = DateParser.parse(yearString);
                                midString += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE
                                                | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else {
                            if (hasYear) {
                                Date date = DateParser.parse(yearString);
                                midString += DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    midString += ")";
                    title = midString;
                }
                // The title is non-empty on this path, so a single space always separates it from
                // the URI.
                if (title.length() > 0) {
                    title += " ";
                }
                text = title + audioItem.uri;
            } else {
                // Without a title, fall back to the URL
                String uri = audioItem.uri;
                if ((uri != null) && ((uri.length() > 0))) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case REQUEST_MOD_SETTINGS:
                // Back from the system write-settings screen: if writing is now allowed and a
                // request is pending, it continues to the storage permission step; otherwise the
                // request is dropped. The base class sees every result.
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // Permission was not granted, drop the pending request
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated once per dialog creation and kept in trackInfoView so onPrepareDialog
                // and onSaveInstanceState can reach its views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Just close the dialog
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
            }
            break;

            case DIALOG_TRACK_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling stops the fetch, drops the pending item and removes the
                        // managed dialog, so the next showDialog builds it anew; with no task
                        // running, cancelling just dismisses.
                        if (currentInfoTask != null) {
                            currentInfoTask.cancel(true);
                            currentInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_PROGRESS);
                        }
                    }
                });
            }
            break;


            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Runs on every showDialog; it fills the view only while trackInfoShowing is set,
                // which showTrackInfo or restored state provides.
                if (trackInfoShowing && (trackInfoView != null)) {
                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title is replaced by the track_has_no_title string;
                        // the other sections are hidden entirely instead.
                        textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Set the artist info
                    View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section shows its heading, divider line and text only when the
                    // value is non-empty and is GONE otherwise; fillTrackInfo empties artist,
                    // album and year, so those sections hide after a fresh fetch.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set the album info
                    View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set the year info
                    View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set the shoutcast info
                    View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set the description info
                    View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so it runs after the pending layout; it restores the
                                // offset saved in onSaveInstanceState, or 0 for a fresh dialog
                                // because showTrackInfo resets it.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_TRACK_PROGRESS:
                final AudioItem finalPendingItem = pendingItem;
                if (finalPendingItem != null) {
                    // A live stream gets a status request unless its URI is the last one that
                    // failed, in which case empty info is shown at once.
                    if (finalPendingItem.type.isLiveStream()) {
                        if (isNewBadHtml(finalPendingItem.uri)) {
                            StreamStatusTask streamTask = new StreamStatusTask(new TrackInfoTask.Callback() {
                                @Override
                                public void onTrackInfo(TrackMetadata metadata)
                                {
                                    showTrackInfo(finalPendingItem, metadata);
                                }
                            });
                            // Kept in currentInfoTask so cancelling the progress dialog or
                            // destroying the activity can stop it.
                            currentInfoTask = streamTask;
                            streamTask.execute(new String[]{finalPendingItem.uri});
                            return;
                        }
                        showTrackInfo(finalPendingItem, TrackMetadata.empty());
                        return;
                    }
                    final TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
                        @Override
                        public void onTrackInfo(TrackMetadata metadata)
                        {
                            showTrackInfo(finalPendingItem, metadata);
                        }
                    };

                    // Bundled assets are read through an asset file descriptor; every other item
                    // is fetched remotely by URI.
                    if (finalPendingItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        currentInfoTask = assetTask;
                        try {
                            String filePath = finalPendingItem.uri;
                            String folder = playlist.folder;
                            // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; a null
                            // or empty folder opens "a.mp3" as given.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + filePath : filePath;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(finalPendingItem, TrackMetadata.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                    currentInfoTask = remoteTask;
                    remoteTask.execute(new String[]{finalPendingItem.uri});
                    return;
                }
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed in a posted runnable rather than during its own preparation.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_TRACK_PROGRESS);
                        }
                    });
                }
                break;

            default:
                break;
        }
    }

    // Whether the URL differs from the last one recorded as bad HTML
    private boolean isNewBadHtml(String url)
    {
        // A null URL counts as not new, so a live stream without a URI goes straight to empty
        // info.
        return (url != null) && !url.equals(lastBadHtml);
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        // The fetch state is cleared at once, before the posted UI work runs, so a save in between
        // no longer stores the item for a retry.
        currentInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_TRACK_PROGRESS);
                    // Order: drop the progress dialog, fill the fields, reset the scroll, mark the
                    // info as showing, then show it, because onPrepareDialog fills the view only
                    // while trackInfoShowing is true.
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // A live stream whose status could not be read is not asked again.
                    if (metadata == TrackMetadata.empty() && item.type.isLiveStream() && isNewBadHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        String shoutcastInfo;
        // Real metadata extends the title and builds the status block; the empty object or null
        // leaves only the item title and an empty status. Example: item title "Live" and song
        // title "Song X" give "Live", a blank line, then "Song X".
        if ((metadata != null) && (metadata != TrackMetadata.empty())) {
            String line = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + line + line + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Status block lines: online or offline (any nonzero serverStatus is online), current
            // and unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcastInfo = getString(metadata.serverStatus != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline) + line +
                    getString(R.string.metadata_current_listeners,
                            metadata.currentListeners,
                            metadata.uniqueListeners) + line +
                    getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners) + line +
                    getString(R.string.metadata_max_listeners,
                            metadata.maxListeners) + line +
                    getString(R.string.metadata_bitrate,
                            metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are always emptied here, so the info dialog never shows those
        // sections after a fetch; the description comes from the item itself.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean consumed = true;
        // The item id is the track index set by buildTrackMenu; an id of -1 or an unknown group is
        // passed to the base class.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            Intent trackIntent = null;

            AudioItem audioItem;
            switch (item.getGroupId()) {
                case MENU_GROUP_PLAY:
                case MENU_GROUP_STREAM:
                    // Play and stream take the same path; playTrack hands the index and any saved
                    // position to the service.
                    playTrack(trackIndex);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_GROUP_PAUSE:
                    // Pause and stop act only on this playlist's current track while the service
                    // holds it; otherwise the selection is consumed and nothing happens.
                    if ((audioService != null) && (playlist != null)
                            && (playlist.matches(audioService.getPlaylist()))
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.mode = 2;
                        audioService.setActive(true);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case MENU_GROUP_STOP:
                    if ((audioService != null) && (playlist != null)
                            && (playlist.matches(audioService.getPlaylist()))
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.mode = 2;
                        audioService.setActive(true);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case MENU_GROUP_REWIND:
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrentTrack = (playlist.matches(audioService.getPlaylist()))
                                && playlist.isCurrentIndex(trackIndex);
                        boolean listUpdated = false;
                        // For the current track the service seeks to 0 and the saved progress is
                        // cleared; for any other track only the saved progress is reset. Without a
                        // bound service nothing happens, even when the cache holds progress.
                        if (isCurrentTrack) {
                            audioService.mode = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            listUpdated = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            listUpdated = true;
                        }

                        // Update the item in the list view
                        if (listUpdated) {
                            RecyclerView.Adapter adapter = episodeList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case MENU_GROUP_DELETE:
                    // Delete the item the menu was opened on from the cache
                    if (playlist != null) {
                        AudioItem audioItemEntry = playlist.getItem(trackIndex);
                        if (audioItemEntry != null) {
                            // With no bound cache service the delete goes out as a DELETE intent
                            // that starts the service; otherwise the bound service deletes
                            // directly.
                            if (cacheService == null) {
                                trackIntent = new Intent("net.SolsaDex.quranmp3.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                trackIntent.putExtra("net.SolsaDex.quranmp3.extra.FROM_URI", audioItemEntry.uri);
                                startService(trackIntent);
                            } else {
                                cacheService.deleteDownload(audioItemEntry.uri);
                            }
                        }
                    }
                    break;

                case MENU_GROUP_INFO:
                    // Show info box
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Setting pendingItem before showDialog matters: onPrepareDialog for
                            // the progress dialog reads it to pick and start the fetch.
                            pendingItem = audioItem;
                            showDialog(DIALOG_TRACK_PROGRESS);
                        }
                    }
                    break;

                case MENU_GROUP_SHARE:
                    // Share track info
                    if (shareEnabled) {
                        if (playlist != null) {
                            audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String text = describeItem(audioItem);
                                // describeItem wraps its text in listening_to; the share-link
                                // fallback is used only when that result is empty.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ActivityHelper.getShareLink(this, themeResId));
                                }
                                trackIntent = new Intent(android.content.Intent.ACTION_SEND);
                                trackIntent.setType("text/plain");
                                trackIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (trackIntent != null) {
                            startActivity(trackIntent);
                        }
                    }
                    break;

                case MENU_GROUP_SET_RINGTONE:
                    if (ringtoneActionEnabled) {
                        // Sound actions go through two gates in order: permission to write system
                        // settings, then storage permission, and only then setAsSound.
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(Podcast36875.ACTION_SET_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(Podcast36875.ACTION_SET_RINGTONE, trackIndex);
                        }
                    }
                    break;

                case MENU_GROUP_SET_NOTIFICATION:
                    if (notificationActionEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(Podcast36875.ACTION_SET_NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettingsPermission(Podcast36875.ACTION_SET_NOTIFICATION, trackIndex);
                        }
                    }
                    break;

                case MENU_GROUP_SET_ALARM:
                    if (alarmActionEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(Podcast36875.ACTION_SET_ALARM, trackIndex);
                        } else {
                            requestWriteSettingsPermission(Podcast36875.ACTION_SET_ALARM, trackIndex);
                        }
                    }
                    break;

                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if ((audioItem != null)
                                && audioItem.isStreamable() && !audioItem.type.isLiveStream()) {
                            // Each download gets a fresh request code from IdGenerator;
                            // PendingIntents whose intents differ only in extras count as equal,
                            // so a shared code would make later downloads reuse the first track's
                            // play intent.
                            int requestCode = IdGenerator.next();
                            PendingIntent pendingIntent = createPlayPendingIntent(this,
                                    playlist, trackIndex, audioItem.title, requestCode);
                            // Live streams and non-streamable items are skipped silently; a null
                            // PendingIntent gives an error toast instead.
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.downloadWithAutoplay(audioItem.uri, false,
                                            true, pendingIntent);
                                } else {
                                    // Without a bound cache service, start it with a download request
                                    Intent downloadIntent = new Intent("net.SolsaDex.quranmp3.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("net.SolsaDex.quranmp3.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("net.SolsaDex.quranmp3.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("net.SolsaDex.quranmp3.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case MENU_GROUP_DOWNLOAD_ONLY:
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if ((audioItem != null)
                                && audioItem.isStreamable() && !audioItem.type.isLiveStream()) {
                            // The download-only path asks for no autoplay, both by the AUTOPLAY
                            // extra and by calling download rather than downloadWithAutoplay.
                            if (cacheService == null) {
                                // Without a bound cache service, start it with a download request
                                Intent downloadIntent = new Intent("net.SolsaDex.quranmp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.SolsaDex.quranmp3.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("net.SolsaDex.quranmp3.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                cacheService.download(audioItem.uri, false);
                            }
                        }
                    }
                    break;

                case MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; without it the selection is
                    // consumed and nothing happens.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItemEntry = playlist.getItem(trackIndex);
                        if (audioItemEntry != null) {
                            cacheService.cancelDownload(audioItemEntry.uri);
                        }
                    }
                    break;

                default:
                    consumed = false;
                    break;
            }
        } else {
            consumed = false;
        }
        return consumed || super.onContextItemSelected(item);
    }

    private void requestWriteSettingsPermission(int type, int index)
    {
        pendingRequestCode = type;
        pendingTrackIndex = index;
        // OK opens the system write-settings page for this package with REQUEST_MOD_SETTINGS, and
        // onActivityResult picks up from the stored pending pair.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.SolsaDex.quranmp3"));
                                startActivityForResult(intent, REQUEST_MOD_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                // There is no request pending or we got rejected
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        // There is no request pending
                    }
                });
    }

    private boolean canWriteSettings()
    {
        // Before Android M the permission does not exist, so it counts as granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void setAsSound(int index, int type)
    {
        // Checks in order: external storage mounted, a playlist, a valid item, not a live stream,
        // and telephony for ringtones; each failure shows its own toast. On success
        // SetRingtoneService gets the item, the playlist folder and the sound type, and reports
        // back to SetRingtoneReceiver.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.SolsaDex.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.SolsaDex.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.SolsaDex.quranmp3.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private String getSoundTypeName(int type)
    {
        int nameResId;
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException, for example type 99 gives "Invalid type: 99".
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(nameResId);
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE blocks
        // setting a ringtone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void playTrack(int index)
    {
        if (playlist != null) {
            // The cursor moves first so the service sees the chosen index as current; the item is
            // taken from the adapter at that index, and without an adapter or service nothing is
            // played.
            playlist.setCurrentIndex(index);
        }
        EpisodeAdapter adapter = (EpisodeAdapter) episodeList.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.mode = 2;
            audioService.setActive(true);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("net.SolsaDex.quranmp3.extra.TRACK_INDEX", index);
            if (cacheService != null) {
                // Resume from the saved position
                int position = cacheService.getProgress(item.uri);
                if (position >= 0) {
                    playIntent.putExtra("net.SolsaDex.quranmp3.extra.SEEK_TO", position);
                }
            }
            startService(playIntent);
            // Reset so the next showTrackTitle looks the view up again.
            titleView = null;
            // Binds when no connection exists yet, using the same intent that carries the play
            // request.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    // Carries the service's current track and playback state over to the given playlist
    private void syncWithServicePlaylist(Playlist source)
    {
        if ((audioService != null) && (source != null)) {
            // When the service holds another playlist object that matches source, the service's
            // current index is carried over, unless it is -1 or points at an item other than the
            // one the service plays; then the item is looked up in source by value and then by
            // URI. A playlist that does not match leaves the service untouched.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.matches(source)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.isSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = source.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = source.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (source.isValidIndex(currentIndex)) {
                        source.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied for matching and identical playlists alike, and the
                // service then always takes source unless the early return above was hit.
                source.playbackState = audioService.getState();
            }
            audioService.setPlaylist(source);
            audioService.mode = 2;
        }
    }

    private boolean cachedFileExists(String fileName)
    {
        // False without a bound cache or with a null or empty name; otherwise it checks for the
        // file at the cache's path. CacheSyncTask calls it from its background thread.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private static String formatTime(int millis)
    {
        return TimeFormatter.formatMillis(millis);
    }

    private void setCurrentTime(String text)
    {
        // Looked up lazily, so updates work after onStop nulls the title and seek bar and before
        // any earlier lookup.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void showTrackTitle(String text)
    {
        // statusText is recorded even when the view is missing, so the message is still saved and
        // reshown on recreation.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void startCacheSync()
    {
        // The task is kept in cacheSyncTask so onStop can cancel it; the one it replaces is
        // cancelled here.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        // Called after each service connection and on cache LOADED broadcasts for either cache
        // file, so statuses are reconciled whenever one of the inputs changes.
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts about any other playlist are ignored; state changes redraw the list,
            // position changes move the seek bar and time label while a seek bar exists, and
            // errors replace the title text.
            if (!isPlayingThisPlaylist()) return;

            if ("net.SolsaDex.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("net.SolsaDex.quranmp3.extra.STATE");
                intent.getIntExtra("net.SolsaDex.quranmp3.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.SolsaDex.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.SolsaDex.quranmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                }
            } else if ("net.SolsaDex.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("net.SolsaDex.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("net.SolsaDex.quranmp3.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("net.SolsaDex.quranmp3.extra.ERROR_MESSAGE");
                if (message != null) {
                    showTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Status changes redraw the list; a deletion toasts only when the URI belongs to this
            // playlist; a LOADED event for the shared file or this screen's own file starts a sync
            // and a redraw; errors with text are toasted.
            if ("net.SolsaDex.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.SolsaDex.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    ("net.SolsaDex.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
                String uri = intent.getStringExtra("net.SolsaDex.quranmp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }
            } else if ("net.SolsaDex.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("net.SolsaDex.quranmp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOfUri(uri);

                        if (index != -1) {
                            // Tell the user the download was deleted
                            Toast.makeText(Podcast36875.this, R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("net.SolsaDex.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.SolsaDex.quranmp3.extra.FILENAME");
                if (filename != null &&
                        ((filename.equals("audio_cache.dat")
                                || (filename.equals("Podcast36875_cache.dat"))))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("net.SolsaDex.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Take no action
            } else if ("net.SolsaDex.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("net.SolsaDex.quranmp3.extra.ERROR_MESSAGE");
                if ((message != null) && (message.length() > 0)) {
                    Toast.makeText(Podcast36875.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Neither result needs handling here
            String action = intent.getAction();
            // Both results are received but nothing on screen changes for either.
            if ("net.SolsaDex.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.SolsaDex.quranmp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.SolsaDex.quranmp3.Podcast36875.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated against the old playlist before it is replaced: true when the service
                // is bound and holds no playlist or one matching this screen's, and false when
                // unbound.
                boolean serviceHasNoOtherPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().matches(playlist));

                // Always reset the repeat and shuffle mode
                Playlist.RepeatMode repeatMode = repeatModeOff();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded list is read from the manager's static slot, repeat is reset to OFF
                // and shuffle to getShuffleMode, and the list is then synced with the service,
                // shown, saved and handed to the service when it had no other playlist.
                Playlist newPlaylist = Podcast36875_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshEpisodeList();
                    savePlaylist();

                    // If we're running the playlist with the same name,
                    // change our binding to the new one
                    if (serviceHasNoOtherPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.mode = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("net.SolsaDex.quranmp3.Podcast36875.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to building the playlist afresh from resources.
                expandPlaylist();
            } else if ("net.SolsaDex.quranmp3.Podcast36875.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceHasNoOtherPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().matches(playlist));

                // Always reset the repeat and shuffle mode
                Playlist.RepeatMode repeatMode = repeatModeOff();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Handled like LOADED except that it is not saved here, since the expansion
                // request asked for a save after expanding, and the refresh spinner stops whether
                // or not a playlist arrived.
                Playlist newPlaylist = Podcast36875_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshEpisodeList();

                    // If we're running the playlist with the same name,
                    // change our binding to the new one
                    if (serviceHasNoOtherPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.mode = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshProgress();
            } else if ("net.SolsaDex.quranmp3.Podcast36875.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.SolsaDex.quranmp3.Podcast36875.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.SolsaDex.quranmp3.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status string that names no PlaylistStatus constant;
                    // only ERROR_EXPANDING is acted on, by stopping the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Binding is guarded by audioBound and audioBindRequested; onStop unbinds when either is set.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service comes from the binder's reference; audioBound is set at once so onStop
            // unbinds even if the rest of this callback returns early.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no or an empty playlist takes this one; a matching one replaces
                // this screen's copy so the list shows the service's current index and state; a
                // different non-empty playlist is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.mode = 2;
                    audioService.setActive(true);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.mode = 2;
                    audioService.setActive(true);

                    // Same playlist: show the service's copy in the list
                    EpisodeAdapter adapter = (EpisodeAdapter) episodeList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Sync and auto-play run only when the playlist is already loaded; otherwise
                // refreshEpisodeList does the auto-play once the playlist arrives.
                startCacheSync();
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Rebuilds the menu so go-to-current reflects the new service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioBindRequested stays set, so onStop still unbinds.
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Points the cache at audio_cache.dat and passes Podcast36875_cache.dat to
            // mergeAndDelete, the same pair onStart repeats when already bound.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Podcast36875_cache.dat");
            if ((audioService != null) && (playlist != null)) {
                if (playlist.matches(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }
            // The adapter gets the cache source so rows can show download state; a sync then
            // brings those states in line with the player.
            EpisodeAdapter adapter = (EpisodeAdapter) episodeList.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(cacheService);
            }

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // The adapter loses its cache source, but cacheService keeps its reference until
            // onStop clears it.
            cacheBound = false;
            pendingInfoItem = null;
            EpisodeAdapter adapter = (EpisodeAdapter) episodeList.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(null);
            }
        }
    };

    @Override
    protected void onToolbarSwatchReady(int color, int defaultColor)
    {
        // -1 keeps the previous colour.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    private void startRefreshProgress()
    {
        if (refreshMenuItem != null) {
            // The refresh icon is replaced by the progress layout; with no menu item yet the
            // request waits in refreshProgressPending.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshProgressPending = false;
        } else {
            // Start it once the menu item exists
            refreshProgressPending = true;
        }
    }

    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null) {
            // A null action view restores the normal refresh icon; clearing the pending flag keeps
            // a deferred spinner from starting later.
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshProgressPending = false;
    }

    /**
     * Untyped AsyncTask whose result is a Boolean telling whether any cache entry changed; with a
     * bound service it also mirrors play state, and without one it only reconciles flags.
     */
    final class CacheSyncTask extends AsyncTask
    {
        public CacheSyncTask()
        {
        }

        @Override
        protected void onCancelled()
        {
        }

        // Brings the cache statuses of the playlist items up to date
        @Override
        protected Object doInBackground(Object[] params)
        {
            // Read once: the main thread clears both fields (onStop, onDestroy) while this runs.
            final AudioCacheService cacheService = Podcast36875.this.cacheService;
            final AudioService audioService = Podcast36875.this.audioService;
            boolean changed = false;
            if ((playlist != null) && (cacheService != null)) {
                // Connectivity and caching permission are read once per run and used for every
                // item.
                boolean cachingAllowed = ConnectivityChecker.isCachingAllowed();
                boolean hasConnection = ConnectivityChecker.isConnected();
                if (audioService != null) {
                    boolean currentList = playlist.matches(audioService.getPlaylist());
                    // Outside the service's playlist an empty item is used in place of the
                    // service's current one.
                    AudioItem currentItem = currentList?
                            audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = playlist.size();
                    for (int k = 0; k < count && !isCancelled(); k++) {
                        AudioItem audioItem = playlist.getItem(k);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSame(currentItem);
                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.flagged) {
                                    // A flag survives only while caching is allowed and the cached
                                    // file is still on disk; otherwise it is cleared.
                                    if (!(cachingAllowed && cachedFileExists(cacheItem.fileName))) {
                                        cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // A downloaded, unflagged item becomes flagged while caching is
                                    // allowed and its file is present. Otherwise its status falls
                                    // back to NONE.
                                    if (cachingAllowed && cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setFlag(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                // QUEUED items restart downloading when a connection exists and
                                // the item is streamable and not live; PLAYING or STREAMING items
                                // that are not the service's current track in this list fall back
                                // to STOPPED.
                                CacheItem.CacheStatus status = cacheItem.status;

                                if (hasConnection && (status == CacheItem.CacheStatus.QUEUED)) {
                                    if (audioItem.isStreamable() && !audioItem.type.isLiveStream()) {
                                        cacheService.download(audioItem.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING)
                                        && (!currentList || !isCurrent)) {
                                    // Not the current track, so it can't be playing
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track mirrors the service: playing gives STREAMING or
                            // PLAYING depending on isStreaming, paused gives PAUSED, and stopped
                            // leaves the status as it is.
                            if (currentList && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only flags are reconciled; the continue statements skip
                    // entries already consistent, so only real changes set changed.
                    int count = playlist.size();
                    for (int k = 0; k < count && !isCancelled(); k++) {
                        AudioItem audioItem = playlist.getItem(k);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.flagged) {
                                    if (cachingAllowed && cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingAllowed && cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setFlag(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // The list redraws only when this run was not cancelled and something changed.
            boolean changed = (Boolean)result;

            if (!isCancelled()) {
                if (changed && episodeList != null) {
                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    static PendingIntent createPlayPendingIntent(Context context, Playlist list, int trackIndex,
                                                 String name, int requestCode)
    {
        // Flags 0 with the caller's request code; a distinct code keeps separate tracks'
        // PendingIntents from being merged.
        return PendingIntent.getService(context, requestCode,
                createPlayIntent(context, list, trackIndex, name),
                0);
    }

    private static Intent createPlayIntent(Context context, Playlist list, int trackIndex,
                                           String name)
    {
        // The play intent carries the index, player type 2, the playlist id when there is a list,
        // the manager's action prefix and an optional title; the nested PendingIntent loads the
        // saved JSON playlist under its own IdGenerator code.
        Intent playIntent = new Intent("net.SolsaDex.quranmp3.audio.action.PLAY",
                null, context, AudioService.class);
        playIntent.putExtra("net.SolsaDex.quranmp3.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("net.SolsaDex.quranmp3.extra.PLAYER_TYPE", 2);
        if (list != null) {
            playIntent.putExtra("net.SolsaDex.quranmp3.extra.PLAYLIST_ID", list.id);
        }
        playIntent.putExtra("net.SolsaDex.quranmp3.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast36875_PlaylistManager.getActionPrefix());
        if (name != null && !name.isEmpty()) {
            playIntent.putExtra("net.SolsaDex.quranmp3.extra.TITLE", name);
        }
        // Add the load playlist intent that will be fired when the play intent is handled
        Intent loadIntent = Podcast36875_PlaylistManager.createLoadIntent(context, "Podcast36875_playlist.json");
        PendingIntent loadPendingIntent = PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0);
        playIntent.putExtra("net.SolsaDex.quranmp3.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return playIntent;
    }

    /**
     * These values serve both as sound-action types and as permission request codes, and they stay
     * clear of REQUEST_MOD_SETTINGS, which is 50.
     */
    private static final int ACTION_SET_RINGTONE = 1;
    private static final int ACTION_SET_NOTIFICATION = 2;
    private static final int ACTION_SET_ALARM = 3;
}
