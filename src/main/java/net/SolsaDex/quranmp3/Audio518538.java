/*
 * Shows the tracks of one playlist in a RecyclerView and controls their playback through a bound
 * AudioService, while AudioCacheService handles downloads and cache state. The playlist is either
 * built at once from four resource arrays or, when those arrays need expanding, loaded or expanded
 * by the playlist manager service, which answers with local broadcasts that replace the playlist
 * field. onStart binds the player and registers three receivers, and onStop undoes both. Buttons,
 * row taps and context-menu items become intents to the services, and shuffle and repeat modes are
 * kept in shared preferences.
 */
package net.SolsaDex.quranmp3;

import android.Manifest;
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
import android.graphics.PorterDuff;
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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio518538 - lists the audio tracks and controls their playback
 */
public class Audio518538 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackMenuListener,
        TrackRowHolder.OnTrackClickListener, TrackRowHolder.OnTrackMenuListener {
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. loadPlaylist passes it as the oldest saved playlist
     * file to accept: from onCreate when no track info dialog is being restored, and from
     * onRestart when the manager reports SAVED.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;       // one day
    /**
     * Maximum age 0: the saved playlist is loaded whatever its age.
     */
    private static final long PLAYLIST_ANY_AGE_MILLISECS = 0L;

    private static boolean sReady = true;
    /**
     * Static, so every instance shares one checker. isParentReachable asks it, with the "material"
     * argument, whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityChecker sParentChecker = new AndromoActivity.ActivityChecker();

    /**
     * Last text passed to setTrackTitle. It is stored even when the title view is missing, saved
     * under "StatusText" and reapplied in onCreate. Several places compare it with the no_track
     * string before they overwrite or clear the title.
     */
    private String statusText;
    private LocalBroadcastManager broadcastManager;

    /**
     * Each of the three receivers is non-null only while registered with the local broadcast
     * manager. onStart creates a receiver only when its field is null, and onStop unregisters it
     * and sets the field back to null, so repeated starts never register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Inflated when dialog 2 is created. It is kept so onPrepareDialog can fill its children and
     * onSaveInstanceState can read the scroll view's offset.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the description scroll view. onSaveInstanceState saves it only while the
     * info dialog shows, onPrepareDialog restores it with a posted scrollTo, and showTrackInfo
     * resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by showTrackInfo, shown by onPrepareDialog and carried
     * through recreation in the instance-state bundle. A null or empty value hides that section's
     * heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. It is set before showDialog(3) and cleared when the
     * fetch finishes, fails or is cancelled. When the bundle still holds it, onCreate treats the
     * track info dialog as being restored.
     */
    AudioItem gettingTrackItem;
    /**
     * The running info fetch. Cancelling the progress dialog and onDestroy both cancel it with
     * interruption and clear the field.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose status came back empty, so isNewHtml skips asking it
     * again. Declared volatile, so a write is visible to any thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * -1 means not yet resolved. onCreate resolves it once from the helper, and the share actions
     * pass it to getShareLink.
     */
    int themeResId = -1;

    /**
     * True when Playlist.isExpandable says the track arrays need expanding. The list then comes
     * from the playlist manager service, is saved in onStop, and onRestart reloads or re-expands
     * it. The value survives recreation in the bundle.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the service and the playlist are ready. onCreate sets it
     * false, and each use clears it.
     */
    private boolean playFirstOnLoad;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu. It is null before the menu exists or when the refresh
     * item is removed, and startRefreshAnimation then records the request in
     * startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation asked for before the menu existed. onCreateOptionsMenu starts
     * the animation then, and the value is saved in the bundle so a rotation during expansion
     * keeps the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it true for
     * expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment showTrackInfo opens dialog 2 until its OK button or a cancel clears it.
     * It also decides whether onSaveInstanceState records the dialog's scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. It can be replaced by the service's own instance when the two
     * match on connect, or by the manager's playlist on PLAYLIST_LOADED and PLAYLIST_EXPANDED.
     */
    private Playlist playlist;

    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheSource cacheServiceRef;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Both pending fields use -1 for "none". They carry the requested sound type (1 ringtone, 2
     * notification, 3 alarm) and the track index across the permission dialogs and system screens,
     * and each outcome path resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private int toolbarColor;
    private PlayMode playerType = PlayMode.STREAM;
    private Toast toast = null;
    /**
     * activeTint colours the controls and enabled indicators. inactiveTint is the dimmed colour
     * for shuffle and repeat when off. applyToolbarColors recomputes both.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;
    /**
     * Set in onServiceConnected and cleared on disconnect or in onStop. onStart binds only when
     * neither this nor serviceBinding is set, so a bind already in progress is not started again.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Visibility to apply on the next blink tick, flipped after each tick.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created on the thread that constructs the activity. Task callbacks post to it so dialog
     * changes run on that thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 for none. It is consumed by whichever
     * of onServiceConnected or refreshTrackList first finds both a playlist and the service.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it updates the UI, makes the service and this screen
     * share one playlist, and then starts any requested auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The reference taken from the binder can come back null, so each later step tests
            // audioService before using it.
            audioService = (AudioService)binder.serviceReference.get();
            serviceConnected = true;

            // Done first so the seek bar, times and title reflect the service before the playlist
            // is reconciled.
            updatePlaybackUi();
            // A service already paused on this playlist starts the blinking time display, as a
            // Paused broadcast would.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }
            // Reconciles the two playlists. A non-empty service playlist that matches is adopted,
            // so both sides share its current index and state. An empty or missing service
            // playlist is replaced by this one. A non-empty service playlist that does not match
            // is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.mode = 0;
                        audioService.setActive(false);
                        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.mode = 0;
                    audioService.setActive(false);
                }
                // A track requested by the launching intent takes priority over playFirstOnLoad,
                // and both requests are cleared once played so a reconnect does not restart them.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }
            // Indicators are refreshed last so they show the modes after the playlist swap above.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the connected flag is cleared. audioService keeps its reference until
            // onDestroy, and serviceBinding stays set until onStop.
            serviceConnected = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it keeps the service reference and sets up its
     * cache files. On disconnect it clears the bound flag and cacheServiceRef.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            // The shared cache file is current, and this activity's own file is merged into it.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio518538_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheServiceRef = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible. Paused states start
     * it, and stopTimeBlink stops it and forces the label visible.
     */
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Copies the service's position into the seek bar and time label, then reposts itself 1000 ms
     * later through the seek bar for as long as the service reports playing. updatePlaybackUi
     * schedules the first run. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Keep going if still playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one track. Title, then any of artist, album and year in brackets
     * joined by ", ". A web url is appended after one space. With no title only the uri is used.
     * For example, title "Intro", artist "Reciter", no album and year "1999" give "Intro (Reciter,
     * 1999)". The result goes through the listening_to string, and is empty with neither title nor
     * uri.
     */
    private String buildListeningText(AudioItem track) {
        String text = "";
        if (track != null) {
            String msg = track.title;
            if (msg != null && msg.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.publishDate;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Brackets are added only when at least one of the three parts exists. For
                // example, title "Intro" with album "Live" and nothing else gives "Intro (Live)".
                if (haveArtist || haveAlbum || haveYear) {
                    msg += " (";
                    if (haveArtist) {
                        msg += artist;
                        if (haveAlbum) {
                            msg += ", " + album;
                            if (haveYear) {
                                msg += ", " + year;
                            }
                        } else if (haveYear) {
                            msg += ", " + year;
                        }
                    } else {
                        // Don't have artist
                        if (haveAlbum) {
                            msg += album;
                            if (haveYear) {
                                msg += ", " + year;
                            }
                        } else if (haveYear) {
                            msg += year;
                        }
                    }
                    msg += ")";
                }
                // Only a web url is appended. For example, "Intro (Live)" with uri U gives "Intro
                // (Live) U".
                if (track.hasWebUrl()) {
                    if (msg.length() > 0) {
                        msg += ' ';
                    }
                    msg += track.uri;
                }
                // msg now has track info or url
                text = msg;
            } else {
                // Without a title the uri is used alone, whatever its kind.
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    text = track.uri;
                }
            }
        }
        // An empty result stays empty, so callers can test its length and fall back to the share
        // link.
        return (text.length() > 0) ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Second permission step for setting a system sound, reached once WRITE_SETTINGS is allowed.
     * It records the request first so later callbacks know the sound type and track. Then it
     * either applies the sound at once if storage writing is granted, or asks for
     * WRITE_EXTERNAL_STORAGE, first through an explanation dialog when the platform suggests one.
     */
    private void setSoundWithPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted. Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation, then request the permission if the user agrees
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode doubles as the permission request
                                        // code, so onRequestPermissionsResult's cases 1 to 3 map
                                        // straight back to the sound type.
                                        ActivityCompat.requestPermissions(Audio518538.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    // The negative button and any other button drop the request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission had already been granted
            switch (requestCode) {
                case 1:
                    // requestCode 1: Ringtone
                    setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    // requestCode 2: Notification
                    setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    // requestCode 3: Alarm
                    setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // The request is used up whether or not the code matched a sound type.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Builds a track's long-press menu. The item id carries the track index and the group id
     * carries the action, which is how onContextItemSelected tells them apart. Nothing is added
     * for an invalid index, the info item needs a track, and the ringtone item also needs
     * telephony.
     */
    @Override
    public void buildTrackMenu(ContextMenu menu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem track = playlist.getItem(i);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                if (hasTelephony()) {
                    menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio518538_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 matches startActivityForResult in requestWriteSettingsPermission. The result
     * code is not used; canWriteSettings is checked again, because the user can return from the
     * system screen either way. If granted, the stored request moves on to the storage permission
     * step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport and indicator buttons by view id. Views without a branch here do
     * nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Make sure playlist is set
                    audioService.setPlaylist(playlist);
                    audioService.mode = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // If we have a playlist, use its current track position
                    intent.putExtra("net.SolsaDex.quranmp3.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.SolsaDex.quranmp3.extra.PLAYER_TYPE", 0);
                    startService(intent);   // Send the command to the existing service
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);   // Toggles "paused" state
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service is on this playlist, the service moves to the previous track.
                // Otherwise only the local selection moves and the list redraws, with no playback
                // started.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        // Switch to repeating a single track
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // Switch to repeating all tracks
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // Switch to no repeating
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Handles items built by buildTrackMenu. The item id is the track index and the group id picks
     * the action: 1 to 3 system sounds, 4 share, 6 info, 11 download and play, 12 cache, 13
     * uncache, 14 and 15 play, 16 pause, 17 stop, 18 reset, 19 delete. Any handled group returns
     * true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            // Not a track context menu item
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                // Ringtone
                if (ringtoneMenuEnabled) {
                    // Setting a system sound needs WRITE_SETTINGS first. Without it, the user is
                    // sent to the system screen and the request resumes in onActivityResult.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;

            case 2:
                // Notification
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;

            case 3:
                // Alarm
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;

            case 4:
                // Share
                if (shareMenuEnabled) {
                    // The share intent is built only for a track the playlist returns. If the
                    // track text comes out empty, the app's share link is shared instead.
                    Intent iShare = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            String msg = buildListeningText(track);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, ActivityHelper.getShareLink(this,
                                        themeResId));
                            }
                            iShare = new Intent(Intent.ACTION_SEND);
                            iShare.setType("text/plain");
                            iShare.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (iShare != null) {
                        startActivity(iShare);
                    }
                }
                break;

            case 6:
                // Track Info
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // The progress dialog's onPrepareDialog reads gettingTrackItem to start
                        // the fetch, so it must be set before showDialog(3).
                        gettingTrackItem = track;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                // Download, then play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    // Live streams and tracks that are not streamable are skipped.
                    if (track != null && track.isStreamable() && !track.type.isLiveStream()) {
                        // IdGenerator gives each PendingIntent its own request code, so the system
                        // does not treat the play intent and the load intent as one.
                        int requestCode = IdGenerator.next();
                        String msg = track.title;
                        boolean autoplay = true;
                        // Intent to use when it's done downloading
                        Intent newIntent = new Intent("net.SolsaDex.quranmp3.audio.action.PLAY",
                                null, this, AudioService.class);
                        newIntent.putExtra("net.SolsaDex.quranmp3.extra.TRACK_INDEX", trackIndex);
                        newIntent.putExtra("net.SolsaDex.quranmp3.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            newIntent.putExtra("net.SolsaDex.quranmp3.extra.PLAYLIST_ID", playlist.id);
                        }
                        newIntent.putExtra("net.SolsaDex.quranmp3.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio518538_PlaylistManager.getActionPrefix());
                        if (msg != null && !msg.isEmpty()) {
                            newIntent.putExtra("net.SolsaDex.quranmp3.extra.TITLE", msg);
                        }
                        // Might need to load the playlist - add extra
                        Intent loadIntent = Audio518538_PlaylistManager.createLoadIntent(this,
                                "Audio518538_playlist.json");
                        PendingIntent playlistLoadIntent = PendingIntent.getService(this,
                                IdGenerator.next(), loadIntent, 0);
                        newIntent.putExtra("net.SolsaDex.quranmp3.extra.PLAYLIST_LOAD_INTENT",
                                playlistLoadIntent);

                        PendingIntent intent = PendingIntent.getService(this, requestCode, newIntent, 0);
                        if (intent != null) {
                            // With the cache service bound, the call goes to it directly.
                            // Otherwise the same request, with the play PendingIntent, is sent as
                            // a DOWNLOAD intent, which also starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.downloadWithAutoplay(track.uri, false,
                                        autoplay, intent);
                            } else {
                                // Send a request via intent
                                Intent i = new Intent("net.SolsaDex.quranmp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("net.SolsaDex.quranmp3.extra.FROM_URI", track.uri);
                                i.putExtra("net.SolsaDex.quranmp3.extra.AUTOPLAY", autoplay);
                                i.putExtra("net.SolsaDex.quranmp3.extra.AUTOPLAY_INTENT", intent);
                                startService(i);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Cache
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isStreamable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // Download only, without autoplay. The intent path sets the AUTOPLAY
                            // extra to false to match.
                            audioCacheService.download(track.uri, false);
                        } else {
                            // Send a request via intent
                            Intent i = new Intent("net.SolsaDex.quranmp3.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("net.SolsaDex.quranmp3.extra.FROM_URI", track.uri);
                            i.putExtra("net.SolsaDex.quranmp3.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
                break;

            case 13:
                // Uncache
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                // Play
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Only pauses when the service plays this playlist and this row is its current track.
            // A long-press on any other row does nothing.
            case 16:
                // Pause
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.mode = 0;
                    audioService.setActive(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);   // Toggles "paused" state
                }
                break;

            case 17:
                // Stop
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.mode = 0;
                    audioService.setActive(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18:
                // Reset
                if (audioService != null && playlist != null) {
                    boolean resetProgress = false;
                    // The current track is rewound in the player and its saved progress zeroed.
                    // Any other track only has its cached progress set to 0, which needs the cache
                    // service. The list redraws only when something was reset.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        // Reset current track
                        audioService.mode = 0;
                        audioService.setActive(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        resetProgress = true;
                    } else if (audioCacheService != null) {
                        // It's not the current track - just reset it in the cache
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        resetProgress = true;
                    }
                    // See if we need to reset the progress bar in the list
                    if (resetProgress) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(audioItem.uri);
                        } else {
                            // Pass it on to the service as an intent
                            Intent i = new Intent("net.SolsaDex.quranmp3.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("net.SolsaDex.quranmp3.extra.FROM_URI", audioItem.uri);
                            startService(i);
                        }
                    }
                }
                break;

            // Group ids not handled here go to the base class.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * The controls stub is inflated before the buttons are looked up, because they live in the
     * inflated layout. Then saved state is restored, the auto-play extra is read, and the playlist
     * is obtained from resources or from the playlist manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio518538_activity_title);

        // The music controls are in a ViewStub (expand it)
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID as the inflated id, the inflated root keeps the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            View result = viewStub.inflate();
            // A stub that inflates nothing is hidden.
            if (result == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list keeps a fixed size regardless of its contents, so adapter changes do not
        // remeasure the RecyclerView.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeResId == -1) {
            themeResId = ActivityHelper.getThemeResId(this);
        }

        // True when the info dialog was showing, or an info fetch was running, before recreation.
        // It makes onCreate accept a saved playlist of any age.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A saved title is shown at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnLoad = false;

        // If the manager is idle, an expandable list is loaded from the saved file, with either
        // the one-day limit or the 0 (any age) limit, and a plain list is built straight from the
        // four resource arrays. If the manager is busy, its later broadcast delivers the list.
        if (!Audio518538_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio518538_track_types, R.array.Audio518538_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload regardless of age when track info is being restored
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ?
                        PLAYLIST_MAX_AGE_MILLISECS : PLAYLIST_ANY_AGE_MILLISECS);
            } else {
                // Build the playlist from the resources
                Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(this);
                b.name = "Audio518538/playlist_0";
                b = b.fromResources(this, R.array.Audio518538_track_files,
                        R.array.Audio518538_track_titles, R.array.Audio518538_track_descriptions,
                        R.array.Audio518538_track_types);
                b.loadMode = Playlist.LoadMode.AUTOMATIC;
                b.shuffleMode = getShuffleMode();
                b.repeatMode = getRepeatMode();
                b.ownerClassName = getClass().getName();
                playlist = b.build();
                refreshTrackList();
            }
        } else {
            // It's loading or expanding - load the list at the end
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio518538_track_types, R.array.Audio518538_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only expansion shows the spinner; a load in progress does not.
            if (Audio518538_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply default toolbar colors (from theme)
        applyToolbarColors(-1);
    }

    /**
     * Creates the managed dialogs. Id 2 is the track info view and id 3 is the progress dialog
     * shown while details are fetched. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Inflated without a parent because the AlertDialog hosts it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so
                // nothing is left over from the cancelled fetch.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            // Stop the background task and dismiss the dialog
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * The share item is forced into the toolbar when enabled and removed otherwise. The refresh
     * item is kept and remembered only when needRefreshAction is set, and a refresh animation
     * asked for before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The info task is cancelled here so it cannot report to a destroyed activity.
     */
    @Override
    public void onDestroy() {
        // Cancel the background track info task
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;

        // Service is not stopped on destroy, but release the reference
        audioService = null;

        super.onDestroy();
    }

    /**
     * Repeat items count as handled only with a playlist. Shuffle items leave actionHandled false,
     * so their result comes from the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean actionHandled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    actionHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    actionHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    actionHandled = true;
                }
                break;

            case R.id.refresh:
                // Save place in list to restore later
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                actionHandled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                actionHandled = true;
                break;

            // Share text comes from the service's now-playing text, unless that equals the
            // no_track string, plus its current item's web url. Without a current track in the
            // service, the playlist's current item is used. If both yield nothing, the app's share
            // link is shared.
            case R.id.share:
                String msg = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    // Use the service's now playing text
                    String trackText  = audioService.getNowPlayingText();
                    if (trackText != null && trackText.length() > 0 &&
                            !trackText.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, trackText);
                    }
                    AudioItem streamItem = audioService.getCurrentItem();
                    if (streamItem != null && streamItem.hasWebUrl()) {
                        // Append the url
                        if (msg.length() > 0) {
                            msg += ' ';
                        }
                        msg += streamItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Use the info of the playlist's current track
                    msg = buildListeningText(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, ActivityHelper.getShareLink(this, themeResId));
                }
                Intent iShare = new Intent(Intent.ACTION_SEND);
                iShare.setType("text/plain");
                iShare.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(iShare);

                actionHandled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                actionHandled = true;
                break;

            default:
                break;
        }

        return actionHandled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on each pause, so onRestart and refreshTrackList can scroll back
     * to it.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Capture position in list and user-initiated state
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills the info dialog each time it is shown, and starts the background fetch when the
     * progress dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Each section (artist, album, year, stream status, description) shows its
                // heading, underline and text only when its string is non-empty, and hides all
                // three otherwise. showTrackInfo sets artist, album and year to empty strings, so
                // those sections are hidden after it runs.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View titleWidget = null;
                    View underlineWidget = null;
                    TextView textView = null;

                    // Artist
                    titleWidget = trackInfoView.findViewById(R.id.artist_heading);
                    underlineWidget = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (titleWidget != null) {
                            titleWidget.setVisibility(View.VISIBLE);
                        }
                        if (underlineWidget != null) {
                            underlineWidget.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleWidget != null) {
                            titleWidget.setVisibility(View.GONE);
                        }
                        if (underlineWidget != null) {
                            underlineWidget.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    titleWidget = trackInfoView.findViewById(R.id.album_heading);
                    underlineWidget = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (titleWidget != null) {
                            titleWidget.setVisibility(View.VISIBLE);
                        }
                        if (underlineWidget != null) {
                            underlineWidget.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleWidget != null) {
                            titleWidget.setVisibility(View.GONE);
                        }
                        if (underlineWidget != null) {
                            underlineWidget.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    titleWidget = trackInfoView.findViewById(R.id.year_heading);
                    underlineWidget = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (titleWidget != null) {
                            titleWidget.setVisibility(View.VISIBLE);
                        }
                        if (underlineWidget != null) {
                            underlineWidget.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleWidget != null) {
                            titleWidget.setVisibility(View.GONE);
                        }
                        if (underlineWidget != null) {
                            underlineWidget.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast
                    titleWidget = trackInfoView.findViewById(R.id.shoutcast_heading);
                    underlineWidget = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (titleWidget != null) {
                            titleWidget.setVisibility(View.VISIBLE);
                        }
                        if (underlineWidget != null) {
                            underlineWidget.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleWidget != null) {
                            titleWidget.setVisibility(View.GONE);
                        }
                        if (underlineWidget != null) {
                            underlineWidget.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Description (restore the scroll position)
                    titleWidget = trackInfoView.findViewById(R.id.description_heading);
                    underlineWidget = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (titleWidget != null) {
                            titleWidget.setVisibility(View.VISIBLE);
                        }
                        if (underlineWidget != null) {
                            underlineWidget.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the new description text is
                                // laid out; an immediate scrollTo could be limited by the old
                                // content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (titleWidget != null) {
                            titleWidget.setVisibility(View.GONE);
                        }
                        if (underlineWidget != null) {
                            underlineWidget.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                }
                break;

            case 3:
                if (gettingTrackItem != null) {
                    // Live streams are asked for their status unless this same uri returned
                    // nothing last time, in which case the dialog opens at once with empty
                    // metadata.
                    if (gettingTrackItem.type.isLiveStream()) {
                        // Get the stream's metadata unless its html was bad last time
                        if (isNewHtml(gettingTrackItem.uri)) {
                            final AudioItem item = gettingTrackItem;
                            TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                                @Override
                                public void onTrackInfo(TrackMetadata trackMetadata) {
                                    gettingTrackItem = item;
                                    showTrackInfo(item, trackMetadata);
                                }
                            };
                            StreamStatusTask task = new StreamStatusTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{gettingTrackItem.uri});
                        } else {
                            showTrackInfo(gettingTrackItem,
                                    TrackMetadata.empty());
                        }
                    } else {
                        final AudioItem item = gettingTrackItem;
                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                            @Override
                            public void onTrackInfo(TrackMetadata trackMetadata) {
                                gettingTrackItem = item;
                                showTrackInfo(item, trackMetadata);
                            }
                        };
                        // Asset tracks are read through a file descriptor, with the playlist
                        // folder as a prefix. For example, folder "audio" and uri "a.mp3" open
                        // "audio/a.mp3". Any other track is fetched remotely by uri.
                        if (gettingTrackItem.isAsset()) {
                            // This track is a local asset file
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                // If in a sub-folder, use it as a prefix
                                String filename = gettingTrackItem.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                // Posted so the progress dialog is removed after the showDialog
                                // call that is preparing it has returned.
                                if (handler != null) {
                                    // Hide the progress dialog
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            // This track is remote
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{gettingTrackItem.uri});
                        }
                    }
                } else {
                    // No track to query
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Checks the submenu items that match the current shuffle and repeat modes before the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The permission result does not carry the track, so pendingTrackIndex supplies it. Each
     * outcome, including a denial or an unrelated code, clears both pending fields.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // requestCode 1: Ringtone
                {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                }

            case 2:
                // requestCode 2: Notification
                {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                }

            case 3:
                // requestCode 3: Alarm
                {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed here. EXPANDED expands again, SAVED reloads the file
     * with the one-day limit, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onResumed();
            PlaylistStatus status = Audio518538_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Expand the playlist again
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the playlist from the file in the background
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Each key must match what onCreate reads back. The scroll offset is taken from the live
     * dialog only while it shows; otherwise the last value is restored.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (gettingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * The preferred play mode is read first. Then the player service is bound, created if needed,
     * and the three local receivers are registered. updatePlaybackUi runs at the end, so before
     * the connection completes the controls show the no-track state.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Load preference from SharedPreferences
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceConnected && !serviceBinding) {
            // Bind to the audio service
            serviceBinding = true;
            Intent i = new Intent("net.SolsaDex.quranmp3.audio.action.START", null, this, AudioService.class);
            i.putExtra("net.SolsaDex.quranmp3.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, BIND_AUTO_CREATE);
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
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.SolsaDex.quranmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.SolsaDex.quranmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.SolsaDex.quranmp3.Audio518538.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.SolsaDex.quranmp3.Audio518538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.SolsaDex.quranmp3.Audio518538.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.SolsaDex.quranmp3.Audio518538.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.SolsaDex.quranmp3.Audio518538.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist file is saved only when the manager is not already saving or expanding.
        if (playlistExpandable && !Audio518538_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the playlist
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still connecting, or one whose service disconnected, is released too.
        // serviceBinding is reset here, so the next onStart binds again.
        if (serviceConnected || serviceBinding) {
            unbindService(playerConnection);
            serviceConnected = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These cached views are looked up again on next use. A null trackTitleView also makes
        // updatePlaybackUi take the title from the service.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A swatch title colour of -1 leaves the controls header background unchanged. The body text
     * colour is always passed on to applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchTitleColor, int swatchBodyTextColor) {
        if (swatchTitleColor != -1) {
            toolbarColor = swatchTitleColor;
            LinearLayout header =
                    (LinearLayout)findViewById(R.id.music_controls);
            if (header != null) {
                header.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(swatchBodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Row taps arrive here with the adapter position; negative positions are ignored.
     */
    @Override
    public void onTrackSelected(int i) {
        if (i < 0) {
            // Not a valid track number
            return;
        }

        // Start playing the selected track
        playTrack(i);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Before API 23 (M) there is no runtime WRITE_SETTINGS check, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Brings the cache states of the playlist's tracks up to date
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio518538 activity;

        @Override
        protected Boolean doInBackground(Object[] parms) {
            boolean dirty = false;
            // Without a playlist or the cache service nothing is checked and false is returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // When caching is not allowed, every exists check below is false. Flagged items
                // are then unflagged and DOWNLOADED items reset to NONE.
                boolean doCache = ConnectivityChecker.isCachingAllowed();
                boolean doDownload = ConnectivityChecker.isConnected();
                if (activity.audioService != null) {
                    boolean isPlayerPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // Off this playlist, the current track is AudioItem.empty().
                    AudioItem currentTrack = isPlayerPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i=0; i < trackCount; i++) {
                        // Checked before each track, so cancelling in onStop ends the loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean isCurrent = item.isSame(currentTrack);
                        if (activity.audioCacheService.isCached(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.flagged) {
                                // Check if cache file still exists
                                boolean exists = doCache && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!exists) {
                                    // Either file is gone or it shouldn't be cached - fix cached flag
                                    activity.audioCacheService.setFlag(url, false);
                                    dirty = true;
                                }
                            } else {        // Not cached
                                // A downloaded but unflagged item is flagged again when its file
                                // exists, or reset to NONE so it can be downloaded again.
                                if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // Check if cache file still exists
                                    boolean exists = doCache && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (exists) {
                                        activity.audioCacheService.setFlag(url, true);
                                    } else {
                                        // This was already downloaded - but needs to be again.
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                            CacheItem.CacheStatus cacheStatus = cacheItem.status;
                            // Queued items start downloading only with a connection, and only when
                            // streamable and not live.
                            if (doDownload && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                // Start downloading it
                                if (item.isStreamable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri, false);
                                }
                            } else if (((cacheStatus == CacheItem.CacheStatus.PLAYING ||
                                    cacheStatus == CacheItem.CacheStatus.STREAMING) &&
                                    (!isPlayerPlaylist || !isCurrent))) {
                                // Still marked as playing but not the track being played
                                activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                dirty = true;
                            }
                        }
                        // The player's current track gets STREAMING or PLAYING while playing and
                        // PAUSED while paused. When playback is stopped it is skipped without
                        // marking a change.
                        if (isPlayerPlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                // This is the one we're listening to right now
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                // Playback is paused on its track
                                activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                            } else {
                                // Playback is stopped
                                continue;
                            }
                            dirty = true;
                        }
                    }
                } else {
                    // Without the player, only flags and files are reconciled; no downloads start
                    // and no play states change.
                    int trackCount = activity.playlist.size();
                    for (int i=0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String fromUri = item.uri;
                        if (activity.audioCacheService.isCached(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                            if (cacheItem.flagged) {
                                // Check if cache file still exists
                                boolean exists = doCache && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!exists) {
                                    // Either file is gone or it shouldn't be cached - fix cached flag
                                    activity.audioCacheService.setFlag(fromUri, false);
                                    dirty = true;
                                }
                            } else {        // Not cached
                                if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // Check if cache file still exists
                                    boolean exists = doCache && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (exists) {
                                        activity.audioCacheService.setFlag(fromUri, true);
                                    } else {
                                        // This was already downloaded - but needs to be again.
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }

            return dirty;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean isDirty) {
            // Runs on the main thread. The list redraws only when the task was not cancelled and
            // changed something.
            if (!isCancelled()) {
                if (isDirty) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives status, position and metadata broadcasts from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are dropped unless the service is on this playlist. STATE_CHANGED updates the
         * controls and redraws the list, POSITION_CHANGED moves the seek bar,
         * NOW_PLAYING_TEXT_CHANGED and ERROR update the title, and TRACK_CHANGED is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // It's for another playlist - ignore it
                return;
            }
            if ("net.SolsaDex.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("net.SolsaDex.quranmp3.extra.STATE");
                intent.getIntExtra("net.SolsaDex.quranmp3.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button, stops blinking and rewinds the seek bar
                    // and time to 0.
                    case Preparing:
                        // AudioService is starting to prepare to play something
                        if (audioService != null) {
                            String status = audioService.getNowPlayingText();
                            setTrackTitle(status);
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // AudioService is actively playing
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    case Stopped:
                        // AudioService is not playing, not paused
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // The title is blanked unless it already shows the no_track string.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // Update the list (row state might depend on player state)
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.SolsaDex.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the position in the seekbar as it progresses
                if (seekBar != null) {
                    // The position is in the same unit as the seek bar maximum set from
                    // getDuration, and formatMillis turns it into the label.
                    int readPosition = intent.getIntExtra("net.SolsaDex.quranmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(readPosition);
                    setCurrentTimeText(TimeFormatter.formatMillis(readPosition));
                }
            } else if ("net.SolsaDex.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Don't pass along empty strings, use the no track string instead
                String text = intent.getStringExtra("net.SolsaDex.quranmp3.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // With the service stopped, a title that is not the no_track string is blanked
                    // instead of updated.
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if ("net.SolsaDex.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("net.SolsaDex.quranmp3.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("net.SolsaDex.quranmp3.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Receives the results of the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.SolsaDex.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.SolsaDex.quranmp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Follows the playlist manager. LOADED and EXPANDED replace the playlist and keep the current
     * modes, NOT_LOADED starts an expansion, SAVED needs nothing, and an ERROR with status
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.SolsaDex.quranmp3.Audio518538.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This must be worked out before the playlist field is replaced, because
                // afterwards matches would compare against the new list. It is true when
                // the service has no playlist or holds this one.
                boolean serviceHasNoOtherPlaylist = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                // Save existing repeat mode and shuffle mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The manager's playlist comes with its own modes, so the current ones are copied
                // back after the swap.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Replace the playlist with the loaded one
                Playlist newPlaylist = Audio518538_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Restore repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service playlist is updated before the adapter gets the new list.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is written back to the file. The expanded branch below does
                    // not do this, because expandPlaylist already asks the manager to save after
                    // expanding.
                    savePlaylistFile();
                    if (serviceHasNoOtherPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.mode = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("net.SolsaDex.quranmp3.Audio518538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Expand the playlist
                expandPlaylist();
            } else if ("net.SolsaDex.quranmp3.Audio518538.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean serviceHasNoOtherPlaylist = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                // Save existing repeat mode and shuffle mode (new list sets defaults)
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Replace the playlist with the expanded one
                Playlist newPlaylist = Audio518538_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Restore repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (serviceHasNoOtherPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.mode = 0;
                    }
                }
                // The spinner stops even when the manager has no playlist to deliver.
                stopRefreshAnimation();
            } else if ("net.SolsaDex.quranmp3.Audio518538.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do
            } else if ("net.SolsaDex.quranmp3.Audio518538.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.SolsaDex.quranmp3.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus result = PlaylistStatus.valueOf(status);
                    switch (result) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Holds REPEAT_MODE and PLAYLIST_MODE in a named file. The list position uses getPreferences,
     * the activity's own file, instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.SolsaDex.quranmp3.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String name = "";
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return name;
    }

    private void applyToolbarColors(int bodyTextColor) {
        // Without a given color, take the tint colors from the toolbar theme
        if (bodyTextColor == -1) {
            // When no toolbar_theme attribute resolves, activeTint keeps its previous value.
            int toolbarTheme = ThemeResolver.getAttrResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                bodyTextColor = ThemeResolver.getTextColor(ThemeResolver.resolveTheme(this, toolbarTheme));
                activeTint = bodyTextColor;
            }
        } else {
            activeTint = bodyTextColor;
        }
        // Without a toolbar theme, the inactive tint equals the active one.
        inactiveTint = activeTint;
        int toolbarTheme = ThemeResolver.getAttrResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // Deactivated tint (grays out the icons)
            inactiveTint = ThemeResolver.getDimmedColor(ThemeResolver.resolveTheme(this, toolbarTheme), activeTint);
        }
        ImageView p = (ImageView)findViewById(R.id.play);
        if (p != null) {
            p.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        p = (ImageView)findViewById(R.id.pause);
        if (p != null) {
            p.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeTint);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeTint);
        }
        p = (ImageView)findViewById(R.id.prev);
        if (p != null) {
            p.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        p = (ImageView)findViewById(R.id.next);
        if (p != null) {
            p.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive tint; updateShuffleIcon and updateRepeatIcon
        // later set the real state.
        p = (ImageView)findViewById(R.id.indicator_shuffle);
        if (p != null) {
            // Shuffle is off initially (inactive color)
            p.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        p = (ImageView)findViewById(R.id.indicator_repeat);
        if (p != null) {
            p.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeTint);
        }
    }

    /**
     * The view is looked up once and cached; onStop does not clear it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The mode goes to the service, the playlist, the indicator and the shared preferences, which
     * commit writes synchronously. A toast shows only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony when a ringtone is requested. Each failure shows its own toast. SetRingtoneService
     * then gets the item, the playlist folder and the sound type.
     */
    private void setSystemSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            // Activity must have a playlist
            if (playlist != null) {
                AudioItem track = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
                if (track != null) {
                    // Do not allow live streams as ringtones/alarms
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        // This device has no telephony - no ringtone
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Let the background service set the sound
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("net.SolsaDex.quranmp3.SetRingtoneService.AUDIO_ITEM", track);
                        i.putExtra("net.SolsaDex.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("net.SolsaDex.quranmp3.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(i);
                    }
                } else {
                    // Unable to get long click item
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                // No playlist
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // There's no external storage on this device
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turning shuffle on reorders this playlist, and reorders the service's playlist separately
     * only when it does not hold the same tracks. Turning it off only changes the mode. The mode
     * is then stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // To go from off to on, replace the sort order
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameTracks(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Opens the system screen where the user allows this package to modify settings. The answer
     * comes back in onActivityResult under request code 50, with the sound request kept in the
     * pending fields.
     */
    private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
        pendingRequestCode = requestType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.SolsaDex.quranmp3"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * A single Toast is reused, so a new message replaces the text of the previous one.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Moves the service to a replacement playlist. When the service holds a different instance
     * that matches the new list, it works out the service's current track in the new list and
     * copies the playback state. If the service's list matches neither, the service is left alone.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // If the service's current index no longer points at its current item, the
                    // item is searched in the new list by identity, then by uri. For example, an
                    // item found by uri at index 2 makes index 2 current in the new list.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.isSame(
                            servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        // Find the service's current track in the new playlist
                        AudioItem sameItem = audioService.getCurrentItem();
                        if (sameItem != null) {
                            currentTrack = newPlaylist.indexOf(sameItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(sameItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // Copy the audio state from the service
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.mode = 0;
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing and the service is
     * on this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // If it's playing this playlist, show the pause button
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon with the active tint, ALL_TRACKS uses the plain icon with
     * the active tint, and OFF or any other mode uses the plain icon with the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView v = (ImageView)findViewById(R.id.indicator_repeat);
        if (v != null) {
            switch (mode) {
                case OFF:
                    // Repeat is off (inactive color)
                    v.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    // Repeat one track
                    v.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    v.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    // Repeat all tracks
                    v.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(ThemeResolver.getAttrColor(this, R.attr.colorPrimary));
                    v.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    // Repeat is off (inactive color)
                    v.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes get the inactive tint and the plain icon. SHUFFLE keeps the
     * current icon with the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton b = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (b != null) {
            int tint = 0;
            switch (mode) {
                case SEQUENTIAL:
                    tint = inactiveTint;
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    tint = activeTint;
                    break;
                default:
                    tint = inactiveTint;
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            b.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The manager reads the playlist file and answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED
     * when the file is older than the limit or cannot be used; that answer triggers
     * expandPlaylist. A limit of 0 accepts any age.
     */
    private void loadPlaylist(long maxPlaylistAgeMillisecs) {
        // Load the playlist in the background, then show it
        Intent i = new Intent("net.SolsaDex.quranmp3.Audio518538.PlaylistManager.action.LOAD",
                null, this, Audio518538_PlaylistManager.class);
        i.putExtra("net.SolsaDex.quranmp3.PlaylistManager.extra.FILENAME", "Audio518538_playlist.json");
        i.putExtra("net.SolsaDex.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillisecs);
        startService(i);
    }

    /**
     * An empty playlist with this screen's name and modes is handed to the manager before the
     * service starts, so the manager fills that list. The intent carries the four resource array
     * ids, and the result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        // The list is built by the playlist manager service, which broadcasts
        // when it's done so that the adapter can be populated.
        Intent i = new Intent("net.SolsaDex.quranmp3.Audio518538.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio518538_PlaylistManager.class);
        Playlist.PlaylistExpander builder =
                new Playlist.PlaylistExpander(this);
        builder.name = "Audio518538/playlist_0";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist newPlaylist = builder.build();
        Audio518538_PlaylistManager.setCurrentPlaylist(newPlaylist);
        i.putExtra("net.SolsaDex.quranmp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio518538_track_files);
        i.putExtra("net.SolsaDex.quranmp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio518538_track_titles);
        i.putExtra("net.SolsaDex.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio518538_track_descriptions);
        i.putExtra("net.SolsaDex.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio518538_track_types);
        i.putExtra("net.SolsaDex.quranmp3.PlaylistManager.extra.FILENAME", "Audio518538_playlist.json");
        i.putExtra("net.SolsaDex.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);    // Expands the playlist

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then restores the scroll
     * position. A pending auto-play or play-first request starts only when the service is stopped,
     * or paused on another playlist, so current playback is not interrupted. Without the service,
     * the requests wait for onServiceConnected.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio518538));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Start a pending track if the service isn't busy with this playlist
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean serviceOnThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceOnThisPlaylist)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else if (playFirstOnLoad) {
                boolean serviceOnThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceOnThisPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            playFirstOnLoad = false;
        }
    }

    /**
     * With no saved value the list scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * The first fully visible row is saved, together with the playlist's playback state and
     * current index.
     */
    private void saveListPosition() {
        // Capture position in list and user-initiated state
        int position = 0;
        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, and it is stored as 0.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Everything runs on the handler, so the dialogs change on its thread whatever thread calls
     * this. The title is the item's title, followed by two line separators and the stream's song
     * title when the metadata has one. Stream status has five lines: online or offline, listeners,
     * peak, maximum and bitrate.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Now show a dialog with info about it...
                    StringBuilder sb = new StringBuilder();
                    String separator = System.getProperty("line.separator");
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        trackInfoTitle = (metadata.getSongTitle().length() > 0) ?
                                item.title +
                                        separator + separator + metadata.getSongTitle() : item.title;
                    }
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoShoutcast = "";
                    } else {
                        // A serverStatus of 0 reads as offline; any other value reads as online.
                        sb.append(getString((metadata.serverStatus != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(separator);
                        sb.append(getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners));
                        sb.append(separator);
                        sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        sb.append(separator);
                        sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        sb.append(separator);
                        sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // A live stream whose status could not be read is not asked again.
                    if (metadata == TrackMetadata.empty() && item.type.isLiveStream() && isNewHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button id. The back key or a
     * touch outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A null uri counts as not new, so no fetch starts for it.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Tests only that the service holds this playlist. A paused or stopped service on this
     * playlist also gives true.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager is treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the preferences available, the saved mode is used, or OFF when none is saved. The
     * playlist and the service are consulted only when loadSavedRepeatMode returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String strRepeatMode =
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(strRepeatMode);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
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

    /**
     * A missing key reads as SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String strShuffleMode =
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(strShuffleMode);
        }
        return shuffleMode;
    }

    /**
     * Replaces the refresh icon with the progress layout, or defers the request until
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            // Set a flag to start it later
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The manager saves whichever playlist is its current one, so this screen's playlist is set
     * there first.
     */
    private void savePlaylistFile() {
        Intent i = new Intent("net.SolsaDex.quranmp3.Audio518538.PlaylistManager.action.SAVE",
                null, this, Audio518538_PlaylistManager.class);
        i.putExtra("net.SolsaDex.quranmp3.PlaylistManager.extra.FILENAME", "Audio518538_playlist.json");
        Audio518538_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);    // Saves the playlist
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when no title view is found, so the text survives in the bundle.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Forces the time label visible, so a stop never leaves it hidden mid-blink.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The playlist index moves first, then the track is fetched through the adapter. Without an
     * adapter item or a service, only the index changes. The title view is cleared so
     * updatePlaybackUi takes the new title from the service. When not yet connected, the play
     * intent is also bound, and the UI updates in onServiceConnected.
     */
    private void playTrack(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }

        AudioItem item = null;
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(i);
        }
        if (item != null) {
            if (audioService != null) {
                // Make sure playlist is set
                audioService.setPlaylist(playlist);
                audioService.mode = 0;
                audioService.setActive(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                // Tell the service the new track index
                intent.putExtra("net.SolsaDex.quranmp3.extra.TRACK_INDEX", i);
                startService(intent);   // Start this track
                trackTitleView = null;
                if (serviceConnected) {
                    // Already connected, update this activity's UI
                    updatePlaybackUi();
                } else {
                    serviceBinding = true;
                    // The UI is updated in onServiceConnected
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Without the service on this playlist, the controls are reset to a disabled no-track state.
     * Otherwise the seek bar takes the track duration as its maximum and shows the position, the
     * title is filled from the service, and progress updates are scheduled while playing.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                // No audio playing
                seekBar.setEnabled(false);
                // Don't use -1
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                // Update the list (track may still be shown as current)
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when not yet shown or still the no_track string,
                    // so error text or a blanked title stays.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Don't use -1
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.formatMillis(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Keep going if still playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the player only when it plays this playlist, but the time label
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.formatMillis(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }
}
