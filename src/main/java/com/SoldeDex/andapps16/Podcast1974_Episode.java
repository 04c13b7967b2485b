/*
 * Shows one episode of a podcast playlist and drives its playback, download and cache state
 * through two bound services. onStart takes the playlist from Podcast1974_PlaylistManager, loads
 * the requested track into the views, binds AudioService and AudioCacheService and registers three
 * local broadcast receivers. onStop saves the cache, unbinds the services and unregisters the
 * receivers, so every service call here first checks for a null reference. Buttons, the context
 * menu and the options menu act through playTrack, pausePlayback or cache service calls. The
 * receivers and the connection callbacks feed state back into the seek bar, the play and pause
 * buttons, the status text and the menu items, with playlist and trackIndex deciding whether the
 * service's current track is the one on screen.
 */
package com.SoldeDex.andapps16;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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

/**
 * Detail screen for a single episode of the Podcast1974 playlist.
 */
public class Podcast1974_Episode extends AndromoActivity {
    /**
     * Static, so it is shared by every instance of this screen. When false, onPrepareOptionsMenu
     * hides the download, cancel and delete items, and the context menu leaves out both download
     * entries.
     */
    private static boolean downloadEnabled = true;
    /**
     * Static helper consulted only by isParentReachable to decide whether up navigation to the
     * parent screen is offered.
     */
    private static AndromoActivity.ThemeHelper parentNavigator = new AndromoActivity.ThemeHelper();
    /**
     * Analytics id for this podcast, -1 until onCreate looks it up by the podcast's class name
     * string; loadTrack turns it into a readable name for the Show Track event.
     */
    int analyticsId = -1;
    /**
     * Index of the episode shown, -1 while none is loaded. loadTrack sets it only after the
     * playlist yields an item at that index. It is compared with the service's currentTrackIndex
     * to decide whether playback state belongs to this screen, and onSaveInstanceState stores it
     * under "Track".
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean shareEnabled = true;
    /**
     * The playlist this episode belongs to.
     */
    private Playlist playlist;
    /**
     * Mode used by the play button and the plain play context entry; onStart replaces this STREAM
     * default with the preference value on every start.
     */
    private PlayMode playerMode = PlayMode.STREAM;
    /**
     * Options menu items stay null until onCreateOptionsMenu finds them, so each update method
     * checks them before changing visibility.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Looked up lazily by hideDownloadProgress and by the download progress receiver.
     */
    private ProgressBar downloadProgress;
    /**
     * View references cached on first use; onStop clears seekBar and statusText so they are looked
     * up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Taken from the binder in audioConnection and cleared on disconnect or in onStop; every use
     * checks it for null because it is absent between onStop and the next connection.
     */
    private AudioService audioService;
    /**
     * The Bound flags turn true in the connection callbacks, the Binding flags as soon as
     * bindService is called, so onStart does not bind twice while a bind is pending and onStop
     * unbinds whenever a bind was requested, connected or not.
     */
    private boolean audioServiceBound;
    private boolean audioServiceBinding;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    /**
     * Created with the activity on the thread that constructs it; the DELETED cache broadcast uses
     * it to restore the status text 4500 ms later.
     */
    private final Handler handler = new Handler();
    /**
     * Flipped by each blink tick so the current-time text alternates between visible and
     * invisible.
     */
    private boolean blinkVisible;
    /**
     * Last non-white toolbar swatch, applied as background of the controls and the episode header.
     */
    private int toolbarColor;
    /**
     * Foreground color applied by applyToolbarColor; this initial value stays in use when the
     * toolbar theme attribute cannot be resolved.
     */
    private int toolbarTint = 0xDFFFFFFF;
    /**
     * Local broadcast receivers, created and registered in onStart only while null and
     * unregistered and nulled in onStop, so each restart registers them afresh.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Listener for the Play button press
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    /**
     * Listener for the Pause button press
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Set in onCreate; onStart and onStop use it to register and unregister the three receivers.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Defines callbacks for audio service binding, passed to bindService()
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs when the bind from onStart or startAudioService completes. It takes the service
        // from the binder, refreshes the playback views, then reconciles playlists: with a
        // playlist of its own the screen hands it over or adopts the service's copy, and without
        // one it adopts the service's playlist when that playlist was started from this activity
        // class and loads its current track.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // The binder's reference may yield no service; returning here leaves audioServiceBound
            // false, so later code treats the service as absent.
            if (audioService == null) return;

            audioServiceBound = true;
            // initialize the seek bar position and the play/pause buttons
            refreshPlaybackUi();

            if (playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    // the service has no playlist yet, hand ours over
                    audioService.setPlaylist(playlist);
                    // Player type 2 is the value this screen sends in PLAYER_TYPE extras and
                    // requires in STATE_CHANGED broadcasts before it reacts to them.
                    audioService.playerType = 2;
                } else if (!playlist.isSamePlaylist(currentPlaylist)) {
                    // we have a different populated playlist, replace it only if it is idle
                    if (currentPlaylist.state != AudioService.PlaybackState.Preparing &&
                            currentPlaylist.state != AudioService.PlaybackState.Playing &&
                            currentPlaylist.state != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    // we have the same playlist
                    playlist = currentPlaylist;
                }

                // Which menu items make sense depends on the service and playlist now known, so
                // the options menu is rebuilt.
                supportInvalidateOptionsMenu();

                // When the service is paused on this very track, the current-time text starts
                // blinking to show the paused state; the item comparison guards against a playlist
                // index that points at a different item than the one the service holds.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.playbackState == AudioService.PlaybackState.Paused) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameItem(audioService.getCurrentItem())) {
                            pauseBlink();
                        }
                    }
                }
            } else {
                // we don't have a playlist yet - check in case we have an active playlist that we are interested in
                Playlist currentPlaylist = audioService.getPlaylist();

                if (currentPlaylist != null && currentPlaylist.size() > 0) {
                    // Only a playlist started by this kind of screen is adopted: its player type
                    // must be 2 and this class's name must equal the playlist's recorded activity
                    // class name or contain its recorded class name fragment.
                    if (audioService.getPlayerType() == 2) {
                        String activityClassName = Podcast1974_Episode.this.getClass().getName();
                        if (activityClassName.equals(currentPlaylist.activityClassName) || activityClassName.contains(currentPlaylist.classNameFragment)) {
                            playlist = currentPlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Called when the connection to the service is lost; dropping the reference makes every
        // guarded call skip the service until the next bind.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
            audioService = null;
        }
    };
    /**
     * Defines callbacks for audio cache service binding, passed to bindService()
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On connect, the cache service is pointed at the shared cache file and then merges in
        // this podcast's own cache file; after that the shown track's status, saved progress and
        // download menu items are refreshed.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // The bound flag is set before the null check, so a connection whose reference yields
            // no service still counts as bound and is unbound in onStop.
            cacheServiceBound = true;

            if (audioCacheService != null) {
                audioCacheService.selectCacheFile("audio_cache.dat");
                audioCacheService.mergeAndLoad("Podcast1974_cache.dat");
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        refreshCacheStatus(currentItem.uri);
                        // Saved progress is restored only when the service is elsewhere, so for
                        // the track being played the live position set by refreshPlaybackUi and
                        // the position broadcasts is not overwritten.
                        if (audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.currentTrackIndex != trackIndex) {
                            // this is not the currently played track
                            restoreSavedProgress(currentItem.uri);
                        }
                    }

                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };
    /**
     * Tick action for BlinkTimer: each run flips blinkVisible, so a paused position flashes.
     * pauseBlink starts the timer and startBlink stops it and leaves the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    // Let's make it invisible, instead of gone, so that it does not affect the layout
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // update the progress timer
    private Runnable progressUpdater = new Runnable() {
        // Once-a-second position refresh started by refreshPlaybackUi. It copies the service's
        // position into the seek bar and time text only when the service is on this playlist and
        // this track, and reposts itself through the seek bar after 1000 ms only while the service
        // is playing, so pausing or stopping ends the loop.
        @Override
        public void run() {
            // Nothing is updated and nothing reposted when the seek bar is gone, as after onStop,
            // or when the service is neither playing nor paused.
            if (seekBar == null || audioService == null || (!audioService.isPlaying() && !audioService.isPaused())) {
                // we are not playing anything from the active service, do nothing
            } else {
                boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;

                if (isCurrentTrack) {
                    int seekPosition = audioService.getCurrentPosition();
                    // A zero or negative position shows 0:00 instead of a formatted time.
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                // A paused service still gets one last position update above, but the loop is not
                // continued.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Looks the seek bar up on first use and caches it; returns null when the layout has no such
     * view, so callers test the result before touching the field.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Get cached status for the specified file if there is a cached status, or otherwise return a default value.
     *
     * @param filePath     The file to check cached status for.
     * @param defaultValue The default value to return if the cache does not contain the value.
     * @return The cached status for the specified file.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String filePath, CacheItem.CacheStatus defaultValue) {
        // NONE doubles as no entry: when the service is absent or reports NONE, defaultValue wins.
        // For example, a playing track with no cache entry resolves to PLAYING when called with
        // PLAYING as default, while a streamed one resolves to its cached STREAMING state.
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;

        if (audioCacheService != null) {
            status = audioCacheService.getState(filePath);
        }

        if (status != CacheItem.CacheStatus.NONE) {
            return status;
        }

        return defaultValue;
    }

    /**
     * Apply the specified foreground color to the player controls and texts.
     *
     * @param tintColor The foreground color, or -1 to use the color of the toolbar theme.
     */
    private void applyToolbarColor(int tintColor) {
        // -1 is the sentinel for the theme's own color, the text color of a context themed with
        // the toolbar_theme attribute. A resource id of 0 means the attribute did not resolve, and
        // the previous toolbarTint is kept.
        if (tintColor == -1) {
            // neutral foreground color
            int resId = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                toolbarTint = ThemeAttributes.getTextColor(ThemeAttributes.getThemedContext(this, resId));
            }
        } else {
            // tinted foreground color
            toolbarTint = tintColor;
        }

