/*
 * Plays the tracks of one playlist in a background service. Screens bind to read its state and
 * hand over a playlist, and send action intents with startService, which onStartCommand routes to
 * handlePlay, togglePause, stopPlayback or a playlist step. playTrack releases the old
 * MediaPlayer, announces the new track and prepares the source asynchronously from an asset, a
 * downloaded cache file or the uri. onPrepared applies any pending seek and starts playback, and
 * onCompletion advances or stops. Every state change passes through setState, and playlists built
 * on manager threads come back through static hooks posted to the main thread.
 */
package net.SolsaDex.quranmp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * AudioService - plays the tracks of one playlist with a MediaPlayer.
 *
 * The screens bind it (action START) to read its state and hand it their playlist, and send it
 * PLAY, PAUSE, STOP, NEXT and PREVIOUS with startService. It reports through local broadcasts:
 * STATE_CHANGED, POSITION_CHANGED (every second while playing), NOW_PLAYING_TEXT_CHANGED,
 * TRACK_CHANGED and ERROR. While a track plays it runs in the foreground with a notification that
 * opens the playlist's owner screen; a paused track keeps the notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Player states. The names go out in the STATE extra and are read back with valueOf.
     */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /**
     * Private action strings; screens get them through the get...Action methods at the end of the
     * class and send them with startService.
     */
    private static final String ACTION_PLAY = "net.SolsaDex.quranmp3.audio.action.PLAY";
    private static final String ACTION_PAUSE = "net.SolsaDex.quranmp3.audio.action.PAUSE";
    private static final String ACTION_STOP = "net.SolsaDex.quranmp3.audio.action.STOP";
    private static final String ACTION_NEXT = "net.SolsaDex.quranmp3.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "net.SolsaDex.quranmp3.audio.action.PREVIOUS";

    /**
     * Extras read from PLAY requests; TRACK_INDEX also tags TRACK_CHANGED broadcasts and
     * PLAYER_TYPE tags STATE_CHANGED broadcasts.
     */
    private static final String EXTRA_TRACK_INDEX = "net.SolsaDex.quranmp3.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "net.SolsaDex.quranmp3.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = "net.SolsaDex.quranmp3.extra.SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = "net.SolsaDex.quranmp3.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT =
            "net.SolsaDex.quranmp3.extra.PLAYLIST_LOAD_INTENT";

    /**
     * Sent only through sendLocalBroadcast, which adds CATEGORY_DEFAULT, so a receiver's filter
     * must list that category to match.
     */
    private static final String BROADCAST_STATE_CHANGED = "net.SolsaDex.quranmp3.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED =
            "net.SolsaDex.quranmp3.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "net.SolsaDex.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "net.SolsaDex.quranmp3.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "net.SolsaDex.quranmp3.broadcast.ERROR";

    private static final String NOTIFICATION_CHANNEL = "audio_player";
    /**
     * Every startForeground call uses this one id, so each call replaces the same notification
     * instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final long POSITION_INTERVAL_MS = 1000;

    /**
     * The running instance, for the static playlist hooks. Set in onCreate, cleared in onDestroy.
     */
    private static AudioService runningService;

    /**
     * Player type of the screen that drives the service: 0 for the audio list, 2 for the podcast
     * screens. It is sent back in every STATE_CHANGED broadcast.
     */
    public int mode;
    /**
     * Index of the current track in the playlist; it stays after a stop.
     */
    public int trackIndex = -1;

    /**
     * Bound to the main looper, so the position loop and the playlist hand-overs run on the thread
     * that touches mediaPlayer and the state fields.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The binder keeps a reference to this instance that bound screens read back; cacheConnection
     * reads the cache service the same way.
     */
    private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer mediaPlayer;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    /**
     * True when the source is a remote uri played directly; it picks STREAMING over PLAYING in the
     * cache status and backs isStreaming.
     */
    private boolean streaming;
    private boolean active;
    /**
     * Position to seek to once the player is prepared, -1 for none.
     */
    private int pendingSeek = -1;
    /**
     * A PLAY request that waits for its playlist to be loaded by the playlist manager.
     */
    private Intent pendingPlayIntent;
    /**
     * Playlist id the parked request asked for; null means the next list handed over satisfies it.
     */
    private String pendingPlaylistId;

    private AudioCacheService audioCacheService;
    /**
     * Records whether bindService succeeded, so onDestroy unbinds only a binding that exists.
     */
    private boolean cacheBound;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Only a binder of the cache's type is accepted; anything else leaves
            // audioCacheService null.
            if (service instanceof AudioCacheBinder) {
                audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With a null cache, getCachedPath returns null, handlePlay skips saved progress and
            // setState skips status updates.
            audioCacheService = null;
        }
    };

    /**
     * Sends the position once a second while playing; pausing, stopping or a new track ends the
     * loop.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcastPosition(getCurrentPosition());
                // Each run reposts itself, so one chain runs at a time; resume removes any earlier
                // chain before posting a new one.
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O; IMPORTANCE_LOW keeps the now-playing
        // notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
        // The download cache tells which remote tracks can be played from a downloaded file
        cacheBound = bindService(new Intent(AudioCacheService.ACTION_START, null, this,
                AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // Only an explicit PLAYER_TYPE changes mode; intents without it keep the last value.
        if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            mode = intent.getIntExtra(EXTRA_PLAYER_TYPE, mode);
        }
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            togglePause();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_NEXT.equals(action)) {
            // A null result from advance means there is no next track; the command then does
            // nothing and the current track keeps playing.
            if (playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL) != null) {
                playTrack(playlist.getCurrentIndex(), -1);
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            // As with NEXT, a null result leaves the current track untouched.
            if (playlist != null && playlist.previous() != null) {
                playTrack(playlist.getCurrentIndex(), -1);
            }
        }
        // START only creates the service and sets the player type
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releasing first also removes the position runnable; the next call clears any hand-over
        // still queued on the handler.
        releasePlayer();
        handler.removeCallbacksAndMessages(null);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Cleared only when it still points here, so the static hooks keep reaching a newer
        // instance that has already registered.
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    /**
     * A PLAY request names the track by index into the service's playlist. When the request
     * carries a playlist load intent and the service holds no playlist, or another one than the
     * request's PLAYLIST_ID, the load intent is fired and the request waits for the playlist
     * manager to hand over the list through onPlaylistLoaded or onPlaylistExpanded.
     */
    private void handlePlay(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Example: the service holds list "a" and the request carries PLAYLIST_ID "b" plus a load
        // intent, so the request is parked; with no id and a list held, the held list is used at
        // once.
        if (loadIntent != null && (playlist == null ||
                (playlistId != null && !playlistId.equals(playlist.id)))) {
            pendingPlayIntent = intent;
            pendingPlaylistId = playlistId;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent drops the request; takePlaylist then sees no pending
                // intent and treats the next list as a plain update.
                pendingPlayIntent = null;
            }
            return;
        }
        // No list and nothing to load it with: the request is ignored.
        if (playlist == null) {
            return;
        }
        // Without TRACK_INDEX the playlist's current index is used, so a bare PLAY replays or
        // resumes the selected track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        // With nothing selected, play starts at the first track
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // Play on the paused track resumes it
        if (state == PlaybackState.Paused && index == trackIndex && AudioItem.isSame(item, currentItem)) {
            resume();
            return;
        }
        // An active screen (the podcast screens) resumes a track where the cache says it was left
        if (seekTo < 0 && active && audioCacheService != null) {
            // The saved progress becomes the seek; onPrepared seeks only for values above 0, so 0
            // starts from the beginning.
            seekTo = audioCacheService.getProgress(item.uri);
        }
        playTrack(index, seekTo);
    }

    /**
     * Starts the track at index, a valid index into the playlist, from the beginning, or from
     * seekTo ms when that is above 0.
     */
    private void playTrack(int index, int seekTo) {
        AudioItem item = playlist.getItem(index);
        // The old player goes first, and releasePlayer also resets pendingSeek and stops the
        // position loop, so pendingSeek must be set after this call.
        releasePlayer();
        playlist.setCurrentIndex(index);
        trackIndex = index;
        currentItem = item;
        pendingSeek = seekTo;
        // Example: an item with an empty title shows its uri as the now-playing text.
        nowPlayingText = (item.title != null && item.title.length() > 0) ? item.title : item.uri;
        // Preparing is set before TRACK_CHANGED goes out; setState leaves the cache status alone
        // for Preparing.
        setState(PlaybackState.Preparing);

        Intent trackIntent = new Intent(BROADCAST_TRACK_CHANGED);
        trackIntent.putExtra(EXTRA_TRACK_INDEX, index);
        sendLocalBroadcast(trackIntent);
        broadcastNowPlayingText();
        // The service goes to the foreground while the source is still preparing; resume calls
        // startForeground again to refresh the notification once playback starts.
        startForeground(NOTIFICATION_ID, buildNotification());

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The player holds a partial wake lock while it plays, so the CPU keeps running with the
        // screen off.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            // The cache is consulted only for remote items; sources are tried in the order asset,
            // downloaded file, then the uri itself.
            String cachedPath = item.isRemote() ? getCachedPath(item.uri) : null;
            if (item.isAsset()) {
                // Assets live under the playlist's folder, e.g. folder "Audio" and uri "1.mp3"
                // open "Audio/1.mp3".
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The player has taken the descriptor by now, so the asset handle can be closed at
                // once.
                afd.close();
                streaming = false;
            } else if (cachedPath != null) {
                mediaPlayer.setDataSource(cachedPath);
                streaming = false;
            } else {
                mediaPlayer.setDataSource(this, Uri.parse(item.uri));
                // A uri that isRemote rejects is still played through the player, but streaming
                // stays false for it.
                streaming = item.isRemote();
            }
            // One of onPrepared or onError follows; until then the state stays Preparing.
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            // The error text falls back to the uri when the exception carries no message.
            fail(e.getMessage() != null ? e.getMessage() : item.uri);
        }
    }

    /**
     * The downloaded file for a url, or null when the cache has none on disk.
     */
    private String getCachedPath(String url) {
        // A ready entry whose file is no longer on disk falls back to playing the url itself.
        if (audioCacheService != null && audioCacheService.isReady(url)) {
            String path = audioCacheService.getFilePath(url);
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A pendingSeek of 0 or -1 starts the track at its beginning; seekTo during Preparing
        // overwrites the value set by playTrack.
        if (pendingSeek > 0) {
            mp.seekTo(pendingSeek);
        }
        pendingSeek = -1;
        resume();
    }

    /**
     * At the end of a track the playlist picks the next one by its repeat and shuffle modes;
     * when it has none, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.advance(Playlist.AdvanceMode.AUTOMATIC) != null) {
            playTrack(playlist.getCurrentIndex(), -1);
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The text names the track's uri, or the error code when no track is loaded.
        fail(currentItem != null ? currentItem.uri : String.valueOf(what));
        // Handled: no completion call follows
        return true;
    }

    /**
     * Stops, then reports the error, so a screen that blanks its title on Stopped still shows the
     * message.
     */
    private void fail(String reason) {
        stopPlayback();
        Intent intent = new Intent(BROADCAST_ERROR);
        // The reason is formatted into the error_message string resource before it is sent.
        intent.putExtra("net.SolsaDex.quranmp3.extra.ERROR_MESSAGE",
                getString(R.string.error_message, reason));
        sendLocalBroadcast(intent);
    }

    private void resume() {
        // Shared by onPrepared, PLAY on the paused track and the PAUSE toggle.
        mediaPlayer.start();
        setState(PlaybackState.Playing);
        // Needed again after togglePause's stopForeground(false) so the service is in the
        // foreground while it plays.
        startForeground(NOTIFICATION_ID, buildNotification());
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    /**
     * PAUSE toggles: it pauses while playing and resumes while paused.
     */
    private void togglePause() {
        // In Preparing or Stopped a PAUSE request does nothing.
        if (state == PlaybackState.Playing) {
            mediaPlayer.pause();
            handler.removeCallbacks(positionUpdater);
            setState(PlaybackState.Paused);
            // The loop has just been stopped, so the paused position is sent once by hand.
            broadcastPosition(getCurrentPosition());
            // The notification stays, but the service may now be stopped by the system
            stopForeground(false);
        } else if (state == PlaybackState.Paused) {
            resume();
        }
    }

    private void stopPlayback() {
        // releasePlayer ends the position loop before Stopped goes out, so no position follows the
        // stop.
        releasePlayer();
        setState(PlaybackState.Stopped);
        // An empty text makes the screens show their "no track" text
        nowPlayingText = "";
        broadcastNowPlayingText();
        // Unlike a pause, stop removes the notification.
        stopForeground(true);
        // This ends only the started state; the instance lives on while screens stay bound to it.
        stopSelf();
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (mediaPlayer != null) {
            // reset before release returns the player to its idle state; mediaPlayer is nulled so
            // later calls see no player.
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        pendingSeek = -1;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The playlist carries the state too, so screens that read only the playlist see it.
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        // The podcast screens read the state of their remote track from the cache
        if (active && audioCacheService != null && currentItem != null && currentItem.isRemote()
                && newState != PlaybackState.Preparing) {
            // Mapping: Paused gives PAUSED, Stopped gives STOPPED, Playing gives STREAMING for a
            // directly played remote uri and PLAYING for a downloaded file.
            audioCacheService.setStatus(currentItem.uri, newState == PlaybackState.Paused ?
                    CacheItem.CacheStatus.PAUSED : newState == PlaybackState.Stopped ?
                    CacheItem.CacheStatus.STOPPED : streaming ?
                    CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra("net.SolsaDex.quranmp3.extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, mode);
        // getCurrentItem never returns null, so this extra is always present, even after a stop.
        intent.putExtra("net.SolsaDex.quranmp3.extra.CURRENT_ITEM", getCurrentItem());
        sendLocalBroadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra("net.SolsaDex.quranmp3.extra.NOW_PLAYING_TEXT", nowPlayingText);
        sendLocalBroadcast(intent);
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra("net.SolsaDex.quranmp3.extra.SEEK_POSITION", position);
        intent.putExtra("net.SolsaDex.quranmp3.extra.FILE", getCurrentItem().uri);
        sendLocalBroadcast(intent);
    }

    private void sendLocalBroadcast(Intent intent) {
        // Matches the receivers' filters, which list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The now-playing notification. A tap opens the screen that owns the playlist, asking it to
     * show (and, if nothing plays, to play) the current track.
     */
    private Notification buildNotification() {
        // setOnlyAlertOnce stops the repeated startForeground updates from alerting again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOnlyAlertOnce(true);
        // A list expanded by a playlist manager names no owner class; its owner screen is then
        // the one named by ownerName, the folder part of the list's name ("Audio518538")
        String owner = (playlist != null) ? playlist.ownerClassName : null;
        if (owner == null && playlist != null && playlist.ownerName != null && playlist.ownerName.length() > 0) {
            // Example: ownerName "Audio518538" becomes this service's package name plus
            // ".Audio518538", so ownerName must be a simple class name in that package.
            owner = AudioService.class.getPackage().getName() + "." + playlist.ownerName;
        }
        if (owner != null) {
            Intent intent = new Intent();
            intent.setClassName(this, owner);
            // CLEAR_TOP with SINGLE_TOP brings back a running owner screen and hands it the intent
            // instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The same index goes out under two keys, for screens that read either.
            intent.putExtra("AutoPlayTrack", trackIndex);
            intent.putExtra("fromNotification", true);
            intent.putExtra("TRACK_INDEX", trackIndex);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // extras on every rebuild; FLAG_IMMUTABLE is added from Android M on.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT |
                            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)));
        }
        return builder.build();
    }

    /**
     * Called by the playlist managers after a load.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    /**
     * Called by the playlist managers after an expand.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    /**
     * The managers call from their worker thread; the list is taken over on the main thread.
     */
    private static void handOver(final Playlist list) {
        // The static field is read once into a local, so the posted runnable keeps the instance
        // seen at posting time.
        final AudioService service = runningService;
        // With no running service the list is dropped; a later PLAY with a load intent fetches it
        // again.
        if (service != null && list != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(list);
                }
            });
        }
    }

    /**
     * A list the service waits for starts the waiting PLAY request. A new copy of the list the
     * service plays replaces it, keeping the current track (found by item, then by uri) and the
     * player state.
     */
    private void takePlaylist(Playlist list) {
        // Example: a parked request for "b" takes list "b", or any list when it named no id, then
        // replays that request against it.
        if (pendingPlayIntent != null && (pendingPlaylistId == null || pendingPlaylistId.equals(list.id))) {
            Intent intent = pendingPlayIntent;
            pendingPlayIntent = null;
            playlist = list;
            handlePlay(intent);
        } else if (playlist != null && playlist != list && playlist.matches(list)) {
            if (currentItem != null) {
                // Found by item first, then by uri, since a new copy of the list may hold other
                // item objects for the same track.
                int index = list.indexOf(currentItem);
                if (index == -1) {
                    index = list.indexOfUri(currentItem.uri);
                }
                // When the track is not in the new list, trackIndex keeps its old value and the
                // list keeps its own current index.
                if (list.isValidIndex(index)) {
                    list.setCurrentIndex(index);
                    trackIndex = index;
                }
            }
            // The new list takes over the live state, since setState updates only the list held at
            // the time.
            list.playbackState = state;
            playlist = list;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * The current track, or AudioItem.empty() when there is none; never null.
     */
    public AudioItem getCurrentItem() {
        // Screens can read fields such as uri without a null check.
        return (currentItem != null) ? currentItem : AudioItem.empty();
    }

    public boolean hasCurrentTrack() {
        // A track that stopped is not current, even though currentItem still holds it.
        return currentItem != null && state != PlaybackState.Stopped;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public PlaybackState getState() {
        return state;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Set by the screen that hands over its playlist: true makes a PLAY without SEEK_TO start at
     * the position the download cache saved for the track, and keeps the remote track's state in
     * the cache.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * Prepared means a position and duration can be read: playing or paused.
     */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /**
     * The loaded track comes from the network rather than an asset or a downloaded file.
     */
    public boolean isStreaming() {
        // Reports false once stopped, even though the flag keeps the last track's value.
        return state != PlaybackState.Stopped && streaming;
    }

    public boolean isPlayingLocalFile() {
        return state != PlaybackState.Stopped && !streaming;
    }

    /**
     * Position in ms, -1 when no track is prepared.
     */
    public int getCurrentPosition() {
        // Only Playing and Paused read the player; in Preparing or Stopped this returns -1 without
        // touching it.
        return isPrepared() ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * Duration in ms, -1 when no track is prepared or the player does not know it.
     */
    public int getDuration() {
        return isPrepared() ? mediaPlayer.getDuration() : -1;
    }

    /**
     * Seeks the prepared track; while preparing, the position is applied once prepared.
     */
    public void seekTo(int millis) {
        if (isPrepared()) {
            mediaPlayer.seekTo(millis);
            // The player may report the new position only once the seek completes
            broadcastPosition(millis);
        } else if (state == PlaybackState.Preparing) {
            pendingSeek = millis;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist the defaults SEQUENTIAL and OFF are reported, and setRepeatMode does
        // nothing.
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
