/*
 * Shows one episode of a playlist, lets the user play, pause, stream, download, delete or share
 * it, and mirrors the state of two bound services in its views. onStart picks the playlist and
 * track index from saved state, the TRACK_INDEX intent extra or the playlist manager, binds the
 * audio playback service and the cache service, and registers three local broadcast receivers;
 * onStop saves the cache, unbinds both services and unregisters the receivers. Between onStop and
 * the next connection callback the service fields are null, so most methods check them before use.
 * Playback commands go to the audio service as intents passed to startService, while downloads and
 * deletes go to the cache service directly when it is bound and by intent otherwise. Whether the
 * shown episode is the one playing is decided by comparing the service's playlist and current
 * track index with this activity's playlist and trackIndex fields, which the callbacks share.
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
 * Displays a podcast episode, offers buttons for starting, pausing and
 * stopping playback through a {@link AudioService}, and allows the current
 * episode to be shared with another app through an ACTION_SEND intent.
 */
public class Podcast2107_Episode extends AndromoActivity {
	
	/**
	 * Starts at -1, meaning not looked up yet; onCreate replaces it with the id AnalyticsIds.getId
	 * returns for this podcast's key, and loadTrack turns it back into a name for the "Show Track"
	 * analytics event.
	 */
	int analyticsId = -1;
	/**
	 * Playlist index of the shown episode, -1 while none is loaded. loadTrack sets it only after
	 * the playlist returns an item for the index, and onCreate restores it from the "Track" value
	 * written by onSaveInstanceState. getCurrentFileUri, isPlayingCurrentTrack and the receivers
	 * all read it, so it must match the views being shown.
	 */
	private int trackIndex = -1;
	/**
	 * When true, onCreateOptionsMenu pins the share item to the action bar with a share icon; when
	 * false the share item is removed from the inflated menu.
	 */
	private boolean showShareItem = true;
	/**
	 * Gates the download entries of the context menu and the download, cancel and delete items in
	 * onPrepareOptionsMenu; while false those options menu items are hidden there.
	 */
	private static boolean downloadsEnabled = true;
	
	/**
     * Shared helper used to check whether the parent activity is reachable.
     */
    private static ThemeHelper adHelper = new ThemeHelper();
	
