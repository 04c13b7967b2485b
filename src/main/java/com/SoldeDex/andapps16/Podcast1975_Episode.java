/*
 * Shows one episode of a playlist and lets the user play, pause, seek, download, cancel and delete
 * it. onStart binds to AudioService and AudioCacheService and registers three local broadcast
 * receivers; the two ServiceConnection callbacks and those receivers then keep the text views,
 * seek bar, play/pause buttons and menus in step with the services, and onStop saves the cache,
 * unbinds and unregisters. The fields playlist and trackIndex are shared by all of these:
 * trackIndex is the track on screen, which can differ from the service's current track, so most
 * checks compare the two playlists with isSamePlaylist and the indexes with currentTrackIndex.
 * loadTrack fills the views for one track and is reached from onStart, onNewIntent, track
 * broadcasts, the service connection and the options menu.
 */
package com.SoldeDex.andapps16;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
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

import android.support.v4.content.LocalBroadcastManager;

import com.SoldeDex.andapps16.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Overrides AndromoActivity hooks for layout, toolbar, analytics and parent navigation, and adds
 * the audio and cache plumbing on top of them.
 */
public class Podcast1975_Episode extends AndromoActivity {

	/**
	 * Reconciles the activity's playlist with the one the service holds. If the service has none
	 * or an empty one, it takes this one. If both are the same list, the service's instance is
	 * adopted. If they differ, the service's list is replaced only when it is not Preparing,
	 * Playing or Paused, so running playback is not cut off by opening another episode screen.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			final ServiceBinder binder = (ServiceBinder)service;
			// serviceReference can yield null; the connection then returns without setting
			// audioBound, so the rest of the activity keeps treating the service as absent.
			audioService = (AudioService)binder.serviceReference.get();
			if (audioService == null) {
				return;
			}

			// audioBound is read by startAndBindService and onStop; setupSeekBar itself only needs
			// the non-null audioService set just above.
			audioBound = true;
			setupSeekBar();

			if (playlist != null) {
				// don't change the current playlist unless it is really different
				final Playlist serviceList = audioService.getPlaylist();
				if ((serviceList == null) || (serviceList.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(serviceList)) {
					// From here on the activity and the service hold the same Playlist object that
					// getPlaylist returned, so getCurrentIndex reads the service's list.
					playlist = serviceList;
				}
				else {
					// Stopped, or any other state outside these three, counts as inactive, and the
					// list on screen takes over the service.
					final boolean isPlaylistActive = (serviceList.state == AudioService.PlaybackState.Preparing)
						|| (serviceList.state == AudioService.PlaybackState.Playing)
						|| (serviceList.state == AudioService.PlaybackState.Paused);
					if (!isPlaylistActive) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				// The goto-current-track item depends on audioService, which was null until now,
				// so the options menu is rebuilt.
				supportInvalidateOptionsMenu();

				// When the track on screen is the one the service has paused, the current time
				// starts blinking as the paused indicator.
				if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex)) {
					if (audioService.playbackState == AudioService.PlaybackState.Paused) {
						final AudioItem currentItem = playlist.getCurrentItem();
						if ((currentItem != null) && currentItem.isSameItem(audioService.getCurrentItem())) {
							startBlinking();
						}
					}
				}
			}
			else {
				// The activity has no playlist yet, for example after being opened without one. It
				// adopts the service's list only when that list is non-empty, uses player type 2
				// and was made by this activity class (exact name or name fragment match), then
				// shows the service's current track.
				final Playlist serviceList = audioService.getPlaylist();
				if ((serviceList != null) && (serviceList.size() > 0) && (audioService.getPlayerType() == 2)) {
					final String className = Podcast1975_Episode.this.getClass().getName();
					if (className.equals(serviceList.activityClassName) || className.contains(serviceList.classNameFragment)) {
						playlist = serviceList;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// audioBindRequested stays true, so onStart does not bind again until onStop has
			// unbound and cleared both flags.
			audioBound = false;
			audioService = null;
		}
	};

	/**
	 * Once the cache service is connected, the general cache file is selected and the
	 * podcast-specific file is merged into it. Then the status line and the menu items are
	 * refreshed for the track on screen.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			final ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			// The flag is set before the null check, so a null reference still counts as bound;
			// onStart's re-select branch then checks cacheService itself.
			cacheServiceBound = true;
			if (cacheService == null) {
				return;
			}

			// Selection comes before the merge, the same order onStart uses when the service is
			// already bound.
			cacheService.selectCacheFile(CACHE_FILENAME);

			// now add entries to the current cache from the Podcast1975 cache
			cacheService.mergeAndLoad("Podcast1975_cache.dat");

			if (playlist != null) {
				final AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null) {
					refreshCacheStatus(currentItem.uri);

					// For the track the service is playing, its live position is shown by
					// setupSeekBar and POSITION_CHANGED broadcasts, so the saved position must not
					// overwrite it.
					final boolean isCurrentTrackPlaying = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
					if (!isCurrentTrackPlaying) {
						restoreProgress(currentItem.uri);
					}
				}
				updateCacheMenuItems();
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			cacheServiceBound = false;
			cacheService = null;
		}
	};

	/**
	 * Handles AudioService broadcasts: state changes, position ticks, track changes and errors.
	 * Each branch returns, so only one action is handled per intent.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.SoldeDex.andapps16.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.SoldeDex.andapps16.extra.STATE");
				final int playerType = intent.getIntExtra("com.SoldeDex.andapps16.extra.PLAYER_TYPE", 0);
				final AudioItem currentItem = intent.getParcelableExtra("com.SoldeDex.andapps16.extra.CURRENT_ITEM");

				// Any state broadcast from another player type, with no item, or for a track other
				// than the one on screen resets the controls to a stopped look. Example: screen
				// shows index 3 while the service's current index is 5, so 5 != 3 and the seek bar
				// goes to 0:00 with the Play button visible.
				if ((playerType != 2) || (playlist == null) || (currentItem == null) || (playlist.getCurrentIndex() != trackIndex) || !currentItem.isSameItem(playlist.getCurrentItem())) {
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					return;
				}

				// The STATE extra must name a PlaybackState constant exactly; Enum.valueOf throws
				// for any other string, including null.
				final AudioService.PlaybackState audioServiceState = AudioService.PlaybackState.valueOf(state);
				updatePlayPauseButtons(audioServiceState == AudioService.PlaybackState.Playing);
				if (audioServiceState == AudioService.PlaybackState.Playing) {
					setupSeekBar();
					stopBlinking();
					// A known cache status such as DOWNLOADED is preferred over the generic
					// PLAYING label; see resolveCacheStatus.
					updateStatusView(resolveCacheStatus(getCurrentFileUrl(), CacheStatus.PLAYING));
				}
				else if (audioServiceState == AudioService.PlaybackState.Paused) {
					startBlinking();
					updateStatusView(CacheStatus.PAUSED);
				}
				else if (audioServiceState == AudioService.PlaybackState.Stopped) {
					resetSeekBar();
					stopBlinking();
					updateStatusView(resolveCacheStatus(getCurrentFileUrl(), CacheStatus.STOPPED));
				}
				else if (audioServiceState == AudioService.PlaybackState.Preparing) {
					stopBlinking();
					// "Buffering" is shown only for a remote item that is not in the cache; local
					// or cached items prepare without it and leave the status text as it was.
					boolean shouldShowPreparing = (playlist != null);
					if (shouldShowPreparing) {
						final AudioItem playlistItem = playlist.getItem(trackIndex);
						final boolean isStreaming = (playlistItem != null) && playlistItem.isRemote()
							&& ((cacheService == null) || !cacheService.isCached(playlistItem.uri));
						if (!isStreaming) {
							shouldShowPreparing = false;
						}
					}
					if (shouldShowPreparing) {
						setStatusText(getString(R.string.buffering));
					}
				}

				// The goto-current-track item is rechecked only when playback reaches Playing.
				final AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
				if (newState == AudioService.PlaybackState.Playing) {
					updateGotoTrackMenu();
				}
				return;
			}

			if ("com.SoldeDex.andapps16.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions for any other file are ignored. The seek bar's max comes from the
				// item's duration in seconds times 1000, or from the service's duration, so
				// positions share those units.
				final String where = intent.getStringExtra("com.SoldeDex.andapps16.extra.FILE");
				if (!isCurrentFile(where)) {
					return;
				}
				final int position = intent.getIntExtra("com.SoldeDex.andapps16.extra.SEEK_POSITION", 0);
				final SeekBar bar = getSeekBar();
				if (bar != null) {
					bar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				}
				if (cacheService != null) {
					// setProgress is given the broadcast's file, which equals the current file
					// after the check above.
					cacheService.setProgress(where, position);
				}
				return;
			}

			// This action needs no change on the episode screen; returning here keeps it from
			// reaching the later checks.
			if ("com.SoldeDex.andapps16.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				return;
			}

			if ("com.SoldeDex.andapps16.broadcast.TRACK_CHANGED".equals(action)) {
				// A missing extra gives -1. The view follows the service to its new track unless
				// it already shows that track or the service plays another playlist.
				final int whichTrack = intent.getIntExtra("com.SoldeDex.andapps16.extra.TRACK_INDEX", -1);
				// Example: the screen shows index 2 and the service moves to index 3 of the same
				// playlist, so loadTrack(3) runs and the screen follows playback.
				if (whichTrack != trackIndex && isPlaylistActive()) {
					loadTrack(whichTrack);
				}
				return;
			}

			// The error label is shown only while the audio service is bound.
			if ("com.SoldeDex.andapps16.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					updateStatusView(CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Handles AudioCacheService broadcasts. Every branch except LOADED first checks that the
	 * broadcast's non-empty URI equals the file on screen, so events about other episodes leave
	 * the views alone.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.SoldeDex.andapps16.AudioCache.broadcast.LOADED".equals(action)) {
				final String whichFile = intent.getStringExtra("com.SoldeDex.andapps16.extra.FILENAME");
				// LOADED is accepted for either of the two cache files the activity loads: the
				// general one and the podcast-specific merge source.
				if ((whichFile != null) && (whichFile.equals(CACHE_FILENAME) || whichFile.equals("Podcast1975_cache.dat"))) {
					updateCacheMenuItems();
				}
				return;
			}

			if ("com.SoldeDex.andapps16.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String where = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
				if ((where != null) && (where.length() > 0) && where.equals(getCurrentFileUrl())) {
					updateCacheMenuItems();
				}
				return;
			}

			// A finished download and a file already in the cache are handled alike: progress bar
			// hidden, menus refreshed, status DOWNLOADED.
			if ("com.SoldeDex.andapps16.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.SoldeDex.andapps16.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String where = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
				if ((where != null) && (where.length() > 0) && where.equals(getCurrentFileUrl())) {
					hideDownloadProgress();
					updateCacheMenuItems();
					updateStatusView(CacheStatus.DOWNLOADED);

					if ((cacheService != null) && (playlist != null)) {
						// -1 stands for "no position known". When the service is on this track its
						// position is stored together with DOWNLOADED so the resume point is kept.
						int currentPosition = -1;
						// isCurrentTrackActive is true only with a non-null audioService, so the
						// call below cannot run without a bound service.
						if (isCurrentTrackActive()) {
							currentPosition = audioService.getCurrentPosition();
						}
						if (currentPosition != -1) {
							cacheService.setProgressState(where, currentPosition, CacheStatus.DOWNLOADED);
						}
						else {
							cacheService.setState(where, CacheStatus.DOWNLOADED);
						}
					}
				}
				return;
			}

			if ("com.SoldeDex.andapps16.AudioCache.broadcast.DELETED".equals(action)) {
				final String where = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
				if ((where != null) && (where.length() > 0) && where.equals(getCurrentFileUrl())) {
					// The "deleted" text stays for 4500 ms, then the runnable restores the real
					// status: PLAYING or PAUSED from the audio service, otherwise the cache state.
					// It re-reads getCurrentFileUrl because the track on screen may change during
					// the delay.
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null) {
						// handler is a final field initialised at construction, so this check
						// always passes.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										updateStatusView(CacheStatus.PLAYING);
									}
									else if (audioService.isPaused()) {
										updateStatusView(CacheStatus.PAUSED);
									}
									else if (cacheService != null) {
										updateStatusView(cacheService.getState(getCurrentFileUrl()));
									}
								}
								else if (cacheService != null) {
									updateStatusView(cacheService.getState(getCurrentFileUrl()));
								}
								updateCacheMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast1975_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
				return;
			}

			if ("com.SoldeDex.andapps16.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String where = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
				if ((where != null) && (where.length() > 0) && where.equals(getCurrentFileUrl())) {
					updateStatusView(CacheStatus.CANCELLED);
					updateCacheMenuItems();
				}
				return;
			}

			if ("com.SoldeDex.andapps16.AudioCache.broadcast.ERROR".equals(action)) {
				final String where = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
				if ((where != null) && (where.length() > 0) && where.equals(getCurrentFileUrl())) {
					// A message from the service is shown in the error template; a missing or
					// empty message falls back to the generic ERROR label.
					final String errorMessage = intent.getStringExtra("com.SoldeDex.andapps16.extra.ERROR_MESSAGE");
					if ((errorMessage != null) && (errorMessage.length() > 0)) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else {
						updateStatusView(CacheStatus.ERROR);
					}

					updateCacheMenuItems();
				}
				return;
			}

			if ("com.SoldeDex.andapps16.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final String where = intent.getStringExtra("com.SoldeDex.andapps16.extra.FILE");
				if ((where != null) && (where.length() > 0) && where.equals(getCurrentFileUrl())) {
					final String statusString = intent.getStringExtra("com.SoldeDex.andapps16.extra.STATUS");
					if (statusString != null) {
						// The STATUS extra must name a CacheStatus constant; valueOf throws for
						// any other string.
						final CacheStatus cacheStatus = CacheStatus.valueOf(statusString);
						updateStatusView(cacheStatus);
						updateCacheMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader broadcasts for progress, cancellation and errors on the file on
	 * screen. DOWNLOADED is in this receiver's filter but matches no branch here; completion is
	 * handled by the cache receiver's DOWNLOADED and ALREADY_IN_CACHE branch.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.SoldeDex.andapps16.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String where = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
				if ((where != null) && (where.length() > 0) && where.equals(getCurrentFileUrl())) {
					final long bytesTransferred = intent.getLongExtra("com.SoldeDex.andapps16.extra.PROGRESS_BYTES", 0);
					final long fileSize = intent.getLongExtra("com.SoldeDex.andapps16.extra.TOTAL_BYTES", 0);
					// A total of 0 means the size is unknown, so only the byte count is shown and
					// the progress bar is left as it is.
					if (fileSize > 0) {
						setStatusText(TimeFormatter.formatProgress(context, bytesTransferred, fileSize, context.getString(R.string.downloading_x_of_y_bytesize)));
						// ProgressBar takes int values, so both long byte counts are converted
						// with toProgressUnits before being used as progress and max.
						final int iBytesTransferred = TimeFormatter.toProgressUnits(bytesTransferred);
						final int iFileSize = TimeFormatter.toProgressUnits(fileSize);
						if (downloadProgress == null) {
							downloadProgress = findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(iFileSize);
							downloadProgress.setProgress(iBytesTransferred);
							// The bar hides itself once the converted transferred value reaches
							// the converted total, for example on the last progress broadcast.
							downloadProgress.setVisibility((iBytesTransferred < iFileSize) ? View.VISIBLE : View.GONE);
						}
					}
					else {
						setStatusText(TimeFormatter.formatBytes(context, bytesTransferred, context.getString(R.string.downloading_x_bytesize)));
					}

					updateCacheMenuItems();
				}

				return;
			}

			if ("com.SoldeDex.andapps16.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String where = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
				if ((where != null) && (where.length() > 0) && where.equals(getCurrentFileUrl())) {
					updateStatusView(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateCacheMenuItems();
				}
				return;
			}

			if ("com.SoldeDex.andapps16.FileDownloader.broadcast.ERROR".equals(action)) {
				final String where = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
				if ((where != null) && (where.length() > 0) && where.equals(getCurrentFileUrl())) {
					final String errorMessage = intent.getStringExtra("com.SoldeDex.andapps16.extra.ERROR_MESSAGE");
					if ((errorMessage != null) && (errorMessage.length() > 0)) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else {
						updateStatusView(CacheStatus.ERROR);
					}

					hideDownloadProgress();
					updateCacheMenuItems();
				}
			}
		}
	}

	/**
	 * Tapping pause only takes effect when the service is on the track shown; see pausePlayback.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		@SuppressWarnings("UnusedParameters")
		@Override
		public void onClick(final View v) {
			pausePlayback();
		}
	}

	/**
	 * Uses the default play mode read from preferences in onStart, so a tap on an uncached remote
	 * item either streams or downloads first.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@SuppressWarnings("UnusedParameters")
		@Override
		public void onClick(final View v) {
			playTrack(playMode);

			final String screenName = getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast1975");
		}
	}

	/**
	 * General cache file name. The podcast-specific "Podcast1975_cache.dat" is merged into it
	 * after it is selected, and LOADED broadcasts for either name refresh the menus.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";
	/**
	 * Static, so one helper is shared by every instance; read only by isParentReachable.
	 */
	private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();

