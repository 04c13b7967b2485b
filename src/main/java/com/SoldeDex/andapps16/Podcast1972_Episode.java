/*
 * Shows one podcast episode from a shared playlist and drives two bound services: a player, and a
 * cache that downloads remote files and keeps each file's state and saved playback position.
 * onStart loads the playlist, shows the track named by the saved index or the intent's
 * TRACK_INDEX, binds both services and registers three local broadcast receivers; onStop saves the
 * cache and undoes the rest. The connections reconcile this screen's playlist with the player's,
 * and the receivers turn broadcasts into seek bar, status, button and menu updates.
 * currentTrackIndex names the shown track and is compared with the player's index to decide which
 * events apply.
 */
package com.SoldeDex.andapps16;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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

public class Podcast1972_Episode extends AndromoActivity {

  /**
   * Gates downloading in the menus: when false, the context menu leaves out download and
   * download-and-play, and onPrepareOptionsMenu hides the download, cancel and delete options.
   */
  private static boolean downloadEnabled = true;

  /**
   * Shared by all instances; isParentReachable asks it whether the "material" theme applies to
   * this screen.
   */
  private static ThemeHelper navigationHelper = new ThemeHelper();

  /**
   * Context menu item ids handled in onContextItemSelected. They must differ from one another,
   * because addMenuItemIfAbsent looks entries up by id to avoid adding one twice.
   */
  private static final int MENU_ID_PLAY = 15;

  private static final int MENU_ID_PAUSE = 16;

  private static final int MENU_ID_STOP = 17;

  private static final int MENU_ID_REWIND = 18;

  private static final int MENU_ID_STREAM = 14;

  private static final int MENU_ID_DOWNLOAD_AND_PLAY = 11;

  private static final int MENU_ID_DOWNLOAD = 12;

  private static final int MENU_ID_DELETE = 19;

  private static final int MENU_ID_CANCEL_DOWNLOAD = 13;