	/**
	 * The analytics title is the same string resource that onCreate uses for the toolbar title.
	 */
	@Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast2107_activity_title);
    }

    /**
     * Fixed type label reported to analytics for every episode screen of this podcast.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Reference to the local broadcast manager
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The playlist shown by this activity (if any).
     *
     * <p>Warning: The playlist may be unavailable or changed. Always check the
     * service's active playlist when in doubt.</p>
     *
     * @see AudioService#getPlaylist()
     */
    private Playlist playlist;

    /**
     * The play mode used when the play button is pressed
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * The {@link AudioService} that handles audio playback without being tied
     * to the activity's lifecycle.
     */
    private AudioService audioService;

    /**
     * Indicates whether the activity is currently bound to or trying to bind
     * to the audio service
     */
    private boolean serviceBound, serviceBinding;

    /**
     * The {@link com.SoldeDex.andapps16.AudioCacheService} that handles caching.
     */
    private AudioCacheService audioCacheService;

    /**
     * Indicates whether the activity is currently bound to or trying to bind
     * to the audio cache service
     */
    private boolean cacheBound, cacheBinding;

    /**
     * A handler to post messages back to the activity's thread
     */
    private final Handler handler = new Handler();

    /**
     * Menu items and views, looked up lazily with findViewById when needed.
     */
    private MenuItem gotoTrackItem, downloadItem, cancelDownloadItem, deleteItem;
    /**
     * Progress bar for downloads of the current file, looked up lazily by hideDownloadProgress and
     * the PROGRESS branch of FileDownloaderReceiver; its max and progress are in the units
     * returned by TimeFormatter.toProgressUnits, not in bytes.
     */
    private ProgressBar downloadProgress;
    /**
     * Seek bar whose max and progress hold playback positions in the service's time unit, the same
     * unit as duration * 1000 in loadTrack. onStop clears it, so code that uses it afterwards must
     * look it up again through getSeekBar, refreshPlaybackUi or resetSeekBar.
     */
    private SeekBar seekBar;
    /**
     * Lazily found by setCurrentTime; the blink timer toggles this view's visibility, so the
     * blinker does nothing until setCurrentTime has found it once.
     */
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Looked up lazily by setStatusMessage and setStatusState and cleared in onStop.
     */
    private TextView statusText;
    /**
     * Only one of the two buttons is visible at a time; updateControls shows pause while the shown
     * track is playing and play otherwise.
     */
    private ImageButton playButton, pauseButton;
    /**
     * Container of the buttons; updateControls gives it the pause listener while playing and the
     * play listener otherwise, so tapping anywhere in it toggles playback.
     */
    private View buttonsLayout;

    /**
     * Kept as single instances so onCreate and updateControls can attach the same listener objects
     * to the buttons and to buttonsLayout.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Returns null when the layout has no seek bar; callers check the result and then use the
     * seekBar field directly, which this call has filled in.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);

        return seekBar;
    }

    /**
     * Returns the cache status of a file, or the given default if the cache
     * has no status for it.
     *
     * @param fileUri The file to resolve
     *
     * @param defaultStatus The status to return if the cache status is NONE
     *
     * @return The resolved status
     */
    private CacheItem.CacheStatus resolveCacheState(String fileUri, CacheItem.CacheStatus defaultStatus) {
        // Lets a cache status take precedence over the playback default. Example: while the
        // service reports Playing, a track whose cache status is DOWNLOADED shows the DOWNLOADED
        // label, while a track with status NONE, or any track while the cache service is unbound,
        // shows PLAYING.
        final CacheItem.CacheStatus status;

        if (audioCacheService != null)
            status = audioCacheService.getState(fileUri);
        else
            status = CacheItem.CacheStatus.NONE;

        if (status != CacheItem.CacheStatus.NONE)
            return status;
        else
            return defaultStatus;
    }

    /**
     * Checks whether the provided URI is the currently loaded file in this
     * activity.
     *
     * @param fileUri The file to check
     *
     * @return true if the file is loaded, false otherwise
     */
    private boolean isCurrentFile(String fileUri) {
        // Null or empty URIs are rejected before comparing, so a broadcast without a file extra
        // never matches, even when no track is loaded and getCurrentFileUri returns an empty
        // string.
        if (fileUri != null && fileUri.length() > 0) {
            String currentFileUri = getCurrentFileUri();

            return fileUri.equals(currentFileUri);
        } else {
            return false;
        }
    }

    /**
     * Applies the supplied accent color to interactive controls in the
     * player view. Background color is not changed by this method.
     *
     * @param color The color to use, or -1 if a default theme color is to
     *              be used
     */
    private void applyThemeColors(int color) {
        // With -1 the text colour of the toolbar theme becomes the accent colour; if that theme
        // attribute resolves to no resource, accentColor keeps its previous value, which at first
        // is the field's initial value. Any other value is used as given. The controls below are
        // then tinted with accentColor, not with the parameter.
        if (color == -1) {
            int themeResId = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeResId != 0) {
                color = ThemeAttributes.getTextColor(ThemeAttributes.getThemedContext(this, themeResId));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }

        // SRC_IN keeps each icon's shape, its alpha, and replaces its pixels with the accent
        // colour, so play and pause are drawn in the same colour as the time and status texts.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView = findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.accentColor);

        textView = findViewById(R.id.status_text);
        if (textView != null)
            textView.setTextColor(this.accentColor);

        textView = findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(this.accentColor);

        textView = findViewById(R.id.track_text);
        if (textView != null)
            textView.setTextColor(this.accentColor);

        textView = findViewById(R.id.date_text);
        if (textView != null)
            textView.setTextColor(this.accentColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before anything else because onStart registers the three receivers with it and
        // onStop unregisters them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast2107_activity_title);

        // The control stub is inflated with the episode controls layout; NO_ID as inflated id
        // keeps the ids of the inflated root, and an inflation that returns null hides the stub
        // instead.
        final ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(View.NO_ID);
            final View inflatedView = viewStub.inflate();

            if (inflatedView == null)
                viewStub.setVisibility(View.GONE);
        }

        // The buttons are searched after the stub has been inflated, since findViewById only finds
        // views already in the hierarchy.
        if (playButton == null)
            playButton = findViewById(R.id.play);

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering the play button, pause button and button area for context menus makes a
            // long press on any of them open onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsLayout == null)
            buttonsLayout = findViewById(R.id.buttons);

        if (buttonsLayout != null)
            registerForContextMenu(buttonsLayout);

        // The analytics id is looked up once per instance, since the field is only -1 until this
        // assignment.
        if (analyticsId == -1)
            analyticsId = AnalyticsIds.getId(this, "com.SoldeDex.andapps16.Podcast2107");

        if (savedInstanceState != null) {
            // A restored index stays in trackIndex, so onStart loads it instead of the TRACK_INDEX
            // extra of the launching intent.
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();

            if (intent != null) {
                final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast2107_PlaylistManager.getPlaylist();
                loadTrack(trackIndex);
            }
        }

        // The ad is loaded into the content ad layout here and again from onDelayedAdLoad.
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this activity is in front, matching
        // the stream the player uses for audio.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Applies the toolbar theme colour at first; onToolbarSwatchReady later calls
        // applyThemeColors again with the swatch's foreground colour.
        applyThemeColors(-1);
    }
	
	@Override
	protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
	
	@Override
	protected void setContentView() {
        // The episode layout must contain the music_controls stub and the views looked up by id in
        // this class; each lookup tolerates a missing view.
        setContentView(R.layout.audio_episode_main);
    }
	
	@Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from an array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
	
	@Override
    protected boolean isParentReachable() {
		// Delegates to the shared static ThemeHelper and reports the parent as reachable only when
		// it finds the "material" theme for this activity.
		return adHelper.hasTheme(this, "material");
	}
	
	@Override
    protected boolean isDetailActivity() {
        return true;
    }
	
	/**
	 * setIntent makes later getIntent calls, such as the one in onStart, see the new intent. The
	 * playlist is replaced only when the manager has one, and an extra of -1 or a missing extra
	 * leaves the shown track unchanged.
	 */
	@Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            final Playlist playlist = Podcast2107_PlaylistManager.getPlaylist();
            if (playlist != null)
                this.playlist = playlist;
            final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

            if (trackIndex != -1)
                loadTrack(trackIndex);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Restore the playlist if none is set
        if (playlist == null)
            playlist = Podcast2107_PlaylistManager.getPlaylist();

        // Without a playlist from the field or the manager nothing is loaded here; the audio
        // service connection may still adopt the service's playlist later.
        if (playlist != null) {
            final int trackIndex;

            // An index already held, from saved state, onNewIntent or an earlier start, wins over
            // the launching intent, so returning to the activity keeps the track the user
            // navigated to.
            if (this.trackIndex != -1)
                trackIndex = this.trackIndex;
            else {
                Intent intent = getIntent();
                if (intent != null)
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                else
                    trackIndex = -1;
            }
            if (trackIndex != -1)
                loadTrack(trackIndex);
        }

        // The play mode is read again on every start, so a change made in PodcastPreferences,
        // opened from the options menu, applies when the user comes back.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            // The binding flag is set before bindService so a second onStart before the connection
            // callback does not bind again, and so onStop unbinds even if the connection has not
            // arrived yet.
            serviceBinding = true;

            final Intent intent = new Intent("com.SoldeDex.andapps16.audio.action.START",
                    null, getApplicationContext(), AudioService.class);
            // Player type 2 is the same value that playTrack writes into audioService.playerType
            // and that the STATE_CHANGED handler and the connection callback compare against.
            intent.putExtra("com.SoldeDex.andapps16.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            final Intent intent = new Intent("com.SoldeDex.andapps16.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so under Android service rules it
            // keeps running after onStop unbinds it; BIND_IMPORTANT asks the system to treat it as
            // important as this client.
            startService(intent);

            bindService(intent, cacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            // Reload the cache files
            audioCacheService.selectCacheFile("audio_cache.dat");
            // Reached when the cache service is still bound from an earlier start; it repeats the
            // selectCacheFile and mergeAndLoad pair that cacheServiceConnection performs on
            // connection, in the same order.
            audioCacheService.mergeAndLoad("Podcast2107_cache.dat");
        }

        // Receivers are created only when their field is null; onStop unregisters them and nulls
        // the fields, so each start registers exactly one of each.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SoldeDex.andapps16.broadcast.STATE_CHANGED");
            filter.addAction("com.SoldeDex.andapps16.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.SoldeDex.andapps16.broadcast.POSITION_CHANGED");
            filter.addAction("com.SoldeDex.andapps16.broadcast.TRACK_CHANGED");
            filter.addAction("com.SoldeDex.andapps16.broadcast.ERROR");
            // Adding CATEGORY_DEFAULT lets broadcasts that carry the default category match; a
            // broadcast with no categories matches as well.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SoldeDex.andapps16.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.SoldeDex.andapps16.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.SoldeDex.andapps16.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.SoldeDex.andapps16.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SoldeDex.andapps16.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.DELETED");
            filter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.ERROR");
            filter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.LOADED");
            filter.addAction("com.SoldeDex.andapps16.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null)
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // On a fresh bind audioService is still null here, so this call returns at once and the
        // real refresh happens when audioServiceConnection calls the method again.
        refreshPlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The cache is saved before unbinding because audioCacheService is set to null a few lines
        // below.
        AudioCacheService.saveCache(this, audioCacheService);

        // Unbinding also covers a connection that is still pending. Both flags and the service
        // reference are reset so the next onStart binds again and no code keeps using the old
        // service.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);

            // Reset all flag and service variables
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }

        if (cacheBound || cacheBinding) {
            unbindService(cacheServiceConnection);

            // Reset all flag and service variables
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        // Unregistered and nulled so onStart creates and registers new receivers on the next
        // start.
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

        // Only the status text and seek bar are forgotten; the other cached views are kept across
        // stop and start.
        statusText = null;
        seekBar = null;
    }

    /**
     * Refreshes the seek bar, the playback times and the play/pause
     * controls from the audio service's state.
     */
    private void refreshPlaybackUi() {
        // The seek bar is always looked up again
        seekBar = findViewById(R.id.seekbar);

        // Nothing to do until the audio service is bound; the service
        // connection callback calls this method again.
        if (seekBar != null && audioService != null) {
            // The service may be playing another playlist or another track of this one; only when
            // both match does the seek bar follow live playback.
            final boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            final boolean sameTrack = audioService.currentTrackIndex == trackIndex;

            if (audioService.isPrepared() && samePlaylist && sameTrack) {
                // The seek bar takes the service's duration as max, so progress and max share the
                // service's time unit.
                seekBar.setMax(audioService.getDuration());

                final int seekPosition = audioService.getCurrentPosition();

                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatTime(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                final int durationMs = audioService.getDuration();
                final String totalTimeDescription;

                if (durationMs > 0)
                    totalTimeDescription = TimeFormatter.formatTime(durationMs);
                else
                    totalTimeDescription = "0:00";

                setTotalTime(totalTimeDescription);

                // Starts the polling loop; seekBarUpdater posts itself again each second while the
                // service is playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(seekBarUpdater, 1000);
            } else {
                // When the shown track is not the live one, the seek bar shows the position the
                // cache service stored for its URI. Example: a stored 90000 sets progress 90000
                // and the formatted time; a stored 0 or less resets to 0:00.
                AudioItem currentItem = null;

                if (playlist != null)
                    currentItem = playlist.getItem(trackIndex);

                if (audioCacheService != null && currentItem != null) {
                    final int currentCacheSeekPosition = audioCacheService.getProgress(currentItem.uri);

                    if (currentCacheSeekPosition > 0) {
                        seekBar.setProgress(currentCacheSeekPosition);
                        setCurrentTime(TimeFormatter.formatTime(currentCacheSeekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Without the cache service or a current item only the progress is cleared;
                    // the time text keeps its last value.
                    seekBar.setProgress(0);
                }
            }

            // The listener is replaced on every refresh, and only user drags, where fromUser is
            // true, are handled. The service seeks only when it holds this playlist and track;
            // otherwise the position is just stored in the cache, where getSeekPosition and
            // restoreProgress pick it up later.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        // Only handle this event if service is bound
                        if (audioService != null) {
                            final boolean samePlaylist = playlist != null &&
                            		playlist.isSamePlaylist(audioService.getPlaylist());
                            final boolean sameTrack = audioService.currentTrackIndex == trackIndex;

                            if (samePlaylist && sameTrack)
                                audioService.seekTo(progress);

                            setCurrentTime(TimeFormatter.formatTime(progress));

                            // update cached position, too
                            if (audioCacheService != null)
                                audioCacheService.setProgress(getCurrentFileUri(), progress);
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

            // Pause is shown only when the service is playing and it is this playlist and this
            // exact track.
            updateControls(audioService.isPlaying() && samePlaylist && sameTrack);
        }
    }
    
    /**
     * true hides play, shows pause and makes a tap on the button area pause; false does the
     * reverse. Views missing from the layout are skipped.
     */
    private void updateControls(boolean playing) {
        if (playButton == null)
            playButton = findViewById(R.id.play);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (buttonsLayout == null)
            buttonsLayout = findViewById(R.id.buttons);

        if (buttonsLayout != null)
            buttonsLayout.setOnClickListener(playing ? pauseClickListener : playClickListener);

        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * True whenever the service holds the same playlist as this activity, whichever track it is on
     * and whether or not it is playing.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null
        		&& playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Adds the track check: the service's current index must equal trackIndex. Playback state is
     * not checked, so it is also true when paused or stopped on this track, and a true result
     * implies audioService is not null.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Pauses playback if playing the current track.
     */
    private void pausePlayback() {
        // The cache entry is marked PAUSED before the PAUSE intent goes out, so the stored status
        // already reflects the pause when the service's STATE_CHANGED broadcast arrives. Nothing
        // is sent when the service is on another track.
        if (isPlayingCurrentTrack()) {
            if (audioCacheService != null)
                audioCacheService.setState(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);

            final Intent intent = new Intent("com.SoldeDex.andapps16.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * QUEUED and DOWNLOADING count as queued; while the cache service is unbound the answer is
     * false.
     */
    private boolean isQueued(String fileUri) {
        if (audioCacheService == null)
            return false;

        final CacheItem.CacheStatus status = audioCacheService.getState(fileUri);

        return (status == CacheItem.CacheStatus.QUEUED ||
                status == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Any status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING allows a download, so for
     * example CANCELLED or ERROR lets the user try again; with no cache service bound the answer
     * is false.
     */
    private boolean isDownloadable(String fileUri) {
        if (audioCacheService == null)
            return false;

        final CacheItem.CacheStatus status = audioCacheService.getState(fileUri);

        return (status != CacheItem.CacheStatus.QUEUED &&
                status != CacheItem.CacheStatus.DOWNLOADING &&
                status != CacheItem.CacheStatus.DOWNLOADED &&
                status != CacheItem.CacheStatus.PLAYING);
    }

    /**
     * Menu items are null until onCreateOptionsMenu has run. Only items whose visibility actually
     * changes are touched, and the options menu is invalidated once at the end if any changed.
     */
    private void updateMenuItems() {
        boolean optionsMenuNeedsToBeInvalidated = false;

        // Without the cache service or a playlist the download, cancel and delete items are
        // hidden, since their state cannot be known.
        if (audioCacheService == null || playlist == null) {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                optionsMenuNeedsToBeInvalidated = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                optionsMenuNeedsToBeInvalidated = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                optionsMenuNeedsToBeInvalidated = true;
            }
        } else {
            final String fileUri = getCurrentFileUri();
            final AudioItem currentItem = playlist.getItem(trackIndex);
            // Download and cancel apply only to remote tracks not yet in the cache, delete to cached ones.
            final boolean downloadPossible = currentItem != null &&
            		currentItem.isRemote() && !audioCacheService.isCached(fileUri);

            // Example: a remote, uncached track with status CANCELLED shows Download; once it
            // turns DOWNLOADING, Download hides and Cancel appears.
            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();

                boolean shouldBeVisible = downloadPossible && isDownloadable(fileUri);

                if (isVisible != shouldBeVisible) {
                    isVisible = shouldBeVisible;
                    downloadItem.setVisible(isVisible);
                    optionsMenuNeedsToBeInvalidated = true;
                }
            }

            // Cancel is shown only while the cache reports DOWNLOADING for this file.
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = downloadPossible && audioCacheService != null &&
                        audioCacheService.getState(fileUri) == CacheItem.CacheStatus.DOWNLOADING;

                if (isVisible != shouldBeVisible) {
                    isVisible = shouldBeVisible;
                    cancelDownloadItem.setVisible(isVisible);
                    optionsMenuNeedsToBeInvalidated = true;
                }
            }

            // Delete applies only to remote items that already have a cached copy.
            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean shouldBeVisible = currentItem != null && currentItem.isRemote() &&
                		audioCacheService.isCached(getCurrentFileUri());

                if (isVisible != shouldBeVisible) {
                    isVisible = shouldBeVisible;
                    deleteItem.setVisible(isVisible);
                    optionsMenuNeedsToBeInvalidated = true;
                }
            }
        }

        // Invalidation makes the system build the options menu again, and onCreateOptionsMenu then
        // stores the new item objects in the fields.
        if (optionsMenuNeedsToBeInvalidated)
            supportInvalidateOptionsMenu();
    }

    /**
     * Sets the provided message as the text in the status text view if
     * present.
     *
     * @param statusMessage The text to use
     */
    private void setStatusMessage(String statusMessage) {
        // Used for free text such as buffering, download progress, errors and the deleted notice;
        // setStatusState is used for cache status labels.
        if (statusText == null)
            statusText = findViewById(R.id.status_text);

        if (statusText != null)
            statusText.setText(statusMessage);
    }

    /**
     * Shows the description of the given status in the status text view, or
     * clears it for the STOPPED and READY states.
     *
     * @param status The state to update to
     */
    private void setStatusState(CacheItem.CacheStatus status) {
        if (statusText == null)
            statusText = findViewById(R.id.status_text);

        if (statusText != null) {
            // STOPPED and READY clear the text; every other status shows its own label from
            // getLabel.
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(Podcast2107_Episode.this));
            }
        }
    }

    /**
     * Retrieves the file URI of the currently active track, if any.
     *
     * @return An empty string if no current track, otherwise the file URI of
     * the track
     */
    private String getCurrentFileUri() {
    	// Returns an empty string when there is no playlist or no item at trackIndex, for example
    	// before any track is loaded; callers pass this value to the cache service as the file
    	// key.
    	if (playlist != null) {
    		final AudioItem audioItem = playlist.getItem(trackIndex);
    		
    		if (audioItem != null)
    			return audioItem.uri;
    	}
    	return "";
    }

    /**
     * Obtains the saved playback position of the given file from the audio
     * cache service and shows it on the seek bar if it is set.
     *
     * @param fileName The file to check
     */
    private void restoreProgress(String fileName) {
        // Only a positive stored position is applied; a stored 0, or no cache service, leaves the
        // seek bar as it is.
        if (audioCacheService != null) {
            final int currentCacheSeekPosition = audioCacheService.getProgress(fileName);

            if (currentCacheSeekPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(currentCacheSeekPosition);
                setCurrentTime(TimeFormatter.formatTime(currentCacheSeekPosition));
            }
        }
    }

    /**
     * Shows the track with the given index of the playlist.
     */
    private void loadTrack(int updateTrackIndex) {
        // An index the playlist has no item for leaves everything unchanged, trackIndex included.
        if (playlist != null) {
            final AudioItem currentItem = playlist.getItem(updateTrackIndex);
            
            if (currentItem != null) {
                // trackIndex is updated first because getCurrentFileUri, isPlayingCurrentTrack and
                // the status helpers called later in this method read it.
                trackIndex = updateTrackIndex;
                String trackTitle = currentItem.title;
                final String trackText = currentItem.description;
                String trackDateText = "";

                // A parsable publication date becomes an abbreviated relative span with minute
                // resolution, measured from now; text that cannot be parsed is shown as it is, and
                // an empty date hides the date view.
                if (currentItem.date != null && currentItem.date.length() > 0) {
                    // Attempt to parse the track pubDate
                    Date trackDate = DateParser.parse(currentItem.date);
                    Date now = new Date();

                    if (trackDate != null)
                        trackDateText = DateUtils.getRelativeTimeSpanString(trackDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    else
                        trackDateText = currentItem.date;
                }

                TextView textView = findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText(trackTitle);

                textView = findViewById(R.id.track_text);

                // The position is shown 1-based: index 0 of a 12-item playlist passes 1 and 12 to
                // the x_of_y string.
                if (trackIndex != -1 && playlist != null) {
                    final String trackStr = getString(R.string.x_of_y, trackIndex + 1,
                            playlist.size());

                    if (textView != null) {
                        textView.setText(trackStr);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                textView = findViewById(R.id.date_text);

                if (trackDateText != null && trackDateText.length() > 0) {
                    if (textView != null) {
                        textView.setText(trackDateText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                textView = findViewById(R.id.description_text);
                if (textView != null)
                    textView.setText(trackText != null ? trackText : getString(R.string.no_description));

                TextView artistHeading = findViewById(R.id.artist_heading);
                View artistDivider = findViewById(R.id.artist_line);
                TextView artistText = findViewById(R.id.artist_text);
                final String artistName = "";

                if (artistName.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistDivider != null) artistDivider.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(artistName);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistDivider != null) artistDivider.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                // The status text is taken from the cache first; the download bar is then hidden
                // unless this track is downloading, so a bar left from another track's download
                // disappears.
                updateCacheStatus(currentItem.uri);

                final String trackUri = currentItem.uri;
                final CacheItem.CacheStatus trackStatus =
                        audioCacheService != null ?
                        audioCacheService.getState(trackUri) :
                        CacheItem.CacheStatus.NONE;

                if (trackStatus != CacheItem.CacheStatus.DOWNLOADING)
                    hideDownloadProgress();

                // A stored position is shown before the duration is applied to the seek bar.
                restoreProgress(currentItem.uri);

                // Update the track duration, if any
                if (currentItem.duration > 0) {
                    // The item's duration is in seconds: 125 is shown through formatSeconds as the
                    // total time and sets the seek bar max to 125000.
                    setTotalTime(TimeFormatter.formatSeconds(currentItem.duration));
                    
                    if (getSeekBar() != null)
                        seekBar.setMax(currentItem.duration * 1000);
                }

                // The menu items depend on trackIndex and the new file's cache state, so they are
                // recomputed for each loaded track.
                updateGotoTrackItem();
                updateMenuItems();

                // Mirrors the STATE_CHANGED handling, so a newly loaded track shows the service's
                // current state without waiting for a broadcast; another track keeps the stopped look.
                if (isPlayingCurrentTrack()) {
                    updateControls(audioService.isPlaying());

                    final AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        refreshPlaybackUi();
                        stopBlinker();
                        setStatusState(resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        startBlinker();
                        setStatusState(CacheItem.CacheStatus.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlinker();
                        setStatusState(resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        stopBlinker();

                        // Show "buffering" unless the item is in the local cache
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isRemote() && (audioCacheService == null
                                    || !audioCacheService.isCached(audioItem.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                } else if (audioService != null) {
                    // The service is bound but on another playlist or track, so play is shown and
                    // the time stops blinking.
                    updateControls(false);
                    stopBlinker();
                }

                getActivityTitleForAnalytics();
                // The event category carries the podcast name from AnalyticsIds, and the label is
                // the loaded track's title.
                Analytics.trackEvent("Podcast (" + AnalyticsIds.getName(this,
                		analyticsId) + ")", "Show Track", trackTitle);
            }
        }
    }

    /**
     * Retrieves the seek position set by the user
     *
     * @return The seek position, or 0 if undefined
     */
    private int getSeekPosition() {
        // Returns the seek bar progress, which playTrack sends to the service as SEEK_TO and
        // stores in the cache.
        if (getSeekBar() != null)
            return seekBar.getProgress();
        else
            return 0;
    }

    /**
     * Updates the status to match its current cache status
     *
     * @param fileUri The URI of the item to check
     */
    private void updateCacheStatus(String fileUri) {
        // Does nothing while the cache service is unbound; cacheServiceConnection calls this again
        // after binding.
        if (audioCacheService != null) {
            final CacheItem.CacheStatus status = audioCacheService.getState(fileUri);

            setStatusState(status);
        }
    }

    /**
     * Hides the download progress bar, if visible.
     */
    private void hideDownloadProgress() {
        // Cached after the first lookup, like the other view fields.
        if (downloadProgress == null)
            downloadProgress = findViewById(R.id.download_progress);

        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Sets the total track time as text. Progress indicators are not updated
     * by this method.
     *
     * @param trackTimeText The track time, formatted as an mm:ss string
     */
    private void setTotalTime(String trackTimeText) {
        if (totalTimeText == null)
            totalTimeText = findViewById(R.id.time_total);

        if (totalTimeText != null)
            totalTimeText.setText(trackTimeText);
    }

    /**
     * Updates the "Go to current track" menu item's visibility
     */
    private void updateGotoTrackItem() {
        // The item is visible when the service holds this playlist and the playlist's own current
        // index is a different track. Example: current index 3 with track 5 shown makes it
        // visible; with track 3 shown it is hidden. The menu is invalidated only when visibility
        // changes.
        if (gotoTrackItem != null) {
            boolean isVisible = gotoTrackItem.isVisible();
            boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlaylistActive() &&
            		!(playlist.getCurrentIndex() == trackIndex);

            if (isVisible != shouldBeVisible) {
                isVisible = shouldBeVisible;
                gotoTrackItem.setVisible(isVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Sets the current track time as a text.
     *
     * @param currentTrackTimeText The current track time, formatted as an
     *                             mm:ss string
     */
    private void setCurrentTime(String currentTrackTimeText) {
        // Cached after the first lookup; the blink timer relies on this field, so the time must be
        // set once before blinking has any effect.
        if (currentTimeText == null)
            currentTimeText = findViewById(R.id.time_current);

        if (currentTimeText != null)
            currentTimeText.setText(currentTrackTimeText);
    }

    /**
     * Blinker timer that toggles the visibility of the current time text
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
                // Each tick applies the current blink state and then flips it, so successive ticks
                // alternate the time between visible and invisible.
                @Override
                public void run() {
                    if (currentTimeText != null) {
                        currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Holds the visibility state of the playtime text. Depending on the
     * current state, it alternates between visible or invisible.
     */
    private boolean blinkVisible;

    /**
     * Starts the blinker timer
     */
    private void startBlinker() {
        // Started for the Paused state, so a paused time text flashes.
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Stops the blinker timer and shows the current time text
     */
    private void stopBlinker() {
        // Forcing the text visible after stopping keeps the time from staying hidden when the last
        // tick left it invisible.
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Broadcast receiver that processes messages of the
     * {@link AudioService}, updates playback controls and reflects playback
     * progress.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Runs on the main thread of the registering context, since LocalBroadcastManager delivers
         * through the main looper, so views may be updated directly.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // STATE_CHANGED is applied only when the broadcast comes from player type 2, the
            // playlist's current index is the shown track, and the broadcast item equals the
            // playlist's current item; for any other broadcast the controls fall back to the
            // stopped look.
            if ("com.SoldeDex.andapps16.broadcast.STATE_CHANGED".equals(action)) {
                final String playbackState = intent.getStringExtra("com.SoldeDex.andapps16.extra.STATE");
                final int playerType = intent.getIntExtra("com.SoldeDex.andapps16.extra.PLAYER_TYPE", 0);
                final AudioItem currentItem = intent.getParcelableExtra("com.SoldeDex.andapps16.extra.CURRENT_ITEM");

                if (playerType == 2 && playlist != null &&
                        currentItem != null && playlist.getCurrentIndex() == trackIndex &&
                        currentItem.isSameItem(playlist.getCurrentItem())) {
                    // The STATE extra must be the name of a PlaybackState constant, since
                    // Enum.valueOf throws for a null or unknown name.
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
                    final boolean isPlaying = state == AudioService.PlaybackState.Playing;
                    updateControls(isPlaying);

                    // Playing refreshes the seek bar and starts polling, Paused makes the time
                    // blink, Stopped resets the position to 0:00, and Preparing shows buffering
                    // only for remote items without a cached copy.
                    if (state == AudioService.PlaybackState.Playing) {
                        refreshPlaybackUi();
                        stopBlinker();
                        setStatusState(resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlinker();
                        setStatusState(CacheItem.CacheStatus.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlinker();
                        setStatusState(resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlinker();

                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isRemote() && (audioCacheService == null
                                    || !audioCacheService.isCached(audioItem.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }

                    // The go-to-track item is refreshed when playback starts, since the playlist's
                    // current index may have moved.
                    if (AudioService.PlaybackState.valueOf(playbackState) == AudioService.PlaybackState.Playing) {
                        // Refresh the "Go to current track" item when playback starts
                        updateGotoTrackItem();
                    }
                } else {
                    // A state change for another item or playlist resets the seek bar, shows play
                    // and stops blinking.
                    resetSeekBar();
                    updateControls(false);
                    stopBlinker();
                }
            } else if ("com.SoldeDex.andapps16.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are applied only for the shown file. Example: a position of 61000 sets
                // progress 61000 and the formatted time, and is also stored in the cache so a
                // later visit restores it.
                final String cacheUri = intent.getStringExtra("com.SoldeDex.andapps16.extra.FILE");
                if (isCurrentFile(cacheUri)) {
                    final int position = intent.getIntExtra("com.SoldeDex.andapps16.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }

                    // Update position in cached file as well
                    if (audioCacheService != null)
                        audioCacheService.setProgress(cacheUri, position);
                }
            } else if ("com.SoldeDex.andapps16.broadcast.TRACK_CHANGED".equals(action)) {
                // A missing extra yields -1.
                final int updateTrackIndex = intent.getIntExtra("com.SoldeDex.andapps16.extra.TRACK_INDEX", -1);

                // A TRACK_CHANGED broadcast is ignored when it names the track already shown;
                // loadTrack also does nothing for an index the playlist has no item for. A track of
                // another playlist is ignored too.
                if (updateTrackIndex != trackIndex && isPlaylistActive())
                    loadTrack(updateTrackIndex);
            } else if ("com.SoldeDex.andapps16.broadcast.ERROR".equals(action)) {
                // The error label is shown only while the audio service is bound.
                if (audioService != null) {
                    setStatusState(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Runnable that periodically updates the seek bar during playback.
     * Re-queued every second while the service is playing.
     */
    private Runnable seekBarUpdater = new Runnable() {
        // Runs on the seek bar's thread through postDelayed and stops re-posting itself once the
        // service is no longer playing; while paused it still updates the position once.
        @Override
        public void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() ||
                    audioService.isPaused())) {
                // While the service plays another track the runnable keeps posting itself every
                // second but leaves the seek bar alone.
                if ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                        && audioService.currentTrackIndex == trackIndex) {
                    final int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // Re-posting happens only while playing, so pausing or stopping ends the loop;
                // refreshPlaybackUi starts a new one.
                if (audioService.isPlaying())
                    seekBar.postDelayed(seekBarUpdater, 1000);
            }
        }
    };

    /**
     * Sets the seek position to zero and the time to 0:00 on clients
     * that display it.
     */
    private void resetSeekBar() {
        // The seek bar is looked up again because onStop clears the field.
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTime("0:00");
    }

    /**
     * Broadcast receiver that takes care of current file download progress
     * updates, cancelled downloads and errors.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Each branch acts only for broadcasts whose FROM_URI equals the shown file, so downloads
         * of other episodes leave this screen unchanged.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.SoldeDex.andapps16.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String sourceUri = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0 && sourceUri.equals(getCurrentFileUri())) {
                    final long completedSize = intent.getLongExtra("com.SoldeDex.andapps16.extra.PROGRESS_BYTES", 0);
                    final long totalSize = intent.getLongExtra("com.SoldeDex.andapps16.extra.TOTAL_BYTES", 0);

                    // With a known total the status text and the bar are updated. Example: 512000
                    // of 1024000 bytes shows the bar half full; when completed units reach the
                    // total the bar is hidden.
                    if (totalSize > 0) {
                        final String progressDescription = TimeFormatter.formatProgress(context, completedSize, totalSize,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(progressDescription);
                        final int completedKb = TimeFormatter.toProgressUnits(completedSize);
                        final int totalKb = TimeFormatter.toProgressUnits(totalSize);

                         if (downloadProgress == null)
                             downloadProgress = findViewById(R.id.download_progress);

                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalKb);
                            downloadProgress.setProgress(completedKb);
                            downloadProgress.setVisibility(completedKb < totalKb ? View.VISIBLE :
                                    View.GONE);
                        }
                    } else {
                        // No known total size - cannot update progress bar, but
                        // continue to display bytes completed in the status text
                        final String progressDescription = TimeFormatter.formatBytes(context, completedSize,
                                context.getString(R.string.downloading_x_bytesize));
                        // Without a total size only the downloaded byte count is shown, and the
                        // bar keeps its last state.
                        setStatusMessage(progressDescription);
                    }

                    // The menu is refreshed on each progress update because the cache status, and
                    // with it the Download and Cancel items, may change while downloading.
                    updateMenuItems();
                }
            } else if ("com.SoldeDex.andapps16.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String sourceUri = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0 && sourceUri.equals(getCurrentFileUri())) {
                    // A cancelled download shows the CANCELLED label, hides the bar and restores
                    // the menu items.
                    setStatusState(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.SoldeDex.andapps16.FileDownloader.broadcast.ERROR".equals(action)) {
                final String sourceUri = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0 && sourceUri.equals(getCurrentFileUri())) {
                    final String errorMessage = intent.getStringExtra("com.SoldeDex.andapps16.extra.ERROR_MESSAGE");

                    // A non-empty error message is inserted into the error_message string;
                    // otherwise the generic ERROR label is shown.
                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    else
                        setStatusState(CacheItem.CacheStatus.ERROR);

                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Broadcast receiver that takes care of audio cache events such as
     * finished, deleted, cancelled or failed downloads.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Like the downloader receiver, each branch except LOADED and STATUS_CHANGE checks
         * FROM_URI against the shown file.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.SoldeDex.andapps16.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.SoldeDex.andapps16.extra.FILENAME");

                // LOADED matters only for the two cache files this activity selects and merges;
                // after they load, cached states can differ, so the menu items are recomputed.
                if (fileName != null && (fileName.equals(
                        "audio_cache.dat") ||
                        fileName.equals("Podcast2107_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.SoldeDex.andapps16.AudioCache.broadcast.DOWNLOADING".
                    equals(action)) {
                final String sourceUri = intent.getStringExtra(
                        "com.SoldeDex.andapps16.extra.FROM_URI");

                if (sourceUri != null && sourceUri.length() > 0 &&
                        sourceUri.equals(getCurrentFileUri())) {
                    updateMenuItems();
                }
            } else if ("com.SoldeDex.andapps16.AudioCache.broadcast.DOWNLOADED".
                    equals(action) ||
                    "com.SoldeDex.andapps16.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download and a file already in the cache are handled the same way:
                // bar hidden, menu refreshed and DOWNLOADED shown.
                final String sourceUri = intent.getStringExtra(
                        "com.SoldeDex.andapps16.extra.FROM_URI");

                if (sourceUri != null && sourceUri.length() > 0 &&
                        sourceUri.equals(getCurrentFileUri())) {
                    hideDownloadProgress();
                    updateMenuItems();

                    setStatusState(CacheItem.CacheStatus.DOWNLOADED);

                    if (sourceUri != null && audioCacheService != null
                            && playlist != null) {
                        // -1 marks "no audio service on this track"; in that case only the
                        // DOWNLOADED status is stored and the saved position is left unchanged.
                        final int currentCacheSeekPosition =
                                isPlayingCurrentTrack() ?
                                audioService.getCurrentPosition() : -1;

                        if (currentCacheSeekPosition != -1) {
                            // When the service is on this track, its current position is stored
                            // together with the DOWNLOADED status in one call.
                            audioCacheService.setProgressState(sourceUri,
                                    currentCacheSeekPosition,
                                    CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setState(sourceUri,
                                    CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.SoldeDex.andapps16.AudioCache.broadcast.DELETED".equals(
                    action)) {
                final String sourceUri = intent.getStringExtra(
                        "com.SoldeDex.andapps16.extra.FROM_URI");

                if (sourceUri != null && sourceUri.length() > 0 &&
                        sourceUri.equals(getCurrentFileUri())) {

                    // A temporary deleted notice and a toast are shown, and after 4.5 seconds the
                    // status text is restored: PLAYING or PAUSED from the service if bound,
                    // otherwise the file's cache status.
                    setStatusMessage(context.getString(
                            R.string.status_deleted));

                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The delayed runnable may run after onStop, when both services
                                // are null, so each service is checked again before use.
                                if (audioService != null) {
                                    if (audioService.isPlaying())
                                        setStatusState(CacheItem.CacheStatus.PLAYING);
                                    else if (audioService.isPaused())
                                        setStatusState(CacheItem.CacheStatus.PAUSED);
                                    else if (audioCacheService != null) // Retrieve the item's current cache status.
                                        setStatusState(audioCacheService.getState(getCurrentFileUri()));
                                } else if (audioCacheService != null) {
                                    setStatusState(audioCacheService.getState(getCurrentFileUri()));
                                }

                                updateMenuItems();
                            }
                        }, 4500); // restore the status text after 4.5 seconds
                    }

                    Toast.makeText(Podcast2107_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.SoldeDex.andapps16.AudioCache.broadcast.CANCELLED".
                    equals(action)) {
                final String sourceUri = intent.getStringExtra(
                        "com.SoldeDex.andapps16.extra.FROM_URI");

                if (sourceUri != null && sourceUri.length() > 0 &&
                        sourceUri.equals(getCurrentFileUri())) {
                    // Same handling as the downloader's CANCELLED broadcast, without touching the
                    // progress bar.
                    setStatusState(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.SoldeDex.andapps16.AudioCache.broadcast.ERROR".
                    equals(action)) {
                final String sourceUri = intent.getStringExtra(
                        "com.SoldeDex.andapps16.extra.FROM_URI");

                if (sourceUri != null && sourceUri.length() > 0 &&
                        sourceUri.equals(getCurrentFileUri())) {
                    final String errorMessage = intent.getStringExtra(
                            "com.SoldeDex.andapps16.extra.ERROR_MESSAGE");

                    // Uses the same message formatting as the downloader's ERROR branch.
                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage(context.getString(
                                R.string.error_message, errorMessage));
                    else
                        setStatusState(CacheItem.CacheStatus.ERROR);

                    updateMenuItems();
                }
            } else if ("com.SoldeDex.andapps16.AudioCache.broadcast.STATUS_CHANGE".
                    equals(action)) {
                // STATUS_CHANGE names the file in the FILE extra, not FROM_URI, and its STATUS
                // extra must be a CacheStatus name for valueOf to succeed.
                final String fileName = intent.getStringExtra(
                        "com.SoldeDex.andapps16.extra.FILE");

                if (fileName != null && fileName.length() > 0 &&
                        fileName.equals(getCurrentFileUri())) {
                    final String cacheStatus = intent.getStringExtra(
                            "com.SoldeDex.andapps16.extra.STATUS");
                    if (cacheStatus != null) {
                        final CacheItem.CacheStatus status =
                                CacheItem.CacheStatus.valueOf(cacheStatus);

                        setStatusState(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Click listener for the play button. Plays or streams the file when
     * clicked, depending on play mode and current audio state.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The play mode comes from the preferences read in onStart.
            playTrack(playMode);

            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode",
            		"Play", "Podcast2107");
        }
    }

    /**
     * Click listener for the pause button. Pauses playback of the current
     * track if playing; no effect otherwise.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Starts playback of the currently active file in the player service
     *
     * @param style The play mode to use
     */
    private void playTrack(PlayMode style) {
        // Nothing happens unless the playlist reports trackIndex as a valid index.
        final boolean trackPresent = playlist != null && playlist.isValidIndex(trackIndex);

        if (trackPresent) {
            // Hand the playlist to the service
            if (audioService != null) {
                // When bound, the service is handed this playlist, player type 2 and cache use
                // before the PLAY intent is sent, so TRACK_INDEX refers to this playlist; when
                // unbound only the intent extras are sent.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);
            }

            final AudioItem currentItem = playlist.getItem(trackIndex);

            if (currentItem != null) {
                // Local files and live streams bypass the cache: they are played at once from the
                // seek bar position, which is also stored in the cache.
                if (currentItem.isLocalFile() || currentItem.isLiveStream()) {
                    final Intent intent = new Intent("com.SoldeDex.andapps16.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.SoldeDex.andapps16.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.SoldeDex.andapps16.extra.PLAYER_TYPE", 2);

                    final int currentCacheSeekPosition = getSeekPosition();

                    intent.putExtra("com.SoldeDex.andapps16.extra.SEEK_TO", currentCacheSeekPosition);

                    if (audioCacheService != null)
                        audioCacheService.setProgress(currentItem.uri, currentCacheSeekPosition);

                    setStatusState(CacheItem.CacheStatus.PLAYING);
                    startAndBind(intent);
                } else if (!currentItem.isUnsupported() && currentItem.isRemote()) {
                    // Remote items need the cache service to decide between cached playback,
                    // streaming and download, so without it only a toast is shown.
                    if (audioCacheService == null) {
                        Toast.makeText(Podcast2107_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (audioCacheService.isCached(currentItem.uri)) {
                        // File was downloaded => play the cached file
                        final Intent intent = new Intent("com.SoldeDex.andapps16.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        intent.putExtra("com.SoldeDex.andapps16.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.SoldeDex.andapps16.extra.PLAYER_TYPE", 2);

                        final int currentCacheSeekPosition = getSeekPosition();

                        intent.putExtra("com.SoldeDex.andapps16.extra.SEEK_TO", currentCacheSeekPosition);
                        audioCacheService.setProgress(currentItem.uri, currentCacheSeekPosition);
                        // The status shows STREAMING only when the service is already streaming
                        // this same file, otherwise PLAYING.
                        setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                                audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                        startAndBind(intent);
                    } else if (style == PlayMode.STREAM) {
                        // Stream the file
                        final Intent intent = new Intent("com.SoldeDex.andapps16.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        intent.putExtra("com.SoldeDex.andapps16.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.SoldeDex.andapps16.extra.PLAYER_TYPE", 2);

                        final int currentCacheSeekPosition = getSeekPosition();

                        intent.putExtra("com.SoldeDex.andapps16.extra.SEEK_TO", currentCacheSeekPosition);
                        audioCacheService.setProgress(currentItem.uri, currentCacheSeekPosition);
                        // In stream mode the status shows PLAYING when the service is already
                        // playing this file from a local copy, otherwise STREAMING.
                        setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                                audioService.isPlayingLocalFile() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                        startAndBind(intent);
                    } else {
                        // Start a download that then plays, unless one is already queued or done
                        final String fileUri = currentItem.uri;

                        // Statuses that block a download make this branch do nothing. Example: a
                        // file already QUEUED is not queued again on a second tap.
                        if (isDownloadable(fileUri)) {
                            if (fileUri != null && fileUri.length() > 0) {
                                if (StorageChecker.isExternalStorageAvailable()) {
                                    // The current seek position is stored first, so playback
                                    // started by the pending intent after the download can resume
                                    // there.
                                    audioCacheService.setProgress(currentItem.uri, getSeekPosition());

                                    if (!audioCacheService.startDownload(fileUri, false, true, Podcast2107.createPlayPendingIntent(Podcast2107_Episode.this,
                                            playlist, trackIndex, currentItem.title, IdGenerator.nextId()))) {
                                        Toast.makeText(Podcast2107_Episode.this,
                                                R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(Podcast2107_Episode.this,
                                            R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts the service and binds to it if not yet bound
     *
     * @param intent The intent to start the service with
     */
    private void startAndBind(Intent intent) {
        // Start service regardless
        startService(intent);

        // The intent is started before binding, so under Android service rules the service keeps
        // running after this activity unbinds. When already bound, the UI is refreshed at once,
        // since no connection callback will follow.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Callback for service binding, passed to bindService()
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance comes from the binder's serviceReference; if it yields null
            // nothing else happens and the flags keep their values.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService != null) {
                serviceBound = true;
                refreshPlaybackUi();

                // Load playlist into service
                if (playlist != null) {
                    final Playlist activePlaylist = audioService.getPlaylist();

                    // When the service has no playlist or an empty one, this activity's playlist
                    // becomes active with player type 2.
                    if (activePlaylist == null || activePlaylist.size() == 0) {
                        // No active playlist - make ours active
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else {
                        // Take over the service's instance of the same playlist;
                        // otherwise replace it unless it is preparing, playing
                        // or paused
                        if (playlist.isSamePlaylist(activePlaylist)) {
                            // Adopting the service's instance makes later reads of the current
                            // index and state reflect what the service is doing.
                            playlist = activePlaylist;
                        } else {
                            // Another playlist is replaced only when it is not preparing, playing
                            // or paused, so playback started elsewhere continues.
                            if (activePlaylist.state != AudioService.PlaybackState.Preparing &&
                                    activePlaylist.state != AudioService.PlaybackState.Playing &&
                                    activePlaylist.state != AudioService.PlaybackState.Paused) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                            }
                        }
                    }

                    // The go-to-track item depends on the playlist just settled, so the options
                    // menu is rebuilt.
                    supportInvalidateOptionsMenu();

                    // If the service is paused on the shown track, the time text starts blinking
                    // as it would after a Paused broadcast.
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                            audioService.playbackState == AudioService.PlaybackState.Paused) {
                        final AudioItem paused = playlist.getCurrentItem();

                        if (paused != null &&
                                paused.isSameItem(audioService.getCurrentItem()))
                            startBlinker();
                    }
                } else {
                    // Populate view with playlist loaded in service immediately
                    final Playlist activePlaylist = audioService.getPlaylist();

                    // Without a playlist of its own, the activity adopts the service's playlist
                    // only for player type 2 and when the playlist names this activity class
                    // exactly or contains its class name fragment, then shows the playlist's
                    // current track.
                    if (activePlaylist != null && activePlaylist.size() > 0) {
                        if (audioService.getPlayerType() == 2) {
                            final String activityName = getClass().getName();

                            if (activityName.equals(activePlaylist.activityClassName) ||
                                activityName.contains(activePlaylist.classNameFragment)) {
                                playlist = activePlaylist;
                                loadTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // serviceBinding is left set, so onStop still unbinds this connection.
            audioService = null;
            serviceBound = false;
        }
    };

    /**
     * Callback for service binding, passed to bindService()
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)
                    service).serviceReference.get();
            // The bound flag is set even before the reference is checked, so onStop unbinds in
            // either case.
            cacheBound = true;

            if (audioCacheService != null) {
                // Cache files are selected and merged before the current track's status and stored
                // position are read below.
                audioCacheService.selectCacheFile("audio_cache.dat");
                audioCacheService.mergeAndLoad("Podcast2107_cache.dat");

                if (playlist != null) {
                    final AudioItem currentItem = playlist.getItem(trackIndex);

                    if (currentItem != null) {
                        updateCacheStatus(currentItem.uri);

                        // Restore the saved position only if this track is not
                        // the one the service is playing
                        final boolean isCurrentlyPlayingTrack = audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist())
                                && (audioService.currentTrackIndex == trackIndex);

                        if (!isCurrentlyPlayingTrack)
                            restoreProgress(currentItem.uri);
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes the methods that check audioCacheService skip the cache
            // until the next connection.
            audioCacheService = null;
            cacheBound = false;
        }
    };

    /**
     * Receivers that handle broadcasts from the audio service, the file
     * downloader and the audio cache service
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * The background color from the toolbar swatch
     */
    private int swatchColor;

    /**
     * The foreground color applied to the player controls
     */
    private int accentColor = -536870913;

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no swatch colour: the control and header backgrounds keep their colour, while
        // the foreground colour is still passed on, where -1 selects the theme colour.
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            final LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(swatchColor);

            final LinearLayout episodeLayout = findViewById(R.id.episode_header);
            if (episodeLayout != null)
                episodeLayout.setBackgroundColor(swatchColor);
        }

        applyThemeColors(foregroundColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Ads are loaded again into the same content layout used in onCreate.
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Items are added through addMenuItemIfMissing, so an id already in the menu is not added
        // twice. With no cache service or no playlist the menu holds only the header.
        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            final AudioItem currentItem = playlist.getItem(trackIndex);
            final boolean downloadPossible = currentItem != null &&
            		currentItem.isRemote() && !audioCacheService.isCached(getCurrentFileUri());

            // For a remote, uncached track: download entries when downloads are enabled and the
            // status allows, cancel while queued or downloading, stream unless the status excludes
            // it, and pause or stop according to the service.
            if (downloadPossible) {
                if (downloadsEnabled && isDownloadable(getCurrentFileUri())) {
                    addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueued(getCurrentFileUri()))
                    addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);

                // Example: a status of CANCELLED or NONE offers Stream, while PAUSED or DOWNLOADED
                // does not.
                if (audioCacheService.getState(getCurrentFileUri()) != CacheItem.CacheStatus.STREAMING &&
                        audioCacheService.getState(getCurrentFileUri()) != CacheItem.CacheStatus.DOWNLOADING &&
                        audioCacheService.getState(getCurrentFileUri()) != CacheItem.CacheStatus.DOWNLOADED &&
                        audioCacheService.getState(getCurrentFileUri()) != CacheItem.CacheStatus.PLAYING &&
                        audioCacheService.getState(getCurrentFileUri()) != CacheItem.CacheStatus.PAUSED)
                    addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);

                // isPlayingCurrentTrack is true only with a bound service, so the isPlaying call
                // after it cannot run on a null service.
                if (isPlayingCurrentTrack() && audioService.isPlaying())
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);

                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
            } else {
                if (audioService != null) {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        // Play is offered unless the service is playing this exact track.
                        addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (isPlayingCurrentTrack() && audioService.isPlaying())
                        addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);

                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                } else {
                    // With no service isPlayingCurrentTrack is false, so the condition
                    // short-circuits and Play is added without touching the service.
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                    }
                }
            }

            // Rewind is only offered once playback has progressed
            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);

            // Delete is offered whenever the shown file is cached, whichever branch ran above.
            if (audioCacheService.isCached(getCurrentFileUri()))
                addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    private static void addMenuItemIfMissing(ContextMenu contextMenu, int itemId, int titleStringId) {
        // Adds the item only if no item with that id exists in the menu yet.
        if (contextMenu.findItem(itemId) == null)
            contextMenu.add(Menu.NONE, itemId, Menu.NONE, titleStringId);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The ids match those added in onCreateContextMenu; any other id goes to the superclass.
        switch (item.getItemId()) {
            case 15: // play
                playTrack(playMode);

                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode",
                		"Play", "Podcast2107");
                return true;
            case 14: // stream
                playTrack(PlayMode.STREAM);

                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode",
                		"Play", "Podcast2107");
                return true;
            case 16: // pause
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case 17: // stop
                // Stop is sent only when the service holds this playlist, and it stops whatever
                // track the service is on.
                if (isPlaylistActive()) {
                    final Intent intent = new Intent("com.SoldeDex.andapps16.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18: // rewind
                // The service seeks to 0 and the stored position of the playlist's current item is
                // cleared; that item can differ from the shown track, so the seek bar is reset
                // only when the shown track is the service's track.
                if (isPlaylistActive()) {
                    // If playlist is active, rewind the playback position
                    audioService.seekTo(0);

                    // Also rewind current cached track
                    if (audioCacheService != null && playlist != null) {
                        final AudioItem currentItem = playlist.getCurrentItem();

                        if (currentItem != null)
                            audioCacheService.setProgress(currentItem.uri, 0);
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 11: // download and play
                AudioItem currentItem;
                // Without a playlist or an item at trackIndex the selection is consumed and
                // nothing happens.
                if (playlist != null) {
                    currentItem = playlist.getItem(trackIndex);
                    if (currentItem == null)
                        return true;
                } else {
                    return true;
                }

                final int playbackCacheIntentId = IdGenerator.nextId();
                // The pending intent that starts playback after the download gets a fresh id from
                // IdGenerator.
                final PendingIntent playbackIntent = Podcast2107.createPlayPendingIntent(this,
                        playlist, trackIndex, currentItem.title, playbackCacheIntentId);

                if (audioCacheService != null) {
                    // When the cache service is bound the download starts directly; otherwise a
                    // DOWNLOAD intent carries the URI, autoplay and the pending intent to the
                    // service.
                    audioCacheService.startDownload(getCurrentFileUri(), false, true, playbackIntent);
                } else {
                    final Intent intent = new Intent("com.SoldeDex.andapps16.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.SoldeDex.andapps16.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.SoldeDex.andapps16.extra.AUTOPLAY", true);

                    intent.putExtra("com.SoldeDex.andapps16.extra.AUTOPLAY_INTENT",
                            playbackIntent);

                    startService(intent);
                }

                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode",
                		"Play", "Podcast2107");
                return true;
            case 12: // download
                if (audioCacheService != null) {
                    // Plain download without autoplay, sent directly or as a DOWNLOAD intent with
                    // AUTOPLAY false.
                    audioCacheService.downloadFile(getCurrentFileUri(), false);
                } else {
                    final Intent intent = new Intent("com.SoldeDex.andapps16.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.SoldeDex.andapps16.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.SoldeDex.andapps16.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13: // cancel download
                // Cancelling needs the bound cache service; without it the selection does nothing.
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFileUri());

                return true;
            case 19: // delete
                // Delete goes directly to the cache service or, when unbound, as a DELETE intent
                // for the shown file.
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUri());
                } else {
                    final Intent intent = new Intent("com.SoldeDex.andapps16.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.SoldeDex.andapps16.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The item references are stored so updateMenuItems and onPrepareOptionsMenu can change
        // their visibility; each rebuild after invalidation replaces them.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // The share item is pinned to the action bar with a share icon, or removed when sharing is
        // turned off.
        if (showShareItem) {
            MenuItem shareActionProviderItem = menu.findItem(R.id.share);

            if (shareActionProviderItem != null) {
                shareActionProviderItem.setShowAsAction(MenuItem.
                        SHOW_AS_ACTION_ALWAYS);

                if (shareActionProviderItem != null) {
                    shareActionProviderItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareActionProviderItem.setIcon(R.drawable.
		                    		ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        String trackDescription;
        boolean showAlbum, showArtist, isDateSet;

        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.goto_current_track:
                // Loads the playlist's current track; -1 shows a no-current-track toast and a
                // missing playlist an error toast.
                if (playlist != null) {
                    final int playingTrackIndex = playlist.getCurrentIndex();

                    if (playingTrackIndex != -1)
                        loadTrack(playingTrackIndex);
                    else
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.rewind:
                // Same rewind as the context menu: the service seeks to 0, the playlist's current
                // item loses its stored position, and the seek bar resets only for the service's
                // track.
                if (isPlaylistActive()) {
                    // If playlist is active, rewind the playback position
                    audioService.seekTo(0);

                    // Also rewind current cached track
                    if (audioCacheService != null && playlist != null) {
                        final AudioItem currentItem = playlist.getCurrentItem();

                        if (currentItem != null)
                            audioCacheService.setProgress(currentItem.uri, 0);
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.stop:
                // The STOP intent is sent only when the service holds this playlist.
                if (isPlaylistActive()) {
                    final Intent stopIntent = new Intent("com.SoldeDex.andapps16.audio.action.STOP",
                            null, getApplicationContext(),
                            AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case R.id.download:
                // Same download path as context menu item 12, without autoplay.
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFileUri(), false);
                } else {
                    final Intent downloadIntent = new Intent(
                            "com.SoldeDex.andapps16.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                            AudioCacheService.class);
                    downloadIntent.putExtra(
                            "com.SoldeDex.andapps16.extra.FROM_URI", getCurrentFileUri());
                    downloadIntent.putExtra(
                            "com.SoldeDex.andapps16.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case R.id.cancel_download:
                // Cancelling needs the bound cache service.
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFileUri());

                return true;
            case R.id.delete:
                // Same delete path as context menu item 19.
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUri());
                } else {
                    final Intent deleteIntent = new Intent(
                            "com.SoldeDex.andapps16.AudioCache.action.DELETE", null, getApplicationContext(),
                            AudioCacheService.class);
                    deleteIntent.putExtra(
                            "com.SoldeDex.andapps16.extra.FROM_URI", getCurrentFileUri());
                    startService(deleteIntent);
                }
                return true;
            case R.id.share:
                // Build "title (album, artist, date) url" from the current track
                String shareText = "";
                // Falls back to the activity title when there is no playlist.
                trackDescription = getTitle().toString();

                if (playlist != null) {
                    final AudioItem displayItem = playlist.getItem(trackIndex);

                    if (displayItem != null) {
                        String title = displayItem.title;

                        final String albumName = displayItem.album;
                        final String artistName = displayItem.artist;
                        final String releaseDate = displayItem.date;

                        showAlbum = albumName != null && albumName.length() > 0;
                        showArtist = artistName != null && artistName.length() > 0;
                        isDateSet = releaseDate != null && releaseDate.length() > 0;

                        // Details are added in parentheses only when album, artist or date is
                        // present. Example: title "Ep 5" with album "Show", no artist and a
                        // parsable date gives "Ep 5 (Show, <date>)" followed by a space and the
                        // URI; with none of the three it is "Ep 5" and the URI.
                        if (showAlbum || showArtist || isDateSet) {
                            String details = title + " (";

                            if (showAlbum) {
                                details += albumName;
                                if (showArtist)
                                    details += ", " + artistName;
                                if (isDateSet) {
                                    // A date that cannot be parsed is left out, while album and
                                    // artist remain.
                                    final Date parsedDate = DateParser.parse(releaseDate);
                                    if (parsedDate != null)
                                        details += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            } else if (showArtist) {
                                details += artistName;
                                if (isDateSet) {
                                    final Date parsedDate = DateParser.parse(releaseDate);
                                    if (parsedDate != null)
                                        details += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            } else if (isDateSet) {
                                final Date parsedDate = DateParser.parse(releaseDate);
                                if (parsedDate != null)
                                    details += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }

                            title = details + ")";
                        }

                        shareText = title + " " + displayItem.uri;
                    }

                    // With a playlist but no item at trackIndex the shared description is empty.
                    trackDescription = shareText;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The description is wrapped in the listening_to string and sent as plain text
                // with ACTION_SEND.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, trackDescription));
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Visibility is recomputed each time the menu is prepared. The go-to item appears when the
        // service holds this playlist and its current index is set and differs from the shown
        // track.
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                final int playingTrackIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(samePlaylist && playingTrackIndex != -1 && playingTrackIndex != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // With downloads disabled, no cache service or no playlist, all three download items are
        // hidden.
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            final String fileUri = getCurrentFileUri();
            final AudioItem currentItem = playlist.getItem(trackIndex);
            final boolean downloadPossible =
                    currentItem != null &&
                    currentItem.isRemote() &&
                    !audioCacheService.isCached(fileUri);

            if (downloadItem != null) {
                downloadItem.setVisible(downloadPossible && isDownloadable(fileUri));
            }

            if (cancelDownloadItem != null) {
                // Unlike updateMenuItems, Cancel is shown here for QUEUED as well as DOWNLOADING.
                cancelDownloadItem.setVisible(downloadPossible && isQueued(fileUri));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(currentItem != null && currentItem.isRemote() && audioCacheService.isCached(getCurrentFileUri()));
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

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The track index is stored under "Track", the key onCreate reads back.
        super.onSaveInstanceState(savedInstanceState);

        // Save the current track index
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    public void onBackPressed() {
        // Close activity
        finish();

        super.onBackPressed();
    }
}