	private LocalBroadcastManager localBroadcastManager;
	private AudioService audioService;
	private boolean audioBound;
	/**
	 * Set as soon as bindService is called, before onServiceConnected, so onStart binds at most
	 * once per start/stop cycle; onStop unbinds when either flag is set and clears both.
	 */
	private boolean audioBindRequested;
	private int themeColor;
	private Playlist playlist;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	/**
	 * Same role as audioBindRequested, for the cache service connection.
	 */
	private boolean cacheBindRequested;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Static and never assigned in this class, so it stays true; it gates the download items in
	 * both menus.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * Each tick applies blinkVisible to the current time view and flips it, so the time flashes
	 * while playback is paused; startBlinking and stopBlinking control the timer.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// toggles the current time view on each tick
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible;
	/**
	 * The options menu items below are captured in onCreateOptionsMenu and stay null until that
	 * runs, so every updater checks them for null.
	 */
	private MenuItem gotoCurrentItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private MenuItem downloadItem;
	/**
	 * The views below are looked up lazily on first use. onStop nulls statusView and seekBar so
	 * they are found again after a restart.
	 */
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView statusView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * -1 until onCreate resolves an id with AnalyticsIds; loadTrack uses it to name the "Show
	 * Track" event.
	 */
	int analyticsId = -1;
	/**
	 * -1 means no track is shown yet. It is saved under "Track" in onSaveInstanceState and
	 * restored in onCreate.
	 */
	private int trackIndex = -1;
	private int tintColor = -536870913;
	private boolean showShareOption = true;
	/**
	 * The no-argument Handler uses the looper of the thread that builds the activity, the main
	 * thread, so posted runnables may touch views.
	 */
	private final Handler handler = new Handler();
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * Replaced in onStart with the default from PodcastPreferences.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Example: the cache reports DOWNLOADED for the URI, so DOWNLOADED is returned; with NONE, or
	 * with no cache service, the fallback such as PLAYING is returned.
	 */
	private CacheStatus resolveCacheStatus(final String uri, final CacheStatus fallback) {
		final CacheStatus cacheStatus = (cacheService != null) ? cacheService.getState(uri) : CacheStatus.NONE;
		return (cacheStatus != CacheStatus.NONE) ? cacheStatus : fallback;
	}