  /**
   * Resolved once in onCreate from the class name while still -1, and used to name the screen in
   * analytics events.
   */
  int analyticsId = -1;
  private Playlist playlist;
  /**
   * Index into playlist of the track on screen, or -1 before any track is shown. showTrack sets
   * it, onSaveInstanceState stores it under "Track", and most checks compare it with the player's
   * currentTrackIndex to tell whether playback belongs to this track.
   */
  private int currentTrackIndex = -1;
  private boolean showShareItem = true;
  /**
   * Mode used by the play button and the Play menu entry; onStart replaces it with the preference
   * default every time the screen starts.
   */
  private PlayMode playerType = PlayMode.STREAM;
  /**
   * serviceBinding is set as soon as bindService is requested and stays set until onStop, so
   * onStart does not bind again while a connection is pending; serviceBound is set once the
   * connection delivers a live service. The cache service uses the same pair of flags below.
   */
  private boolean serviceBinding;
  private boolean serviceBound;
  private AudioService audioService;
  private boolean audioCacheServiceBinding;
  private boolean audioCacheServiceBound;
  private AudioCacheService audioCacheService;
  private AudioServiceReceiver audioServiceReceiver;
  private FileDownloaderReceiver fileDownloaderReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  private SeekBar seekBar;
  private TextView currentTimeText;
  private TextView totalTimeText;
  private TextView statusText;
  private ProgressBar downloadProgress;
  private ImageButton pauseButton;
  private ImageButton playButton;
  private View controlsLayout;
  private MenuItem goToCurrentTrackItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  private LocalBroadcastManager broadcastManager;
  /**
   * Created with the activity, so the delayed status reset after a deletion runs on the UI thread.
   */
  private final Handler handler = new Handler();
  /**
   * Tells the blink timer which half of its cycle comes next.
   */
  private boolean statusBlinkOn;
  private int toolbarColor;
  private int tintColor = -536870913;
  private PlayClickListener playClickListener = new PlayClickListener();
  private PauseClickListener pauseClickListener = new PauseClickListener();
  /**
   * Connection to the player service. The binder carries a reference that may already be empty, in
   * which case nothing is marked bound and no state changes.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {

    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
      if (audioService == null) {
        return;
      }

      serviceBound = true;
      refreshSeekBar();
      // With a playlist of its own, the screen reconciles it with the player's: an empty player
      // takes ours, the same playlist makes this screen adopt the player's instance so both share
      // one current index, and a different playlist replaces the player's only while that one is
      // not preparing, playing or paused, so active playback is not cut off here.
      if (playlist != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          // Player type 2 is the same value this screen sends as PLAYER_TYPE in its intents and
          // tests through getPlayerType and in the state broadcast.
          audioService.playerType = 2;
        }
        else if (playlist.isSamePlaylist(servicePlaylist)) {
          playlist = servicePlaylist;
        }
        else if (servicePlaylist.state != AudioService.PlaybackState.Preparing &&
            servicePlaylist.state != AudioService.PlaybackState.Playing &&
            servicePlaylist.state != AudioService.PlaybackState.Paused) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        }
        // The goto-track option depends on whether the player now holds this playlist, so the menu
        // is rebuilt.
        supportInvalidateOptionsMenu();
        // If the player is paused on the track shown here, the elapsed time starts blinking again,
        // as it does after a pause broadcast.
        if (audioService != null && playlist.getCurrentIndex() == currentTrackIndex &&
            audioService.playbackState == AudioService.PlaybackState.Paused) {
          AudioItem audioItem = playlist.getCurrentItem();
          if (audioItem != null && audioItem.isSameItem(audioService.getCurrentItem())) {
            startStatusBlink();
          }
        }
        return;
      }
      // Without a playlist of its own, the screen adopts the player's non-empty type-2 playlist
      // when that playlist names this activity class, either exactly or through the fragment the
      // class name contains, and shows the player's current track.
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
        String className = Podcast1972_Episode.this.getClass().getName();
        if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.classNameFragment)) {
          playlist = servicePlaylist;
          showTrack(playlist.getCurrentIndex());
        }
      }
    }

    public final void onServiceDisconnected(ComponentName componentName) {
      serviceBound = false;
      audioService = null;
    }
  };
  /**
   * Connection to the cache service, which stores per-file state and saved positions.
   */
  private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
      // Marked bound even when the reference is empty; the code that uses audioCacheService checks
      // it for null on its own.
      audioCacheServiceBound = true;
      if (audioCacheService != null) {
        // The shared cache file is selected first and the podcast's own file is then merged into
        // it; AudioCacheServiceReceiver's LOADED branch listens for exactly these two names.
        audioCacheService.selectCacheFile("audio_cache.dat");
        audioCacheService.mergeAndLoad("Podcast1972_cache.dat");
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(currentTrackIndex);
          if (audioItem != null) {
            updateCacheState(audioItem.uri);
            // Saved progress is restored only when the player is not on this track; when it is,
            // refreshSeekBar already follows the live position.
            boolean pausedTrack = false;
            if (audioService == null ||
                !playlist.isSamePlaylist(audioService.getPlaylist()) ||
                audioService.currentTrackIndex != currentTrackIndex) {
              pausedTrack = true;
            }
            if (pausedTrack) {
              restoreDownloadProgress(audioItem.uri);
            }
          }

          updateMenuItems();
        }
      }
    }

    public final void onServiceDisconnected(ComponentName componentName) {
      audioCacheServiceBound = false;
      audioCacheService = null;
    }
  };
  // Toggles the elapsed-time text on each tick while playback is paused
  private BlinkTimer statusBlinkTimer = new BlinkTimer(new Runnable() {
    public final void run() {
      if (currentTimeText != null) {
        // Visibility 0 shows the text and 4 hides it while keeping its space, so alternating them
        // on each tick blinks the time without shifting the layout.
        int visibility = 0;
        if (!statusBlinkOn) {
          visibility = 4;
        }
        currentTimeText.setVisibility(visibility);
        statusBlinkOn = !statusBlinkOn;
      }
    }
  });
  /**
   * Polls the player once a second. The bar and time only move when the player is on this screen's
   * track, and the runnable reposts itself only while the player is playing, so a pause gets one
   * last update and polling stops until refreshSeekBar starts it again.
   */
  private Runnable progressUpdater = new Runnable() {

    public final void run() {
      if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
        boolean foundCurrentTrack = false;
        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
            audioService.currentTrackIndex == currentTrackIndex) {
          foundCurrentTrack = true;
        }
        if (foundCurrentTrack) {
          int position = audioService.getCurrentPosition();
          // A zero or negative position resets the bar and shows "0:00" instead of being
          // formatted.
          if (position <= 0) {
            seekBar.setProgress(0);
            showCurrentTime("0:00");
          }
          else {
            seekBar.setProgress(position);
            showCurrentTime(TimeFormatter.formatTime(position));
          }
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /**
   * Adds the item only when the menu has no item with that id yet, so an entry appears once
   * however many branches ask for it.
   */
  private static void addMenuItemIfAbsent(ContextMenu contextMenu, int itemId, int titleResId) {
    if (contextMenu.findItem(itemId) == null) {
      contextMenu.add(0, itemId, 0, titleResId);
    }
  }

  /**
   * Returns the cache's state for the URL, or fallback when the cache service is missing or
   * reports NONE. For example, with fallback PLAYING a file with no cache record shows PLAYING,
   * while a file that is DOWNLOADED keeps showing DOWNLOADED.
   */
  private CacheItem.CacheStatus getCacheStatusOrDefault(String url, CacheItem.CacheStatus fallback) {
    CacheItem.CacheStatus cacheState;
    if (audioCacheService != null) {
      cacheState = audioCacheService.getState(url);
    }
    else {
      cacheState = CacheItem.CacheStatus.NONE;
    }
    if (cacheState == CacheItem.CacheStatus.NONE) {
      return fallback;
    }
    return cacheState;
  }

  /**
   * Tints the play and pause icons and the time, status, track and date labels with one colour. A
   * colour of -1 means use the text colour of the theme named by the toolbar_theme attribute; if
   * that attribute does not resolve, the previous tint is kept.
   */
  private void applyToolbarColor(int color) {
    if (color == -1) {
      int toolbarThemeId = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0) {
        tintColor = ThemeAttributes.getTextColor(ThemeAttributes.getThemedContext(this, toolbarThemeId));
      }
    }
    else {
      tintColor = color;
    }
    ImageView playImage = findViewById(R.id.play);
    if (playImage != null) {
      // SRC_IN keeps only the icon's shape and fills it with the tint colour.
      playImage.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseImage = findViewById(R.id.pause);
    if (pauseImage != null) {
      pauseImage.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    TextView currentTimeLabel = findViewById(R.id.time_current);
    if (currentTimeLabel != null) {
      currentTimeLabel.setTextColor(tintColor);
    }
    TextView statusLabel = findViewById(R.id.status_text);
    if (statusLabel != null) {
      statusLabel.setTextColor(tintColor);
    }
    TextView totalTimeLabel = findViewById(R.id.time_total);
    if (totalTimeLabel != null) {
      totalTimeLabel.setTextColor(tintColor);
    }
    TextView trackLabel = findViewById(R.id.track_text);
    if (trackLabel != null) {
      trackLabel.setTextColor(tintColor);
    }
    TextView dateLabel = findViewById(R.id.date_text);
    if (dateLabel != null) {
      dateLabel.setTextColor(tintColor);
    }
  }

  /**
   * The service is started before binding so it keeps running after this screen unbinds in onStop.
   * A bind is requested only when none is held; an already bound service just gets the seek bar
   * refreshed, which onServiceConnected does for a new binding.
   */
  private void startAndBindAudioService(Intent intent) {
    startService(intent);
    if (!serviceBound) {
      serviceBinding = true;
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      return;
    }
    refreshSeekBar();
  }

  /**
   * Queues a download of the current file with autoplay on and a play intent built for trackIndex.
   * A bound cache service is called directly; otherwise the same request goes out as a DOWNLOAD
   * intent, which also starts the service.
   */
  private void startDownloadAndPlay(int trackIndex, String title) {
    int episodeId = IdGenerator.nextId();
    PendingIntent createPlayIntent = Podcast1972.createPlayIntent(this, playlist, trackIndex,
        title, episodeId);
    if (audioCacheService != null) {
      audioCacheService.startDownload(getCurrentFileUri(), false, true, createPlayIntent);
      return;
    }
    Intent intent = new Intent("com.SoldeDex.andapps16.AudioCache.action.DOWNLOAD", null,
        getApplicationContext(), AudioCacheService.class);
    intent.putExtra("com.SoldeDex.andapps16.extra.FROM_URI", getCurrentFileUri());
    intent.putExtra("com.SoldeDex.andapps16.extra.AUTOPLAY", true);
    intent.putExtra("com.SoldeDex.andapps16.extra.AUTOPLAY_INTENT", createPlayIntent);
    startService(intent);
  }

  /**
   * Plays the shown track in the given mode. The player first receives this playlist so that the
   * TRACK_INDEX in each PLAY intent refers to it. Each PLAY intent carries the bar's position as
   * SEEK_TO and the same position is saved in the cache, so playback resumes where the bar shows.
   * A missing playlist or an index outside it does nothing.
   */
  private void playTrack(PlayMode playMode) {
    if (playlist != null && playlist.isValidIndex(currentTrackIndex)) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setUseCache(true);
      }
      AudioItem audioItem = playlist.getItem(currentTrackIndex);
      if (audioItem != null) {
        // Local and bundled files and live streams play directly, and remote items go through the
        // cache below. An item that is neither local, bundled, live nor remote starts nothing.
        if (!audioItem.isLocalFile() && !audioItem.isAsset() && !audioItem.isLiveStream()) {
          if (audioItem.isRemote()) {
            if (audioCacheService == null) {
              Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
              return;
            }
            // A cached remote file plays from the cache whatever the mode. Its status shows
            // STREAMING only when the player is already streaming this same file, otherwise
            // PLAYING.
            if (audioCacheService.isCached(audioItem.uri)) {
              Intent intent = new Intent("com.SoldeDex.andapps16.audio.action.PLAY", null,
                  getApplicationContext(), AudioService.class);
              intent.putExtra("com.SoldeDex.andapps16.extra.TRACK_INDEX", currentTrackIndex);
              intent.putExtra("com.SoldeDex.andapps16.extra.PLAYER_TYPE", 2);
              int seekPosition = getSeekPosition();
              intent.putExtra("com.SoldeDex.andapps16.extra.SEEK_TO", seekPosition);
              audioCacheService.setProgress(audioItem.uri, seekPosition);
              showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                  audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
              startAndBindAudioService(intent);
              return;
            }
            // An uncached file in stream mode goes straight to the player; its status shows
            // PLAYING only when the player is already playing this file locally, otherwise
            // STREAMING.
            if (playMode == PlayMode.STREAM) {
              Intent intent = new Intent("com.SoldeDex.andapps16.audio.action.PLAY", null,
                  getApplicationContext(), AudioService.class);
              intent.putExtra("com.SoldeDex.andapps16.extra.TRACK_INDEX", currentTrackIndex);
              intent.putExtra("com.SoldeDex.andapps16.extra.PLAYER_TYPE", 2);
              int seekPosition = getSeekPosition();
              intent.putExtra("com.SoldeDex.andapps16.extra.SEEK_TO", seekPosition);
              audioCacheService.setProgress(audioItem.uri, seekPosition);
              showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                  audioService.isPlayingLocalFile() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
              startAndBindAudioService(intent);
              return;
            }
            // In download mode an uncached file is downloaded with an autoplay intent that plays it,
            // while the plain Download menu entries only download. Nothing happens when a download
            // for it is already queued, running, finished or playing.
            if (canStartDownload(audioItem.uri)) {
              String url = audioItem.uri;
              // An empty URL does nothing, and missing external storage shows a toast instead of
              // downloading.
              if (url != null && url.length() > 0) {
                if (StorageChecker.isExternalStorageAvailable()) {
                  audioCacheService.setProgress(audioItem.uri, getSeekPosition());
                  // startDownload returns false when the download could not be started, which is
                  // reported by a toast.
                  if (!audioCacheService.startDownload(url, false, true, Podcast1972.createPlayIntent(this, playlist,
                      currentTrackIndex, audioItem.title, IdGenerator.nextId()))) {
                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                  }
                  return;
                }
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
              }
              return;
            }
          }
        }
        else {
          // Local files, bundled assets and live streams go straight to the player; the cache only
          // records the seek position, and only when the cache service is bound.
          Intent intent = new Intent("com.SoldeDex.andapps16.audio.action.PLAY", null,
              getApplicationContext(), AudioService.class);
          intent.putExtra("com.SoldeDex.andapps16.extra.TRACK_INDEX", currentTrackIndex);
          intent.putExtra("com.SoldeDex.andapps16.extra.PLAYER_TYPE", 2);
          int seekPosition = getSeekPosition();
          intent.putExtra("com.SoldeDex.andapps16.extra.SEEK_TO", seekPosition);
          if (audioCacheService != null) {
            audioCacheService.setProgress(audioItem.uri, seekPosition);
          }
          showCacheStatus(CacheItem.CacheStatus.PLAYING);
          startAndBindAudioService(intent);
        }
      }
    }
  }

  /**
   * True only for QUEUED or DOWNLOADING; without a bound cache service the answer is false.
   */
  private boolean isDownloading(String url) {
    if (audioCacheService == null) {
      return false;
    }
    else {
      CacheItem.CacheStatus cacheStatus = audioCacheService.getState(url);
      return cacheStatus == CacheItem.CacheStatus.QUEUED || cacheStatus == CacheItem.CacheStatus.DOWNLOADING;
    }
  }

  /**
   * A null or empty URI never matches, so the empty string getCurrentFileUri returns when no track
   * is shown cannot match a broadcast with an empty file name.
   */
  private boolean isCurrentFile(String uri) {
    if (uri == null || uri.length() <= 0) {
      return false;
    }
    return uri.equals(getCurrentFileUri());
  }

  /**
   * True when the player holds this playlist and sits on the same index as this screen.
   */
  private boolean isCurrentTrackActive() {
    boolean activePlayer = false;
    if (audioService == null || playlist == null) {
      return false;
    }
    else {
      if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrackIndex) {
        activePlayer = true;
      }
      return activePlayer;
    }
  }

  /**
   * True when the player holds this playlist, whatever track it is on.
   */
  private boolean isPlaylistActive() {
    if (audioService == null || playlist == null) {
      return false;
    }
    else {
      return playlist.isSamePlaylist(audioService.getPlaylist());
    }
  }

  /**
   * Pauses only when the player is on this screen's track. The cache state is set to PAUSED before
   * the PAUSE intent goes out, so statuses read from the cache afterwards match.
   */
  private void pausePlayback() {
    if (audioService != null && playlist != null) {
      boolean active = false;
      if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
          audioService.currentTrackIndex == currentTrackIndex) {
        active = true;
      }
      if (active) {
        if (audioCacheService != null) {
          audioCacheService.setState(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
        }
        Intent intent = new Intent("com.SoldeDex.andapps16.audio.action.PAUSE",
            null, getApplicationContext(), AudioService.class);
        startService(intent);
      }
    }
  }

  /**
   * Reads the bar found lazily by getSeekBar; the result is 0 when the layout has no seek bar.
   */
  private int getSeekPosition() {
    if (getSeekBar() != null) {
      return seekBar.getProgress();
    }
    else {
      return 0;
    }
  }

  /**
   * Moves the bar to the position the cache saved for the file; a saved value of 0 or less leaves
   * the bar as it is.
   */
  private void restoreDownloadProgress(String fileName) {
    if (audioCacheService != null) {
      int progress = audioCacheService.getProgress(fileName);
      if (progress > 0 && getSeekBar() != null) {
        seekBar.setProgress(progress);
        showCurrentTime(TimeFormatter.formatTime(progress));
      }
    }
  }

  /**
   * Looks the bar up once and reuses it; onStop clears the field so it is found again after a
   * restart.
   */
  private SeekBar getSeekBar() {
    if (seekBar == null) {
      seekBar = findViewById(R.id.seekbar);
    }
    return seekBar;
  }

  private void hideDownloadProgress() {
    if (downloadProgress == null) {
      downloadProgress = findViewById(R.id.download_progress);
    }
    if (downloadProgress != null) {
      downloadProgress.setVisibility(View.GONE);
    }
  }

  /**
   * Returns the shown track's URI, or an empty string when there is no playlist or
   * currentTrackIndex names no item; callers compare it with broadcast extras and use it as the
   * cache key.
   */
  private String getCurrentFileUri() {
    if (playlist != null) {
      AudioItem audioItem = playlist.getItem(currentTrackIndex);
      if (audioItem != null) {
        return audioItem.uri;
      }
    }
    return "";
  }

  /**
   * Re-finds the seek bar and redraws it. When the player is not prepared or not on this track,
   * the bar shows the progress the cache saved for the shown track. Otherwise the bar's maximum
   * becomes the player's duration, the live position is shown and polling starts if it is playing.
   * It also installs the drag listener and switches the buttons.
   */
  private void refreshSeekBar() {
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null && audioService != null) {
      boolean activePlaylist = false;
      if ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
          audioService.currentTrackIndex == currentTrackIndex) {
        activePlaylist = true;
      }
      if (!audioService.isPrepared() || !activePlaylist) {
        AudioItem audioItem = null;
        if (playlist != null) {
          audioItem = playlist.getItem(currentTrackIndex);
        }
        if (audioCacheService == null || audioItem == null) {
          seekBar.setProgress(0);
        }
        else {
          int progress = audioCacheService.getProgress(audioItem.uri);
          String time = "0:00";
          if (progress > 0) {
            seekBar.setProgress(progress);
            time = TimeFormatter.formatTime(progress);
          }
          else {
            seekBar.setProgress(0);
          }
          showCurrentTime(time);
        }
      }
      else {
        // Duration and position come from the same player, so the bar's maximum and progress share
        // one unit.
        seekBar.setMax(audioService.getDuration());
        int currentPosition = audioService.getCurrentPosition();
        int totalTime = audioService.getDuration();
        String currentTimeString = "0:00";
        if (currentPosition > 0) {
          seekBar.setProgress(currentPosition);
          currentTimeString = TimeFormatter.formatTime(currentPosition);
        }
        else {
          seekBar.setProgress(0);
        }
        showCurrentTime(currentTimeString);
        String totalTimeString = "0:00";
        if (totalTime > 0) {
          totalTimeString = TimeFormatter.formatTime(totalTime);
        }
        showTotalTime(totalTimeString);
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
      // A user drag seeks the player only when it is on this track, but the time label and the
      // cache's saved progress are updated even when the player is elsewhere, so a later play
      // starts from the dragged point through getSeekPosition.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromuser) {
          if (fromuser && audioService != null) {
            boolean activePlaylist = false;
            if ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                audioService.currentTrackIndex == currentTrackIndex) {
              activePlaylist = true;
            }
            if (activePlaylist) {
              audioService.seekTo(progress);
            }
            showCurrentTime(TimeFormatter.formatTime(progress));
            if (audioCacheService != null) {
              audioCacheService.setProgress(getCurrentFileUri(), progress);
            }
          }
        }

        public final void onStartTrackingTouch(SeekBar seekbar) {
        }

        public final void onStopTrackingTouch(SeekBar seekbar) {
        }
      });
      // The pause button shows only while the player is playing this track; every other case shows
      // play.
      boolean playing = false;
      if (audioService.isPlaying() && activePlaylist) {
        playing = true;
      }
      updateControls(playing);
    }
  }

  private void startStatusBlink() {
    if (statusBlinkTimer != null) {
      statusBlinkTimer.start();
    }
  }

  /**
   * Stopping also forces the time back to visible, since the timer may stop during its hidden
   * half.
   */
  private void stopStatusBlink() {
    if (statusBlinkTimer != null && currentTimeText != null) {
      statusBlinkTimer.stop();
      currentTimeText.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Puts the bar back to zero and the time to "0:00", as after playback stops.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    showCurrentTime("0:00");
  }

  /**
   * STOPPED and READY clear the status line; any other status is shown by its label.
   */
  private void showCacheStatus(CacheItem.CacheStatus cacheStatus) {
    if (statusText == null) {
      statusText = findViewById(R.id.status_text);
    }
    if (statusText != null) {
      if (cacheStatus == CacheItem.CacheStatus.STOPPED || cacheStatus == CacheItem.CacheStatus.READY) {
        statusText.setText("");
        return;
      }
      statusText.setText(cacheStatus.getLabel(this));
    }
  }

  private void showStatusText(String msg) {
    if (statusText == null) {
      statusText = findViewById(R.id.status_text);
    }
    if (statusText != null) {
      statusText.setText(msg);
    }
  }

  private void showCurrentTime(String time) {
    if (currentTimeText == null) {
      currentTimeText = findViewById(R.id.time_current);
    }
    if (currentTimeText != null) {
      currentTimeText.setText(time);
    }
  }

  private void showTotalTime(String time) {
    if (totalTimeText == null) {
      totalTimeText = findViewById(R.id.time_total);
    }
    if (totalTimeText != null) {
      totalTimeText.setText(time);
    }
  }

  /**
   * Swaps the play and pause buttons and rebinds the click on the controls area, so tapping the
   * area pauses while playing and plays otherwise.
   */
  private void updateControls(boolean isPlaying) {
    ImageButton playBtn;
    ImageButton pauseBtn;
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (controlsLayout == null) {
      controlsLayout = findViewById(R.id.buttons);
    }
    if (controlsLayout != null) {
      if (isPlaying) {
        controlsLayout.setOnClickListener(pauseClickListener);
      }
      else {
        controlsLayout.setOnClickListener(playClickListener);
      }
    }
    playBtn = playButton;
    if (playBtn != null) {
      int visibility = View.VISIBLE;
      if (isPlaying) {
        visibility = View.GONE;
      }
      playBtn.setVisibility(visibility);
    }
    pauseBtn = pauseButton;
    if (pauseBtn != null) {
      int visibility = View.VISIBLE;
      if (!isPlaying) {
        visibility = View.GONE;
      }
      pauseBtn.setVisibility(visibility);
    }
  }

  private void updateCacheState(String url) {
    if (audioCacheService != null) {
      showCacheStatus(audioCacheService.getState(url));
    }
  }

  /**
   * The item is offered when the player holds this playlist and the playlist's current index is a
   * different track from the one shown, letting the user jump to it. The menu is invalidated only
   * when the visibility actually changes.
   */
  private void updateGotoTrackItem() {
    if (goToCurrentTrackItem != null) {
      boolean isVisible = goToCurrentTrackItem.isVisible();
      boolean shouldShow = false;
      if (audioService != null && currentTrackIndex != -1 && isPlaylistActive()) {
        boolean isCurrentTrack = false;
        if (playlist != null && playlist.getCurrentIndex() == currentTrackIndex) {
          isCurrentTrack = true;
        }
        if (!isCurrentTrack) {
          shouldShow = true;
        }
      }
      if (isVisible != shouldShow) {
        goToCurrentTrackItem.setVisible(shouldShow);
        supportInvalidateOptionsMenu();
      }
    }
  }

  /**
   * Updates download, cancel and delete from the cache. Without a cache service or playlist all
   * three are hidden. Download appears for a remote uncached file whose state allows a start,
   * cancel only while it is DOWNLOADING, and delete for a remote cached file. The menu is rebuilt
   * only if some item changed.
   */
  private void updateMenuItems() {
    AudioCacheService cacheService = audioCacheService;
    boolean shouldInvalidate = false;
    if (cacheService == null || playlist == null) {
      if (downloadItem != null && downloadItem.isVisible()) {
        downloadItem.setVisible(false);
        shouldInvalidate = true;
      }
      if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
        cancelDownloadItem.setVisible(false);
        shouldInvalidate = true;
      }
      if (deleteItem != null && deleteItem.isVisible()) {
        deleteItem.setVisible(false);
        shouldInvalidate = true;
      }
    }
    else {
      String currentFileUri = getCurrentFileUri();
      AudioItem audioItem = playlist.getItem(currentTrackIndex);
      boolean downloadable = audioItem != null && audioItem.isRemote() &&
          !audioCacheService.isCached(currentFileUri);
      if (downloadItem != null) {
        boolean showDownload = downloadable && canStartDownload(currentFileUri);
        if (downloadItem.isVisible() != showDownload) {
          downloadItem.setVisible(showDownload);
          shouldInvalidate = true;
        }
      }
      if (cancelDownloadItem != null) {
        boolean showCancel = false;
        if (downloadable) {
          if (audioCacheService != null && audioCacheService.getState(currentFileUri) ==
              CacheItem.CacheStatus.DOWNLOADING) {
            showCancel = true;
          }
        }
        if (cancelDownloadItem.isVisible() != showCancel) {
          cancelDownloadItem.setVisible(showCancel);
          shouldInvalidate = true;
        }
      }
      if (deleteItem != null) {
        boolean showDelete = audioItem != null && audioItem.isRemote() && audioCacheService.isCached(getCurrentFileUri());
        if (deleteItem.isVisible() != showDelete) {
          deleteItem.setVisible(showDelete);
          shouldInvalidate = true;
        }
      }
    }
    if (shouldInvalidate) {
      supportInvalidateOptionsMenu();
    }
  }

  /**
   * A download can start unless the file is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING; without
   * the cache service the answer is false.
   */
  private boolean canStartDownload(String fileName) {
    if (audioCacheService == null) {
      return false;
    }
    else {
      CacheItem.CacheStatus cacheStatus = audioCacheService.getState(fileName);
      return cacheStatus != CacheItem.CacheStatus.QUEUED &&
        cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
        cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
        cacheStatus != CacheItem.CacheStatus.PLAYING;
    }
  }

  /**
   * Makes trackIndex the shown track and fills the labels from its item, then restores cache
   * status, saved progress and duration, updates the menus and matches controls and status to the
   * player's state the same way the state broadcast does. An index with no item leaves everything
   * as it was.
   */
  private void showTrack(int trackIndex) {
    if (playlist != null) {
      AudioItem audioItem = playlist.getItem(trackIndex);
      if (audioItem != null) {
        currentTrackIndex = trackIndex;
        String title = audioItem.title;
        String description = audioItem.description;
        String mediaDate = audioItem.date;
        String dateText = "";
        // A date that parses is shown relative to now at minute resolution; one that
        // does not parse is shown as the raw string. A missing or empty date hides the date line.
        if (mediaDate != null && mediaDate.length() > 0) {
          Date date = DateParser.parse(audioItem.date);
          Date currentDate = new Date();
          if (date != null) {
            dateText = DateUtils.getRelativeTimeSpanString(date.getTime(),
                currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
          }
          else {
            dateText = audioItem.date;
          }
        }
        TextView titleText = findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText(title);
        }
        TextView trackText = findViewById(R.id.track_text);
        String trackNumText = null;
        if (currentTrackIndex != -1 && playlist != null) {
          // The label counts from one: index 0 in a playlist of 5 items is formatted with 1 and 5.
          trackNumText = getString(R.string.x_of_y, 1 + currentTrackIndex, playlist.size());
          if (trackText != null) {
            trackText.setText(trackNumText);
            trackText.setVisibility(View.VISIBLE);
          }
        }
        else if (trackText != null) {
          trackText.setVisibility(View.GONE);
        }
        TextView infoText = findViewById(R.id.date_text);
        if (dateText != null && dateText.length() > 0) {
          if (infoText != null) {
            infoText.setText(dateText);
            infoText.setVisibility(View.VISIBLE);
          }
        }
        else if (infoText != null) {
          infoText.setVisibility(View.GONE);
        }
        TextView detailsText = findViewById(R.id.description_text);
        if (detailsText != null) {
          if (description == null) {
            description = getString(R.string.no_description);
          }
          detailsText.setText(description);
        }
        TextView artistTitle = findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artist = findViewById(R.id.artist_text);
        String artistName = "";
        // artistName is empty, so the branch below hides the artist heading, divider and text.
        if (artistName.length() > 0) {
          if (artistTitle != null) {
            artistTitle.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artist != null) {
            artist.setText(artistName);
            artist.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (artistTitle != null) {
            artistTitle.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artist != null) {
            artist.setVisibility(View.GONE);
          }
        }
        // The status line first shows the cache state; the download bar stays visible only while
        // the file is downloading, and the saved position is put back on the seek bar.
        updateCacheState(audioItem.uri);
        String currentFileUri = audioItem.uri;
        AudioCacheService cacheService = audioCacheService;
        CacheItem.CacheStatus cacheState = CacheItem.CacheStatus.NONE;
        if (cacheService != null) {
          cacheState = cacheService.getState(currentFileUri);
        }
        if (cacheState != CacheItem.CacheStatus.DOWNLOADING) {
          hideDownloadProgress();
        }
        restoreDownloadProgress(audioItem.uri);
        // The duration is scaled by 1000 into the seek bar's units, so a duration of 300 sets the
        // maximum to 300000; a duration of 0 leaves the previous total and maximum.
        if (audioItem.duration > 0) {
          showTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
          if (getSeekBar() != null) {
            seekBar.setMax(1000 * audioItem.duration);
          }
        }
        updateGotoTrackItem();
        updateMenuItems();
        // Without a bound player the controls and status keep what was set above; these branches
        // mirror the STATE_CHANGED handling in AudioServiceReceiver.
        if (audioService != null) {
          updateControls(audioService.isPlaying());

          AudioService.PlaybackState playbackState = audioService.getPlaybackState();
          String currentFile;
          CacheItem.CacheStatus cacheStatus;

          if (playbackState == AudioService.PlaybackState.Playing) {
            refreshSeekBar();
            stopStatusBlink();
            currentFile = getCurrentFileUri();
            cacheStatus = getCacheStatusOrDefault(currentFile, CacheItem.CacheStatus.PLAYING);
            showCacheStatus(cacheStatus);
          }
          else if (playbackState == AudioService.PlaybackState.Paused) {
            startStatusBlink();
            cacheStatus = CacheItem.CacheStatus.PAUSED;
            showCacheStatus(cacheStatus);
          }
          else if (playbackState == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            stopStatusBlink();
            currentFile = getCurrentFileUri();
            cacheStatus = getCacheStatusOrDefault(currentFile, CacheItem.CacheStatus.STOPPED);
            showCacheStatus(cacheStatus);
          }
          else if (playbackState == AudioService.PlaybackState.Preparing) {
            stopStatusBlink();
            if (playlist != null) {
              AudioItem trackItem = playlist.getItem(currentTrackIndex);
              if (trackItem != null && trackItem.isRemote()) {
                boolean isCached = false;
                if (audioCacheService != null && audioCacheService.isCached(trackItem.uri)) {
                  isCached = true;
                }
                if (!isCached) {
                  showStatusText(getString(R.string.buffering));
                }
              }
            }
          }
        }
        getActivityTitleForAnalytics();
        // The event names the screen through analyticsId and records the track title.
        Analytics.trackEvent("Podcast (" +
            AnalyticsIds.getName(this, analyticsId) + ")", "Show Track", audioItem.title);
      }
    }
  }

  /**
   * Both listeners are kept in fields so updateControls can swap them on the controls area as
   * playback changes.
   */
  private final class PauseClickListener implements View.OnClickListener {

    private PauseClickListener() {
    }

    public final void onClick(View view) {
      pausePlayback();
    }
  }

  private final class PlayClickListener implements View.OnClickListener {

    private PlayClickListener() {
    }

    public final void onClick(View view) {
      // Plays in the preferred mode and records a play event.
      playTrack(playerType);
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Podcast Episode", "Play", "Podcast1972");
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast1972_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast Episode";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // The parent screens are listed in a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    // Navigation to the parent is offered only under the "material" theme.
    return navigationHelper.hasTheme(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return true;
  }

  @Override
  public void onBackPressed() {
    finish();
    super.onBackPressed();
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Handles context menu choices. Entries that start playback (download-and-play with an item,
    // play and stream) break out of the switch to record a Play analytics event; all other entries
    // return directly without one.
    switch (item.getItemId()) {

      case MENU_ID_DOWNLOAD_AND_PLAY: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(currentTrackIndex);
          if (audioItem != null) {
            startDownloadAndPlay(currentTrackIndex, audioItem.title);
            break;
          }
        }
        // Without a playlist or item nothing is downloaded and no event is recorded.
        return true;
      }

      case MENU_ID_DOWNLOAD: {
        // With the cache bound the file is downloaded directly without autoplay; otherwise a
        // DOWNLOAD intent with AUTOPLAY false starts the service to do the same.
        if (audioCacheService != null) {
          audioCacheService.downloadFile(getCurrentFileUri(), false);
          return true;
        }
        else {
          Intent intent = new Intent("com.SoldeDex.andapps16.AudioCache.action.DOWNLOAD",
              null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.SoldeDex.andapps16.extra.FROM_URI", getCurrentFileUri());
          intent.putExtra("com.SoldeDex.andapps16.extra.AUTOPLAY", false);
          startService(intent);
          return true;
        }
      }

      case MENU_ID_CANCEL_DOWNLOAD: {
        if (audioCacheService != null) {
          audioCacheService.cancelDownload(getCurrentFileUri());
          return true;
        }
        return true;
      }

      case MENU_ID_DELETE: {
        if (audioCacheService != null) {
          audioCacheService.deleteCachedFile(getCurrentFileUri());
          return true;
        }
        else {
          Intent intent = new Intent("com.SoldeDex.andapps16.AudioCache.action.DELETE",
              null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.SoldeDex.andapps16.extra.FROM_URI", getCurrentFileUri());
          startService(intent);
          return true;
        }
      }

      case MENU_ID_PLAY: {
        playTrack(playerType);
        break;
      }

      case MENU_ID_STREAM: {
        playTrack(PlayMode.STREAM);
        break;
      }

      case MENU_ID_PAUSE: {
        // Pause acts only when the player is on this track, while stop and rewind below act
        // whenever it holds this playlist.
        if (isCurrentTrackActive()) {
          pausePlayback();
          return true;
        }
        return true;
      }

      case MENU_ID_STOP: {
        if (isPlaylistActive()) {
          Intent intent = new Intent("com.SoldeDex.andapps16.audio.action.STOP",
              null, getApplicationContext(), AudioService.class);
          startService(intent);
          return true;
        }
        return true;
      }

      case MENU_ID_REWIND: {
        if (isPlaylistActive()) {
          // Rewind seeks the player to 0 and clears the saved progress of the playlist's current
          // item, which may differ from the shown track; the bar only moves when the player is on
          // this track.
          audioService.seekTo(0);
          if (audioCacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getCurrentItem();
            if (audioItem != null) {
              audioCacheService.setProgress(audioItem.uri, 0);
            }
          }
          if (getSeekBar() != null && isCurrentTrackActive()) {
            seekBar.setProgress(0);
            showCurrentTime("0:00");
            return true;
          }
        }
        return true;
      }

      default:
        return super.onContextItemSelected(item);
    }
    getActivityTitleForAnalytics();
    Analytics.trackEvent("Podcast Episode", "Play", "Podcast1972");
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast1972_activity_title);
    // The controls layout is inflated into the stub; a stub that inflates nothing is hidden.
    ViewStub viewStub = findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.episode_controls);
      // NO_ID keeps the id the inflated layout's root already has.
      viewStub.setInflatedId(View.NO_ID);
      View inflated = viewStub.inflate();
      if (inflated == null) {
        viewStub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(playClickListener);
      // Registering the buttons and the controls area lets a long press open the menu built in
      // onCreateContextMenu.
      registerForContextMenu(playButton);
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(pauseClickListener);
      registerForContextMenu(pauseButton);
    }
    if (controlsLayout == null) {
      controlsLayout = findViewById(R.id.buttons);
    }
    if (controlsLayout != null) {
      registerForContextMenu(controlsLayout);
    }
    if (analyticsId == -1) {
      analyticsId = AnalyticsIds.getId(this, "com.SoldeDex.andapps16.Podcast1972");
    }
    // The index saved in onSaveInstanceState is read back here; onStart shows that track once the
    // playlist is loaded.
    if (savedInstanceState != null) {
      currentTrackIndex = savedInstanceState.getInt("Track");
      if (playlist != null && currentTrackIndex != -1) {
        showTrack(currentTrackIndex);
      }
    }
    if (playlist != null && currentTrackIndex == -1) {
      Intent intent = getIntent();
      if (intent != null) {
        int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast1972_PlaylistManager.getCurrentPlaylist();
        showTrack(trackIndex);
      }
    }
    AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
    setVolumeControlStream(3);
    // -1 tints from the theme until onToolbarSwatchReady supplies a colour.
    applyToolbarColor(-1);
  }

  @Override
  public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(contextMenu, v, menuInfo);
    if (contextMenu == null) {
      return;
    }
    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
    // Without a cache service or playlist only the header is set. Files needing no download (not
    // remote, or already cached) get play, pause and stop as the player state fits; a remote
    // uncached file gets download, cancel, stream, pause and stop as its cache state allows.
    // Rewind appears when the bar is past zero and delete when the file is cached.
    if (audioCacheService != null && playlist != null) {
      AudioItem audioItem = playlist.getItem(currentTrackIndex);
      if (audioItem == null || !audioItem.isRemote() ||
          audioCacheService.isCached(getCurrentFileUri())) {
        // With no player bound, isCurrentTrackActive is false, so play is always offered.
        if (audioService == null) {
          if (!isCurrentTrackActive() || !audioService.isPlaying()) {
            addMenuItemIfAbsent(contextMenu, MENU_ID_PLAY, R.string.audio_context_menu_play);
          }
        } else {
          if (!isCurrentTrackActive() || !audioService.isPlaying()) {
            addMenuItemIfAbsent(contextMenu, MENU_ID_PLAY, R.string.audio_context_menu_play);
          }
          if (isCurrentTrackActive() && audioService.isPlaying()) {
            addMenuItemIfAbsent(contextMenu, MENU_ID_PAUSE, R.string.audio_context_menu_pause);
          }
          if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
            addMenuItemIfAbsent(contextMenu, MENU_ID_STOP, R.string.audio_context_menu_stop);
          }
        }
      }
      else {
        if (downloadEnabled && canStartDownload(getCurrentFileUri())) {
          addMenuItemIfAbsent(contextMenu, MENU_ID_DOWNLOAD_AND_PLAY,
              R.string.audio_context_menu_download_and_play);
          addMenuItemIfAbsent(contextMenu, MENU_ID_DOWNLOAD, R.string.audio_context_menu_download);
        }
        if (isDownloading(getCurrentFileUri())) {
          addMenuItemIfAbsent(contextMenu, MENU_ID_CANCEL_DOWNLOAD,
              R.string.audio_context_menu_cancel_download);
        }
        String currentFileUri = getCurrentFileUri();
        CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null) {
          cacheStatus = audioCacheService.getState(currentFileUri);
        }
        // Stream is offered only while the file is not already streaming, downloading, downloaded,
        // playing or paused.
        if (cacheStatus != CacheItem.CacheStatus.STREAMING && cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
            cacheStatus != CacheItem.CacheStatus.DOWNLOADED && cacheStatus != CacheItem.CacheStatus.PLAYING &&
            cacheStatus != CacheItem.CacheStatus.PAUSED) {
          addMenuItemIfAbsent(contextMenu, MENU_ID_STREAM, R.string.audio_context_menu_stream);
        }
        if (isCurrentTrackActive() && audioService.isPlaying()) {
          addMenuItemIfAbsent(contextMenu, MENU_ID_PAUSE, R.string.audio_context_menu_pause);
        }
        if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
          addMenuItemIfAbsent(contextMenu, MENU_ID_STOP, R.string.audio_context_menu_stop);
        }
      }

      if (seekBar != null && seekBar.getProgress() > 0) {
        addMenuItemIfAbsent(contextMenu, MENU_ID_REWIND, R.string.audio_context_menu_rewind);
      }

      if (audioCacheService.isCached(getCurrentFileUri())) {
        addMenuItemIfAbsent(contextMenu, MENU_ID_DELETE, R.string.audio_context_menu_delete);
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
    // The items are kept in fields so updateMenuItems and updateGotoTrackItem can change their
    // visibility later without the Menu.
    goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);
    if (showShareItem) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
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

  @Override
  protected void onNewIntent(Intent intent) {
    if (intent != null) {
      setIntent(intent);
      // A new intent takes the playlist manager's current playlist when there is one and shows the
      // requested track; without TRACK_INDEX the shown track stays.
      Playlist currentPlaylist = Podcast1972_PlaylistManager.getCurrentPlaylist();
      if (currentPlaylist != null) {
        playlist = currentPlaylist;
      }
      int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
      if (trackIndex != -1) {
        showTrack(trackIndex);
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    switch (menuItem.getItemId()) {

      case R.id.cancel_download: {
        if (audioCacheService != null) {
          audioCacheService.cancelDownload(getCurrentFileUri());
        }
        return true;
      }

      case R.id.delete: {
        if (audioCacheService != null) {
          audioCacheService.deleteCachedFile(getCurrentFileUri());
        }
        else {
          Intent intent = new Intent("com.SoldeDex.andapps16.AudioCache.action.DELETE",
              null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.SoldeDex.andapps16.extra.FROM_URI", getCurrentFileUri());
          startService(intent);
        }
        return true;
      }

      case R.id.download: {
        if (audioCacheService != null) {
          audioCacheService.downloadFile(getCurrentFileUri(), false);
        }
        else {
          Intent intent = new Intent("com.SoldeDex.andapps16.AudioCache.action.DOWNLOAD",
              null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.SoldeDex.andapps16.extra.FROM_URI", getCurrentFileUri());
          intent.putExtra("com.SoldeDex.andapps16.extra.AUTOPLAY", false);
          startService(intent);
        }
        return true;
      }

      case R.id.goto_current_track: {
        int msgId;
        // Jumps to the track the playlist marks as current, or explains by toast that there is no
        // playlist or no current track.
        if (playlist != null) {
          int trackIndex = playlist.getCurrentIndex();
          if (trackIndex != -1) {
            showTrack(trackIndex);
            return true;
          }
          msgId = R.string.no_current_track;
        }
        else {
          msgId = R.string.error_no_playlist;
        }
        Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
        return true;
      }

      case R.id.share: {
        // Shares "title (artist, album, date) uri" inside the listening_to string; empty parts are
        // left out, an unparsable date adds nothing, and with no artist, album or date there are
        // no parentheses. For example title "Ep 5" with artist "A" and nothing else gives "Ep 5
        // (A) " followed by the URI. Without a playlist the window title is shared.
        String playlistTitle = "";
        String shareSubject = getTitle().toString();
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(currentTrackIndex);
          if (audioItem != null) {
            String trackTitle = audioItem.title;
           String author = audioItem.artist;
           String album = audioItem.album;
            String mediaDate = audioItem.date;
            boolean hasAuthor = false;
            if (author != null) {
              hasAuthor = false;
              if (author.length() > 0) {
                hasAuthor = true;
              }
            }
            boolean hasAlbum = false;
            if (album != null) {
              hasAlbum = false;
              if (album.length() > 0) {
                hasAlbum = true;
              }
            }
            boolean hasDate = false;
            if (mediaDate != null) {
              hasDate = false;
              if (mediaDate.length() > 0) {
                hasDate = true;
              }
            }
            if (hasAuthor || hasAlbum || hasDate) {
              trackTitle += " (";
              if (hasAuthor) {
                trackTitle += author;
                if (hasAlbum) {
                  trackTitle += ", " + album;
                }
                if (hasDate) {
                  Date time = DateParser.parse(mediaDate);
                  if (time != null) {
                    trackTitle += ", " +
                        DateUtils.formatDateTime(this, time.getTime(), DateUtils.FORMAT_SHOW_DATE |
                        DateUtils.FORMAT_ABBREV_MONTH);
                  }
                }
              } else if (hasAlbum) {
                trackTitle += album;
                if (hasDate) {
                  Date time = DateParser.parse(mediaDate);
                  if (time != null) {
                    trackTitle += ", " +
                        DateUtils.formatDateTime(this, time.getTime(), DateUtils.FORMAT_SHOW_DATE |
                        DateUtils.FORMAT_ABBREV_MONTH);
                  }
                }
              } else if (hasDate) {
                // With neither artist nor album the date sits alone in the parentheses, with no
                // leading comma.
                Date time = DateParser.parse(mediaDate);
                if (time != null) {
                  trackTitle += DateUtils.formatDateTime(this, time.getTime(),
                      DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                }
              }
              trackTitle += ")";
            }
            trackTitle += " ";
            playlistTitle = (trackTitle + audioItem.uri);
          }
          shareSubject = playlistTitle;
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
            getString(R.string.listening_to, shareSubject));

        startActivity(shareIntent);
        return true;
      }

      case R.id.preferences: {
        // Opens the podcast preferences, whose default play mode onStart reads back.
        Intent intent = new Intent(this, PodcastPreferences.class);
        startActivity(intent);
        return true;
      }

      case R.id.rewind: {
        // Same rewind as the context menu entry: the player always goes to 0 and the bar only
        // follows when the player is on this track.
        if (isPlaylistActive()) {
          audioService.seekTo(0);
          if (audioCacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getCurrentItem();
           if (audioItem != null) {
             audioCacheService.setProgress(audioItem.uri, 0);
            }
          }
          if (getSeekBar() != null && isCurrentTrackActive()) {
            seekBar.setProgress(0);
           showCurrentTime("0:00");
          }
        }
        return true;
      }

      case R.id.stop: {
        // Stop acts whenever the player holds this playlist, even on another track.
        if (isPlaylistActive()) {
          Intent intent = new Intent("com.SoldeDex.andapps16.audio.action.STOP",
              null, getApplicationContext(), AudioService.class);
          startService(intent);
        }
        return true;
      }

      default:
        return super.onOptionsItemSelected(menuItem);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Recomputes every managed item whenever the menu is prepared, so invalidating the menu
    // refreshes them. Goto track shows when the player holds this playlist and its set current
    // index differs from the shown track. Download, cancel and delete follow the cache only when
    // downloads are enabled and cache and playlist exist, otherwise all three hide; here cancel
    // appears for queued as well as running downloads.
    if (goToCurrentTrackItem != null) {
      if (playlist != null && audioService != null) {
        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentIndex = playlist.getCurrentIndex();
        goToCurrentTrackItem.setVisible(isCurrentPlaylist && currentIndex != -1 &&
            currentIndex != currentTrackIndex);
      }
      else {
        goToCurrentTrackItem.setVisible(false);
      }
    }

    if (downloadEnabled && audioCacheService != null && playlist != null) {
      String fileName = getCurrentFileUri();
      AudioItem audioItem = playlist.getItem(currentTrackIndex);
      boolean showDownload = audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(fileName);
      if (downloadItem != null) {
        downloadItem.setVisible(showDownload && canStartDownload(fileName));
      }
      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(showDownload && isDownloading(fileName));
      }
      if (deleteItem != null) {
        deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.isCached(getCurrentFileUri()));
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

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The index survives recreation under "Track", which onCreate reads back.
    outState.putInt("Track", currentTrackIndex);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The playlist comes from the playlist manager unless one is already held, and a remembered
    // index takes priority over the intent's TRACK_INDEX.
    if (playlist == null) {
      playlist = Podcast1972_PlaylistManager.getCurrentPlaylist();
    }
    if (playlist != null) {
      if (currentTrackIndex != -1) {
        int trackIndex = currentTrackIndex;
        showTrack(trackIndex);
      }
      else {
        Intent intent = getIntent();
        if (intent != null) {
          int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
          if (trackIndex != -1) {
            showTrack(trackIndex);
          }
        }
      }
    }
    playerType = PodcastPreferences.getDefaultPlayMode(this);
    // The player is only bound here, not started; startAndBindAudioService starts it once
    // something is played. The flags keep a pending bind from being requested twice.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.SoldeDex.andapps16.audio.action.START",
          null, getApplicationContext(), AudioService.class);
      intent.putExtra("com.SoldeDex.andapps16.extra.PLAYER_TYPE", 2);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is started as well as bound, with BIND_IMPORTANT raising its process
    // priority; if it is still bound, its cache files are just reloaded.
    if (!audioCacheServiceBound && !audioCacheServiceBinding) {
      audioCacheServiceBinding = true;
      Intent intent = new Intent("com.SoldeDex.andapps16.AudioCache.action.START",
          null, getApplicationContext(), AudioCacheService.class);
      startService(intent);
      bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE |
          Context.BIND_IMPORTANT);
    }
    else if (audioCacheServiceBound && audioCacheService != null) {
      audioCacheService.selectCacheFile("audio_cache.dat");
      audioCacheService.mergeAndLoad("Podcast1972_cache.dat");
    }
    // Each receiver is registered only when none is held and each field is cleared on
    // unregistering in onStop, so start and stop stay balanced. LocalBroadcastManager delivers
    // only broadcasts sent inside this app's process.
    if (audioServiceReceiver == null) {
      IntentFilter audioServiceIntentFilter = new IntentFilter("com.SoldeDex.andapps16.broadcast.STATE_CHANGED");

      audioServiceIntentFilter.addAction("com.SoldeDex.andapps16.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioServiceIntentFilter.addAction("com.SoldeDex.andapps16.broadcast.POSITION_CHANGED");
      audioServiceIntentFilter.addAction("com.SoldeDex.andapps16.broadcast.TRACK_CHANGED");
      audioServiceIntentFilter.addAction("com.SoldeDex.andapps16.broadcast.ERROR");
      audioServiceIntentFilter.addCategory("android.intent.category.DEFAULT");

      audioServiceReceiver = new AudioServiceReceiver();

      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
      }
    }
    if (fileDownloaderReceiver == null) {
      IntentFilter fileDownloaderIntentFilter = new IntentFilter("com.SoldeDex.andapps16.FileDownloader.broadcast.DOWNLOADED");

      fileDownloaderIntentFilter.addAction("com.SoldeDex.andapps16.FileDownloader.broadcast.PROGRESS");
      fileDownloaderIntentFilter.addAction("com.SoldeDex.andapps16.FileDownloader.broadcast.CANCELLED");
      fileDownloaderIntentFilter.addAction("com.SoldeDex.andapps16.FileDownloader.broadcast.ERROR");
      fileDownloaderIntentFilter.addCategory("android.intent.category.DEFAULT");

      fileDownloaderReceiver = new FileDownloaderReceiver();

      if (fileDownloaderReceiver != null) {
        broadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderIntentFilter);
      }
    }
    if (audioCacheServiceReceiver == null) {
      IntentFilter audioCacheIntentFilter = new IntentFilter("com.SoldeDex.andapps16.AudioCache.broadcast.DOWNLOADED");

      audioCacheIntentFilter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.STATUS_CHANGE");
      audioCacheIntentFilter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.ALREADY_IN_CACHE");
      audioCacheIntentFilter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.DELETED");
      audioCacheIntentFilter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.CANCELLED");
      audioCacheIntentFilter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.ERROR");
      audioCacheIntentFilter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.LOADED");
      audioCacheIntentFilter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.DOWNLOADING");
      audioCacheIntentFilter.addCategory("android.intent.category.DEFAULT");

      audioCacheServiceReceiver = new AudioCacheServiceReceiver();

      if (audioCacheServiceReceiver != null) {
        broadcastManager.registerReceiver(audioCacheServiceReceiver, audioCacheIntentFilter);
      }
    }
    // Drawn now from the cache's saved progress if the player is not bound yet; onServiceConnected
    // redraws the bar once the player arrives.
    refreshSeekBar();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // The cache is saved before its connection is released, while audioCacheService still points
    // at the service.
    AudioCacheService.saveCache(this, audioCacheService);
    // Unbinding also covers a bind that is still pending, and the flags are cleared so the next
    // onStart binds again.
    if (serviceBound || serviceBinding) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBinding = false;
      audioService = null;
    }
    if (audioCacheServiceBound || audioCacheServiceBinding) {
      unbindService(audioCacheServiceConnection);
      audioCacheServiceBound = false;
      audioCacheServiceBinding = false;
      audioCacheService = null;
    }
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (fileDownloaderReceiver != null) {
      broadcastManager.unregisterReceiver(fileDownloaderReceiver);
      fileDownloaderReceiver = null;
    }
    if (audioCacheServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }
    // The status label and seek bar are looked up again after a restart.
    statusText = null;
    seekBar = null;
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
    // -1 means no swatch colour, so the backgrounds are left as they are. The title colour is
    // still applied, and -1 there falls back to the theme.
    if (swatchColor != -1) {
      // Both the controls strip and the episode header take the swatch colour.
      toolbarColor = swatchColor;
      LinearLayout musicControls = findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
      LinearLayout episodeHeader = findViewById(R.id.episode_header);
      if (episodeHeader != null) {
        episodeHeader.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColor(titleTextColor);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_episode_main);
  }

  /**
   * Reacts to player broadcasts. STATE_CHANGED updates buttons, blink, bar and status only for
   * player type 2 when the playlist's current index is the shown track and the broadcast item is
   * that track; any other state change resets the bar and shows play. POSITION_CHANGED moves the
   * bar and saves the position, TRACK_CHANGED follows the player, and ERROR shows the error
   * status.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.SoldeDex.andapps16.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.SoldeDex.andapps16.extra.STATE");
        int playerType = intent.getIntExtra("com.SoldeDex.andapps16.extra.PLAYER_TYPE", 0);
        AudioItem currentAudioItem = intent.getParcelableExtra("com.SoldeDex.andapps16.extra.CURRENT_ITEM");
        if (playerType == 2 && playlist != null && currentAudioItem != null) {
          boolean matchesTrack = false;
          if (playlist.getCurrentIndex() == currentTrackIndex) {
            matchesTrack = true;
          }
          if (matchesTrack && currentAudioItem.isSameItem(playlist.getCurrentItem())) {
            // valueOf needs state to be exactly a PlaybackState constant name; a null or unknown
            // name throws.
            AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
            updateControls(playbackState == AudioService.PlaybackState.Playing);
            if (playbackState == AudioService.PlaybackState.Playing) {
              refreshSeekBar();
              stopStatusBlink();

              String currentFile = getCurrentFileUri();
              CacheItem.CacheStatus cacheStatus = getCacheStatusOrDefault(currentFile, CacheItem.CacheStatus.PLAYING);
              showCacheStatus(cacheStatus);
            }
            else if (playbackState == AudioService.PlaybackState.Paused) {
              startStatusBlink();

              showCacheStatus(CacheItem.CacheStatus.PAUSED);
            }
            else if (playbackState == AudioService.PlaybackState.Stopped) {
              resetSeekBar();
              stopStatusBlink();

              String currentFile = getCurrentFileUri();
              CacheItem.CacheStatus cacheStatus = getCacheStatusOrDefault(currentFile, CacheItem.CacheStatus.STOPPED);
              showCacheStatus(cacheStatus);
            }
            else if (playbackState == AudioService.PlaybackState.Preparing) {
              stopStatusBlink();

              if (playlist != null) {
                AudioItem trackItem = playlist.getItem(currentTrackIndex);
                if (trackItem != null && trackItem.isRemote()) {
                  boolean isFullyCached = false;
                  if (audioCacheService != null) {
                    isFullyCached = audioCacheService.isCached(trackItem.uri);
                  }
                  if (!isFullyCached) {
                    showStatusText(getString(R.string.buffering));
                  }
                }
              }
            }
            // Only a change to Playing refreshes the goto-track item.
            if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
              updateGotoTrackItem();
            }
          }
          else {
            resetSeekBar();
            updateControls(false);

            stopStatusBlink();
          }
        }
        else {
          resetSeekBar();
          updateControls(false);

          stopStatusBlink();
        }
      }
      else if ("com.SoldeDex.andapps16.broadcast.POSITION_CHANGED".equals(action)) {
        // Positions for other files are ignored, so a player on another track does not move this
        // bar.
        String fileName = intent.getStringExtra("com.SoldeDex.andapps16.extra.FILE");
        if (isCurrentFile(fileName)) {
          int seekPosition = intent.getIntExtra("com.SoldeDex.andapps16.extra.SEEK_POSITION", 0);
          if (getSeekBar() != null) {
            seekBar.setProgress(seekPosition);
            showCurrentTime(TimeFormatter.formatTime(seekPosition));
          }
          if (audioCacheService != null) {
            audioCacheService.setProgress(fileName, seekPosition);
          }
        }
      }
      else if (!"com.SoldeDex.andapps16.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        if ("com.SoldeDex.andapps16.broadcast.TRACK_CHANGED".equals(action)) {
          int trackIndex = intent.getIntExtra("com.SoldeDex.andapps16.extra.TRACK_INDEX", -1);
          // Only a different index of this playlist causes a redraw.
          if (trackIndex != currentTrackIndex && isPlaylistActive()) {
            showTrack(trackIndex);
          }
        }
        else if ("com.SoldeDex.andapps16.broadcast.ERROR".equals(action) &&
            audioService != null) {
          showCacheStatus(CacheItem.CacheStatus.ERROR);
        }
      }
    }
  }

  /**
   * Reacts to cache broadcasts for the shown file only, comparing FROM_URI or FILE with
   * getCurrentFileUri; LOADED instead matches the two cache file names selected when the service
   * connects or the screen starts.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.SoldeDex.andapps16.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.SoldeDex.andapps16.extra.FILENAME");
        if (filename != null &&
            (filename.equals("audio_cache.dat") || filename.equals("Podcast1972_cache.dat"))) {
          updateMenuItems();
        }
      }
      else if ("com.SoldeDex.andapps16.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        String currentFile = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
        if (currentFile != null && currentFile.length() > 0 &&
            currentFile.equals(getCurrentFileUri())) {
          updateMenuItems();
        }
      }
      else if ("com.SoldeDex.andapps16.AudioCache.broadcast.DOWNLOADED".equals(action) ||
          "com.SoldeDex.andapps16.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        // A file that finished downloading or was already cached hides the download bar and shows
        // DOWNLOADED.
        String fromUri = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
          hideDownloadProgress();
          updateMenuItems();
          showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);
          // When the player is on this track, its current position is recorded together with the
          // DOWNLOADED state; otherwise only the state is set.
          if (fromUri != null && audioCacheService != null && playlist != null) {
            int currentPosition = -1;
            if (isCurrentTrackActive()) {
              currentPosition = audioService.getCurrentPosition();
            }
            if (currentPosition != -1) {
              audioCacheService.setProgressState(fromUri, currentPosition, CacheItem.CacheStatus.DOWNLOADED);
            }
            else {
              audioCacheService.setState(fromUri, CacheItem.CacheStatus.DOWNLOADED);
            }
          }
        }
      }
      else if ("com.SoldeDex.andapps16.AudioCache.broadcast.DELETED".equals(action)) {
        String fromUri = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
          // The "deleted" text stays for 4500 ms; then the status is redrawn from the player if it
          // is playing or paused, otherwise from the cache state, and the menu items are
          // refreshed.
          showStatusText(context.getString(R.string.status_deleted));
          if (handler != null) {
            handler.postDelayed(new Runnable() {
              public final void run() {
                CacheItem.CacheStatus cacheState;
                if (audioService != null) {
                  if (audioService.isPlaying()) {
                    showCacheStatus(CacheItem.CacheStatus.PLAYING);
                  }
                  else if (audioService.isPaused()) {
                    showCacheStatus(CacheItem.CacheStatus.PAUSED);
                  }
                  else if (audioCacheService != null) {
                    cacheState = audioCacheService.getState(getCurrentFileUri());
                    showCacheStatus(cacheState);
                  }
                }
                else if (audioCacheService != null) {
                  cacheState = audioCacheService.getState(getCurrentFileUri());
                  showCacheStatus(cacheState);
                }
                updateMenuItems();
              }
            }, 4500);
          }
          Toast.makeText(Podcast1972_Episode.this,
              context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
        }
      }
      else if ("com.SoldeDex.andapps16.AudioCache.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
          // A cancelled download shows CANCELLED and lets the menu offer download again.
          showCacheStatus(CacheItem.CacheStatus.CANCELLED);
          updateMenuItems();
        }
      }
      else if ("com.SoldeDex.andapps16.AudioCache.broadcast.ERROR".equals(action)) {
        String currentFile = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
        if (currentFile != null && currentFile.length() > 0 &&
            currentFile.equals(getCurrentFileUri())) {
          // A non-empty message from the service is shown inside error_message; otherwise the
          // generic ERROR label appears.
          String errorMessage = intent.getStringExtra("com.SoldeDex.andapps16.extra.ERROR_MESSAGE");
          if (errorMessage != null && errorMessage.length() > 0) {
            showStatusText(context.getString(R.string.error_message, errorMessage));
          } else {
            showCacheStatus(CacheItem.CacheStatus.ERROR);
          }
          updateMenuItems();
        }
      }
      else if ("com.SoldeDex.andapps16.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        String filename = intent.getStringExtra("com.SoldeDex.andapps16.extra.FILE");
        if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUri())) {
          String statusName = intent.getStringExtra("com.SoldeDex.andapps16.extra.STATUS");
          if (statusName != null) {
            // valueOf needs an exact CacheStatus name; the status is then shown with the same
            // rules as showCacheStatus.
            CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(statusName);
            showCacheStatus(cacheStatus);
            updateMenuItems();
          }
        }
      }
    }
  }

  /**
   * Reacts to downloader broadcasts for the shown file: progress updates the status text and bar,
   * cancel and error hide the bar, and each refreshes the menu items.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.SoldeDex.andapps16.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
          long progressBytes = intent.getLongExtra("com.SoldeDex.andapps16.extra.PROGRESS_BYTES", 0);
          long totalBytes = intent.getLongExtra("com.SoldeDex.andapps16.extra.TOTAL_BYTES", 0);
          // With a known total the status shows bytes of total and the bar fills proportionally;
          // without one only the byte count is shown and the bar is left untouched.
          if (totalBytes > 0) {
            showStatusText(TimeFormatter.formatProgress(context, progressBytes,
                totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
            // Both counts go through the same conversion so maximum and progress share one unit;
            // the bar hides once progress reaches the total.
            int progressTime = TimeFormatter.toProgressUnits(progressBytes);
            int totalTime = TimeFormatter.toProgressUnits(totalBytes);
            if (downloadProgress == null) {
              downloadProgress = findViewById(R.id.download_progress);
            }
            if (downloadProgress != null) {
              downloadProgress.setMax(totalTime);
              downloadProgress.setProgress(progressTime);
              downloadProgress.setVisibility(progressTime >= totalTime ? View.GONE : View.VISIBLE);
            }
          }
          else {
            showStatusText(TimeFormatter.formatBytes(context, progressBytes,
                context.getString(R.string.downloading_x_bytesize)));
          }
          updateMenuItems();
        }
      }
      else if ("com.SoldeDex.andapps16.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
          // A cancelled download shows CANCELLED and removes the download bar.
          showCacheStatus(CacheItem.CacheStatus.CANCELLED);
          hideDownloadProgress();
          updateMenuItems();
        }
      }
      else if ("com.SoldeDex.andapps16.FileDownloader.broadcast.ERROR".equals(action)) {
        String currentFile = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
        if (currentFile != null && currentFile.length() > 0 &&
            currentFile.equals(getCurrentFileUri())) {
          String errorMessage = intent.getStringExtra("com.SoldeDex.andapps16.extra.ERROR_MESSAGE");
          if (errorMessage != null && errorMessage.length() > 0) {
            showStatusText(context.getString(R.string.error_message, errorMessage));
          } else {
            showCacheStatus(CacheItem.CacheStatus.ERROR);
          }
          hideDownloadProgress();
          updateMenuItems();
        }
      }
    }
  }
}