        ImageView play = findViewById(R.id.play);
        if (play != null) {
            // SRC_IN keeps the icon's shape and replaces its color with the tint.
            play.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(toolbarTint);
        }

        TextView statusText = findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(toolbarTint);
        }

        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(toolbarTint);
        }

        TextView trackText = findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(toolbarTint);
        }

        TextView dateText = findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(toolbarTint);
        }
    }

    /**
     * Start the audio service
     *
     * @param serviceIntent The audio service intent to use
     */
    private void startAudioService(Intent serviceIntent) {
        // A started service keeps running after this activity unbinds in onStop, so playback
        // outlives the screen. When not yet bound, the PLAY intent is still delivered and the
        // binding callback refreshes the UI later; when bound, the UI is refreshed right away.
        startService(serviceIntent);
        if (!audioServiceBound) {
            // wait for service to start, it will update the UI
            audioServiceBinding = true;
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Add nonduplicate menu item
     */
    private static void addMenuItem(ContextMenu menu, int id, int title) {
        // Context menu entries are matched by id, so a second request for the same id adds
        // nothing.
        if (menu.findItem(id) == null)
            menu.add(Menu.NONE, id, Menu.NONE, title);
    }

    /**
     * Set status text
     *
     * @param status Cache status
     */
    private void setStatusText(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY clear the status text; every other status shows its own label.
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Set status message
     *
     * @param message Message string
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Play the current track, streaming it, playing it from the cache or downloading it depending on the mode and the cache state.
     *
     * @param mode The play mode to use
     */
    private void playTrack(PlayMode mode) {
        // Does nothing unless a playlist is loaded and trackIndex is a valid index into it.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // The service is given this playlist and told to use the cache before any intent
                // is sent, so the TRACK_INDEX in the PLAY intent refers to this playlist. This
                // takes the service over even while another playlist plays.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);
            }

            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                // Asset and local files and live streams go straight to the service. Other items
                // are handled only when they are remote files; anything else falls through with
                // no action.
                if (!currentItem.isAsset() && !currentItem.isLocalFile() && !currentItem.isLiveStream()) {
                    if (currentItem.isRemote()) {
                        // Remote items need the cache service to choose between cache, stream and
                        // download, so without it the user gets a toast and nothing starts.
                        if (audioCacheService == null) {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Checked before the mode, so a cached file plays from the cache even when
                        // the mode is STREAM.
                        if (audioCacheService.isCached(currentItem.uri)) {
                            // play from the cache
                            Intent serviceIntent = new Intent("com.SoldeDex.andapps16.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            serviceIntent.putExtra("com.SoldeDex.andapps16.extra.TRACK_INDEX", trackIndex);
                            serviceIntent.putExtra("com.SoldeDex.andapps16.extra.PLAYER_TYPE", 2);
                            // The seek bar value becomes the start position and is also stored as
                            // the file's saved progress; with no seek bar it is 0, so playback
                            // starts at the beginning.
                            int seekPosition = getSeekPosition();
                            serviceIntent.putExtra("com.SoldeDex.andapps16.extra.SEEK_TO", seekPosition);
                            audioCacheService.setProgress(currentItem.uri, seekPosition);
                            // Shows STREAMING only when the service's current item is this file
                            // and it is still streaming; otherwise PLAYING.
                            setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                            startAudioService(serviceIntent);
                            return;
                        }

                        // In STREAM mode an uncached remote file is played by the service straight
                        // from its URL.
                        if (mode == PlayMode.STREAM) {
                            Intent serviceIntent = new Intent("com.SoldeDex.andapps16.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            serviceIntent.putExtra("com.SoldeDex.andapps16.extra.TRACK_INDEX", trackIndex);
                            serviceIntent.putExtra("com.SoldeDex.andapps16.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            serviceIntent.putExtra("com.SoldeDex.andapps16.extra.SEEK_TO", seekPosition);
                            audioCacheService.setProgress(currentItem.uri, seekPosition);
                            // The inverse choice of the cached branch: PLAYING when the service
                            // already plays this file from a local copy, else STREAMING.
                            setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                            startAudioService(serviceIntent);
                            return;
                        }

                        // Any other mode downloads first. If the file is already queued,
                        // downloading, downloaded or playing, isDownloadable is false and the
                        // method ends without action.
                        if (isDownloadable(currentItem.uri)) {
                            // download first, then play
                            String url = currentItem.uri;
                            if (url != null && url.length() > 0) {
                                // Without external storage no download starts and a toast says so;
                                // a null or empty URL returns silently.
                                if (StorageChecker.isExternalStorageAvailable()) {
                                    // The current seek bar position is saved as this file's
                                    // progress before the download starts.
                                    audioCacheService.setProgress(currentItem.uri, getSeekPosition());
                                    // The download carries an autoplay intent, where the plain
                                    // download actions only download.
                                    if (!audioCacheService.startDownload(url, false, true, Podcast1974.createPlayPendingIntent(this,
                                            playlist, trackIndex, currentItem.title, IdGenerator.nextId()))) {
                                        // startDownload returning false means the download could
                                        // not be started, which the user learns from a toast.
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                    return;
                                }
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                            return;
                        }
                    }
                } else {
                    // Assets, local files and live streams need no cache lookup, so they go
                    // straight to the service; the cache service, when bound, only records the
                    // start position.
                    Intent serviceIntent = new Intent("com.SoldeDex.andapps16.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    serviceIntent.putExtra("com.SoldeDex.andapps16.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.SoldeDex.andapps16.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    serviceIntent.putExtra("com.SoldeDex.andapps16.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(currentItem.uri, seekPosition);
                    }
                    setStatusText(CacheItem.CacheStatus.PLAYING);
                    startAudioService(serviceIntent);
                }
            }
        }
    }

    /**
     * Update play buttons
     *
     * @param isPlaying True to show the pause button, false to show the play button
     */
    private void updatePlayControls(boolean isPlaying) {
        // Views are looked up lazily. The buttons container switches its click listener with the
        // state, so a tap on it pauses while playing and plays otherwise, and only one of the two
        // buttons is shown.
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
     * Check if the specified file can be downloaded. Note that this does not mean it can be downloaded immediately.
     *
     * @param filePath The file to verify
     * @return True if the item can be downloaded, false otherwise.
     */
    private boolean isDownloadable(String filePath) {
        // Returns false without the cache service. Any state but QUEUED, DOWNLOADING, DOWNLOADED
        // or PLAYING counts as downloadable, NONE, CANCELLED and ERROR included.
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus cachedState = audioCacheService.getState(filePath);
        return cachedState != CacheItem.CacheStatus.QUEUED && cachedState != CacheItem.CacheStatus.DOWNLOADING && cachedState != CacheItem.CacheStatus.DOWNLOADED && cachedState != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Load track info given track index
     */
    private void loadTrack(int index) {
        // Fills the episode views from the playlist item at index, then aligns status, seek bar,
        // menu items and buttons with the service and cache state. An index with no item leaves
        // trackIndex and every view as they were.
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                trackIndex = index;
                String title = audioItem.title;
                String description = audioItem.description;
                String datetext = "";
                // A missing or empty date leaves datetext empty, which hides the date view further
                // down.
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    Date date = DateParser.parse(audioItem.date);
                    Date currentDate = new Date();
                    if (date != null) {
                        // Resolution is one minute, so spans under a minute are not
                        // shown in seconds. A date that DateParser cannot parse is shown as the
                        // raw string instead.
                        datetext = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        datetext = audioItem.date;
                    }
                }

                // initialize title
                TextView titleView = findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }

                // initialize track
                TextView trackView = findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Shown as a one-based position: trackIndex 2 in a 10-item playlist fills the
                    // x_of_y string with 3 and 10.
                    String track = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackView != null) {
                        trackView.setText(track);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackView != null) {
                        trackView.setVisibility(View.GONE);
                    }
                }

                // initialize date
                TextView dateView = findViewById(R.id.date_text);
                if (datetext != null && datetext.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(datetext);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateView != null) {
                        dateView.setVisibility(View.GONE);
                    }
                }

                // initialize description
                TextView descriptionView = findViewById(R.id.description_text);
                if (descriptionView != null) {
                    // A null description is replaced by the no_description string.
                    descriptionView.setText(description == null ? getString(R.string.no_description) : description);
                }

                // initialize artist info
                TextView artistHeadingView = findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                TextView artistView = findViewById(R.id.artist_text);

                String artistInfo = "";

                if (artistInfo.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(artistInfo);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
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

                // initialize cache / download status
                refreshCacheStatus(audioItem.uri);

                // initialize progress status
                if ((audioCacheService == null ? CacheItem.CacheStatus.NONE : audioCacheService.getState(audioItem.uri)) != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Puts this file's saved position, when one above 0 is stored, into the seek bar
                // and time text.
                restoreSavedProgress(audioItem.uri);

                // The duration is in seconds and scaled by 1000 for the seek bar, so 90 gives a
                // maximum of 90000. A zero or negative duration leaves the total text and the
                // maximum as they were.
                if (audioItem.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }

                updateGotoTrackItem();
                updateDownloadMenuItems();

                // Without the service, the buttons and status keep what refreshCacheStatus set.
                // With it, the service's playback state, read without comparing tracks, picks the
                // button, the blinking and the status shown.
                if (audioService != null) {
                    updatePlayControls(audioService.isPlaying());

                    AudioService.PlaybackState playerState = audioService.getPlaybackState();

                    if (playerState == AudioService.PlaybackState.Playing) {
                        refreshPlaybackUi();
                        startBlink();

                        // While playing, a cache status other than NONE, such as STREAMING, is
                        // shown; otherwise PLAYING.
                        CacheItem.CacheStatus status = resolveCacheStatus(getCurrentFilePath(), CacheItem.CacheStatus.PLAYING);
                        setStatusText(status);
                    } else if (playerState == AudioService.PlaybackState.Paused) {
                        pauseBlink();

                        CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
                        setStatusText(status);
                    } else {
                        // Stopped resets the position and keeps the time text steady; Preparing
                        // shows the buffering text only for remote files that are not cached.
                        if (playerState == AudioService.PlaybackState.Stopped) {
                            resetSeekBar();
                            startBlink();

                            CacheItem.CacheStatus status = resolveCacheStatus(getCurrentFilePath(), CacheItem.CacheStatus.STOPPED);
                            setStatusText(status);
                        } else if (playerState == AudioService.PlaybackState.Preparing) {
                            startBlink();

                            if (playlist != null) {
                                AudioItem currentItem = playlist.getItem(trackIndex);
                                if (currentItem != null && currentItem.isRemote()) {
                                    // is currently streamed and not cached
                                    if (audioCacheService == null || !audioCacheService.isCached(currentItem.uri)) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                }

                // Analytics tracking
                getActivityTitleForAnalytics();
                // The event label combines the readable analytics name for analyticsId with the
                // episode title.
                Analytics.trackEvent("Podcast (" + AnalyticsIds.getName(this, analyticsId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * Check if the current playlist is the active playlist
     *
     * @return True if the current playlist is the active playlist, false otherwise.
     */
    private boolean isPlaylistActive() {
        // True when the service's playlist is the same as this screen's, whatever track the
        // service is on.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Check if the specified file is currently being downloaded. Note that this does not necessarily imply that it is the
     * current download task (it may be just queued).
     *
     * @param filePath The file to verify
     * @return True if the item is being downloaded, false otherwise.
     */
    private boolean isDownloading(String filePath) {
        // QUEUED counts as downloading, so a queued file also gets the cancel entry.
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus cachedState = audioCacheService.getState(filePath);
        return cachedState == CacheItem.CacheStatus.QUEUED || cachedState == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Check if the current track of the active playlist is this track
     *
     * @return True if the current track of the active playlist is this track, false otherwise.
     */
    private boolean isCurrentTrackPlaying() {
        // Stricter than isPlaylistActive because the service must also be on trackIndex; it does
        // not check that playback is running.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Check if the specified file is the current file
     *
     * @param filePath The file to verify
     * @return True if the specified file is the current file, false otherwise.
     */
    private boolean isCurrentFile(String filePath) {
        // A null or empty path never matches, so broadcasts without a file path are ignored by the
        // callers.
        return filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFilePath());
    }

    /**
     * Start an operation that pauses the currently playing audio track, if this is the active track.
     */
    private void pausePlayback() {
        // Pauses only when the service is on this playlist and this track. The cache entry is
        // marked PAUSED first, then the PAUSE intent goes through startService, which reaches the
        // service whether or not this screen is bound.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
            if (audioCacheService != null) {
                audioCacheService.setState(getCurrentFilePath(), CacheItem.CacheStatus.PAUSED);
            }

            Intent intent = new Intent("com.SoldeDex.andapps16.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Get the current seek position
     *
     * @return The current seek position
     */
    private int getSeekPosition() {
        // Falls back to 0 when the seek bar cannot be found.
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Refresh cache status for the specified file
     *
     * @param filePath The file path to update status for
     */
    private void refreshCacheStatus(String filePath) {
        // Without the cache service the status text keeps its current value.
        if (audioCacheService != null) {
            CacheItem.CacheStatus cacheStatus = audioCacheService.getState(filePath);
            setStatusText(cacheStatus);
        }
    }

    /**
     * Get file path for the track that is currently loaded in the UI
     *
     * @return The file path
     */
    private String getCurrentFilePath() {
        // Returns the empty string when there is no playlist or no item at trackIndex; callers
        // compare it with broadcast paths and pass it to cache calls.
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                return audioItem.uri;
            }
        }

        return "";
    }

    /**
     * Restore progress from a file in the cache
     *
     * @param filePath The file path to check
     */
    private void restoreSavedProgress(String filePath) {
        if (audioCacheService != null) {
            // Progress of 0 or less is ignored, so an unplayed file keeps whatever the seek bar
            // shows.
            int progress = audioCacheService.getProgress(filePath);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.formatTime(progress));
            }
        }
    }

    /**
     * Hide download progress bar
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Set total time text
     *
     * @param time Time string
     */
    private void setTotalTimeText(String time) {
        if (totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    /**
     * Show/hide the Go-To Current Track menu item depending whether or not there is a track that we can Go To
     */
    private void updateGotoTrackItem() {
        // Shows the go-to item only when the service is on this playlist and the playlist's
        // current index is a different track; the menu is rebuilt only when the visibility
        // actually changes.
        if (gotoCurrentTrackItem != null) {
            boolean isVisible = gotoCurrentTrackItem.isVisible();
            boolean showItem = audioService != null && trackIndex != -1 && isPlaylistActive() && (playlist == null || playlist.getCurrentIndex() != trackIndex);

            if (isVisible != showItem) {
                gotoCurrentTrackItem.setVisible(showItem);

                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Set current time text
     *
     * @param time Time string
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    /**
     * Update download menu items (show/hide)
     */
    private void updateDownloadMenuItems() {
        // Recomputes download, cancel and delete visibility for the shown file and rebuilds the
        // menu only if one of them changed. Cancel here needs the DOWNLOADING state itself, so a
        // QUEUED file gets no cancel item until onPrepareOptionsMenu runs, which also accepts
        // QUEUED. Without the cache service or a playlist all three are hidden.
        if (audioCacheService != null && playlist != null) {
            String filePath = getCurrentFilePath();
            boolean somethingChanged = false;
            AudioItem currentItem = playlist.getItem(trackIndex);
            // Download and cancel apply only to streams that are not yet cached, delete to cached ones.
            boolean streamingEnabled = currentItem != null && currentItem.isRemote() && !audioCacheService.isCached(filePath);

            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean showItem = streamingEnabled && isDownloadable(filePath);
                if (isVisible != showItem) {
                    downloadItem.setVisible(showItem);
                    somethingChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean showItem = streamingEnabled && audioCacheService != null && audioCacheService.getState(filePath) == CacheItem.CacheStatus.DOWNLOADING;
                if (isVisible != showItem) {
                    cancelDownloadItem.setVisible(showItem);
                    somethingChanged = true;
                }
            }
            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean showItem = currentItem != null && currentItem.isRemote() && audioCacheService.isCached(getCurrentFilePath());
                if (isVisible != showItem) {
                    deleteItem.setVisible(showItem);
                    somethingChanged = true;
                }
            }
            if (somethingChanged) {
                supportInvalidateOptionsMenu();
            }
        } else {
            boolean somethingChanged = false;

            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                somethingChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                somethingChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                somethingChanged = true;
            }
            if (somethingChanged) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Reset seek bar and seek bar time
     */
    private void resetSeekBar() {
        // Returns the bar and the time text to 0:00, as used when playback stops or the service is
        // on another item.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Refresh playback related portions of UI
     */
    private void refreshPlaybackUi() {
        // Looks the seek bar up on each call because onStop clears the field. With the service
        // prepared on this track the bar takes the service's duration and position and the updater
        // loop starts while playing; otherwise the file's saved progress from the cache is shown.
        // Nothing happens until the service is bound.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean isCurrentPlaylist =  playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;

            if (audioService.isPrepared() && isCurrentTrack) {
                // Duration and position come from the service here, replacing the maximum
                // loadTrack derived from the item's duration.
                seekBar.setMax(audioService.getDuration());
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                setTotalTimeText(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
                if (audioService.isPlaying()) {
                    // Starts the once-a-second updater, which stops reposting when playback is no
                    // longer running.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem currentItem = null;
                if (playlist != null) {
                    currentItem = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && currentItem != null) {
                    int progress = audioCacheService.getProgress(currentItem.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    // Without the cache service or an item only the bar is reset; the time text
                    // keeps its value.
                    seekBar.setProgress(0);
                }
            }

            // A fresh listener is attached on each refresh. A drag by the user seeks the service
            // only when it is on this track, but in either case updates the time text and the
            // saved progress, so a track that is not playing starts from the dragged point on the
            // next play.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = isPlaylistActive && audioService.currentTrackIndex == trackIndex;

                        if (isCurrentTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.formatTime(progress));

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFilePath(), progress);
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

            // The pause button shows only while the service plays this very track.
            updatePlayControls(audioService.isPlaying() && isCurrentTrack);
        }
    }

    /**
     * Starts the BlinkTimer so the current-time text flashes, used for the paused state.
     */
    private void pauseBlink() {
        BlinkTimer localBlinkTimer = blinkTimer;
        if (localBlinkTimer != null) {
            localBlinkTimer.start();
        }
    }

    /**
     * Stop the blink timer and show the current time
     */
    private void startBlink() {
        // Does nothing while the time text has not been looked up yet, since the field is filled
        // lazily.
        BlinkTimer localBlinkTimer = blinkTimer;
        if (localBlinkTimer != null && currentTimeText != null) {
            localBlinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Get the title of the activity for analytics.
     *
     * @return The activity title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        // The same string resource also serves as the toolbar title set in onCreate.
        return getString(R.string.Podcast1974_activity_title);
    }

    /**
     * Get the type of the activity for analytics.
     *
     * @return The activity type.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Get parent class names as an array of strings.
     *
     * @return String array of parent class names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Check if this is a detail activity.
     *
     * @return True if this is a detail activity, or false otherwise.
     */
    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Check if the parent activity is reachable.
     *
     * @return True if the parent activity is reachable, or false otherwise.
     */
    @Override
    protected boolean isParentReachable() {
        // Up navigation to the parent depends on the helper reporting the "material" theme for
        // this activity.
        return parentNavigator.hasTheme(this, "material");
    }

    /**
     * Check if the toolbar is enabled (true) or disabled (false) for the activity.
     *
     * @return True if the toolbar is enabled, or false otherwise.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handle back button press
     */
    @Override
    public void onBackPressed() {
        // The activity is finished before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    /**
     * Handle context menu item selections
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handles the entries added in onCreateContextMenu by their ids 11 to 19; any other id
        // goes to the superclass.
        int id = item.getItemId();
        Intent serviceIntent;

        switch (id) {
            // Id 11 is the download and play entry: a play pending intent is attached as the
            // autoplay action. Without a bound cache service the same request goes as a DOWNLOAD
            // intent through startService, carrying the URI, the autoplay flag and the pending
            // intent.
            case 11:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // A new request code per call keeps pending intents of separate requests
                        // from being treated as the same one and replacing each other.
                        int requestCode = IdGenerator.nextId();
                        PendingIntent pendingIntent = Podcast1974.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFilePath(), false, true, pendingIntent);
                        } else {
                            serviceIntent = new Intent("com.SoldeDex.andapps16.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.SoldeDex.andapps16.extra.FROM_URI", getCurrentFilePath());
                            serviceIntent.putExtra("com.SoldeDex.andapps16.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.SoldeDex.andapps16.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(serviceIntent);
                        }

                        // Analytics tracking
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast1974");
                    }
                }
                return true;
            // Id 12 only downloads, with autoplay off, directly or through a DOWNLOAD intent.
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFilePath(), false);
                } else {
                    serviceIntent = new Intent("com.SoldeDex.andapps16.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.SoldeDex.andapps16.extra.FROM_URI", getCurrentFilePath());
                    serviceIntent.putExtra("com.SoldeDex.andapps16.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                return true;
            // Id 13 cancels the download; it needs the bound cache service and does nothing
            // without it.
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFilePath());
                }
                return true;
            // Id 14 streams whatever the preferred mode is, though a cached file still plays from
            // the cache because playTrack checks the cache first.
            case 14:
                playTrack(PlayMode.STREAM);

                // Analytics tracking
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast1974");
                return true;
            // Id 15 plays with the mode read from the preferences in onStart.
            case 15:
                playTrack(playerMode);

                // Analytics tracking
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast1974");
                return true;
            case 16:
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            // Id 17 stops the service whenever it holds this playlist, even when it plays another
            // track of it.
            case 17:
                if (isPlaylistActive()) {
                    // start a background service to stop playing the media
                    serviceIntent = new Intent("com.SoldeDex.andapps16.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                return true;
            // Id 18 rewinds: the service seeks to 0 and the saved progress of the playlist's
            // current item is cleared, while the seek bar is reset only when the service is on the
            // shown track.
            case 18:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        // current track is right, set position to beginning
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            // Id 19 deletes the cached copy, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFilePath());
                } else {
                    serviceIntent = new Intent("com.SoldeDex.andapps16.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.SoldeDex.andapps16.extra.FROM_URI", getCurrentFilePath());
                    startService(serviceIntent);
                }
                return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Called when the activity is created.
     */
    @Override
    public void onCreate(Bundle bundle) {
        // Inflates the controls, wires the buttons and their context menus, then restores
        // trackIndex from saved state. The services are bound later, in onStart.
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast1974_activity_title);

        // inflate the episode controls into the placeholder
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            // NO_ID lets the inflated view keep the id given in the episode_controls layout
            // instead of taking the stub's id.
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            // Each control opens the context menu built in onCreateContextMenu on a long press,
            // while a tap plays or pauses.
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
            analyticsId = AnalyticsIds.getId(this, "com.SoldeDex.andapps16.Podcast1974");
        }

        if (bundle != null) {
            // Bundle.getInt returns 0 when the key is absent, which would select the first track.
            trackIndex = bundle.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // Only with a playlist and no restored index is the intent's TRACK_INDEX used, and the
        // playlist is replaced by the manager's current one before loading; onStart repeats this
        // lookup once it has a playlist.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast1974_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }

        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 applies the theme's text color until onToolbarSwatchReady provides a tint.
        applyToolbarColor(-1);
    }

    /**
     * Present context menu when the Image button is long-pressed
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the menu only when the cache service and a playlist exist. For an uncached remote
        // item it offers download, cancel, stream, pause and stop as the states allow; for other
        // items play, pause and stop. Rewind needs a position above 0 and delete a cached file.
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean streamingEnabled = currentItem != null && currentItem.isRemote() && !audioCacheService.isCached(getCurrentFilePath());

            if (streamingEnabled) {
                // Download entries need both the static switch and a downloadable state.
                if (downloadEnabled && isDownloadable(getCurrentFilePath())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isDownloading(getCurrentFilePath())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                String filePath = getCurrentFilePath();
                boolean enableStream = false;
                CacheItem.CacheStatus stat;

                // Stream is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused.
                if (audioCacheService != null && (stat = audioCacheService.getState(filePath)) != CacheItem.CacheStatus.STREAMING && stat != CacheItem.CacheStatus.DOWNLOADING && stat != CacheItem.CacheStatus.DOWNLOADED && stat != CacheItem.CacheStatus.PLAYING && stat != CacheItem.CacheStatus.PAUSED) {
                    enableStream = true;
                }
                if (enableStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                // With no service, isCurrentTrackPlaying is false, so play is added and the null
                // service is not dereferenced.
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Reads the field directly, so a seek bar not yet looked up offers no rewind entry.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (audioCacheService.isCached(getCurrentFilePath())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Create menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Keeps references to the items that the update methods later show and hide.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing on, the share item is asked to sit in the action bar with the share icon;
        // otherwise it is removed.
        if (shareEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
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

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Called when the ad is to be loaded with a delay.
     */
    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad into the same layout onCreate used.
        super.onDelayedAdLoad();

        // load the content ad
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Called before the activity is destroyed
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handle a new intent: pick up the current playlist and load the requested track.
     *
     * @param intent The intent to handle.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // A new launch intent for the running activity takes the manager's current playlist when
        // there is one and loads TRACK_INDEX when given; setIntent makes later getIntent calls
        // return this intent.
        if (intent != null) {
            setIntent(intent);
            Playlist currentPlaylist = Podcast1974_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) playlist = currentPlaylist;
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) loadTrack(index);
        }
    }

    /**
     * Handle menu item selection
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that act in place return true at once; preferences and share leave the switch with
        // an intent that is then started as an activity.
        Intent intent;
        int id = item.getItemId();
        Intent serviceIntent;

        switch (id) {
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFilePath());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFilePath());
                } else {
                    serviceIntent = new Intent("com.SoldeDex.andapps16.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.SoldeDex.andapps16.extra.FROM_URI", getCurrentFilePath());
                    startService(serviceIntent);
                }
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFilePath(), false);
                } else {
                    serviceIntent = new Intent("com.SoldeDex.andapps16.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.SoldeDex.andapps16.extra.FROM_URI", getCurrentFilePath());
                    serviceIntent.putExtra("com.SoldeDex.andapps16.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                return true;
            case R.id.goto_current_track:
                // Jumps to the playlist's current track, or tells the user by toast when there is
                // no current track or no playlist.
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        loadTrack(currentTrackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            // Same steps as context entry 18.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        // current track is right, set position to beginning
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            // Builds 'title (artist, album, date) uri' with absent parts left out. For example
            // title Ep 5, artist A, no album and a parsable date D give 'Ep 5 (A, D) uri'; a date
            // alone gives 'Ep 5 (D) uri'. Dates that do not parse are dropped. Without a playlist
            // the activity title is shared, and with a playlist but no item the shared text is
            // empty.
            case R.id.share:
                // share the current item
                String str = "";

                String shareText = getTitle().toString();

                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        String title = currentItem.title;
                        String artist = currentItem.artist;
                        String album = currentItem.album;
                        String dateText = currentItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = dateText != null && dateText.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            title += " (";
                            Date date;
                            if (hasArtist) {
                                title += artist;
                                if (hasAlbum) {
                                    title += ", " + album;
                                }
                                if (hasDate) {
                                    date = DateParser.parse(dateText);
                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else {
                                if (hasAlbum) {
                                    title += album;
                                    if (hasDate) {
                                        date = DateParser.parse(dateText);
                                        if (date != null) {
                                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                }
                            }
                            if (!hasArtist && !hasAlbum && hasDate) {
                                date = DateParser.parse(dateText);
                                if (date != null) {
                                    title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            title += ")";
                        }

                        title += " ";
                        title += currentItem.uri;

                        str = title;
                    }
                    shareText = str;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is wrapped in the listening_to string and offered to any app that
                // accepts plain text.
                intent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.listening_to, shareText));
                break;
            // Same steps as context entry 17.
            case R.id.stop:
                if (isPlaylistActive()) {
                    // start a background service to stop playing the media
                    serviceIntent = new Intent("com.SoldeDex.andapps16.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

        // start new activity with the current intent
        startActivity(intent);

        // and return
        return true;
    }

    /**
     * Called just before the activity loses focus
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Called just before the menu is shown.  We can update the menu options here.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Recomputes visibility each time the menu is prepared: go-to shows when the service holds
        // this playlist and its current index is valid and differs from the shown track. Download
        // items also need downloadEnabled, and cancel here accepts QUEUED as well as DOWNLOADING
        // through isDownloading.
        if (gotoCurrentTrackItem != null) {
            if (playlist != null) {
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();
                    gotoCurrentTrackItem.setVisible(isCurrentPlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
                } else {
                    gotoCurrentTrackItem.setVisible(false);
                }
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String filePath = getCurrentFilePath();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean streamingEnabled = currentItem != null && currentItem.isRemote() && !audioCacheService.isCached(filePath);

            if (downloadItem != null) {
                downloadItem.setVisible(streamingEnabled && isDownloadable(filePath));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(streamingEnabled && isDownloading(filePath));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(currentItem != null && currentItem.isRemote() && audioCacheService.isCached(getCurrentFilePath()));
            }
        } else {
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

        // call up to the superclass and return
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Restore any activity-specific instance state information here.
     *
     * @param savedInstanceState Contains the information about the current instance state that was stored previously by onSaveInstanceState().
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called just before the activity receives focus.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Save the activity instance state, which can be used by onRestoreInstanceState() or onCreate().
     *
     * @param bundle Instance state information that needs to be saved.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // call up to the superclass
        super.onSaveInstanceState(bundle);

        // store the selected track index
        bundle.putInt("Track", trackIndex);
    }

    /**
     * Called just before the activity starts (after onCreate).
     */
    @Override
    protected void onStart() {
        // call superclass
        super.onStart();

        // The manager's current playlist is used when none is held; a kept trackIndex reloads that
        // track, otherwise the launch intent's TRACK_INDEX is used and -1 loads nothing.
        if (playlist == null) {
            playlist = Podcast1974_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int index;
            if (trackIndex != -1) {
                index = trackIndex;
                loadTrack(index);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) loadTrack(index);
                }
            }
        }

        // Read again on each start so a change made in the preferences screen takes effect on
        // return.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        Intent serviceIntent;
        // The Binding flag prevents a second bind while the first is pending. The START intent
        // here is only bound with BIND_AUTO_CREATE, not sent with startService; PLAY, PAUSE and
        // STOP intents go through startService elsewhere in this class.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            serviceIntent = new Intent("com.SoldeDex.andapps16.audio.action.START", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.SoldeDex.andapps16.extra.PLAYER_TYPE", 2);
            // Bind to LocalService
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // it. When it is already bound, the two cache files are selected and merged again instead.
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            serviceIntent = new Intent("com.SoldeDex.andapps16.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.mergeAndLoad("Podcast1974_cache.dat");
        }

        // Each receiver listens on the local broadcast manager for its own actions with the
        // default category.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.SoldeDex.andapps16.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.SoldeDex.andapps16.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.SoldeDex.andapps16.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.SoldeDex.andapps16.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.SoldeDex.andapps16.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            if (audioServiceReceiver == null) {
                audioServiceReceiver = new AudioServiceReceiver();
            }
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.SoldeDex.andapps16.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.SoldeDex.andapps16.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.SoldeDex.andapps16.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.SoldeDex.andapps16.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

            if (fileDownloaderReceiver == null) {
                fileDownloaderReceiver = new FileDownloaderReceiver();
            }
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloadFilter);
            }
        }
        if (audioCacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.SoldeDex.andapps16.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.ERROR");
            cacheFilter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            if (audioCacheReceiver == null) {
                audioCacheReceiver = new AudioCacheServiceReceiver();
            }
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, cacheFilter);
            }
        }

        // Shows the current position at once when the service is already bound; on a first start
        // the connection callback does this.
        refreshPlaybackUi();
    }

    /**
     * Called just before the activity stops.
     */
    @Override
    protected void onStop() {
        // call up to the superclass
        super.onStop();

        // perform any additional stopping / cleanup as required
        AudioCacheService.saveCache(this, audioCacheService);
        // Unbinds when a bind was requested, even if it has not connected yet, and resets both
        // flags so the next onStart binds again.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Cleared view references are looked up again on next use.
        statusText = null;
        seekBar = null;
    }

    /**
     * Called when the toolbar swatch color is ready
     *
     * @param swatchColor    The background color of the toolbar.
     * @param foregroundTint The toolbar text color
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int foregroundTint) {
        // A white swatch leaves the backgrounds of the controls and header unchanged, but the
        // foreground tint is applied in every case.
        if (swatchColor != Color.WHITE) {
            // Update the controls and header background color
            toolbarColor = swatchColor;

            LinearLayout contentView = findViewById(R.id.music_controls);
            if (contentView != null) {
                contentView.setBackgroundColor(toolbarColor);
            }

            contentView = findViewById(R.id.episode_header);
            if (contentView != null) {
                contentView.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(foregroundTint);
    }

    /**
     * Set the content view for the activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Button click listener for the play button
     */
    private final class PlayClickListener implements View.OnClickListener {
        /**
         * Plays with the preferred mode and records a Play analytics event.
         */
        @Override
        public void onClick(View v) {
            playTrack(playerMode);

            // Analytics tracking
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast1974");
        }
    }

    /**
     * Button click listener for the pause button
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * The Audio Service Receiver.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts to the audio service's local broadcasts about playback state, position, track
         * changes and errors.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.SoldeDex.andapps16.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.SoldeDex.andapps16.extra.STATE");
                int playerType = intent.getIntExtra("com.SoldeDex.andapps16.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.SoldeDex.andapps16.extra.CURRENT_ITEM");

                // A state change for another player type, a missing item, or a playlist whose
                // current index is not the shown track or whose item differs puts the screen in
                // its idle look: position 0:00, play button, steady time text.
                if (playerType != 2 || playlist == null || currentItem == null || playlist.getCurrentIndex() != trackIndex || !currentItem.isSameItem(playlist.getCurrentItem())) {
                    resetSeekBar();
                    updatePlayControls(false);
                    startBlink();
                    return;
                }

                // Change button image to play button
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                // The broadcast's state name is turned back into the enum, and only Playing shows
                // the pause button.
                updatePlayControls(state == AudioService.PlaybackState.Playing);

                if (state == AudioService.PlaybackState.Playing) {
                    refreshPlaybackUi();
                    startBlink();

                    CacheItem.CacheStatus status = resolveCacheStatus(getCurrentFilePath(), CacheItem.CacheStatus.PLAYING);
                    setStatusText(status);
                } else if (state == AudioService.PlaybackState.Paused) {
                    pauseBlink();

                    CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
                    setStatusText(status);
                } else if (state == AudioService.PlaybackState.Stopped) {
                    resetSeekBar();
                    startBlink();

                    CacheItem.CacheStatus status = resolveCacheStatus(getCurrentFilePath(), CacheItem.CacheStatus.STOPPED);
                    setStatusText(status);
                } else if (state == AudioService.PlaybackState.Preparing) {
                    startBlink();

                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null && trackItem.isRemote()) {
                            // is currently streamed and not cached
                            if (audioCacheService == null || !audioCacheService.isCached(trackItem.uri)) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }

                // Only the Playing state updates the go-to item.
                if (state == AudioService.PlaybackState.Playing) {
                    updateGotoTrackItem();
                }
            } else if ("com.SoldeDex.andapps16.broadcast.POSITION_CHANGED".equals(action)) {
                // get the file that has changed, and its new progress
                String filePath = intent.getStringExtra("com.SoldeDex.andapps16.extra.FILE");

                // Position updates for other files are ignored; for the shown file both the bar
                // and the saved cache progress follow the service.
                if (isCurrentFile(filePath)) {
                    // update the progress if it is the file that is displayed
                    int progress = intent.getIntExtra("com.SoldeDex.andapps16.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(filePath, progress);
                    }
                }
            } else if ("com.SoldeDex.andapps16.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // updates to the now playing text, ignore
            } else if ("com.SoldeDex.andapps16.broadcast.TRACK_CHANGED".equals(action)) {
                // A missing TRACK_INDEX defaults to -1, and the same index never reloads the
                // track, nor does a track of another playlist.
                int newTrackIndex = intent.getIntExtra("com.SoldeDex.andapps16.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex && isPlaylistActive()) {
                    loadTrack(newTrackIndex);
                }
            } else if ("com.SoldeDex.andapps16.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the service is bound.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * The File Downloader Receiver.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Follows the file downloader's progress, cancellation and errors for the shown file only;
         * broadcasts about other files are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.SoldeDex.andapps16.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFilePath())) {
                    // Current file downloading, update it if it is the same one that is displayed now
                    long progressBytes = intent.getLongExtra("com.SoldeDex.andapps16.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.SoldeDex.andapps16.extra.TOTAL_BYTES", 0);
                    // With a known total, the text shows both sizes and the bar shows progress in
                    // progress units, hidden once progress reaches the total. With a total of 0
                    // only the bytes received so far are shown.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progress = TimeFormatter.toProgressUnits(progressBytes);
                        int total = TimeFormatter.toProgressUnits(totalBytes);

                        if (downloadProgress == null) {
                            downloadProgress = findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateDownloadMenuItems();
                }
            } else if ("com.SoldeDex.andapps16.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFilePath())) {
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            } else if ("com.SoldeDex.andapps16.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFilePath())) {
                    String errorMessage = intent.getStringExtra("com.SoldeDex.andapps16.extra.ERROR_MESSAGE");
                    // An error message from the broadcast is shown inside error_message; without
                    // one the generic ERROR label is used.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
        }
    }

    /**
     * The Audio Cache Receiver.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Updates status and menus from the cache service's broadcasts, each filtered to the shown
         * file, except LOADED, which is filtered by cache file name.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.SoldeDex.andapps16.AudioCache.broadcast.LOADED".equals(action)) {
                String filePath = intent.getStringExtra("com.SoldeDex.andapps16.extra.FILENAME");
                // Only loads of the two cache files this screen selects refresh the menu items.
                if (filePath != null && (filePath.equals("audio_cache.dat") || filePath.equals("Podcast1974_cache.dat"))) {
                    updateDownloadMenuItems();
                }
            } else if ("com.SoldeDex.andapps16.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentFilePath())) {
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.SoldeDex.andapps16.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.SoldeDex.andapps16.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished or already cached download hides the bar, updates the menu and shows
                // DOWNLOADED, then records DOWNLOADED in the cache service, together with the live
                // position when the service plays this track.
                String url = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentFilePath())) {
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                        setStatusText(CacheItem.CacheStatus.DOWNLOADED);

                        if (audioCacheService != null && playlist != null) {
                            // -1 marks that no service position of this track is available. In that
                            // case only the DOWNLOADED state is stored, and the existing progress is kept.
                            int progress = -1;

                            if (isCurrentTrackPlaying()) {
                                progress = audioService.getCurrentPosition();
                            }

                            if (progress != -1) {
                                audioCacheService.setProgressState(url, progress, CacheItem.CacheStatus.DOWNLOADED);
                            } else {
                                audioCacheService.setState(url, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.SoldeDex.andapps16.AudioCache.broadcast.DELETED".equals(action)) {
                String url = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentFilePath())) {
                        // The deleted notice is shown first; 4500 ms later the runnable replaces
                        // it with PLAYING, PAUSED or the file's cache state and refreshes the menu
                        // items.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            // restore the status text once the message has been shown for a while
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheItem.CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusText(CacheItem.CacheStatus.PAUSED);
                                        } else if (audioCacheService != null) {
                                            setStatusText(audioCacheService.getState(getCurrentFilePath()));
                                        }
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getState(getCurrentFilePath()));
                                    }
                                    updateDownloadMenuItems();
                                }
                            }, 4500);
                        }

                        Toast.makeText(Podcast1974_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.SoldeDex.andapps16.AudioCache.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentFilePath())) {
                        // A cancelled download of the shown file shows CANCELLED and refreshes the
                        // menu items.
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.SoldeDex.andapps16.AudioCache.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentFilePath())) {
                        String errorMessage = intent.getStringExtra("com.SoldeDex.andapps16.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.SoldeDex.andapps16.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filePath = intent.getStringExtra("com.SoldeDex.andapps16.extra.FILE");
                if (filePath != null && filePath.length() > 0) {
                    // update the status if it is the file that is displayed now
                    if (filePath.equals(getCurrentFilePath())) {
                        String statusName = intent.getStringExtra("com.SoldeDex.andapps16.extra.STATUS");
                        if (statusName != null) {
                            // The status name from the broadcast must match a CacheStatus
                            // constant, which valueOf maps it back to.
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
                            setStatusText(status);
                            updateDownloadMenuItems();
                        }
                    }
                }
            }
        }
    }
}