	/**
	 * -1 comes from onCreate: the tint is then read from the text colour of the toolbar theme, and
	 * if that theme attribute is missing (resId 0) the previous tintColor stays.
	 * onToolbarSwatchReady later passes a real colour. SRC_IN replaces the icon colours with the
	 * tint.
	 */
	private void applyThemeColor(final int newTintColor) {
		if (newTintColor == -1) {  // -1 is passed in when the activity is first created
			final int resId = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				tintColor = ThemeAttributes.getTextColor(ThemeAttributes.getThemedContext(this, resId));
			}
		}
		else {
			tintColor = newTintColor;
		}

		final ImageView playButton = findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(tintColor);
		}
		final TextView statusView = findViewById(R.id.status_text);
		if (statusView != null) {
			statusView.setTextColor(tintColor);
		}
		final TextView totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(tintColor);
		}
		final TextView trackView = findViewById(R.id.track_text);
		if (trackView != null) {
			trackView.setTextColor(tintColor);
		}
		final TextView dateView = findViewById(R.id.date_text);
		if (dateView != null) {
			dateView.setTextColor(tintColor);
		}
	}

	/**
	 * startService keeps the service running after this activity unbinds. When already bound,
	 * onServiceConnected will not fire again, so the seek bar is refreshed here instead.
	 */
	private void startAndBindService(final Intent intent) {
		startService(intent);
		if (!audioBound) {
			audioBindRequested = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		else {
			setupSeekBar();
		}
	}

	@SuppressWarnings("SameParameterValue")
	private static void addMenuItemIfAbsent(final ContextMenu menu, final int id, final int titleId) {
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, titleId);
		}
	}

	/**
	 * STOPPED and READY clear the status text; every other status shows its label.
	 */
	private void updateStatusView(final CacheStatus cacheStatus) {
		if (statusView == null) {
			statusView = findViewById(R.id.status_text);
		}

		if (statusView != null) {
			if ((cacheStatus == CacheStatus.STOPPED) || (cacheStatus == CacheStatus.READY)) {
				statusView.setText("");
			}
			else {
				statusView.setText(cacheStatus.getLabel(this));
			}
		}
	}

	/**
	 * Plays the track on screen. Local files, assets and live streams, and remote files already in
	 * the cache, go straight to AudioService with a PLAY intent. An uncached remote file is
	 * streamed in STREAM mode; in any other mode it is downloaded with a pending intent that
	 * starts playback when the download finishes. Each path stores the seek position in the cache
	 * first, so the resume point is kept.
	 */
	private void playTrack(final PlayMode playMode) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}

		// The service is switched to this playlist even when it was playing another one, so
		// pressing play always plays this episode.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setUseCache(true);
		}
		final AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}

		if (item.isLocalFile() || item.isAsset() || item.isLiveStream()) {
			final Intent intent = new Intent("com.SoldeDex.andapps16.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.SoldeDex.andapps16.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.SoldeDex.andapps16.extra.PLAYER_TYPE", 2);
			// Playback resumes where the seek bar shows; for example a bar at 90000 is sent as
			// SEEK_TO 90000 and stored as the file's progress.
			final int seekPosition = getSeekPosition();
			intent.putExtra("com.SoldeDex.andapps16.extra.SEEK_TO", seekPosition);

			if (cacheService != null) {
				cacheService.setProgress(item.uri, seekPosition);
			}

			updateStatusView(CacheStatus.PLAYING);
			startAndBindService(intent);
		}
		else if (!item.isUnsupported() && item.isRemote()) {
			// streaming
			if (cacheService == null) {
				// Whether the file is cached can only be learned from the cache service, so
				// without it nothing is played.
				Toast.makeText(this,R.string.error_unable_to_access_cache,Toast.LENGTH_LONG).show();
				return;
			}
			if (cacheService.isCached(item.uri)) {  // item is cached - play from cache
				final Intent intent = new Intent("com.SoldeDex.andapps16.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.SoldeDex.andapps16.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.SoldeDex.andapps16.extra.PLAYER_TYPE", 2);
				final int seekPosition = getSeekPosition();
				intent.putExtra("com.SoldeDex.andapps16.extra.SEEK_TO", seekPosition);

				cacheService.setProgress(item.uri, seekPosition);

				updateStatusView(((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) ? CacheStatus.STREAMING : CacheStatus.PLAYING);
				startAndBindService(intent);
			}
			else if (playMode == PlayMode.STREAM) {
				final Intent intent = new Intent("com.SoldeDex.andapps16.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.SoldeDex.andapps16.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.SoldeDex.andapps16.extra.PLAYER_TYPE", 2);
				final int seekPosition = getSeekPosition();
				intent.putExtra("com.SoldeDex.andapps16.extra.SEEK_TO", seekPosition);

				cacheService.setProgress(item.uri, seekPosition);

				// Shows PLAYING only when the service already plays this file as a local file;
				// otherwise STREAMING.
				updateStatusView(((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) ? CacheStatus.PLAYING : CacheStatus.STREAMING);
				startAndBindService(intent);
			}
			else {  // item is not cached - download it, then play it
				// canDownload is false while the file is queued, downloading, downloaded or
				// playing, so repeated taps do not start a second download.
				if (canDownload(item.uri)) {
					final String uri = item.uri;
					if ((uri != null) && (uri.length() > 0)) {
						if (StorageChecker.isExternalStorageAvailable()) {
							cacheService.setProgress(item.uri, getSeekPosition());

							// IdGenerator gives each pending intent its own id; a false return
							// means the cache service did not start the download.
							if (!cacheService.startDownload(uri, false, true, Podcast1975.createPlayPendingIntent(this, playlist, trackIndex, item.title, IdGenerator.nextId()))) {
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
	}

	/**
	 * Shows one of the two buttons and also re-targets the click on the whole buttons area: it
	 * pauses while playing and plays otherwise.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * With no cache service, downloading is never offered.
	 */
	private boolean canDownload(final String uri) {
		if (cacheService == null) {
			return false;
		}

		final CacheStatus cacheStatus = cacheService.getState(uri);
		return (cacheStatus != CacheStatus.QUEUED) && (cacheStatus != CacheStatus.DOWNLOADING) && (cacheStatus != CacheStatus.DOWNLOADED) && (cacheStatus != CacheStatus.PLAYING);
	}

	/**
	 * Fills the screen for one track and syncs its status, seek bar and menus. An index with no
	 * item returns early and leaves trackIndex unchanged. A parseable date is shown relative to
	 * now with abbreviated units; an unparseable one is shown as written.
	 */
	private void loadTrack(final int whichTrack) {
		if (playlist == null) {
			return;
		}

		final AudioItem currentItem = playlist.getItem(whichTrack);
		if (currentItem == null) {
			return;
		}

		trackIndex = whichTrack;

		final String title = currentItem.title;
		final String description = currentItem.description;
		String dateText = "";
		if ((currentItem.date != null) && (currentItem.date.length() > 0)) {
			final Date itemDate = DateParser.parse(currentItem.date);
			final Date currentDate = new Date();
			if (itemDate != null) {
				dateText = DateUtils.getRelativeTimeSpanString(itemDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else {
				dateText = currentItem.date;
			}
		}
		final TextView titleView = findViewById(R.id.title_text);
		if (titleView != null) {
			titleView.setText(title);
		}
		final TextView trackInfoView = findViewById(R.id.track_text);
		if ((trackIndex != -1) && (playlist != null)) {
			// Shown one-based: index 0 in a 10-item playlist passes 1 and 10 to the x_of_y string.
			final String trackInfo = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackInfoView != null) {
				trackInfoView.setText(trackInfo);
				trackInfoView.setVisibility(View.VISIBLE);
			}
		}
		else if (trackInfoView != null) {
			trackInfoView.setVisibility(View.GONE);
		}

		final TextView dateView = findViewById(R.id.date_text);
		if ((dateText != null) && (dateText.length() > 0)) {
			if (dateView != null) {
				dateView.setText(dateText);
				dateView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (dateView != null) {
				dateView.setVisibility(View.GONE);
			}
		}

		final TextView descriptionView = findViewById(R.id.description_text);
		if (descriptionView != null) {
			descriptionView.setText((description == null) ? getString(R.string.no_description) : description);
		}

		final TextView artistHeading = findViewById(R.id.artist_heading);
		final View artistLine = findViewById(R.id.artist_line);
		final TextView artistTextView = findViewById(R.id.artist_text);
		final String artistText = "";
		if (artistText.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistTextView != null) {
				artistTextView.setText(artistText);
				artistTextView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (artistTextView != null) {
				artistTextView.setVisibility(View.GONE);
			}
		}

		// Status comes from the cache first; the download bar stays only while the file is
		// DOWNLOADING, and the saved position is applied before the seek bar max is set from the
		// item's duration.
		refreshCacheStatus(currentItem.uri);

		final boolean isDownloading = getCurrentCacheStatus() == CacheStatus.DOWNLOADING;
		if (!isDownloading) {
			hideDownloadProgress();
		}

		restoreProgress(currentItem.uri);

		final int duration = currentItem.duration;
		if (duration > 0) {
			setTotalTimeText(TimeFormatter.formatSeconds(duration));

			final SeekBar bar = getSeekBar();
			if (bar != null) {
				// The duration is in seconds and the seek bar counts thousandths: 1800 seconds
				// gives a max of 1800000.
				bar.setMax((int)(duration * 1000));
			}
		}

		updateGotoTrackMenu();

		updateCacheMenuItems();

		// update the buttons or other widgets according to the current status
		final AudioService audioService = this.audioService;
		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());

			final AudioService.PlaybackState playerState = audioService.getPlaybackState();
			if (playerState == AudioService.PlaybackState.Playing) {
				setupSeekBar();
				stopBlinking();
				updateStatusView(resolveCacheStatus(this.getCurrentFileUrl(), CacheStatus.PLAYING));
			}
			else if (playerState == AudioService.PlaybackState.Paused) {
				startBlinking();
				updateStatusView(CacheStatus.PAUSED);
			}
			else if (playerState == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				stopBlinking();
				updateStatusView(resolveCacheStatus(this.getCurrentFileUrl(), CacheStatus.STOPPED));
			}
			else if (playerState == AudioService.PlaybackState.Preparing) {
				stopBlinking();
				if (playlist != null) {
					final AudioItem playlistItem = playlist.getItem(trackIndex);
					if ((playlistItem != null) && playlistItem.isRemote()
						&& ((cacheService == null) || !cacheService.isCached(playlistItem.uri))) {
						setStatusText(getString(R.string.buffering));
					}
				}
			}

		}

		final String screenName = getActivityTitleForAnalytics();
		// The event label joins the name for analyticsId with the track title.
		Analytics.trackEvent("Podcast (" + AnalyticsIds.getName(this, analyticsId) + ")", "Show Track", title);
	}

	/**
	 * NONE when the cache service is not bound.
	 */
	private CacheStatus getCurrentCacheStatus() {
		if (cacheService != null) {
			final String currentFileUrl = getCurrentFileUrl();
			return cacheService.getState(currentFileUrl);
		}

		return CacheStatus.NONE;
	}

	/**
	 * True only when the service holds the same playlist as the screen, whatever track it is on.
	 */
	private boolean isPlaylistActive() {
		return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean isQueuedOrDownloading(final String uri) {
		if (cacheService == null) {
			return false;
		}

		final CacheStatus cacheStatus = cacheService.getState(uri);
		return (cacheStatus == CacheStatus.QUEUED) || (cacheStatus == CacheStatus.DOWNLOADING);
	}

	/**
	 * True only when the service holds this playlist and its current index equals the track on
	 * screen.
	 */
	private boolean isCurrentTrackActive() {
		final boolean isSelectedTrackCurrentTrack = (audioService != null) && (playlist != null)
			&& playlist.isSamePlaylist(audioService.getPlaylist())
			&& (audioService.currentTrackIndex == trackIndex);
		return isSelectedTrackCurrentTrack;
	}

	/**
	 * An empty or null value never matches, so a broadcast without a file is ignored even though
	 * getCurrentFileUrl can return "".
	 */
	private boolean isCurrentFile(final String where) {
		return (where != null) && (where.length() > 0) && where.equals(getCurrentFileUrl());
	}

	/**
	 * Pauses only when the service is on the track on screen. The cache records PAUSED first, then
	 * the PAUSE action goes through startService, and the service's STATE_CHANGED broadcast later
	 * swaps the buttons.
	 */
	private void pausePlayback() {
		if ((audioService != null) && (playlist != null)) {
			final boolean shouldPause = playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
			if (shouldPause) {
				if (cacheService != null) {
					cacheService.setState(getCurrentFileUrl(), CacheStatus.PAUSED);
				}
				startService(new Intent("com.SoldeDex.andapps16.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
			}
		}
	}

	private void setStatusText(final String statusText) {
		if (statusView == null) {
			statusView = findViewById(R.id.status_text);
		}

		if (statusView != null) {
			statusView.setText(statusText);
		}
	}

	/**
	 * 0 when the seek bar has not been found, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		final SeekBar bar = getSeekBar();
		return (bar != null) ? bar.getProgress() : 0;
	}

	private void refreshCacheStatus(final String uri) {
		if (cacheService != null) {
			updateStatusView(cacheService.getState(uri));
		}
	}

	/**
	 * Returns "" when there is no playlist or no item at trackIndex.
	 */
	private String getCurrentFileUrl() {
		if (playlist != null) {
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	/**
	 * Only a positive saved position is applied; getSeekBar is called first so that the seekBar
	 * field is filled before it is used.
	 */
	private void restoreProgress(final String uri) {
		if (cacheService != null) {
			final int savedProgress = cacheService.getProgress(uri);
			if ((savedProgress > 0) && (getSeekBar() != null)) {
				seekBar.setProgress(savedProgress);
				setCurrentTimeText(TimeFormatter.formatTime(savedProgress));
			}
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = findViewById(R.id.download_progress);
		}

		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void setTotalTimeText(final String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Visible when the service plays this playlist and its current index differs from the track on
	 * screen. The menu is invalidated only when the visibility changes.
	 */
	private void updateGotoTrackMenu() {
		if (gotoCurrentItem == null) {
			return;
		}

		final boolean oldValue = gotoCurrentItem.isVisible();
		final boolean newValue = ((audioService != null) && (trackIndex != -1) && isPlaylistActive() && (playlist == null || playlist.getCurrentIndex() != trackIndex));
		if (oldValue != newValue) {
			gotoCurrentItem.setVisible(newValue);
			supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Download is offered for a remote uncached file that may still be downloaded, cancel while it
	 * is DOWNLOADING, and delete once it is cached. Example: remote, uncached, DOWNLOADING gives
	 * download hidden, cancel shown, delete hidden. The menu is invalidated only if some item's
	 * visibility changed.
	 */
	private void updateCacheMenuItems() {
		boolean isContextMenuDirty = false;
		if ((cacheService == null) || (playlist == null)) {
			if ((downloadItem != null) && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				isContextMenuDirty = true;
			}
			if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				isContextMenuDirty = true;
			}
			if ((deleteItem != null) && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				isContextMenuDirty = true;
			}
		}
		else {
			final String currentFileUrl = getCurrentFileUrl();
			final AudioItem currentItem = playlist.getItem(trackIndex);
			final boolean isStreaming = (currentItem != null) && currentItem.isRemote() && !cacheService.isCached(currentFileUrl);

			if (downloadItem != null) {
				final boolean oldValue = downloadItem.isVisible();
				final boolean newValue = isStreaming && canDownload(currentFileUrl);
				if (oldValue != newValue) {
					downloadItem.setVisible(newValue);
					isContextMenuDirty = true;
				}
			}
			if (cancelDownloadItem != null) {
				final boolean oldValue = cancelDownloadItem.isVisible();
				final boolean newValue = isStreaming && (cacheService != null) && (cacheService.getState(currentFileUrl) == CacheStatus.DOWNLOADING);
				if (oldValue != newValue) {
					cancelDownloadItem.setVisible(newValue);
					isContextMenuDirty = true;
				}
			}
			if (deleteItem != null) {
				final boolean oldValue = deleteItem.isVisible();
				final boolean newValue = (currentItem != null) && currentItem.isRemote() && cacheService.isCached(getCurrentFileUrl());
				if (oldValue != newValue) {
					deleteItem.setVisible(newValue);
					isContextMenuDirty = true;
				}
			}
		}
		if (isContextMenuDirty) {
			supportInvalidateOptionsMenu();
		}
	}

	private void resetSeekBar() {
		final SeekBar bar = getSeekBar();
		if (bar != null) {
			bar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Looks the seek bar up again each time. When the service has prepared the track on screen, it
	 * shows the service's duration and position and starts the one-second progress updater if
	 * playing; otherwise it shows the position saved in the cache. It then installs the drag
	 * listener and sets the buttons.
	 */
	private void setupSeekBar() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) {
			return;
		}

		final boolean isCurrentTrackActive = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);

		if (audioService.isPrepared() && isCurrentTrackActive) {
			seekBar.setMax(audioService.getDuration());

			final int position = audioService.getCurrentPosition();
			if (position > 0) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.formatTime(position));
			}
			else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}

			final int duration = audioService.getDuration();
			setTotalTimeText((duration > 0) ? TimeFormatter.formatTime(duration) : "0:00");

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else {
			// set the seekbar position from the selected track, even if it's not the current one
			AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
			if (cacheService != null && item != null) {
				int position = cacheService.getProgress(item.uri);

				// get any saved seek position
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			else {
				seekBar.setProgress(0);
			}
		}

		seekBar.setOnSeekBarChangeListener
			(
				new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						// Only user drags act. The service seeks only when the track on screen is
						// the one it plays; otherwise only the saved progress changes, so a later
						// Play starts from there through getSeekPosition.
						if (fromUser && (audioService != null)) {
							final boolean isCurrentTrackActive = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
							if (isCurrentTrackActive) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.formatTime(progress));

							if (cacheService != null) {
								cacheService.setProgress(getCurrentFileUrl(), progress);
							}
						}
					}

					@Override
					public void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(final SeekBar seekBar) {
					}
				}
			);

		// Reuses the isCurrentTrackActive value computed above, so the Pause button shows only for
		// the track the service plays.
		final boolean isPlaying = (audioService != null) && audioService.isPlaying() && isCurrentTrackActive;
		updatePlayPauseButtons(isPlaying);
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Also needs currentTimeView, which is set by setCurrentTimeText; once stopped, the time view
	 * is made visible again.
	 */
	private void stopBlinking() {
		if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Copies the service's position to the seek bar and re-posts itself every 1000 ms while
	 * playing. When paused it updates once and stops; after onStop nulls seekBar, or when the
	 * service is gone, it returns at once.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar == null || audioService == null || (!audioService.isPlaying() && !audioService.isPaused())) {
				return;
			}

			final boolean isCurrentTrackActive = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
			if (isCurrentTrackActive) {
				final int position = audioService.getCurrentPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast1975_activity_title);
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
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// The parent is reachable only when parentChecker reports the "material" theme for this
		// activity.
		return parentChecker.hasTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * finish is called before the default back handling.
	 */
	@Override
	public void onBackPressed() {
		finish();

		super.onBackPressed();
	}

	/**
	 * Handles the context menu ids 11 to 19. Downloads go through the bound cache service or, if
	 * it is not bound, through a DOWNLOAD intent to AudioCacheService. Stop and rewind act only
	 * when the service plays this playlist. Unknown ids go to the superclass; every handled id
	 * returns true.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// item ids match the ones added in onCreateContextMenu
		switch (item.getItemId()) {
			case 11: {
				if (playlist == null) {
					break;
				}

				final AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem == null) {
					break;
				}

				// Each download-and-play request gets a new serial for its pending intent, used in
				// both paths below.
				final int serial = IdGenerator.nextId();
				if (cacheService != null) {
					final PendingIntent autoPlayIntent =
						Podcast1975.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, serial);

					cacheService.startDownload(getCurrentFileUrl(), false, true, autoPlayIntent);
				}
				else {
					final PendingIntent autoPlayIntent =
						Podcast1975.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, serial);

					final Intent cacheIntent = new Intent("com.SoldeDex.andapps16.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.SoldeDex.andapps16.extra.FROM_URI", getCurrentFileUrl());
					cacheIntent.putExtra("com.SoldeDex.andapps16.extra.AUTOPLAY", true);
					cacheIntent.putExtra("com.SoldeDex.andapps16.extra.AUTOPLAY_INTENT", autoPlayIntent);

					startService(cacheIntent);
				}

				final String screenName = getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast1975");
				break;
			}
			case 12: {
				if (cacheService != null) {
					cacheService.downloadFile(getCurrentFileUrl(), false);
				}
				else {
					final Intent cacheIntent = new Intent("com.SoldeDex.andapps16.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.SoldeDex.andapps16.extra.FROM_URI", getCurrentFileUrl());
					cacheIntent.putExtra("com.SoldeDex.andapps16.extra.AUTOPLAY", false);

					startService(cacheIntent);
				}
				break;
			}
			case 13: {
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFileUrl());
				}
				break;
			}
			case 14: {
				playTrack(PlayMode.STREAM);

				final String screenName = getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast1975");
				break;
			}
			case 15: {
				playTrack(playMode);

				final String screenName = getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast1975");
				break;
			}
			case 16: {
				if (isCurrentTrackActive()) {
					pausePlayback();
				}
				break;
			}
			case 17: {
				if (isPlaylistActive()) {
					final Intent intent = new Intent("com.SoldeDex.andapps16.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;
			}
			case 18: {
				if (isPlaylistActive()) {
					// Rewind puts the service's current item back to zero and clears its saved
					// progress; the seek bar is reset only when that item is the one on screen.
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						final AudioItem currentAudioItem = playlist.getCurrentItem();
						if (currentAudioItem != null) {
							cacheService.setProgress(currentAudioItem.uri, 0);
						}
					}
					final SeekBar bar = getSeekBar();
					if ((bar != null) && isCurrentTrackActive()) {
						bar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				break;
			}
			case 19: {
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentFileUrl());
					break;
				}

				final Intent cacheIntent = new Intent("com.SoldeDex.andapps16.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra("com.SoldeDex.andapps16.extra.FROM_URI", getCurrentFileUrl());
				startService(cacheIntent);

				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	/**
	 * Inflates the episode controls into the stub, wires the play and pause buttons to their
	 * listeners and to the context menu, resolves the analytics id and restores trackIndex from
	 * the saved state. The playlist is fetched and the track loaded later, in onStart.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast1975_activity_title);

		final ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID the inflated layout keeps its own id.
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (analyticsId == -1) {
			analyticsId = AnalyticsIds.getId(this, "com.SoldeDex.andapps16.Podcast1975");
		}

		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if ((playlist != null) && (trackIndex != -1)) {
				loadTrack(trackIndex);
			}
		}

		if ((playlist != null) && (trackIndex == -1)) {
			final Intent intent = getIntent();
			if (intent != null) {
				final int whichTrack = intent.getIntExtra("TRACK_INDEX", -1);

				playlist = Podcast1975_PlaylistManager.getCurrentPlaylist();

				loadTrack(whichTrack);
			}
		}

		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));

		// The hardware volume keys change the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		applyThemeColor(-1);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Builds the long-press menu for the play, pause and buttons views. Nothing is added until
	 * both the cache service and playlist exist. For an uncached remote file it offers download,
	 * download and play, cancel and stream as the cache state allows. Other items get Play, Pause
	 * and Stop by service state, then Rewind past 0 and Delete once cached.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// if we don't have services bound yet, don't show any items
		if (cacheService == null || playlist == null) {
			return;
		}

		final AudioItem currentItem = playlist.getItem(trackIndex);
		if ((currentItem != null) && currentItem.isRemote() && !cacheService.isCached(getCurrentFileUrl())) { // streamable

			if (downloadsEnabled && canDownload(getCurrentFileUrl())) {
				addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentFileUrl())) {
				addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
			}

			final String uri = getCurrentFileUrl();
			final CacheStatus cacheStatus = (cacheService != null) ? cacheService.getState(uri) : CacheStatus.NONE;
			// Streaming is offered only when the file is not already streaming, downloading,
			// downloaded, playing or paused.
			final boolean isAbleToStream = (cacheService != null) && (cacheStatus != CacheStatus.STREAMING) && (cacheStatus != CacheStatus.DOWNLOADING) && (cacheStatus != CacheStatus.DOWNLOADED) && (cacheStatus != CacheStatus.PLAYING) && (cacheStatus != CacheStatus.PAUSED);
			if (isAbleToStream) {
				addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
			}

			if (isCurrentTrackActive() && audioService.isPlaying()) {
				addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
			}
		}
		else if (audioService == null) {
			// With no audio service isCurrentTrackActive is false, so Play is added without
			// evaluating isPlaying.
			if (!isCurrentTrackActive() || !audioService.isPlaying()) {
				addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
			}
		}
		else {
			if (!isCurrentTrackActive() || !audioService.isPlaying()) {
				addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
			}
			if (isCurrentTrackActive() && audioService.isPlaying()) {
				addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
			}
		}

		// Rewind appears only once the seek bar is past zero.
		if ((seekBar != null) && (seekBar.getProgress() > 0)) {
			addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
		}

		// cacheService is non-null here because of the early return above.
		if (cacheService.isCached(getCurrentFileUrl())) {
			addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Inflates the options menu and keeps the goto, download, cancel and delete items for the
	 * update methods. When showShareOption is false the share item is removed.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareOption) {
			final MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Re-reads the current playlist from the manager and loads the requested track; a missing
	 * TRACK_INDEX extra gives -1 and leaves the screen as it was.
	 */
	@Override
	protected void onNewIntent(final Intent intent) {
		if (intent != null) {
			setIntent(intent);
			final Playlist currentList = Podcast1975_PlaylistManager.getCurrentPlaylist();
			if (currentList != null) {
				playlist = currentList;
			}

			final int whichTrack = intent.getIntExtra("TRACK_INDEX", -1);

			if (whichTrack != -1) {
				loadTrack(whichTrack);
			}
		}
	}

	@SuppressWarnings("UnnecessaryLocalVariable")
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				if (playlist != null) {
					// The playlist's current index is the track being played; -1 means none, which
					// shows a toast instead.
					final int whichTrack = playlist.getCurrentIndex();
					if (whichTrack != -1) {
						loadTrack(whichTrack);
						break;
					}
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.download: {
				if (cacheService != null) {
					cacheService.downloadFile(getCurrentFileUrl(), false);
				}
				else {
					final Intent cacheIntent = new Intent("com.SoldeDex.andapps16.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.SoldeDex.andapps16.extra.FROM_URI", getCurrentFileUrl());
					cacheIntent.putExtra("com.SoldeDex.andapps16.extra.AUTOPLAY", false);

					startService(cacheIntent);
				}
				break;
			}
			case R.id.cancel_download: {
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFileUrl());
				}
				break;
			}
			case R.id.delete: {
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentFileUrl());
					break;
				}

				final Intent cacheIntent = new Intent("com.SoldeDex.andapps16.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra("com.SoldeDex.andapps16.extra.FROM_URI", getCurrentFileUrl());
				startService(cacheIntent);

				break;
			}
			case R.id.preferences: {
				final Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			}
			case R.id.stop: {
				if (isPlaylistActive()) {
					final Intent intent = new Intent("com.SoldeDex.andapps16.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;
			}
			case R.id.rewind: {
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						final AudioItem currentAudioItem = playlist.getCurrentItem();
						if (currentAudioItem != null) {
							cacheService.setProgress(currentAudioItem.uri, 0);
						}
					}
					final SeekBar bar = getSeekBar();
					if ((bar != null) && isCurrentTrackActive()) {
						bar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				break;
			}
			case R.id.share: {
				// Builds the text to share. Example: title "Ep 5", artist "A", no album and a
				// parseable date give "Ep 5 (A, <date>) " followed by the file's URI. Without an
				// artist, the album leads; with only a date, it follows "(" with no comma. With no
				// playlist, the activity title alone is shared.
				String readableTextContent = "";
				String trackTitle = getTitle().toString();
				if (playlist != null) {
					final AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						trackTitle = currentItem.title;
						final String artist = currentItem.artist;
						final String album = currentItem.album;
						final String pubDate = currentItem.date;
						final boolean haveArtist = artist != null && artist.length() > 0;
						final boolean haveAlbum = album != null && album.length() > 0;
						final boolean havePubDate = pubDate != null && pubDate.length() > 0;
						if (haveArtist || haveAlbum || havePubDate) {
							trackTitle += " (";
							if (haveArtist) {
								trackTitle += artist;
								if (haveAlbum) {
									trackTitle += ", " + album;
								}
								if (havePubDate) {
									final Date date = DateParser.parse(pubDate);
									if (date != null) {
										trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (haveAlbum) {
								trackTitle += album;
								if (havePubDate) {
									final Date date = DateParser.parse(pubDate);
									if (date != null) {
										trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (havePubDate) {
								final Date date = DateParser.parse(pubDate);
								if (date != null) {
									trackTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							trackTitle += ")";
						}
						readableTextContent = trackTitle + " ";
						readableTextContent += currentItem.uri;
					}
				}
				else {
					readableTextContent = trackTitle;
				}

				final Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, readableTextContent));
				startActivity(sharingIntent);
				break;
			}
			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Recomputes every item from scratch each time the menu is prepared. With downloads disabled,
	 * or no cache service or playlist, download, cancel and delete are all hidden.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		if (gotoCurrentItem != null) {
			if ((playlist == null) || (audioService == null)) {
				gotoCurrentItem.setVisible(false);
			}
			else {
				final boolean isPlaylistShowing = playlist.isSamePlaylist(audioService.getPlaylist());
				final int currentTrack = playlist.getCurrentIndex();
				// Shown only when the service plays this playlist and its current index is neither
				// -1 nor the track on screen.
				gotoCurrentItem.setVisible(isPlaylistShowing && (currentTrack != -1) && (currentTrack != trackIndex));
			}
		}

		if (!downloadsEnabled || (cacheService == null) || (playlist == null)) {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}

			return super.onPrepareOptionsMenu(menu);
		}

		final String currentFileUrl = getCurrentFileUrl();
		final AudioItem currentItem = playlist.getItem(trackIndex);
		final boolean isStreaming = (currentItem != null) && currentItem.isRemote() && !cacheService.isCached(currentFileUrl);

		if (downloadItem != null) {
			downloadItem.setVisible(isStreaming && canDownload(currentFileUrl));
		}
		if (cancelDownloadItem != null) {
			cancelDownloadItem.setVisible(isStreaming && isQueuedOrDownloading(currentFileUrl));
		}
		if (deleteItem != null) {
			deleteItem.setVisible((currentItem != null) && currentItem.isRemote() && cacheService.isCached(getCurrentFileUrl()));
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// Read back in onCreate under the same "Track" key.
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Fetches the playlist if needed, loads the saved or requested track and reads the play mode.
	 * It then binds the audio service without starting it, starts and binds the cache service, and
	 * registers the three receivers. The seek bar is set up last, from whatever is already known.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast1975_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			int whichTrack = -1;
			if (trackIndex != -1) {
				whichTrack = trackIndex;
				loadTrack(whichTrack);
			}
			else {
				final Intent intent = getIntent();
				if (intent != null) {
					whichTrack = intent.getIntExtra("TRACK_INDEX", -1);

					if (whichTrack != -1) {
						loadTrack(whichTrack);
					}
				}
			}
		}

		playMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;

			final Intent intent = new Intent("com.SoldeDex.andapps16.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.SoldeDex.andapps16.extra.PLAYER_TYPE", 2);
			// A binding alone, with the START action, is enough to get the service; it is started
			// only when playback is requested.
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;

			final Intent intent = new Intent("com.SoldeDex.andapps16.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			// BIND_IMPORTANT raises the priority of the bound cache service along with this
			// activity.
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheServiceBound) {
			// When still bound, onServiceConnected will not run again, so the cache file is
			// selected and merged here.
			if (cacheService != null) {
				cacheService.selectCacheFile(CACHE_FILENAME);
				cacheService.mergeAndLoad("Podcast1975_cache.dat");
			}
		}

		// Each receiver is null after onStop, so it is registered once per start/stop cycle.
		if (audioReceiver == null) {
			final IntentFilter audioFilter = new IntentFilter("com.SoldeDex.andapps16.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.SoldeDex.andapps16.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.SoldeDex.andapps16.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.SoldeDex.andapps16.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.SoldeDex.andapps16.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}
		if (downloaderReceiver == null) {
			final IntentFilter downloaderFilter = new IntentFilter("com.SoldeDex.andapps16.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.SoldeDex.andapps16.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.SoldeDex.andapps16.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.SoldeDex.andapps16.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}
		if (cacheReceiver == null) {
			final IntentFilter cacheFilter = new IntentFilter("com.SoldeDex.andapps16.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.ERROR");
			cacheFilter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
			}
		}

		setupSeekBar();
	}

	/**
	 * The cache is saved while cacheService is still set. Both services are then unbound and the
	 * three receivers unregistered, and the cached seek bar and status views are dropped. The
	 * progress updater stops on its next tick once seekBar is null.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		AudioCacheService.saveCache(this, cacheService);

		if (audioBound || audioBindRequested) {
			unbindService(audioConnection);
			audioBound = audioBindRequested = false;
			audioService = null;
		}

		if (cacheServiceBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheServiceBound = cacheBindRequested = false;
			cacheService = null;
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

		statusView = null;
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int tintColor) {
		// -1 means no swatch colour: the backgrounds stay as they are, but the tint is still
		// applied.
		if (swatchColor != -1) {
			themeColor = swatchColor;

			LinearLayout controlsView = findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(themeColor);
			}

			controlsView = findViewById(R.id.episode_header);
			if (controlsView != null) {
				controlsView.setBackgroundColor(themeColor);
			}
		}

		applyThemeColor(tintColor);
	}
}
