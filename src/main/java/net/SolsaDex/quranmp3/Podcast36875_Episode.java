/*
 * Displays one episode of a podcast playlist and controls its playback and offline copy. onStart
 * binds a player service and a cache service and registers three local broadcast receivers. The
 * ServiceConnections and receivers fill and read shared fields such as playlist, trackIndex,
 * audioService and audioCacheService, and each UI helper checks them for null. loadTrack draws a
 * track, and playTrack picks direct play, cached play, streaming or download with autoplay.
 * Positions from the player and a one-second updater move the seek bar and are saved per file in
 * the cache, so later playback resumes there; onStop undoes the bindings and registrations.
 */
package net.SolsaDex.quranmp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast36875_Episode extends AndromoActivity {
	// Index of Podcast36875 in the parent class list, found in onCreate
	int parentClassIndex = -1;
	/**
	 * Index into playlist of the episode shown here. It stays -1 until loadTrack accepts an index
	 * for which the playlist has an item. It is saved under "Track" and compared with the player's
	 * and the playlist's indexes to decide whether broadcasts and controls concern this screen.
	 */
	private int trackIndex = -1;

	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	
	// Static variables

	private static boolean downloadsEnabled;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * passes it this activity and the "material" key.
	 */
	private static AndromoActivity.ActivityChecker parentChecker = new AndromoActivity.ActivityChecker();

	// Receivers

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Handles the player's local broadcasts. It is registered in onStart and unregistered in
		 * onStop, so it only runs while the activity is started.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
		
			// Playback state change
		
			if ("net.SolsaDex.quranmp3.broadcast.STATE_CHANGED".equals(intentAction)) {
				String playbackStateName = intent.getStringExtra("net.SolsaDex.quranmp3.extra.STATE");
				int receivedPlayerType = intent.getIntExtra("net.SolsaDex.quranmp3.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("net.SolsaDex.quranmp3.extra.CURRENT_ITEM");
		
				// A state change counts for this screen only when it comes from player type 2, the
				// playlist's current index is the displayed track and the broadcast item is the
				// same as the playlist's current item. Any other state change puts the controls in
				// the idle look of the else branch.
				if ((receivedPlayerType == 2) && 
					(playlist != null) && (currentItem != null) &&
					(playlist.getCurrentIndex() == trackIndex) && currentItem.isSame(playlist.getCurrentItem())) {
					// The state name must be the name of a PlaybackState constant: valueOf throws
					// IllegalArgumentException for any other string and NullPointerException when
					// the extra is missing.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackStateName);
					boolean isPlaying = state == AudioService.PlaybackState.Playing;
		
					// Update play/pause
			
					setPlayPauseVisible(isPlaying);
			
					// Update status
		
					if (state == AudioService.PlaybackState.Playing) {
						// updateSeekBar reads duration and position from the service and schedules
						// progressUpdater. The status shows the file's cache status, falling back
						// to PLAYING only when the cache reports NONE.
						updateSeekBar();
						startTimeBlink();
						setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
					}
					else if (state == AudioService.PlaybackState.Paused) {
						stopTimeBlink();
						setStatusText(CacheItem.CacheStatus.PAUSED);
					}
					else if (state == AudioService.PlaybackState.Stopped) {
						// Stopped puts the displayed position back to 0:00. A cache status such as
						// DOWNLOADED wins over STOPPED, and STOPPED itself shows as blank text.
						resetSeekBar();
						startTimeBlink();
						setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
					}
					else if (state == AudioService.PlaybackState.Preparing) {
						// Preparing shows the buffering message only for a remote item that the
						// cache cannot yet serve; a local or cached item keeps its previous
						// status.
						startTimeBlink();
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
			
							if ((audioItem != null) && audioItem.isRemote()) {
								if ((audioCacheService == null) || !audioCacheService.isReady(audioItem.uri)) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
					if (state == AudioService.PlaybackState.Playing) {
						// Rechecks whether the go-to-current-track item should show;
						// updateGotoTrackItem invalidates the options menu only when that
						// visibility flips.
						updateGotoTrackItem();
					}
				}
				else {
					// Broadcasts for another player type, track or item reset the displayed
					// position to zero and show the play button.
					resetSeekBar();
					setPlayPauseVisible(false);
					startTimeBlink();
				}
			}
		
			// Playback progress
		
			else if ("net.SolsaDex.quranmp3.broadcast.POSITION_CHANGED".equals(intentAction)) {
				// Position updates name the file by URI. isCurrentFile rejects null, empty or
				// other files, so another episode's progress never moves this seek bar.
				String file = intent.getStringExtra("net.SolsaDex.quranmp3.extra.FILE");
			
				if (isCurrentFile(file)) {
					// The position is in milliseconds, the seek bar's scale. It is also stored in
					// the cache, so reopening the episode resumes from it.
					int seekPosition = intent.getIntExtra("net.SolsaDex.quranmp3.extra.SEEK_POSITION", 0);
			
					if (findSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(file, seekPosition);
					}
				}
			}
			else if ("net.SolsaDex.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				// Nothing to update here
			}
			else if ("net.SolsaDex.quranmp3.broadcast.TRACK_CHANGED".equals(intentAction)) {
				// A missing extra yields -1. loadTrack is skipped when the index equals the one
				// already shown, which avoids a full redraw.
				int newTrackIndex = intent.getIntExtra("net.SolsaDex.quranmp3.extra.TRACK_INDEX", -1);
		
				if (newTrackIndex != trackIndex) {
					loadTrack(newTrackIndex);
				}
			}
			else if ("net.SolsaDex.quranmp3.broadcast.ERROR".equals(intentAction)) {
				// The error status is shown only while the player is bound.
				if (audioService != null) {
					setStatusText(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Handles the cache service's local broadcasts. Except for LOADED, every branch acts only when
	 * the broadcast's URI or file equals the displayed track's URI. It then refreshes the status
	 * text and the download, cancel and delete menu items.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
		
			// Loaded
			if ("net.SolsaDex.quranmp3.AudioCache.broadcast.LOADED".equals(intentAction)) {
				String file = intent.getStringExtra("net.SolsaDex.quranmp3.extra.FILENAME");
			
				// LOADED refreshes the menu only for the two cache files that cacheConnection
				// selects and merges, "audio_cache.dat" and "Podcast36875_cache.dat".
				if ((file != null) && (file.equals("audio_cache.dat") || 
				    file.equals("Podcast36875_cache.dat"))) {
					updateCacheMenuItems();
				}
			}
			// Downloading
			else if ("net.SolsaDex.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(intentAction)) {
				String fromUri = intent.getStringExtra("net.SolsaDex.quranmp3.extra.FROM_URI");
			    if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
			      updateCacheMenuItems();
			    }
			}
			// Downloaded
			else if ("net.SolsaDex.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(intentAction) ||
					 "net.SolsaDex.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction)) {
				// DOWNLOADED and ALREADY_IN_CACHE are handled alike: the download bar is hidden
				// and the status becomes DOWNLOADED.
				String fromUri = intent.getStringExtra("net.SolsaDex.quranmp3.extra.FROM_URI");
		
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateCacheMenuItems();
					setStatusText(CacheItem.CacheStatus.DOWNLOADED);
				
					// Set progress & status
					if ((fromUri != null) && (audioCacheService != null)) {
						if ((playlist != null)) {
							// -1 marks no bound player or no prepared track. In that case only the
							// status is written, and the stored progress is left as it was.
							int seekPosition = -1;
							if (audioService != null) {
								seekPosition = audioService.getCurrentPosition();
							}
							if (seekPosition != -1) {
								audioCacheService.setProgressAndStatus(fromUri, seekPosition, CacheItem.CacheStatus.DOWNLOADED);
							}
							else {
								audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
							}
						}
					}   
				}
			}
			// Deleted
			else if ("net.SolsaDex.quranmp3.AudioCache.broadcast.DELETED".equals(intentAction)) {
				String fromUri = intent.getStringExtra("net.SolsaDex.quranmp3.extra.FROM_URI");
		
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
					// A delete first shows a temporary message. 4500 ms later the runnable
					// replaces it with the status that fits the player and cache at that moment,
					// then refreshes the menu.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) 
					{
						handler.postDelayed(new Runnable() 
						{
							@Override
							public void run() 
							{
								// Player state wins over cache status: PLAYING or PAUSED when the
								// bound player reports it, otherwise whatever the cache reports
								// for the displayed file.
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheItem.CacheStatus.PLAYING);
									}
									else if (audioService.isPaused()) {
										setStatusText(CacheItem.CacheStatus.PAUSED);
									}
									else if (audioCacheService != null) {
										setStatusText(audioCacheService.getStatus(getCurrentFile()));
									}
								}
								else if (audioCacheService != null) {
									setStatusText(audioCacheService.getStatus(getCurrentFile()));
								}
								updateCacheMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast36875_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			// Cancelled
			else if ("net.SolsaDex.quranmp3.AudioCache.broadcast.CANCELLED".equals(intentAction)) {
				String fromUri = intent.getStringExtra("net.SolsaDex.quranmp3.extra.FROM_URI");
		
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
					setStatusText(CacheItem.CacheStatus.CANCELLED);
					updateCacheMenuItems();
				}
			}
			// Error
			else if ("net.SolsaDex.quranmp3.AudioCache.broadcast.ERROR".equals(intentAction)) {
				// Cache errors name the file under the FILE extra rather than FROM_URI.
				String fromUri = intent.getStringExtra("net.SolsaDex.quranmp3.extra.FILE");
		
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("net.SolsaDex.quranmp3.extra.ERROR_MESSAGE");
					// A non-empty error message is shown through the error_message format string;
					// without one the generic ERROR status text is used.
					if ((errorMessage != null) && (errorMessage.length() > 0)) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else {
						setStatusText(CacheItem.CacheStatus.ERROR);
					}
					updateCacheMenuItems();
				}
			}
			// Status change
			else if ("net.SolsaDex.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {
				String file = intent.getStringExtra("net.SolsaDex.quranmp3.extra.FILE");
		
				if ((file != null) && (file.length() > 0) && file.equals(getCurrentFile())) {
					String cacheStatusName = intent.getStringExtra("net.SolsaDex.quranmp3.extra.STATUS");
					if (cacheStatusName != null) {
						// The status name must match a CacheStatus constant exactly, since valueOf
						// throws for any other string; a null name is checked before the call.
						CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(cacheStatusName);
						setStatusText(cacheStatus);
						updateCacheMenuItems();
					} 
				}
			}
		}
	}
	
	/**
	 * Handles download progress, cancellation and errors from the file downloader for the
	 * displayed file. Each branch updates or hides the download progress bar and refreshes the
	 * cache menu items.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			// Progress          
			if ("net.SolsaDex.quranmp3.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
				String fromUri = intent.getStringExtra("net.SolsaDex.quranmp3.extra.FROM_URI");
		
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
					long progressBytes = intent.getLongExtra("net.SolsaDex.quranmp3.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("net.SolsaDex.quranmp3.extra.TOTAL_BYTES", 0);
		
					// With a known total, the text shows progress out of total and the bar is
					// sized in progress units. With a total of 0 or less, only the byte count so
					// far is shown and the bar is left alone.
					if (totalBytes > 0) {
		        		setStatusMessage(TimeFormatter.formatByteProgress(context,
		          			progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
		
						// Both byte counts go through the same toProgressUnits conversion. The bar
						// hides itself once the progress units reach the total units.
						int progressUnits = TimeFormatter.toProgressUnits(progressBytes);
						int totalUnits = TimeFormatter.toProgressUnits(totalBytes);
			
						// The bar is looked up lazily and kept in downloadProgressBar for later
						// calls.
						if (downloadProgressBar == null) {
							downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgressBar != null) {
							downloadProgressBar.setMax(totalUnits);
							downloadProgressBar.setProgress(progressUnits);
							downloadProgressBar.setVisibility(progressUnits < totalUnits ? View.VISIBLE : View.GONE);
						}
					}
					else {
						setStatusMessage(TimeFormatter.formatByteCount(context, 
		          		progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}
		
					updateCacheMenuItems();
				}
			}
			else if ("net.SolsaDex.quranmp3.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
				String fromUri = intent.getStringExtra("net.SolsaDex.quranmp3.extra.FROM_URI");
		
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
					setStatusText(CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			}
			// Error
			else if ("net.SolsaDex.quranmp3.FileDownloader.broadcast.ERROR".equals(intentAction)) {
				String fromUri = intent.getStringExtra("net.SolsaDex.quranmp3.extra.FROM_URI");
		
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("net.SolsaDex.quranmp3.extra.ERROR_MESSAGE");
					if ((errorMessage != null) && (errorMessage.length() > 0)) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else {
						setStatusText(CacheItem.CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			}
		}
	}

	// Wrappers

	final class PlayClickListener implements View.OnClickListener {
		/**
		 * Plays the displayed track with the play mode read from the preferences in onStart.
		 */
		@Override
		public void onClick(View v) {
			playTrack(playerMode);
			getActivityTitleForAnalytics();
        }
	}

	/**
	 * Pauses only when the player is on this screen's playlist and track; pausePlayback checks
	 * that itself.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	// Fields

	private PlayMode playerMode = PlayMode.STREAM;
	/**
	 * Kept for registering the receivers in onStart and unregistering them in onStop.
	 */
	private LocalBroadcastManager localBroadcastManager;	
	private AudioService audioService;
	private Playlist playlist = null;
	/**
	 * serviceBound becomes true only in onServiceConnected, while audioBindRequested is set as
	 * soon as bindService is called. Together they stop onStart and startAudioService from binding
	 * twice, and they tell onStop whether unbindService is needed.
	 */
	private boolean serviceBound;
	private boolean audioBindRequested;
	private AudioCacheService audioCacheService;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * The same pair for the cache service: cacheBindRequested is set when bindService is called,
	 * and cacheBound is set once the service is connected.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * Next visibility that the blink runnable applies to the current-time text; it flips on each
	 * tick.
	 */
	private boolean blinkVisible;
	private int toolbarColor;
	/**
	 * The view references below are looked up lazily with findViewById and then kept. onStop
	 * clears statusText and seekBar, so both are found again after a restart.
	 */
	private SeekBar seekBar;
	/**
	 * Options menu items captured in onCreateOptionsMenu. updateGotoTrackItem and
	 * updateCacheMenuItems change their visibility and do nothing while they are still null.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private TextView statusText;
	private TextView totalTimeText;
	private TextView currentTimeText;
	private ProgressBar downloadProgressBar;
	/**
	 * While false, onCreateOptionsMenu removes the share item from the menu.
	 */
	private boolean shareEnabled = false;

	// Main activity handler, to process messages in the mainLooper
	private final Handler handler = new Handler();

	// Toolbar color detection

    private int toolbarTint = 0xDFFFFFFF;

    // Event wrappers

    private PlayClickListener playListener = new PlayClickListener();
    /**
     * One listener instance each; setPlayPauseVisible swaps which one the buttons container uses.
     */
    private PauseClickListener pauseListener = new PauseClickListener();
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;

	//
	// Display helpers
	//

	private void applyTint(final int foregroundColor) {
	    // Colors the play and pause icons and the header texts with a single tint. Each view is
	    // checked for null, so a layout lacking any of these ids is skipped for that view.
	    final ImageView playImageView = (ImageView)findViewById(R.id.play);
	    final ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
		final TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
		final TextView statusTextView = (TextView)findViewById(R.id.status_text);
		final TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
		final TextView trackTextView = (TextView)findViewById(R.id.track_text);
		final TextView dateTextView = (TextView)findViewById(R.id.date_text);

		// -1 means the tint is taken from the toolbar theme
		if (foregroundColor == -1) {
			final int toolbarTheme = ThemeResolver.getAttrResId(this, R.attr.toolbar_theme);
			// When the theme attribute is not set (0), toolbarTint keeps its previous value.
			if (toolbarTheme != 0) {
				final int toolbarPrimaryColor = ThemeResolver.getPrimaryColor(this, toolbarTheme);
				toolbarTint = ThemeResolver.getForegroundColor(toolbarPrimaryColor);
			}
		}
		else {
			toolbarTint = foregroundColor;
		}

	    // SRC_IN keeps only the icon's shape and fills it with the tint color.
	    if (playImageView != null) playImageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
	    if (pauseImageView != null) pauseImageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		if (currentTimeTextView != null) currentTimeTextView.setTextColor(toolbarTint);
		if (statusTextView != null) statusTextView.setTextColor(toolbarTint);
		if (totalTimeTextView != null) totalTimeTextView.setTextColor(toolbarTint);
		if (trackTextView != null) trackTextView.setTextColor(toolbarTint);
		if (dateTextView != null) dateTextView.setTextColor(toolbarTint);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int foregroundColor) {
		// A swatch of -1 leaves both backgrounds unchanged, but the tint is still applied below. A
		// foregroundColor of -1 then falls back to the toolbar theme.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			final LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			final LinearLayout episodeHeaderLayout = (LinearLayout)findViewById(R.id.episode_header);

			if (musicControlsLayout != null) musicControlsLayout.setBackgroundColor(toolbarColor);
			if (episodeHeaderLayout != null) episodeHeaderLayout.setBackgroundColor(toolbarColor);
		}

		applyTint(foregroundColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		// We handle the colors ourselves, not via the base class.
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast36875_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	private void setCurrentTime(String currentTimeString) {
		// Looked up once and cached; a layout without the view leaves the call with no effect.
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(currentTimeString);
		}
	}

	private void setTotalTime(String formatTimeString) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(formatTimeString);
		}
	}

	private boolean isPlaylistActive() {
		// True when the bound player holds a playlist matching ours, whatever track it is on.
		return ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())));
	}

	private boolean isPlayerOnThisTrack() {
		// The player's playlist and track index match this screen; it may be paused or stopped.
		return ((audioService != null) && (playlist != null) &&
				(playlist.matches(audioService.getPlaylist())) &&
				(audioService.trackIndex == trackIndex));
	}

	private boolean isCurrentTrack() {
		// Compares the playlist's own current index, not the player's, with the displayed track.
		return ((playlist != null) && (playlist.getCurrentIndex() == trackIndex));
	}

	private int getSeekPosition() {
		// Falls back to 0 when the layout has no seek bar, so playback then starts from the
		// beginning.
		if (findSeekBar() != null) {
			return(seekBar.getProgress());
		}

		return(0);
	}

	private CacheItem.CacheStatus resolveCacheStatus(String file,
			CacheItem.CacheStatus currentStatusIfNoCached) {
		// Cache status wins unless it is NONE. A file the cache reports as DOWNLOADED shows
		// DOWNLOADED while playing, while an uncached file shows the given fallback, such as
		// PLAYING. Without a bound cache the fallback is always used.
		CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.NONE;
		if (audioCacheService != null) {
			cacheStatus = audioCacheService.getStatus(file);
		}
		if (cacheStatus == CacheItem.CacheStatus.NONE) {
			cacheStatus = currentStatusIfNoCached;
		}
	    return cacheStatus;
	}
	
	private void setStatusMessage(String statusMessage) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(statusMessage);
		}
	}

	private void setStatusText(CacheItem.CacheStatus cacheStatus) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// READY and STOPPED both clear the text, so an idle, available episode shows no status
			// line.
			if ((cacheStatus == CacheItem.CacheStatus.READY) ||
				(cacheStatus == CacheItem.CacheStatus.STOPPED)) {
				statusText.setText("");
			}
			else {
				statusText.setText(cacheStatus.getDisplayText(this));
			}
		}
	}

	private String getCurrentFile() {
		// Returns "" when there is no playlist or no item at trackIndex. isCurrentFile rejects
		// empty strings, so "" never matches a broadcast.
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				return(audioItem.uri);
			}
		}

		return("");
	}

	private boolean isCurrentFile(String file) {
		return ((file != null) && (file.length() > 0) && file.equals(getCurrentFile()));
	}

	private SeekBar findSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return(seekBar);
	}

	private void pausePlayback() {
		// Same test as isPlayerOnThisTrack. The file's cache status becomes PAUSED, and the
		// context menu uses that status to leave out its stream entry.
		if ((audioService != null) && (playlist != null) && 
			(playlist.matches(audioService.getPlaylist())) && 
			(audioService.trackIndex == trackIndex)) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
			}
			Intent audioPauseIntent = new Intent("net.SolsaDex.quranmp3.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(audioPauseIntent);
		}
	}

	private void setPlayPauseVisible(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			// Tapping the whole buttons area pauses while playing and plays otherwise, matching
			// whichever icon is visible.
			buttonsView.setOnClickListener(playing ? pauseListener : playListener);
		}

		if (playButton != null) {
		    playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null) {
		    pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	private void updateCacheStatus(String file) {
		// Without a bound cache the status text is left unchanged.
		if (audioCacheService != null) {
			setStatusText(audioCacheService.getStatus(file));
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private void hideDownloadProgress() 
	{
		if (downloadProgressBar == null) {
			downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgressBar != null) {
			downloadProgressBar.setVisibility(View.GONE);
	    }
	}

	private void restoreSeekProgress(String file) {
		if (audioCacheService != null) {
			int seekPosition = audioCacheService.getProgress(file);
			// A stored progress of 0 or less leaves the seek bar as it is, so a file with no saved
			// position does not overwrite what is already shown.
			if ((seekPosition > 0) && (findSeekBar() != null)) {
				seekBar.setProgress(seekPosition);
				setCurrentTime(TimeFormatter.formatMillis(seekPosition));
			}
		}
	}

	private CacheItem.CacheStatus getCacheStatus(String file) {
		if (audioCacheService != null) {
			return(audioCacheService.getStatus(file));
		}
		return(CacheItem.CacheStatus.NONE);
	}

	private boolean canDownload(String file) {
		// No cache means no download. Otherwise a file can be downloaded unless it is QUEUED,
		// DOWNLOADING, DOWNLOADED or PLAYING; for example, a CANCELLED or ERROR file can be
		// downloaded again.
		if (audioCacheService == null) return(false);

		CacheItem.CacheStatus status = audioCacheService.getStatus(file);
		return(status != CacheItem.CacheStatus.QUEUED &&
			   status != CacheItem.CacheStatus.DOWNLOADING &&
			   status != CacheItem.CacheStatus.DOWNLOADED &&
			   status != CacheItem.CacheStatus.PLAYING);
	}

	private boolean isDownloading(String file) {
		if (audioCacheService == null) return(false);

		CacheItem.CacheStatus status = audioCacheService.getStatus(file);
		return(status == CacheItem.CacheStatus.DOWNLOADING);
	}

	/**
	 * Used by the context menu and onPrepareOptionsMenu, whereas updateCacheMenuItems checks only
	 * DOWNLOADING through isDownloading.
	 */
	private boolean isQueuedOrDownloading(String file) {
		if (audioCacheService == null) return(false);

		CacheItem.CacheStatus status = audioCacheService.getStatus(file);
		return(status == CacheItem.CacheStatus.QUEUED ||
			   status == CacheItem.CacheStatus.DOWNLOADING);
	}

	private void updateGotoTrackItem() {
		// The item shows when the player has this playlist and the playlist's current track
		// differs from the displayed one. The menu is invalidated only when the visibility
		// actually changes.
		if (gotoCurrentTrackItem != null) {
			boolean visible = gotoCurrentTrackItem.isVisible();
			boolean newState = ((audioService != null) && (trackIndex != -1) &&
								isPlaylistActive() && !isCurrentTrack());
			if (visible != newState) {
				gotoCurrentTrackItem.setVisible(newState);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void updateCacheMenuItems()
	{
		// Without a cache service or a playlist, all three cache items are hidden.
		if ((audioCacheService == null) || (playlist == null)) {
			boolean needInvalidate = false;
			if (downloadItem != null) {
				boolean oldState = downloadItem.isVisible();
				if (oldState) {
					downloadItem.setVisible(false);
					needInvalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean oldState = cancelDownloadItem.isVisible();
				if (oldState) {
					cancelDownloadItem.setVisible(false);
					needInvalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean oldState = deleteItem.isVisible();
				if (oldState) {
					deleteItem.setVisible(false);
					needInvalidate = true;
				}
			}
			if (needInvalidate) {
				supportInvalidateOptionsMenu();
			}
			return;
		}

		String file = getCurrentFile();
		boolean streamSupported = false;
		boolean needInvalidate = false;

		// streamSupported is true only for a remote item that the cache cannot yet serve, and it
		// gates all three items below.
		AudioItem audioItem = playlist.getItem(trackIndex);
		if ((audioItem != null) && audioItem.isRemote()) {
			if (!audioCacheService.isReady(file)) {
				streamSupported = true;
			}
		}

		// Each item is compared with its current visibility, so the menu is rebuilt at most once
		// per call and only if something changed.
		if (downloadItem != null) {
			boolean oldState = downloadItem.isVisible();
			boolean newState = streamSupported && canDownload(file);
			if (oldState != newState) {
				downloadItem.setVisible(newState);
				needInvalidate = true;
			}
		}

		if (cancelDownloadItem != null) {
			boolean oldState = cancelDownloadItem.isVisible();
			boolean newState = streamSupported && isDownloading(file);
			if (oldState != newState) {
				cancelDownloadItem.setVisible(newState);
				needInvalidate = true;
			}
		}

		if (deleteItem != null) {
			boolean oldState = deleteItem.isVisible();
			boolean newState = streamSupported && audioCacheService.isReady(getCurrentFile());
			if (oldState != newState) {
				deleteItem.setVisible(newState);
				needInvalidate = true;
			}
		}

		if (needInvalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Adds the entry only if the id is not yet in the menu, so repeated calls for one id leave a
	 * single entry.
	 */
	private static void addMenuItem(ContextMenu menu, int commandId, int stringId) {
		MenuItem item = menu.findItem(commandId);
		if (item == null) {
			item = menu.add(Menu.NONE, commandId, Menu.NONE, stringId);
		}
	}

	/**
	 * Displays the item at newTrackIndex and makes it the shown track. If the playlist is null or
	 * has no item there, nothing changes, including trackIndex.
	 */
	private void loadTrack(int newTrackIndex)
	{
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(newTrackIndex);
			if (audioItem != null) {
				trackIndex = newTrackIndex;

				String itemTitle = audioItem.title;
				String itemDescription = audioItem.description;

				String formattedPublishDate = "";

				// A publish date that DateParser can read shows as a relative span with minute
				// resolution and abbreviated units. Unparseable text is shown as stored, and an
				// empty date hides the date view.
				if ((audioItem.publishDate != null) && (audioItem.publishDate.length() > 0)) {
					Date itemPublishDate = DateParser.parse(audioItem.publishDate);
					Date nowDate = new Date();
					if (itemPublishDate != null) {
						formattedPublishDate =
							DateUtils.
							getRelativeTimeSpanString(itemPublishDate.getTime(),
													  nowDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
													  DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else {
						formattedPublishDate = audioItem.publishDate;
					}
				}

				TextView audioTitleView = (TextView)findViewById(R.id.title_text);
				if (audioTitleView != null) {
					audioTitleView.setText(itemTitle);
				}

				TextView trackOfTrackCountView = (TextView)findViewById(R.id.track_text);
				if ((trackIndex != -1) && (playlist != null)) {
					// Shown as a one-based position: trackIndex 0 in a 12-item playlist passes 1
					// and 12 to the x_of_y string.
					String trackOfTrackCount = getString(R.string.x_of_y,
						trackIndex + 1, playlist.size());
					if (trackOfTrackCountView != null) {
						trackOfTrackCountView.setText(trackOfTrackCount);
						trackOfTrackCountView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (trackOfTrackCountView != null) {
						trackOfTrackCountView.setVisibility(View.GONE);
					}
				}

				TextView audioDateView = (TextView)findViewById(R.id.date_text);
				if ((formattedPublishDate != null) && (formattedPublishDate.length() > 0)) {
					if (audioDateView != null) {
						audioDateView.setText(formattedPublishDate);
						audioDateView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (audioDateView != null) {
						audioDateView.setVisibility(View.GONE);
					}
				}

				TextView trackDescriptionView = (TextView)findViewById(R.id.description_text);
				if (trackDescriptionView != null) {
					// A null description shows the no_description string; an empty one is shown as
					// it is.
					trackDescriptionView.setText(itemDescription == null ?
						getString(R.string.no_description) : itemDescription);
				}

				TextView artistHeadingView = (TextView)findViewById(R.id.artist_heading);
				View artistLineView = findViewById(R.id.artist_line);
				TextView artistView = (TextView)findViewById(R.id.artist_text);

				String itemArtist = "";
				if (itemArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(itemArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				updateCacheStatus(audioItem.uri);
				// The download bar stays only when the newly shown file is being downloaded, so
				// switching tracks hides a bar left by another file.
				if (getCacheStatus(audioItem.uri) != CacheItem.CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}

				// The item's duration is in seconds while the seek bar works in milliseconds, so
				// 90 seconds gives a maximum of 90000. A duration of 0 keeps the previous maximum
				// and total time.
				if (audioItem.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
					if (findSeekBar() != null) {
						seekBar.setMax(audioItem.duration * 1000);
					}
				}

				// The progress saved in the cache is restored once the seek bar's maximum is set
				// from the item, so it is not cut to the old maximum.
				restoreSeekProgress(audioItem.uri);

		        // Menus and player controls are refreshed after trackIndex has changed, so they
		        // judge the new track.
		        updateGotoTrackItem();
		        updateCacheMenuItems();
		        syncPlayerState();
		        
		        getActivityTitleForAnalytics();
	   		    String eventLabel = "Podcast ("+ActivityHelper.getParentTitle(this, parentClassIndex)+")";
			}
		}
	}

	private void syncPlayerState() {
		// Pulls the current state from the bound player and handles each state the same way as the
		// STATE_CHANGED broadcast. Without a bound player nothing changes.
		if (audioService != null) {
			// Make the play/pause button match the player state.
			setPlayPauseVisible(audioService.isPlaying());

			AudioService.PlaybackState state = audioService.getState();

			// If the player is in one of these states, reflect it in the status bar.
			// Otherwise it's just idle and we don't need to show it.

			if (state == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				startTimeBlink();
				setStatusText(resolveCacheStatus(
					getCurrentFile(), CacheItem.CacheStatus.PLAYING));
			}
			else if (state == AudioService.PlaybackState.Paused) {
				stopTimeBlink();
				setStatusText(CacheItem.CacheStatus.PAUSED);
			}
			else if (state == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				startTimeBlink();
				setStatusText(resolveCacheStatus(
					getCurrentFile(), CacheItem.CacheStatus.STOPPED));
			}
			else if (state == AudioService.PlaybackState.Preparing) {
				startTimeBlink();
				// Without a playlist there is no item to check, so the buffering message is
				// skipped.
				if (playlist == null) {
					return;
				}
				AudioItem audioItem = playlist.getItem(trackIndex);
				if ((audioItem != null) && audioItem.isRemote()) {
					if ((audioCacheService == null) || !audioCacheService.isReady(audioItem.uri)) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Moves the position back to the start and shows 0:00; the maximum is kept.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void updateSeekBar() {
		// Looks the seek bar up again on every call instead of relying on the cached field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if ((seekBar != null) && (audioService != null)) {
			boolean samePlaylist = (playlist != null) && (playlist.matches(audioService.getPlaylist()));
			boolean sameTrack = samePlaylist && (audioService.trackIndex == trackIndex);

			// Only a prepared player on this playlist and track supplies the real duration and
			// position. Otherwise the position comes from the progress stored for the file in the
			// cache.
			if (audioService.isPrepared() && sameTrack) 
			{
				int duration = audioService.getDuration();
				// The maximum becomes the player's duration in milliseconds, replacing the
				// item-based maximum set by loadTrack.
				seekBar.setMax(duration);

				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.formatMillis(currentPosition));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				duration = audioService.getDuration();
				setTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
				if (audioService.isPlaying()) {
					// Kick off the periodic seekbar progress updates.
					seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
				}
			}
			else {
				AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;

				if (audioCacheService != null && audioItem != null) {
					int currentPosition = audioCacheService.getProgress(audioItem.uri);
					if (currentPosition > 0) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.formatMillis(currentPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else {
	     			// Without a cache or an item only the bar is reset; the time text keeps its
	     			// value.
	     			seekBar.setProgress(0);
				}
			}

			// A new listener is installed on each call and replaces the previous one.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Progress set by code, from broadcasts and the updater, is ignored, so only
					// drags by the user seek.
					if (!fromUser) return;

					if (audioService != null) {
						boolean samePlaylist =
							(playlist != null) && (playlist.matches(audioService.getPlaylist()));
						boolean sameTrack = samePlaylist && (audioService.trackIndex == trackIndex);
						// On another track the player is not moved. The dragged position is still
						// stored in the cache and read back by getSeekPosition when this track is
						// played, so playback starts there.
						if (sameTrack) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatMillis(progress));
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentFile(), progress);
						}
					}
				}

	 			@Override
	 			public void onStartTrackingTouch(SeekBar seekBar) {
				}

	 			@Override
	 			public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// Show the pause button only while the current track is playing.
			setPlayPauseVisible(audioService.isPlaying() && sameTrack);
		}
	}

	// Job that gets run periodically whenever we're playing something, so
	// that we can update the progress bar. The job reinstalls itself while
	// the player plays.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Update progress bar only if we are playing the currently selected track.
			if (seekBar == null || audioService == null) return;
	
			// A paused player gets one last update but is not rescheduled, which ends the loop
			// until updateSeekBar posts it again.
			if (audioService.isPlaying() || audioService.isPaused()) {
				boolean samePlaylist = (playlist != null) && (playlist.matches(audioService.getPlaylist()));
				boolean sameTrack = samePlaylist && (audioService.trackIndex == trackIndex);
				if (sameTrack) {
					int currentTime = audioService.getCurrentPosition();
					if (currentTime > 0) {
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.formatMillis(currentTime));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
				}
			}
		}
	};

	/**
	 * Each tick flips the current-time text between visible and invisible; it does nothing until
	 * the text view has been looked up.
	 */
	private BlinkController blinkTimer = new BlinkController(
		new Runnable() {
			@Override
			public void run() {
				if (currentTimeText != null) {
					currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		}
	);

	private void stopTimeBlink() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	private void startTimeBlink() {
		// Starts only once setCurrentTime has looked up currentTimeText. The text is made visible
		// at once, so each cycle starts from a shown state.
		if ((blinkTimer != null) && (currentTimeText != null)) {
			blinkTimer.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	//
	// Playback
	//

	private void playTrack(PlayMode playMode) {
		// Chooses how to play the displayed track. Nothing happens without a playlist or for an
		// index the playlist rejects. A bound player gets our playlist and is made active before
		// any PLAY intent is sent.
		if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.mode = 2;
				audioService.setActive(true);
			}

			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem == null) {
				return;
			}

			// Local files and resources go straight to the player. The intent carries the track
			// index, player type 2 and the seek bar position as SEEK_TO, and that position is also
			// stored in the cache.
			if (audioItem.isLocalFile() || audioItem.isResource()) {
				// Local audio is played directly
				Intent audioIntent = new Intent("net.SolsaDex.quranmp3.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);
				audioIntent.putExtra("net.SolsaDex.quranmp3.extra.TRACK_INDEX", trackIndex);
				audioIntent.putExtra("net.SolsaDex.quranmp3.extra.PLAYER_TYPE", 2);
				int seekPosition = getSeekPosition();
				audioIntent.putExtra("net.SolsaDex.quranmp3.extra.SEEK_TO", seekPosition);
				if (audioCacheService != null) {
					audioCacheService.setProgress(audioItem.uri, seekPosition);
				}
				setStatusText(CacheItem.CacheStatus.PLAYING);
				startAudioService(audioIntent);
				return;
			}

			// Content URIs and other non-remote items are not played by this method.
			if (audioItem.isContentUri() || !audioItem.isRemote()) {
				return;
			}

			if (audioCacheService == null) {
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				return;
			}

			// A remote file the cache already holds is played through the player. The status says
			// STREAMING only when the player's current item is this file and the player is
			// streaming.
			if (audioCacheService.isReady(audioItem.uri)) {
				// Already in the cache
				Intent audioIntent = new Intent("net.SolsaDex.quranmp3.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);
				audioIntent.putExtra("net.SolsaDex.quranmp3.extra.TRACK_INDEX", trackIndex);
				audioIntent.putExtra("net.SolsaDex.quranmp3.extra.PLAYER_TYPE", 2);
				int seekPosition = getSeekPosition();
				audioIntent.putExtra("net.SolsaDex.quranmp3.extra.SEEK_TO", seekPosition);
				audioCacheService.setProgress(audioItem.uri, seekPosition);
				setStatusText(((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) &&
						audioService.isStreaming()) ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
				startAudioService(audioIntent);
				return;
			}

			// In STREAM mode an uncached remote file is streamed. PLAYING is shown instead only
			// when the player is already playing this file from a local copy.
			if (playMode == PlayMode.STREAM) {
				Intent audioIntent = new Intent("net.SolsaDex.quranmp3.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);
				audioIntent.putExtra("net.SolsaDex.quranmp3.extra.TRACK_INDEX", trackIndex);
				audioIntent.putExtra("net.SolsaDex.quranmp3.extra.PLAYER_TYPE", 2);
				int seekPosition = getSeekPosition();
				audioIntent.putExtra("net.SolsaDex.quranmp3.extra.SEEK_TO", seekPosition);
				audioCacheService.setProgress(audioItem.uri, seekPosition);
				setStatusText(((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) &&
						audioService.isPlayingLocalFile()) ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
				startAudioService(audioIntent);
				return;
			}

			// Otherwise download the file first
			if (canDownload(audioItem.uri)) {
				String targetFile = audioItem.uri;
				if ((targetFile != null) && (targetFile.length() > 0)) {
					if (StorageUtils.isExternalStorageAvailable()) {
						audioCacheService.setProgress(audioItem.uri, getSeekPosition());
						PendingIntent autoPlayIntent = Podcast36875.createPlayPendingIntent(
								this, playlist, trackIndex, audioItem.title, IdGenerator.next());
						if (!audioCacheService.downloadWithAutoplay(targetFile, false, true, autoPlayIntent)) {
							Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	//
	// Intent/activity handlers
	//

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast36875_activity_title);

		// The controls stub is replaced by episode_controls; if inflation returns null, the stub
		// is hidden.
		ViewStub layoutStub = (ViewStub)findViewById(R.id.music_controls);
		if (layoutStub != null) {
			layoutStub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID, the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			layoutStub.setInflatedId(View.NO_ID);
			View layoutView = layoutStub.inflate();
			if (layoutView == null) {
				layoutStub.setVisibility(View.GONE);
			}

		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			// Long-pressing play, pause or the buttons area opens the context menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Finds this podcast's position in the parent class list by prefixing each entry with the
		// package name: an entry "Podcast36875" becomes "net.SolsaDex.quranmp3.Podcast36875" and
		// matches. The outer loop covers the single array, and the index stays -1 if no entry
		// matches.
		if (parentClassIndex == -1) {
			int [] arrayResIds = { R.array.activity_000_classes };
			for (int parentResIdsIndex = 0; parentResIdsIndex <= 0; parentResIdsIndex++) {
				int arrayResId = arrayResIds[parentResIdsIndex];
			    Resources resources = getResources();
			    String [] parentClassesArray = resources.getStringArray(arrayResId);
			    String packageName = getPackageName() + ".";
			    int parentClassesArrayLength = parentClassesArray.length;
			    for (int parentClassesArrayIndex = 0;
			    	 parentClassesArrayIndex < parentClassesArrayLength;
			    	 parentClassesArrayIndex++) {
			    	String parentClassName =
			    		packageName + parentClassesArray[parentClassesArrayIndex];
			    	if ("net.SolsaDex.quranmp3.Podcast36875".equals(parentClassName)) {
			    		parentClassIndex = parentClassesArrayIndex;
			    		break;
			    	}
			    }

			    if (parentClassIndex != -1) {
			    	break;
			    }
			}
		}

		// Restore
		if (savedInstanceState != null) {
			// A missing "Track" key reads as 0.
			trackIndex = savedInstanceState.getInt("Track");

			// Request refresh
			if ((playlist != null) && (trackIndex != -1)) {
				loadTrack(trackIndex);
			}
		}

		if ((playlist != null) && (trackIndex == -1)) {
			Intent intent = getIntent();
			if (intent != null) {
				// A missing TRACK_INDEX extra gives -1.
				int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast36875_PlaylistManager.getCurrentPlaylist();
				loadTrack(newTrackIndex);
			}
		}

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Adjust volume control stream to the music one
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 takes the tint from the toolbar theme until onToolbarSwatchReady supplies a color.
		applyTint(-1);
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Reuses this activity for a new episode. The playlist is replaced only if the manager has
		// one, and a missing TRACK_INDEX keeps the displayed track.
		if (intent != null) {
			setIntent(intent);
			Playlist newPlaylist = Podcast36875_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1) {
				loadTrack(newTrackIndex);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	// The audio service's connection, bound in onStart.
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service. If get() yields null, the connection
			// is ignored and serviceBound stays false.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService == null) return;
			serviceBound = true;

			// The seek bar is refreshed before the playlists are reconciled below.
			updateSeekBar();

			if (playlist != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// A missing or empty player playlist is replaced by ours, with mode 2.
				if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0)) {
					// The player has no playlist yet, hand ours over.
					audioService.setPlaylist(playlist);
					audioService.mode = 2;
				}
				else {
					// Reuse the player's playlist if it matches ours; otherwise
					// replace it unless the player is busy with it.
					if (playlist.matches(audioServicePlaylist)) {
						// From here both sides use the same Playlist object, so the player's
						// current index is read directly.
						playlist = audioServicePlaylist;
					}
					else {
						// A different playlist replaces the player's only when that one is not
						// Preparing, Playing or Paused, so active playback of another playlist
						// keeps running.
						if (!((audioServicePlaylist.playbackState == AudioService.PlaybackState.Preparing) ||
							  (audioServicePlaylist.playbackState == AudioService.PlaybackState.Playing)   ||
							  (audioServicePlaylist.playbackState == AudioService.PlaybackState.Paused))) {
							audioService.setPlaylist(playlist);
							audioService.mode = 2;
						}
					}
				}

				// Menu visibility depends on audioService, so the menu is rebuilt now that it is
				// set.
				supportInvalidateOptionsMenu();

				// When a paused player is on the displayed item, the blink timer is stopped.
				if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) &&
					(audioService.getState() == AudioService.PlaybackState.Paused)) {
					AudioItem audioItem = playlist.getCurrentItem();
					if ((audioItem != null) && audioItem.isSame(audioService.getCurrentItem())) {
						stopTimeBlink();
					}
				}
			}
			// No playlist yet: take over the player's playlist if it belongs to this podcast.
			else {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if ((audioServicePlaylist != null) && (audioServicePlaylist.size() > 0) &&
					(audioService.getMode() == 2)) {
					// The player's playlist is taken over when this class's name equals its owner
					// class name or contains its owner name. The displayed track then jumps to the
					// player's current index.
					String currentEpisodeName = getClass().getName();
					if (currentEpisodeName.equals(audioServicePlaylist.ownerClassName) ||
						currentEpisodeName.contains(audioServicePlaylist.ownerName)) {
						playlist = audioServicePlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// After a disconnect, the null checks on audioService give the screen its unbound look
			// until the next bind.
			serviceBound = false;
			audioService = null;
		}
	};

	// Starts audio service and then binds to it
	private void startAudioService(Intent startIntent) {
		// This starts it and then binds to it
		startService(startIntent);

		// The intent that started the service is also used to bind. When the service is already
		// bound, only the seek bar is refreshed.
		if (!serviceBound) {
			audioBindRequested = true;
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updateSeekBar();
		}
	}

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Unlike the audio connection, cacheBound is set even when the reference is empty,
			// which keeps onStart from binding again.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			if (audioCacheService == null) return;

			// Selects the cache file and merges the podcast's own cache file into it; onStart
			// repeats this when the cache is already bound.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Podcast36875_cache.dat");

			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					updateCacheStatus(item.uri);

					boolean isPlayerOnThisTrack =
						(audioService != null) &&
					(playlist.matches(audioService.getPlaylist())) &&
					(audioService.trackIndex == trackIndex);

					// Saved progress is restored only when the player is not on this track;
					// otherwise the player's live position from updateSeekBar stays.
					if (!isPlayerOnThisTrack) {
						restoreSeekProgress(item.uri);
				    }
				}
				updateCacheMenuItems();
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			// The shared playlist manager supplies the playlist when none is held yet.
			playlist = Podcast36875_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			// A known trackIndex, from a saved state or an earlier start, is redrawn; otherwise
			// the TRACK_INDEX extra of the launching intent is used.
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1) {
						loadTrack(newTrackIndex);
					}
				}
			}
		}

		// Default play mode from the preferences
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !audioBindRequested) {
			// Bind player service

			audioBindRequested = true;

			// The player is only bound here, with BIND_AUTO_CREATE, and not started;
			// startAudioService starts it when playback begins.
			Intent audioStartIntent =
				new Intent("net.SolsaDex.quranmp3.audio.action.START", null,
							   getApplicationContext(), AudioService.class);

			audioStartIntent.putExtra(
				"net.SolsaDex.quranmp3.extra.PLAYER_TYPE", 2);
			bindService(audioStartIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested) {
			// Start cache service

			cacheBindRequested = true;

			// The cache service is both started and bound, with BIND_IMPORTANT added to the bind
			// flags.
			Intent cacheStartIntent = new Intent("net.SolsaDex.quranmp3.AudioCache.action.START", null,
				getApplicationContext(), AudioCacheService.class);

			startService(cacheStartIntent);
			bindService(cacheStartIntent, cacheConnection,
				Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && (audioCacheService != null)) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Podcast36875_cache.dat");
		}

		// Each receiver is created and registered only while its field is null. onStop unregisters
		// it and clears the field, so one registration exists per start.
		if (audioReceiver == null) {
	        IntentFilter filter = new IntentFilter("net.SolsaDex.quranmp3.broadcast.STATE_CHANGED");
	        filter.addAction("net.SolsaDex.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("net.SolsaDex.quranmp3.broadcast.POSITION_CHANGED");
	        filter.addAction("net.SolsaDex.quranmp3.broadcast.TRACK_CHANGED");
	        filter.addAction("net.SolsaDex.quranmp3.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (downloaderReceiver == null) {
	        IntentFilter filter = new IntentFilter("net.SolsaDex.quranmp3.FileDownloader.broadcast.DOWNLOADED");
	        filter.addAction("net.SolsaDex.quranmp3.FileDownloader.broadcast.PROGRESS");
	        filter.addAction("net.SolsaDex.quranmp3.FileDownloader.broadcast.CANCELLED");
	        filter.addAction("net.SolsaDex.quranmp3.FileDownloader.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (cacheReceiver == null) {
	        IntentFilter filter = new IntentFilter("net.SolsaDex.quranmp3.AudioCache.broadcast.DOWNLOADED");
	        filter.addAction("net.SolsaDex.quranmp3.AudioCache.broadcast.LOADED");
	        filter.addAction("net.SolsaDex.quranmp3.AudioCache.broadcast.DOWNLOADING");
	        filter.addAction("net.SolsaDex.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
	        filter.addAction("net.SolsaDex.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
	        filter.addAction("net.SolsaDex.quranmp3.AudioCache.broadcast.DELETED");
	        filter.addAction("net.SolsaDex.quranmp3.AudioCache.broadcast.CANCELLED");
	        filter.addAction("net.SolsaDex.quranmp3.AudioCache.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		// While the player is not yet connected this does nothing, because updateSeekBar needs
		// audioService; onServiceConnected calls it again.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The cache is asked to save before the service reference is dropped below.
		AudioCacheService.requestSave(this, audioCacheService);

		// Unbinds when bound or when a bind is still pending, then clears both flags so the next
		// onStart binds afresh.
		if (serviceBound || audioBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			audioBindRequested = false;
			audioService = null;
		}

		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Cleared so the next start looks these views up again.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// Captured here for the later visibility updates in updateGotoTrackItem and
		// updateCacheMenuItems.
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
	    if (shareEnabled) {
    		MenuItem shareItem = menu.findItem(R.id.share);
    		if (shareItem != null) {
    			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    			if (shareItem != null) {
    				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    				shareItem.setIcon(R.drawable.ic_share_black_24dp);
    			}
    		}
	    }
	    else {
            menu.removeItem(R.id.share);
	    }
		// Returns through the base class's three-argument onCreateOptionsMenu.
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			if ((playlist != null) && (audioService != null)) {
				boolean isPlaylistActive = playlist.matches(audioService.getPlaylist());
				int playlistCurrentTrackIndex = playlist.getCurrentIndex();

				// Visible when the player holds this playlist and the playlist's current track is
				// set and differs from the displayed one: viewing track 3 while track 5 plays
				// shows it.
				boolean visible = isPlaylistActive &&
								  (playlistCurrentTrackIndex != -1) &&
								  (playlistCurrentTrackIndex != trackIndex);
				gotoCurrentTrackItem.setVisible(visible);
			}
			else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}
	
        // Download, cancel and delete need downloads enabled, a bound cache and a playlist;
        // otherwise all three are hidden. Here cancel shows for queued files as well as
        // downloading ones.
        if (downloadsEnabled && (audioCacheService != null) && (playlist != null)) {
          String file = getCurrentFile();
		  boolean streamSupported = false;

          AudioItem audioItem = playlist.getItem(trackIndex);
		  if ((audioItem != null) && audioItem.isRemote()) {
			  if (!audioCacheService.isReady(file)) {
				  streamSupported = true;
			  }
          }

          if (downloadItem != null) {
            downloadItem.setVisible(streamSupported && canDownload(file));
          }

          if (cancelDownloadItem != null) {
            cancelDownloadItem.setVisible(streamSupported && isQueuedOrDownloading(file));
          }

          if (deleteItem != null) {
            deleteItem.setVisible(streamSupported &&
			                      audioCacheService.isReady(getCurrentFile()));
          }
        }
		else {
          if (downloadItem != null) {
            downloadItem.setVisible(false);
          }
          if (cancelDownloadItem != null) {
            cancelDownloadItem.setVisible(false);
          }
          if (deleteItem != null) {
            deleteItem.setVisible(false);
          }
        }

		return super.onPrepareOptionsMenu(menu);
	}

	// Context menu ids: 11 download and play, 12 download, 13 cancel download,
	// 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		// The header is set even when the cache or the playlist is missing, but no entries are
		// added then.
		if (menu == null) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if ((audioCacheService  == null) || (playlist == null)) return;

        AudioItem audioItem = playlist.getItem(trackIndex);
		// Remote files not yet cached get download, cancel, stream, pause and stop entries as
		// their state allows. Local or cached files get play, pause and stop.
		if ((audioItem != null) && audioItem.isRemote() && !audioCacheService.isReady(getCurrentFile())) {
			if (downloadsEnabled && canDownload(getCurrentFile())) {
				addMenuItem(menu, 11,
					R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentFile())) {
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			}
			if (audioCacheService != null) {
				final CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(getCurrentFile());
				// Stream is offered unless the file is already STREAMING, DOWNLOADING, DOWNLOADED,
				// PLAYING or PAUSED.
				boolean streamEnabled = cacheStatus != CacheItem.CacheStatus.STREAMING;
				streamEnabled = streamEnabled && cacheStatus != CacheItem.CacheStatus.DOWNLOADING;
				streamEnabled = streamEnabled && cacheStatus != CacheItem.CacheStatus.DOWNLOADED;
				streamEnabled = streamEnabled && cacheStatus != CacheItem.CacheStatus.PLAYING;
				streamEnabled = streamEnabled && cacheStatus != CacheItem.CacheStatus.PAUSED;
				if (streamEnabled) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
			}
			// Pause and stop appear only when the player is on this playlist and track; stop also
			// covers a paused player.
			if (isPlayerOnThisTrack() && audioService.isPlaying()) {
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}

			if (isPlayerOnThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		}
		else {
			if (audioService == null) {
				if (!isPlayerOnThisTrack() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			}
			else {
				// Play shows whenever this track is not the one playing, including when it is
				// paused.
				if (!isPlayerOnThisTrack() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				if (isPlayerOnThisTrack() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
	
				if (isPlayerOnThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
		}

		// Rewind is offered once the seek bar is past 0.
		if ((seekBar != null) && (seekBar.getProgress() > 0)) {
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		}
    	// audioCacheService is non-null here because of the early return above; delete appears for
    	// any file the cache can serve.
    	if (audioCacheService.isReady(getCurrentFile())) {
    		addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{		
		// The ids come from addMenuItem in onCreateContextMenu; unknown ids go to the base class.
		switch(item.getItemId())
		{
			// Stream
			case 14: 
			{
				playTrack(PlayMode.STREAM);	
	
				break;
			}
			// Play
			case 15: 
			{
				playTrack(playerMode);	

				break;
			}

			// Download and play
		    case 11:
		    {
		    	// Without a playlist or an item, nothing is queued and true is returned. Otherwise
		    	// the break falls through to the shared return at the end.
		    	if (playlist != null) 
		    	{
		      		AudioItem audioItem = playlist.getItem(trackIndex);
		      		if (audioItem != null) 
		      		{
		        		String targetFile = getCurrentFile();
		        		int requestCode = IdGenerator.next();
		        		PendingIntent autoPlayIntent = Podcast36875.createPlayPendingIntent(
		            		this, playlist, trackIndex, audioItem.title, requestCode);

		        		// Without a bound cache, the request is sent as a DOWNLOAD intent with
		        		// AUTOPLAY and the pending intent, so it still reaches the cache service.
		        		if (audioCacheService != null) 
		        		{
		          			audioCacheService.downloadWithAutoplay(targetFile, false, true, autoPlayIntent);
		        		}
		        		else 
		        		{
		          			Intent audioCacheIntent = new Intent("net.SolsaDex.quranmp3.AudioCache.action.DOWNLOAD",
		              			null, getApplicationContext(), AudioCacheService.class);

		          			audioCacheIntent.putExtra("net.SolsaDex.quranmp3.extra.FROM_URI", targetFile);
		          			audioCacheIntent.putExtra("net.SolsaDex.quranmp3.extra.AUTOPLAY", true);
		          			audioCacheIntent.putExtra("net.SolsaDex.quranmp3.extra.AUTOPLAY_INTENT", autoPlayIntent);

		          			startService(audioCacheIntent);
		        		}

		        		break;
		      		}
		    	}

				return true;
			}	
		      
			// Download
			case 12: 
			{
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false);
				}
				else {
					Intent audioCacheIntent = new Intent("net.SolsaDex.quranmp3.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);

					audioCacheIntent.putExtra("net.SolsaDex.quranmp3.extra.FROM_URI", getCurrentFile());
					audioCacheIntent.putExtra("net.SolsaDex.quranmp3.extra.AUTOPLAY", false);

					startService(audioCacheIntent);
				}
				return true;
			}
		      
			// Cancel download
		    case 13: {
		    	if (audioCacheService != null) {
		    		audioCacheService.cancelDownload(getCurrentFile());
		    	}	
				return true;
		    }

			// Rewind
		    case 18: {
				// Rewind acts only when the player holds this playlist. Stored progress is reset
				// for the playlist's current item, and the visible seek bar only when the player
				// is on the displayed track.
				if (isPlaylistActive()) {
			        audioService.seekTo(0);
			        if (audioCacheService != null && playlist != null) {
			        	AudioItem currentItem = playlist.getCurrentItem();
				        if (currentItem != null) {
				        	audioCacheService.setProgress(currentItem.uri, 0);
				        }
			        }
			        if ((findSeekBar() != null) && isPlayerOnThisTrack()) {
			          seekBar.setProgress(0);
			          setCurrentTime("0:00");
			        }
		      	}		    	
				return true;
		    }

			// Stop
		    case 17:
		    {
				// Stop is sent whenever the player holds this playlist, even if it plays another
				// track.
				if (isPlaylistActive()) {
					Intent audioStopIntent = new Intent("net.SolsaDex.quranmp3.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(audioStopIntent);
				}	    	
				return true;	    			    	
		    }

			// Pause
			case 16: {
				if (isPlayerOnThisTrack()) {
					pausePlayback();
				}

				return true;
			}
		    
			// Delete
		    case 19: {
				// Delete goes through the bound cache, or as a DELETE intent when it is not bound;
				// the DELETED broadcast then updates the screen.
				if (audioCacheService != null) {
					audioCacheService.deleteDownload(getCurrentFile());
				}
				else {
					Intent audioCacheIntent = new Intent("net.SolsaDex.quranmp3.AudioCache.action.DELETE",
						null, getApplicationContext(), AudioCacheService.class);

					audioCacheIntent.putExtra("net.SolsaDex.quranmp3.extra.FROM_URI", getCurrentFile());

					startService(audioCacheIntent);
				}
				return true;
		    }

			default: {
				return super.onContextItemSelected(item);
			}
		}

		// Reached only by the stream, play and download-and-play cases, which break instead of
		// returning.
		getActivityTitleForAnalytics();
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				// Jumps to the track the playlist marks as current; -1 means there is none, and a
				// toast is shown instead.
				if (playlist != null) {
					int playlistCurrentTrackIndex = playlist.getCurrentIndex();
					if (playlistCurrentTrackIndex != -1) {
						loadTrack(playlistCurrentTrackIndex);
					}
					else {
						Toast.makeText(Podcast36875_Episode.this,
							R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(Podcast36875_Episode.this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			}
		
			case R.id.rewind: {
				// Same rewind steps as context menu id 18.
				if (isPlaylistActive()) {
			        audioService.seekTo(0);
			        if (audioCacheService != null && playlist != null) {
			        	AudioItem currentItem = playlist.getCurrentItem();
				        if (currentItem != null) {
				        	audioCacheService.setProgress(currentItem.uri, 0);
				        }
			        }
			        if ((findSeekBar() != null) && isPlayerOnThisTrack()) {
				          seekBar.setProgress(0);
				          setCurrentTime("0:00");
				    }
			    }
		
				return true;
			}
		
			case R.id.stop: {
				if (isPlaylistActive()) {
					Intent audioStopIntent = new Intent("net.SolsaDex.quranmp3.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(audioStopIntent);
				}
		
				return true;
			}
		
		    case R.id.download: {
		    	if (audioCacheService != null) {
		    		audioCacheService.download(getCurrentFile(), false);
		    	}
		    	else {
					Intent audioCacheIntent = new Intent("net.SolsaDex.quranmp3.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);

					audioCacheIntent.putExtra("net.SolsaDex.quranmp3.extra.FROM_URI", getCurrentFile());
					audioCacheIntent.putExtra("net.SolsaDex.quranmp3.extra.AUTOPLAY", false);

					startService(audioCacheIntent);
		    	}

		        return true;
		    }
	
		    case R.id.cancel_download: {
		    	if (audioCacheService != null) {
		    		audioCacheService.cancelDownload(getCurrentFile());
		    	}
		
		        return true;
	    	}

		    case R.id.delete: {
		    	if (audioCacheService != null) {
		    		audioCacheService.deleteDownload(getCurrentFile());
		    	}
		    	else {
					Intent audioCacheIntent = new Intent("net.SolsaDex.quranmp3.AudioCache.action.DELETE",
						null, getApplicationContext(), AudioCacheService.class);

					audioCacheIntent.putExtra("net.SolsaDex.quranmp3.extra.FROM_URI", getCurrentFile());
					
					startService(audioCacheIntent);
		    	}

		        return true;
	    	}
	
			case R.id.share: {
				// The default share text is the activity title; it is replaced whenever a playlist
				// exists.
				String titleToShare = getTitle().toString();

				if (playlist != null) {
					String itemText = "";
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String itemTitle = audioItem.title;
						String itemArtist = audioItem.artist;
						String itemAlbum = audioItem.album;
						String itemDatePublished = audioItem.publishDate;
						
						boolean hasArtist = (itemArtist != null) && (itemArtist.length() > 0);
						boolean hasAlbum = (itemAlbum != null) && (itemAlbum.length() > 0);
						boolean hasDatePublished = (itemDatePublished != null) && (itemDatePublished.length() > 0);
						
						// Builds "title (artist, album, date) uri" from whichever parts exist:
						// title Ep, artist A, no album and a parseable date give "Ep (A, date)
						// uri". An unparseable date is dropped, so a date-only item whose date
						// cannot be parsed ends up with empty parentheses.
						if (hasArtist || hasAlbum || hasDatePublished) {
							itemTitle += " (";
							if (hasArtist) {
								itemTitle += itemArtist;
								if (hasAlbum) {
									itemTitle += ", " + itemAlbum;
								}
								if (hasDatePublished) {
									Date itemPublishDate = DateParser.parse(itemDatePublished);
									if (itemPublishDate != null) {
										itemTitle += ", " + DateUtils.formatDateTime(this, 
										itemPublishDate.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasAlbum) {
								itemTitle += itemAlbum;
								if (hasDatePublished) {
									Date itemPublishDate = DateParser.parse(itemDatePublished);
									if (itemPublishDate != null) {
										itemTitle += ", " + DateUtils.formatDateTime(this, 
										itemPublishDate.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasDatePublished) {
								Date itemPublishDate = DateParser.parse(itemDatePublished);
								if (itemPublishDate != null) {
									itemTitle += DateUtils.formatDateTime(this, 
									itemPublishDate.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							itemTitle += ")";
						}
						itemTitle += " ";
						itemTitle += audioItem.uri;
						
						itemText = itemTitle;
					}
					// With a playlist but no item at trackIndex, the shared text becomes the empty
					// string.
					titleToShare = itemText;
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// Sent as a plain-text ACTION_SEND intent, wrapped in the listening_to string.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, titleToShare));
				startActivity(intent);
				
				return true;
			}
	
		    case R.id.preferences: {
		    	// Opens the preferences screen; a changed default play mode is read in the next
		    	// onStart.
		    	Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
		    	startActivity(preferencesIntent);
		        return true;
	    	}

		}

		return super.onOptionsItemSelected(item);
	}
}
