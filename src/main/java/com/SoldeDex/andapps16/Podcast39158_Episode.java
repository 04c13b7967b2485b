/*
 * Shows one podcast episode from the playlist held by Podcast39158_PlaylistManager and lets the
 * user play, pause, seek, download, cancel or delete it. onStart binds AudioService and
 * AudioCacheService and registers three local broadcast receivers; onStop saves the cache and
 * undoes both steps. showTrack sets trackIndex and fills the metadata views. Receivers drop any
 * event whose URI or track index is not the shown one. Playback is requested with AudioService
 * intents; downloads go through the bound cache or, when it is absent, through AudioCacheService
 * intents.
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

import com.SoldeDex.andapps16.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Detail view for a single podcast episode. Lets the user inspect track metadata, control playback, and manage cached downloads. Used by 'Podcast39158'.
 */
public class Podcast39158_Episode extends AndromoActivity
{
    /**
     * When true, onCreateOptionsMenu keeps the share item and pins it to the action bar with its
     * own icon; when false the share item is removed from the menu.
     */
    private boolean showShareItem = true;
    /**
     * Mode used by the play button and by context item 15; onStart replaces this default with the
     * stored preference. In startPlayback, STREAM streams an uncached remote episode, and any
     * other mode downloads it first.
     */
    private PlayMode playMode = PlayMode.STREAM;
    
    /** Displays the buffering status and/or displays download progress. */
    private TextView statusView;
    
    /**
     * Container of the play and pause buttons. updatePlayPauseButtons swaps its click listener so
     * a tap on it plays or pauses, and onCreate registers it for the context menu.
     */
    private View buttonsView;
    /**
     * Only one of these two buttons is visible at a time: updatePlayPauseButtons hides play and
     * shows pause when passed true, and the reverse when passed false.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Progress and max are in milliseconds: max comes from AudioService.getDuration() or from
     * item.duration * 1000. onStop sets this field to null, so code reaches it through
     * getSeekBar(), a fresh findViewById or a null check.
     */
    private SeekBar seekBar;
    /**
     * Besides showing the position, this label is the view the blink timer hides and shows.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Max and progress are in TimeFormatter.toProgressUnits units, not raw bytes. The bar is
     * hidden once progress reaches the total, and when a download ends, is cancelled or fails.
     */
    private ProgressBar downloadProgressBar;
    /**
     * Background colour of the control strip and episode header, set only when
     * onToolbarSwatchReady receives a swatch other than -1.
     */
    private int toolbarColor;
    /**
     * Tint for the play and pause icons and the text labels. applyTint keeps this value when
     * passed -1 and no toolbar theme resolves.
     */
    private int tintColor = 0xDFFFFFFF;
    
    /**
     * Captured in onCreateOptionsMenu and null until the menu is built, which is why each method
     * that changes their visibility checks for null first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    
    /** The list of files used for the playlist. */
    private Playlist playlist;
    /**
     * audioBound becomes true only in onServiceConnected with a non-null service.
     * audioBindRequested becomes true before bindService is called. Together they stop onStart and
     * startAudioService from binding twice, and let onStop unbind even when the connection has not
     * arrived yet.
     */
    private boolean audioBound;
    private boolean audioBindRequested;
    /**
     * Taken from the binder's serviceReference. It is null before connection, after disconnection
     * and after onStop, so each use tests it first.
     */
    private AudioService audioService;
    
    /** A local broadcast manager for handling the audio service's local broadcast Intents. */
    private LocalBroadcastManager localBroadcaster;

    /** Listens for events from the the audio service. */
    private AudioServiceReceiver audioReceiver;

    /** Listens for events from the the download service. */
    private FileDownloaderReceiver downloadReceiver;

    /**
     * Flipped on each blink tick. The label is made visible when the flag was true and invisible
     * when it was false, so the label alternates once per tick.
     */
    private boolean blinkVisible;
    /**
     * Index of the shown episode in playlist, or -1 when none is shown. showTrack sets it only
     * when the playlist has an item at the index; onCreate also sets it from the saved "Track"
     * value.
     */
    private int trackIndex = -1;
    /**
     * Static switch shared by all instances. It gates context items 11 and 12 and, in
     * onPrepareOptionsMenu, the download, cancel and delete options items.
     */
    private static boolean canDownload = true;
    /**
     * Same bind bookkeeping as audioBound and audioBindRequested, applied to the cache service
     * connection.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Null until cacheConnection connects, and again after onStop. Without it, most cache actions
     * do nothing or are sent as AudioCacheService intents instead.
     */
    private AudioCacheService audioCache;
    /**
     * Registered in onStart and unregistered and nulled in onStop, like the other two receivers.
     */
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Looked up in onCreate only while it is still -1. showTrack passes it to AnalyticsIds.getName
     * to build the analytics category.
     */
    int analyticsResId = -1;
    
    /**
     * One static ThemeHelper shared by all instances; in this class only isParentReachable uses
     * it.
     */
    private static ThemeHelper parentChecker = new ThemeHelper();

    /**
     * Parent navigation counts as reachable when the ThemeHelper reports the "material" theme for
     * this activity.
     */
    @Override
    protected boolean isParentReachable() { return parentChecker.hasTheme(this, "material"); }

    /** Returns the hierarchy of activity class names that can lead to this one. */
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    /** Returns the activity title used by analytics. */
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Podcast39158_activity_title); }

    /** Returns the 'kind' of activity for use in analytics calls. */
    @Override
    protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }

    /** Returns true if the toolbar is enabled. */
    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isDetailActivity() { return true; }

    /** Updates the play and pause buttons' visibility and click handling according to the current state. */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Get the button references
        if (playButton == null)
            playButton = findViewById(R.id.play);
        
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        
        // Get the button's parent
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        
        // Set the click handler to pause or play
        if (buttonsView != null)
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        
        // Show any buttons
        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /** Applies tint to all the controls on this page. */
    private void applyTint(int tint)
    {
        // Change the color filter of the images on the page.
        if (tint == -1)
        {
            // Get the toolbar theme so we can get the solid color it uses.
            int toolbarTheme = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);

            // If there is a specific toolbar theme, use it.
            if (toolbarTheme != 0)
            {
                // Get the toolbar's window color
                // The toolbar theme's text colour contrasts with its background.
                tintColor = ThemeAttributes.getTextColor(ThemeAttributes.getThemedContext(this, toolbarTheme));
            }
        }
        else
            tintColor = tint;

        // With tint -1 and a toolbar theme of 0, tintColor keeps its previous value, which starts
        // as the field default. Each view below is tinted only if the layout contains it.
        ImageView playImage = findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView currentText = findViewById(R.id.time_current);
        if (currentText != null)
            currentText.setTextColor(tintColor);

        TextView statusText = findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setTextColor(tintColor);

        TextView durationText = findViewById(R.id.time_total);
        if (durationText != null)
            durationText.setTextColor(tintColor);

        TextView trackText = findViewById(R.id.track_text);
        if (trackText != null)
            trackText.setTextColor(tintColor);

        TextView dateText = findViewById(R.id.date_text);
        if (dateText != null)
            dateText.setTextColor(tintColor);
    }

    /** Does any post-Toolbar handling. */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int tintColor)
    {
        // If we have a valid top swatch, use it.
        if (swatchColor != -1)
        {
            // Set the toolbar-ish color
            toolbarColor = swatchColor;

            // Set the background color of the controls and the header.
            LinearLayout musicControls = findViewById(R.id.music_controls);
            // The control strip and the header both take the swatch colour, and either may be
            // missing from the layout.
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);

            LinearLayout headerLayout = findViewById(R.id.episode_header);
            if (headerLayout != null)
                headerLayout.setBackgroundColor(toolbarColor);
        }

        // Runs whether or not a swatch was given. A tint of -1 makes applyTint derive the colour
        // from the toolbar theme instead.
        applyTint(tintColor);
    }

    /**
     * Called when the shown track pauses. The Playing, Stopped and Preparing states and foreign
     * broadcasts start blinking instead.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null)
            blinkTimer.stop();
    }

    /**
     * Starts only when the label exists, and makes the label visible straight away.
     */
    private void startBlinking()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.start();
            // Make sure it's visable
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Aligns the seek bar, time labels and play/pause buttons with the audio service. Live
     * position and duration are used only when the service has prepared this same playlist and
     * track; otherwise the position stored in the cache is shown. Returns early without a seek bar
     * or a service, and installs a new seek-bar listener on each run.
     */
    private void refreshPlaybackUi()
    {
        // Get the seek bar
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null)
            return;

        // True if the current and our playlist match and the current track is ours
        boolean isCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

        // A service that is prepared on another track falls to the else branch, so this page shows
        // its own stored position rather than the playing episode's progress.
        if (audioService.isPrepared() && isCurrentTrack)
        {
            seekBar.setMax(audioService.getDuration());

            // Update the seekbar
            int position = audioService.getCurrentPosition();
            // A position of 0 or less, for example right after preparing, shows "0:00" instead of
            // a formatted time.
            if (position > 0)
            {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            }
            else
            {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            // After the duration label is set, a service that is playing gets progressUpdater
            // posted one second later, and the updater keeps re-posting itself from there.
            int duration = audioService.getDuration();
            if (duration > 0)
                setTotalTime(TimeFormatter.formatTime(duration));
            else
                setTotalTime("0:00");

            // Schedule an update while we're running
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
        else
        {
            // Display the previous position, if it was available
            AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
            // Without the cache service, or with no item at trackIndex, only the seek bar is
            // zeroed and the time label keeps its text.
            if (audioCache != null && currentItem != null)
            {
                // Stored positions use the same milliseconds as the seek bar; for example a stored
                // 90000 puts the thumb 90 seconds into the range.
                int seekPos = audioCache.getProgress(currentItem.uri);
                if (seekPos > 0)
                {
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.formatTime(seekPos));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            else
                seekBar.setProgress(0);
        }

        // Only user drags act, and only while a service is bound. A drag seeks the service when
        // this track is the live one. In every case it updates the label and the cached position,
        // so a drag on an idle episode sets where the next play starts, through getSeekPosition.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser && audioService != null)
                {
                    boolean currentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    if (currentPlaylist && audioService.currentTrackIndex == trackIndex)
                        audioService.seekTo(progress);

                    setCurrentTime(TimeFormatter.formatTime(progress));

                    if (audioCache != null)
                        audioCache.setProgress(getCurrentUri(), progress);
                }
            }

            // Touch start and stop need no handling, because seeking happens in onProgressChanged
            // as the thumb moves.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        // Make sure the buttons are visible and updated
        updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
    }

    /**
     * Each tick toggles the current-time label. The timer is started by startBlinking and stopped
     * by stopBlinking.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Returns true if the uri passed in is the uri of the track at our position. */
    private boolean isCurrentFile(String uri)
    {
        // Null and empty URIs never match, so broadcasts that lack the file extra are ignored.
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    /** Returns the uri of our track, assuming the playlist is loaded and valid. */
    private String getCurrentUri()
    {
        // Callers get an empty string, never null, when there is no playlist or no item at
        // trackIndex.
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        return item != null ? item.uri : "";
    }

    /** Returns true if the playlist we represent is the actually playing list. */
    private boolean isPlaylistActive()
    {
        // Compares playlists with isSamePlaylist rather than by reference.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * isPlaylistActive plus a match between the service's currentTrackIndex and trackIndex. This
     * decides whether live player state belongs to this page.
     */
    private boolean isCurrentTrackActive()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Becomes the SEEK_TO extra of play intents and the position stored before a download. Returns
     * 0 when the layout has no seek bar; the field is read after getSeekBar() has filled it.
     */
    private int getSeekPosition()
    {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Looks the view up only while the field is null, which includes the first call after onStop
     * cleared it.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);

        return seekBar;
    }

    /** Updates the status message with the cache status for the passed in URI. */
    private void updateCacheStatus(String uri)
    {
        // Does nothing without the cache service, so the previous status text stays in place.
        if (audioCache != null)
            showCacheStatus(audioCache.getState(uri));
    }

    /** Shows the passed in cache status in the status view. */
    private void showCacheStatus(CacheStatus status)
    {
        // Get the status view
        if (statusView == null)
            statusView = findViewById(R.id.status_text);

        if (statusView != null)
        {
            // READY and STOPPED clear the text; every other status shows its own label.
            if (status == CacheStatus.READY || status == CacheStatus.STOPPED)
                statusView.setText("");
            else
                statusView.setText(status.getLabel(this));
        }
    }

    /**
     * Looks the bar up lazily, so it works after the field was never set.
     */
    private void hideDownloadProgress()
    {
        if (downloadProgressBar == null)
            downloadProgressBar = findViewById(R.id.download_progress);

        if (downloadProgressBar != null)
            downloadProgressBar.setVisibility(View.GONE);
    }

    /** Restores the playback position for the passed in URI from the cache. */
    private void restoreCachedProgress(String uri)
    {
        if (audioCache != null)
        {
            int seekPosition = audioCache.getProgress(uri);
            // Only a stored position above 0 moves the seek bar and label; with 0 both keep their
            // current values.
            if (seekPosition > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.formatTime(seekPosition));
            }
        }
    }

    /** Handles the case where the audio service status changes. */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles five audio actions. STATE_CHANGED redraws buttons, blinking and status.
         * POSITION_CHANGED moves the seek bar. TRACK_CHANGED may switch the page to the new track.
         * ERROR shows the error status. NOW_PLAYING_TEXT_CHANGED is received with nothing done.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Get the action, if any
            String action = intent.getAction();

            // If this is a state change...
            if ("com.SoldeDex.andapps16.broadcast.STATE_CHANGED".equals(action))
            {
                // This extra must name a PlaybackState constant, because valueOf below throws for
                // any other value.
                String stateName = intent.getStringExtra("com.SoldeDex.andapps16.extra.STATE");
                // Player type 2 is the podcast player; the same value goes on each play intent and
                // into audioService.playerType.
                int playerType = intent.getIntExtra("com.SoldeDex.andapps16.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.SoldeDex.andapps16.extra.CURRENT_ITEM");
                // Only pay attention to broadcasts for Podcast player (#2)
                if (playerType != 2 || playlist == null || currentItem == null || playlist.getCurrentIndex() != trackIndex
                        || !currentItem.isSameItem(playlist.getCurrentItem()))
                {
                    // For a broadcast from another player, playlist or track, the page takes its
                    // idle look: zeroed progress, play button showing, time label blinking.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlinking();
                    return;
                }

                // Get the state as an enumeration
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                // Make sure the appropriate button is visible
                updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

                // Update the UI according to the state
                if (state == AudioService.PlaybackState.Playing)
                {
                    // refreshPlaybackUi picks up duration and position and starts the one-second
                    // updater. The status is the cache's state when it has one, otherwise PLAYING.
                    refreshPlaybackUi();
                    startBlinking();
                    showCacheStatus(resolveCacheStatus(getCurrentUri(), CacheStatus.PLAYING));
                }
                else if (state == AudioService.PlaybackState.Paused)
                {
                    // Paused freezes the time label and shows PAUSED regardless of the cache
                    // state.
                    stopBlinking();
                    showCacheStatus(CacheStatus.PAUSED);
                }
                else if (state == AudioService.PlaybackState.Stopped)
                {
                    // Reset the progress and cache status
                    resetProgress();
                    // Stopped zeroes the display instead of keeping the stored position. The
                    // status is the cache state, falling back to STOPPED, which clears the text.
                    startBlinking();
                    showCacheStatus(resolveCacheStatus(getCurrentUri(), CacheStatus.STOPPED));
                }
                else if (state == AudioService.PlaybackState.Preparing)
                {
                    startBlinking();
                    
                    if (playlist != null)
                    {
                        AudioItem currentTrack = playlist.getItem(trackIndex);
                        // Buffering is shown only for a remote item without a cached copy, or when
                        // no cache is bound. A cached or local item starts without the message.
                        if (currentTrack != null && currentTrack.isRemote() && (audioCache == null || !audioCache.isCached(currentTrack.uri)))
                            setStatusMessage(getString(R.string.buffering));
                    }
                }

                // Which track is playing decides the goto-track option, so it is re-evaluated once
                // playback starts.
                if (state == AudioService.PlaybackState.Playing)
                    updateGotoTrackItem();
            }
            else if ("com.SoldeDex.andapps16.broadcast.POSITION_CHANGED".equals(action))
            {
                String track = intent.getStringExtra("com.SoldeDex.andapps16.extra.FILE");
                // Position updates for another file are dropped. Matching ones are also written to
                // the cache, so restoreCachedProgress can bring the position back later.
                if (isCurrentFile(track))
                {
                    int position = intent.getIntExtra("com.SoldeDex.andapps16.extra.SEEK_POSITION", 0);
                    
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }

                    if (audioCache != null)
                        audioCache.setProgress(track, position);
                }
            }
            else if ("com.SoldeDex.andapps16.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.SoldeDex.andapps16.broadcast.TRACK_CHANGED".equals(action))
            {
                // The index is -1 when the extra is missing. showTrack only redraws when the
                // playlist has an item at the index.
                int fileIndex = intent.getIntExtra("com.SoldeDex.andapps16.extra.TRACK_INDEX", -1);
                // Only a change away from the shown track, in this playlist, redraws the page.
                if (fileIndex != trackIndex && isPlaylistActive())
                    showTrack(fileIndex);
            }
            else if ("com.SoldeDex.andapps16.broadcast.ERROR".equals(action))
            {
                // The error status is shown only while a service is bound.
                if (audioService != null)
                    showCacheStatus(CacheStatus.ERROR);
            }
        }
    }

    /** Handles progress, cancel and error events from the file downloader. */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Each handled action is ignored unless its FROM_URI extra equals the shown track's URI.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Get the action, if any
            String action = intent.getAction();
            if ("com.SoldeDex.andapps16.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String source = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
                if (source != null && source.length() > 0 && source.equals(getCurrentUri()))
                {
                    long progress = intent.getLongExtra("com.SoldeDex.andapps16.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.SoldeDex.andapps16.extra.TOTAL_BYTES", 0);

                    // With a known total, the status reads as progress of total and the bar shows
                    // the fraction. Both byte counts pass through the same toProgressUnits
                    // conversion before reaching the int-based bar. With a total of 0, only the
                    // bytes so far are shown and the bar is left as it is.
                    if (totalBytes > 0)
                    {
                        setStatusMessage(TimeFormatter.formatProgress(context, progress, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                        int currentProgress = TimeFormatter.toProgressUnits(progress);
                        int totalProgress = TimeFormatter.toProgressUnits(totalBytes);

                        if (downloadProgressBar == null)
                            downloadProgressBar = findViewById(R.id.download_progress);

                        if (downloadProgressBar != null)
                        {
                            downloadProgressBar.setMax(totalProgress);
                            downloadProgressBar.setProgress(currentProgress);
                            // The bar hides itself once progress reaches the total, for example on
                            // the last progress broadcast.
                            downloadProgressBar.setVisibility(currentProgress < totalProgress ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                        setStatusMessage(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));

                    // Progress changes which of download and cancel should be offered, so the menu
                    // is re-evaluated on each update.
                    updateMenuItems();
                }
            }
            else if ("com.SoldeDex.andapps16.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String source = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
                if (source != null && source.length() > 0 && source.equals(getCurrentUri()))
                {
                    // Clears the progress display and lets the menu offer download again.
                    showCacheStatus(CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("com.SoldeDex.andapps16.FileDownloader.broadcast.ERROR".equals(action))
            {
                String source = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
                if (source != null && source.length() > 0 && source.equals(getCurrentUri()))
                {
                    String msg = intent.getStringExtra("com.SoldeDex.andapps16.extra.ERROR_MESSAGE");
                    // A non-empty message is shown inside the error_message string; otherwise the
                    // generic ERROR label is shown.
                    if (msg != null && msg.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, msg));
                    else
                        showCacheStatus(CacheStatus.ERROR);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /** Handles the case where the state of downloads changes. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Keeps status text, menu and download bar in step with the cache service. LOADED checks
         * the cache file name; each other action is ignored unless its URI extra equals the shown
         * track's URI.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Get the action, if any
            String action = intent.getAction();
            if ("com.SoldeDex.andapps16.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.SoldeDex.andapps16.extra.FILENAME");
                if (fileName != null)
                {
                    // Reacts only to the two cache files that cacheConnection and onStart select
                    // and merge.
                    if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast39158_cache.dat"))
                        updateMenuItems();
                }
            }
            else if ("com.SoldeDex.andapps16.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
                // The file has started downloading, so the menu can swap download for cancel.
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                    updateMenuItems();
            }
            else if ("com.SoldeDex.andapps16.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.SoldeDex.andapps16.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    // A finished or already-present download hides the bar, swaps download for
                    // delete in the menu, and shows DOWNLOADED.
                    hideDownloadProgress();
                    updateMenuItems();
                    showCacheStatus(CacheStatus.DOWNLOADED);
                    if (fromUri != null && audioCache != null && playlist != null)
                    {
                        // -1 marks that no audio service is on this track. With one, its current
                        // player position is stored along with DOWNLOADED; without one, only the
                        // state changes.
                        int position = isCurrentTrackActive() ? audioService.getCurrentPosition() : -1;
                        if (position != -1)
                            audioCache.setProgressState(fromUri, position, CacheStatus.DOWNLOADED);
                        else
                            audioCache.setState(fromUri, CacheStatus.DOWNLOADED);
                    }
                }
            }
            else if ("com.SoldeDex.andapps16.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    // The deleted text stays for 4.5 seconds before the runnable below replaces
                    // it.
                    setStatusMessage(context.getString(R.string.status_deleted));

                    if (uiHandler != null)
                    {
                        // The runnable reads the service fields when it runs, 4500 ms later, so it
                        // uses whichever services are bound then.
                        uiHandler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // If we're playing back audio, set the status message and don't check cache status.
                                if (audioService != null)
                                {
                                    // Live playback state takes priority over the cache state, so
                                    // a playing stream still reads as PLAYING after its downloaded
                                    // copy is deleted.
                                    if (audioService.isPlaying())
                                        showCacheStatus(CacheStatus.PLAYING);
                                    else if (audioService.isPaused())
                                        showCacheStatus(CacheStatus.PAUSED);
                                    else if (audioCache != null)
                                        showCacheStatus(audioCache.getState(getCurrentUri()));
                                }
                                else if (audioCache != null)
                                    showCacheStatus(audioCache.getState(getCurrentUri()));

                                // The file is gone from the cache, so the menu can offer download
                                // again.
                                updateMenuItems();
                            }
                        }, 4500L);
                    }

                    String msg = context.getString(R.string.downloaded_file_deleted);
                    // Shown on top of the status text, as a long toast.
                    Toast.makeText(Podcast39158_Episode.this, msg, Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.SoldeDex.andapps16.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    // Shows CANCELLED and lets the menu offer download again.
                    showCacheStatus(CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("com.SoldeDex.andapps16.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.SoldeDex.andapps16.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    String msg = intent.getStringExtra("com.SoldeDex.andapps16.extra.ERROR_MESSAGE");
                    if (msg != null && msg.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, msg));
                    else
                        showCacheStatus(CacheStatus.ERROR);
                    updateMenuItems();
                }
            }
            else if ("com.SoldeDex.andapps16.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // Update the cache state
                String fileUri = intent.getStringExtra("com.SoldeDex.andapps16.extra.FILE");
                // Shows whatever status the cache reports for the shown file.
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri()))
                {
                    String statusName = intent.getStringExtra("com.SoldeDex.andapps16.extra.STATUS");
                    if (statusName != null)
                    {
                        // The extra must name a CacheStatus constant, because valueOf throws for
                        // any other value.
                        CacheStatus state = CacheStatus.valueOf(statusName);
                        showCacheStatus(state);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /** Resets the UI to an unplayed state (seekBar is zero-ed out, times are zeroed out). */
    private void resetProgress()
    {
        // Only the position is reset; the total-time label and the seek bar's max keep their
        // values.
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTime("0:00");
    }

    /**
     * Prefers the cache's own state for uri; only NONE, or no bound cache, yields the fallback.
     * For example, a DOWNLOADED episode that starts playing shows DOWNLOADED, not PLAYING.
     */
    private CacheStatus resolveCacheStatus(String uri, CacheStatus fallback)
    {
        CacheStatus status = audioCache != null ? audioCache.getState(uri) : CacheStatus.NONE;
        if (status != CacheStatus.NONE)
            return status;
        return fallback;
    }

    /**
     * Writes raw text that bypasses CacheStatus labels. The next showCacheStatus call replaces it.
     */
    private void setStatusMessage(String message)
    {
        // Fetch the status view
        if (statusView == null)
            statusView = findViewById(R.id.status_text);

        if (statusView != null)
            statusView.setText(message);
    }

    /**
     * Looks the view up lazily and skips the write when the layout lacks it.
     */
    private void setCurrentTime(String currentTime)
    {
        // Set the current time
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    /**
     * Same lazy lookup for the total-time label.
     */
    private void setTotalTime(String totalTime)
    {
        // Set the total time
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    /**
     * Ticks once a second while playing. When this track is the service's current one, the tick
     * copies the live position to the seek bar and label. It re-posts itself only while still
     * playing, so when paused it updates once and stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Also requires a seek bar, so after onStop clears the field a pending tick ends the
            // loop.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
            {
                // If we're on the current playlist....
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
                {
                    int position = audioService.getCurrentPosition();
                    if (position > 0)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /** Handler for delayed UI updates. */
    private final Handler uiHandler = new Handler();

    // Handles click events for the play button.
    private final class PlayClickListener implements View.OnClickListener
    {
        /**
         * Starts playback in the preferred play mode and logs a Play event under this activity
         * type.
         */
        @Override
        public void onClick(View view)
        {
            startPlayback(playMode);

            Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Podcast39158");
        }
    }

    // Reacts to presses of the Pause button.
    private final class PauseClickListener implements View.OnClickListener
    {
        /**
         * pausePlayback ignores the tap unless this track is the live one.
         */
        @Override
        public void onClick(View view)
        {
            pausePlayback();
        }
    }

    /**
     * Single instances reused by onCreate and updatePlayPauseButtons, so swapping the container's
     * listener creates no new objects.
     */
    private final Podcast39158_Episode.PlayClickListener playClickListener = new Podcast39158_Episode.PlayClickListener();
    private final Podcast39158_Episode.PauseClickListener pauseClickListener = new Podcast39158_Episode.PauseClickListener();

    /** Binds the audioService variable when connected or unbinds when disconnected. */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Adopts the service, refreshes the playback UI, then decides whose playlist the service
        // should hold. A missing or empty playlist, or an idle foreign one, is replaced by ours.
        // The same playlist is taken from the service so both share one object. An active foreign
        // playlist is left alone. With no playlist of our own, the service's playlist is adopted
        // if it belongs to this activity.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Set the service and remember that we're bound.
            audioService = (AudioService)((ServiceBinder) service).serviceReference.get();
            
            // The binder's reference can be empty; then nothing is marked bound and the page keeps
            // its idle look.
            if (audioService == null)
                return;
            
            audioBound = true;

            refreshPlaybackUi();

            if (playlist != null)
            {
                // See what the current playlist is. If it isn't set, or it is another playlist that is idle, set our playlist.
                Playlist lastPlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is set to ours, with player type 2, so the
                // next PLAY intent's track index refers to our items.
                if (lastPlaylist == null || lastPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else if (playlist.isSamePlaylist(lastPlaylist))
                    playlist = lastPlaylist;
                else if (lastPlaylist.state == AudioService.PlaybackState.Preparing || lastPlaylist.state == AudioService.PlaybackState.Playing || lastPlaylist.state == AudioService.PlaybackState.Paused)
                {
                    // Leave the other playlist alone while it is active.
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                
                // Update the icons
                supportInvalidateOptionsMenu();
                
                // If the current track is ours...
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused)
                {
                    // When the service is paused on our track and holds the same item, blinking
                    // stops, matching the Paused broadcast handling.
                    AudioItem currentTrack = playlist.getCurrentItem();
                    if (currentTrack != null && currentTrack.isSameItem(audioService.getCurrentItem()))
                        stopBlinking();
                }
            }
            else
            {
                // Take the current playlist from the service and see if its one of ours
                Playlist lastPlaylist = audioService.getPlaylist();
                if (lastPlaylist != null && lastPlaylist.size() > 0)
                {
                    // The service's playlist is adopted only for player type 2, and only when its
                    // stored activity class name equals ours or our name contains its class-name
                    // fragment. The service's current track is then shown.
                    if (audioService.getPlayerType() == 2)
                    {
                        String ourPkg = Podcast39158_Episode.this.getClass().getName();
                        if (ourPkg.equals(lastPlaylist.activityClassName) || ourPkg.contains(lastPlaylist.classNameFragment))
                        {
                            playlist = lastPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // The flags are reset so the next onStart can bind again.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Remember that we're unbound and remove our reference just in case
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Loads the cache files, then for the shown track shows the cache status and the stored
     * position, unless the audio service is already on this track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Set the service and remember that we're bound.
            audioCache = (AudioCacheService)((ServiceBinder) service).serviceReference.get();
            // Marked bound even when the reference is empty, so onStart does not bind again until
            // onStop resets the flag.
            cacheBound = true;

            if (audioCache != null)
            {
                // Selects the shared audio cache file, then calls mergeAndLoad with this podcast's
                // own cache file. onStart repeats the same pair when the service is already bound.
                audioCache.selectCacheFile("audio_cache.dat");
                audioCache.mergeAndLoad("Podcast39158_cache.dat");

                if (playlist != null)
                {
                    // Setup the cache button and status text for this file.
                    AudioItem currentTrack = playlist.getItem(trackIndex);
                    // The stored position is skipped when the service is on this exact track,
                    // because refreshPlaybackUi shows the live position then.
                    if (currentTrack != null)
                    {
                        // Update the cache status
                        updateCacheStatus(currentTrack.uri);

                        // Restore the playback position if needed
                        if (audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.currentTrackIndex != trackIndex)
                            restoreCachedProgress(currentTrack.uri);
                    }

                    // Now that cache state is known, the download, cancel and delete items can be
                    // set.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Remember that we're unbound and remove our reference just in case
            cacheBound = false;
            audioCache = null;
        }
    };

    /** Displays the track at the passed in index of the playlist. */
    private void showTrack(int index)
    {
        // Does nothing without a playlist or an item at index. Otherwise trackIndex changes first,
        // so each helper called below works on the new track.
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                // Set the track index
                trackIndex = index;

                // Get the metadata values
                String title = item.title;
                String description = item.description;
                String date = "";
                if (item.date != null && item.date.length() > 0)
                {
                    // A date that parses is shown relative to now at minute resolution in
                    // abbreviated form, for example a few hours ago. A date that fails to parse is
                    // shown exactly as stored.
                    Date pubDate = DateParser.parse(item.date);
                    Date now = new Date();
                    if (pubDate != null)
                        date = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    else
                        date = item.date;
                }

                // If there is a title view....
                TextView titleView = findViewById(R.id.title_text);
                if (titleView != null)
                    titleView.setText(title);

                // The track text is 1-based: trackIndex 4 in a 12-item playlist passes 5 and 12 to
                // the x_of_y string.
                if (trackIndex != -1 && playlist != null)
                {
                    // Set the track text
                    String trackStr = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    TextView trackView = findViewById(R.id.track_text);
                    if (trackView != null)
                    {
                        trackView.setText(trackStr);
                        trackView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    TextView trackView = findViewById(R.id.track_text);
                    if (trackView != null)
                        trackView.setVisibility(View.GONE);
                }

                // If there is no date, don't show it
                TextView dateView = findViewById(R.id.date_text);
                // An empty date hides the date view rather than showing a blank line.
                if (date != null && date.length() > 0)
                {
                    if (dateView != null)
                    {
                        dateView.setText(date);
                        dateView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (dateView != null)
                        dateView.setVisibility(View.GONE);
                }

                // If a description is given, display it, otherwise show that no description is availble
                TextView descriptionView = findViewById(R.id.description_text);
                // A null description shows the no_description string; an empty one is shown as
                // empty.
                if (descriptionView != null)
                    descriptionView.setText(description == null ? getString(R.string.no_description) : description);

                // If there is no artist metadata value, remove its display
                TextView artistViewLabel = findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistView = findViewById(R.id.artist_text);
                String artist = "";
                if (artist != null && artist.length() > 0)
                {
                    if (artistViewLabel != null)
                        artistViewLabel.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistView != null)
                    {
                        artistView.setText(artist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistViewLabel != null)
                        artistViewLabel.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }

                // Set the status, if needed
                updateCacheStatus(item.uri);

                // Hide the progress UI when not downloading the file
                CacheStatus cs = audioCache != null ? audioCache.getState(item.uri) : CacheStatus.NONE;
                // The download bar stays visible only while the cache reports DOWNLOADING for this
                // item, and progress broadcasts then keep it updated.
                if (cs != CacheStatus.DOWNLOADING)
                    hideDownloadProgress();
                
                // Restore any previous playback position
                restoreCachedProgress(item.uri);
                
                // Update the duration if it is known
                if (item.duration > 0)
                {
                    // item.duration is in seconds while the seek bar works in milliseconds, hence
                    // the * 1000; for example 1800 s gives a max of 1,800,000.
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    
                    if (getSeekBar() != null)
                        seekBar.setMax(item.duration * 1000);
                }

                // Make sure the go to track menu is enabled as appropriate
                updateGotoTrackItem();

                // Make sure menus are unset as needed
                updateMenuItems();

                // Update the UI according to the current state
                if (audioService != null)
                {
                    // Mirrors the STATE_CHANGED handling for the service's current state, so a
                    // newly shown track does not wait for the next broadcast.
                    updatePlayPauseButtons(audioService.isPlaying());

                    AudioService.PlaybackState audioState = audioService.getPlaybackState();
                    if (audioState == AudioService.PlaybackState.Playing)
                    {
                        refreshPlaybackUi();
                        startBlinking();
                        CacheStatus status = resolveCacheStatus(getCurrentUri(), CacheStatus.PLAYING);
                        showCacheStatus(status);
                    }
                    else if (audioState == AudioService.PlaybackState.Paused)
                    {
                        stopBlinking();
                        CacheStatus status = CacheStatus.PAUSED;
                        showCacheStatus(status);
                    }
                    else if (audioState == AudioService.PlaybackState.Stopped)
                    {
                        // Reset the progress and cache status
                        resetProgress();
                        startBlinking();
                        CacheStatus status = resolveCacheStatus(getCurrentUri(), CacheStatus.STOPPED);
                        showCacheStatus(status);
                    }
                    else if (audioState == AudioService.PlaybackState.Preparing)
                    {
                        startBlinking();
                        
                        if (playlist != null)
                        {
                            AudioItem currentTrack = playlist.getItem(trackIndex);
                            if (currentTrack != null && currentTrack.isRemote() && (audioCache == null || !audioCache.isCached(currentTrack.uri)))
                                setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }

                // Logged for each track shown, under a category built from the podcast's analytics
                // name, with the title as label.
                Analytics.trackEvent("Podcast (" + AnalyticsIds.getName(this, analyticsResId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * Recomputes the visibility of the download, cancel and delete items, and invalidates the
     * options menu only when one actually changes, so repeated broadcasts do not rebuild it each
     * time. Without a cache or a playlist, all three items are hidden.
     */
    private void updateMenuItems()
    {
        if (audioCache == null || playlist == null)
        {
            boolean invalidate = false;
            
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            
            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                invalidate = true;
            }
            
            if (invalidate)
                supportInvalidateOptionsMenu();
            return;
        }
        
        // Get our URI
        String currentUri = getCurrentUri();

        AudioItem currentItem = playlist.getItem(trackIndex);
        boolean isFileMedia = currentItem != null && currentItem.isRemote();
        boolean fileInCache = audioCache.isCached(currentUri);
        // Only a remote item that is not cached yet can be downloaded or cancelled; delete needs a
        // remote item that is cached.
        boolean isCachableMedia = isFileMedia && !fileInCache;

        // Update context and options menu based on cache state.
        boolean changedMenuItem = false;
        if (downloadItem != null)
        {
            boolean isVisible = downloadItem.isVisible();
            // Download also needs a state other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
            boolean shouldBeVisible = isCachableMedia && isDownloadable(currentUri);
            if (isVisible != shouldBeVisible)
            {
                downloadItem.setVisible(shouldBeVisible);
                changedMenuItem = true;
            }
        }
        
        if (cancelDownloadItem != null)
        {
            boolean isVisible = cancelDownloadItem.isVisible();
            // Here only DOWNLOADING shows the cancel item; onPrepareOptionsMenu also counts
            // QUEUED.
            boolean shouldBeVisible = isCachableMedia && audioCache.getState(currentUri) == CacheStatus.DOWNLOADING;
            if (isVisible != shouldBeVisible)
            {
                cancelDownloadItem.setVisible(shouldBeVisible);
                changedMenuItem = true;
            }
        }
        
        if (deleteItem != null)
        {
            boolean isVisible = deleteItem.isVisible();
            boolean shouldBeVisible = isFileMedia && audioCache.isCached(getCurrentUri());
            if (isVisible != shouldBeVisible)
            {
                deleteItem.setVisible(shouldBeVisible);
                changedMenuItem = true;
            }
        }
        
        if (changedMenuItem)
            supportInvalidateOptionsMenu();
    }

    /** Returns true if the file is not queued, downloading, downloaded or playing. */
    private boolean isDownloadable(String currentFile)
    {
        // Returns false without a cache service. A state of NONE, CANCELLED or ERROR allows a
        // download; QUEUED does not.
        if (audioCache == null)
            return false;
        
        CacheStatus status = audioCache.getState(currentFile);
        return status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
    }

    /** Returns true if the file is queued or being downloaded. */
    private boolean isDownloadingFile(String currentFile)
    {
        // QUEUED counts as downloading, so a queued file can be cancelled before it starts.
        if (audioCache == null)
            return false;
        
        CacheStatus status = audioCache.getState(currentFile);
        return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
    }

    /** Starts the audio service with the passed in intent and binds to it if not bound yet. */
    private void startAudioService(Intent intent)
    {
        // The service is started on each call. A binding is requested only when not yet bound, and
        // the UI refresh then happens in onServiceConnected instead of here.
        startService(intent);
        if (!audioBound)
        {
            audioBindRequested = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
            return;
        }

        refreshPlaybackUi();
    }

    /** Plays our track from a local source or the cache, streams it, or downloads it first, depending on the item and the play mode. */
    private void startPlayback(PlayMode mode)
    {
        // Returns without a playlist or when trackIndex is outside it.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        // A bound service gets our playlist and player type before the intent arrives, so the
        // TRACK_INDEX extra points into our items.
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return;

        // Local files, resources and live streams play directly and never touch the cache.
        // Non-cacheable items do nothing. Everything else needs the bound cache service. A cached
        // copy is played whatever the play mode; otherwise STREAM mode streams and any other mode
        // downloads first.
        if (item.isLocalFile() || item.isAsset() || item.isLiveStream())
        {
            // Each PLAY intent carries the track index, player type 2 and the seek-bar position as
            // SEEK_TO; that position is saved to the cache first.
            Intent playIntent = new Intent("com.SoldeDex.andapps16.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.SoldeDex.andapps16.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.SoldeDex.andapps16.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            playIntent.putExtra("com.SoldeDex.andapps16.extra.SEEK_TO", seekPosition);
            if (audioCache != null)
                audioCache.setProgress(item.uri, seekPosition);
            showCacheStatus(CacheStatus.PLAYING);
            startAudioService(playIntent);
            return;
        }

        if (!item.isRemote())
            return;

        // Remote items need the cache to look for a local copy, so without it the user gets a
        // toast and nothing plays.
        if (audioCache == null)
        {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        // Play the downloaded copy
        if (audioCache.isCached(item.uri))
        {
            Intent playIntent = new Intent("com.SoldeDex.andapps16.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.SoldeDex.andapps16.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.SoldeDex.andapps16.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            playIntent.putExtra("com.SoldeDex.andapps16.extra.SEEK_TO", seekPosition);
            audioCache.setProgress(item.uri, seekPosition);
            // STREAMING is shown instead of PLAYING when the service is already streaming this
            // same file.
            showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
            startAudioService(playIntent);
            return;
        }

        // Stream the file
        if (mode == PlayMode.STREAM)
        {
            Intent playIntent = new Intent("com.SoldeDex.andapps16.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.SoldeDex.andapps16.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.SoldeDex.andapps16.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            playIntent.putExtra("com.SoldeDex.andapps16.extra.SEEK_TO", seekPosition);
            audioCache.setProgress(item.uri, seekPosition);
            // PLAYING is shown instead of STREAMING when the service is already playing a local
            // copy of this same file.
            showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheStatus.PLAYING : CacheStatus.STREAMING);
            startAudioService(playIntent);
            return;
        }

        // Download the file and play it afterwards
        if (isDownloadable(item.uri))
        {
            String uri = item.uri;
            if (uri != null && uri.length() > 0)
            {
                // Downloads need external storage; without it the user gets a toast and nothing is
                // queued. The seek position is stored before the download starts, so the playback
                // that follows it begins from the same point.
                if (StorageChecker.isExternalStorageAvailable())
                {
                    audioCache.setProgress(item.uri, getSeekPosition());
                    // The download gets a play pending intent from Podcast39158.createPlayIntent
                    // with a fresh request code from IdGenerator. If startDownload returns false,
                    // an error toast is shown.
                    if (!audioCache.startDownload(uri, false, true, Podcast39158.createPlayIntent(this, playlist, trackIndex, item.title, IdGenerator.nextId())))
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    return;
                }

                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }
        }
    }

    /** Pauses playback so long as it is the current track on the current playlist we're representing. */
    private void pausePlayback()
    {
        // Returns without a service or playlist, and the next check also requires this track to be
        // the live one.
        if (audioService == null || playlist == null)
            return;
        
        boolean currentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        if (!currentPlaylist || audioService.currentTrackIndex != trackIndex)
            return;

        // The cache is set to PAUSED before the PAUSE request is sent to the service.
        if (audioCache != null)
            audioCache.setState(getCurrentUri(), CacheStatus.PAUSED);

        // Pause the player with a service request.
        Intent pauseIntent = new Intent("com.SoldeDex.andapps16.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
        startService(pauseIntent);
    }

    /**
     * Adds an item only when no item with that id exists, so repeated calls for one id leave a
     * single entry.
     */
    private static void addMenuItem(ContextMenu menu, int menuId, int stringResId)
    {
        if (menu.findItem(menuId) == null)
            menu.add(Menu.NONE, menuId, Menu.NONE, stringResId);
    }

    /**
     * Builds the context menu for the play button, pause button and their container. IDs 11 to 19
     * are the keys onContextItemSelected switches on. Without a cache or a playlist, only the
     * header title is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Could be called from the context menu of any of the played buttons.
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        
        if (audioCache == null || playlist == null)
            return;
        
        // Add or remove the download option based on whether or not the file has been downloaded
        AudioItem currentTrack = playlist.getItem(trackIndex);
        boolean isFileMedia = currentTrack != null && currentTrack.isRemote();
        boolean isInCache = audioCache.isCached(getCurrentUri());

        // Add the context menu item options based on what is actually in the audio cache
        if (isFileMedia && !isInCache)
        {
            // For a remote uncached item: download-and-play (11) and download (12) when
            // downloadable; cancel (13) while queued or downloading; stream (14) while idle; pause
            // or stop when this track is the live one.
            if (canDownload && isDownloadable(getCurrentUri()))
            {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }
            
            if (isDownloadingFile(getCurrentUri()))
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            
            CacheStatus status = audioCache != null ? audioCache.getState(getCurrentUri()) : CacheStatus.NONE;
            // Idle here means no cache state of STREAMING, DOWNLOADING, DOWNLOADED, PLAYING or
            // PAUSED; for example NONE or CANCELLED offers streaming.
            boolean isStatic = audioCache != null && status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED;
            if (isStatic)
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            
            // We can pause or stop the track
            if (isCurrentTrackActive() && audioService.isPlaying())
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            
            if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
        }
        else
        {
            // With no service, isCurrentTrackActive() is false, so only play is offered.
            if (audioService == null)
            {
                if (!isCurrentTrackActive() || !audioService.isPlaying())
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
            }
            else
            {
                if (!isCurrentTrackActive() || !audioService.isPlaying())
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                
                if (isCurrentTrackActive() && audioService.isPlaying())
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }
            
        // Rewind is offered only when the seek bar is past 0, and delete only when a cached copy
        // exists.
        if (seekBar != null && seekBar.getProgress() > 0)
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        
        if (audioCache.isCached(getCurrentUri()))
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
    }

    /**
     * Each handled id returns true. Cache actions go straight to the bound service; without it,
     * delete and download are sent as AudioCacheService intents, while cancel does nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        
        // Gets the ID of the context item selected.
        switch (item.getItemId())
        {
            // 14 forces streaming whatever the preferred mode; 15 uses the preferred mode.
            case 14:
                startPlayback(PlayMode.STREAM);
                
                Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Podcast39158");
                return true;
            case 15:
                startPlayback(playMode);
                
                Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Podcast39158");
                return true;
            case 16:
                pausePlayback();
                return true;
            // Stop is sent only when the service holds this playlist.
            case 17:
                if (isPlaylistActive())
                {
                    intent = new Intent("com.SoldeDex.andapps16.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // Seeks the service to 0 whenever this playlist is active, even on another track, and
            // zeroes the stored position of the playlist's current item. The seek bar moves only
            // when the live track is the shown one.
            case 18:
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            audioCache.setProgress(currentItem.uri, 0);
                    }
                    
                    if (getSeekBar() != null && isCurrentTrackActive())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                if (audioCache != null)
                {
                    audioCache.deleteCachedFile(getCurrentUri());
                    return true;
                }
                
                intent = new Intent("com.SoldeDex.andapps16.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.SoldeDex.andapps16.extra.FROM_URI", getCurrentUri());
                startService(intent);
                return true;
            // Queues a download with a play pending intent. It goes through the bound cache, or
            // otherwise through a DOWNLOAD intent with AUTOPLAY set that carries the pending
            // intent. A Play event is logged either way.
            case 11:
                if (playlist != null)
                {
                    AudioItem targetTrack = playlist.getItem(trackIndex);
                    if (targetTrack != null)
                    {
                        // Get a new request code and create the play intent for the track.
                        int requestCode = IdGenerator.nextId();
                        PendingIntent playIntent = Podcast39158.createPlayIntent(Podcast39158_Episode.this, playlist, trackIndex, targetTrack.title, requestCode);

                        // Queue the file up for download if necessary and auto-play it.
                        if (audioCache != null)
                            audioCache.startDownload(getCurrentUri(), false, true, playIntent);
                        else
                        {
                            Intent downloadIntent = new Intent("com.SoldeDex.andapps16.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.SoldeDex.andapps16.extra.FROM_URI", getCurrentUri());
                            downloadIntent.putExtra("com.SoldeDex.andapps16.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.SoldeDex.andapps16.extra.AUTOPLAY_INTENT", playIntent);
                            startService(downloadIntent);
                        }

                        Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Podcast39158");
                    }
                }
                return true;
            // Plain download with no autoplay, through the cache or a DOWNLOAD intent.
            case 12:
                if (audioCache != null)
                {
                    audioCache.downloadFile(getCurrentUri(), false);
                    return true;
                }
                
                intent = new Intent("com.SoldeDex.andapps16.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.SoldeDex.andapps16.extra.FROM_URI", getCurrentUri());
                intent.putExtra("com.SoldeDex.andapps16.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            case 13:
                if (audioCache != null)
                {
                    audioCache.cancelDownload(getCurrentUri());
                    return true;
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /** Creates the Options menu. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Create the main menu items.
        MenuInflater inflater = getMenuInflater();
        // The four menu items are captured here; later visibility changes go through these fields.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Get certain items.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareItem)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Runs after each invalidate. Goto-track shows only while the service holds this playlist and
     * the playlist's current index is set and differs from the shown track.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoTrackItem != null)
        {
            if (playlist == null || audioService == null)
            {
                gotoTrackItem.setVisible(false);
            }
            else
            {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int playlistTrackIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(isCurrentPlaylist && playlistTrackIndex != -1 && playlistTrackIndex != trackIndex);
            }
        }

        // Uses the same rules as updateMenuItems, except that canDownload must be true and cancel
        // also shows while QUEUED.
        if (canDownload && audioCache != null && playlist != null)
        {
            String currentUri = getCurrentUri();

            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean isFileMedia = currentItem != null && currentItem.isRemote();
            boolean fileInCache = audioCache.isCached(currentUri);
            boolean isCachableMedia = isFileMedia && !fileInCache;

            if (downloadItem != null)
                downloadItem.setVisible(isCachableMedia && isDownloadable(currentUri));
            
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(isCachableMedia && isDownloadingFile(currentUri));
            
            if (deleteItem != null)
                deleteItem.setVisible(isFileMedia && audioCache.isCached(getCurrentUri()));
        }
        else
        {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;

        // Handle item selection
        switch (item.getItemId())
        {
            // Shows the playlist's current track. With no current track (-1) or no playlist, a
            // toast gives the reason.
            case R.id.goto_current_track:
                {
                    int errorResId = 0;
                    if (playlist != null)
                    {
                        int index = playlist.getCurrentIndex();
                        if (index != -1)
                        {
                            showTrack(index);
                            return true;
                        }
                        errorResId = R.string.no_current_track;
                    }
                    else
                        errorResId = R.string.error_no_playlist;

                    Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                    return true;
                }
            // Same stop and rewind behaviour as context items 17 and 18.
            case R.id.stop:
                if (isPlaylistActive())
                {
                    intent = new Intent("com.SoldeDex.andapps16.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.rewind:
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            audioCache.setProgress(currentItem.uri, 0);
                    }
                    
                    if (getSeekBar() != null && isCurrentTrackActive())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // Same delete, download and cancel behaviour as context items 19, 12 and 13.
            case R.id.delete:
                if (audioCache != null)
                {
                    audioCache.deleteCachedFile(getCurrentUri());
                    return true;
                }
                
                intent = new Intent("com.SoldeDex.andapps16.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.SoldeDex.andapps16.extra.FROM_URI", getCurrentUri());
                startService(intent);
                return true;
            case R.id.download:
                if (audioCache != null)
                {
                    audioCache.downloadFile(getCurrentUri(), false);
                    return true;
                }
                
                intent = new Intent("com.SoldeDex.andapps16.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.SoldeDex.andapps16.extra.FROM_URI", getCurrentUri());
                intent.putExtra("com.SoldeDex.andapps16.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            case R.id.cancel_download:
                if (audioCache != null)
                    audioCache.cancelDownload(getCurrentUri());
                return true;
            // Falls through to the shared startActivity after the switch.
            case R.id.preferences:
                {
                    intent = new Intent(this, PodcastPreferences.class);
                }
                break;
            // Builds "title (artist, album, date) uri", keeping only the parts present; for
            // example title T with only a date gives "T (date) uri". With a playlist but no item
            // the text is empty; without a playlist it is the activity title.
            case R.id.share:
                {
                    String text = getTitle().toString();
                
                    if (playlist != null)
                    {
                        AudioItem episodeItem = playlist.getItem(trackIndex);
                        if (episodeItem != null)
                        {
                            text = episodeItem.title;

                            String artist = episodeItem.artist;
                            String composer = episodeItem.album;
                            String pubDate = episodeItem.date;

                            boolean hasArtist = artist != null && artist.length() > 0;
                            boolean hasComposer = composer != null && composer.length() > 0;
                            boolean hasPubDate = pubDate != null && pubDate.length() > 0;

                            if (hasArtist || hasComposer || hasPubDate)
                            {
                                text = text + " (";

                                if (hasArtist)
                                {
                                    text = text + artist;
                                    if (hasComposer)
                                        text = text + ", " + composer;
                                    
                                    if (hasPubDate)
                                    {
                                        // The date appears only if DateParser can parse it; an
                                        // unparsable date is left out, not shown raw.
                                        Date dt = DateParser.parse(pubDate);
                                        if (dt != null)
                                            text = text + ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                                else if (hasComposer)
                                {
                                    text = text + composer;
                                    if (hasPubDate)
                                    {
                                        Date dt = DateParser.parse(pubDate);
                                        if (dt != null)
                                            text = text + ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                                else if (hasPubDate)
                                {
                                    Date dt = DateParser.parse(pubDate);
                                    if (dt != null)
                                        text = text + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }

                                text = text + ")";
                            }

                            text = text + " " + episodeItem.uri;
                        }
                        else
                            text = "";
                    }
                
                    // Create the share intent
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    // The text goes inside the listening_to string and is sent as plain text;
                    // startActivity below launches the chooser target.
                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
                }
                break;
            default:
                    return super.onOptionsItemSelected(item);
        }

        // Only the preferences and share cases reach this point; every other case has already
        // returned.
        startActivity(intent);
        return true;
    }

    /** Updates the goto track item's visibility based on the requirements for it to be available. */
    private void updateGotoTrackItem()
    {
        // Invalidates the options menu only when the visibility actually changes.
        if (gotoTrackItem != null)
        {
            boolean isVisible = gotoTrackItem.isVisible();
            boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && playlist != null && playlist.getCurrentIndex() != trackIndex;
            if (isVisible != shouldBeVisible)
            {
                gotoTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    /** Save the last shown podcast file. */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // Saved under "Track" and read back in onCreate; -1 is saved when no track is shown.
        bundle.putInt("Track", trackIndex);
    }

    /**
     * Shows the playlist and track first, then reads the play mode preference, binds the services
     * and registers the receivers. The final refreshPlaybackUi returns at once unless a service is
     * already connected.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
    
        // See if there is an incoming playlist. If so, use that.
        if (playlist == null)
            playlist = Podcast39158_PlaylistManager.getLoadedPlaylist();
        
        // If there is a current playlist....
        if (playlist != null)
        {
            // A track already chosen, from saved state or an earlier start, is redrawn; otherwise
            // the launching intent's TRACK_INDEX extra picks one.
            if (trackIndex != -1)
                showTrack(trackIndex);
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1)
                        showTrack(index);
                }
            }
        }
            
        // Read in the prefs
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service, if needed
        if (!audioBound && !audioBindRequested)
        {
            // Remember that we requested an earlier service binding even if not currently bound.
            audioBindRequested = true;

            // Bind the service
            Intent intent = new Intent("com.SoldeDex.andapps16.audio.action.START", null, getApplicationContext(), AudioService.class);
            // This START intent is only bound, not started; startAudioService starts the service
            // when the user plays.
            intent.putExtra("com.SoldeDex.andapps16.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service, if needed
        if (!cacheBound && !cacheBindRequested)
        {
            // Remember that we requested an earlier service binding even if not currently bound.
            cacheBindRequested = true;

            // Start and bind the service
            Intent intent = new Intent("com.SoldeDex.andapps16.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is both started and bound, with BIND_IMPORTANT added to the bind
            // flags.
            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound)
        {
            // Already bound from an earlier start, so the cache files are selected and merged
            // again, as cacheConnection does.
            if (audioCache != null)
            {
                audioCache.selectCacheFile("audio_cache.dat");
                audioCache.mergeAndLoad("Podcast39158_cache.dat");
            }
        }

        // Set up the receiver for handling local broadcast events from the audio service.
        if (audioReceiver == null)
        {
            // Receivers are created only while null; onStop unregisters and nulls them, so each
            // start registers a fresh set. localBroadcaster comes from onCreate, which runs before
            // onStart.
            IntentFilter filter = new IntentFilter("com.SoldeDex.andapps16.broadcast.STATE_CHANGED");
            filter.addAction("com.SoldeDex.andapps16.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.SoldeDex.andapps16.broadcast.POSITION_CHANGED");
            filter.addAction("com.SoldeDex.andapps16.broadcast.TRACK_CHANGED");
            filter.addAction("com.SoldeDex.andapps16.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcaster.registerReceiver(audioReceiver, filter);
        }

        if (downloadReceiver == null)
        {
            // Set up the download receiver
            IntentFilter filter = new IntentFilter("com.SoldeDex.andapps16.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.SoldeDex.andapps16.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.SoldeDex.andapps16.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.SoldeDex.andapps16.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null)
                localBroadcaster.registerReceiver(downloadReceiver, filter);
        }

        if (cacheReceiver == null)
        {
            // The cache receiver listens for eight actions, matching the branches in
            // AudioCacheServiceReceiver.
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
                localBroadcaster.registerReceiver(cacheReceiver, filter);
        }
        
        // Brings a connection kept from before up to date.
        refreshPlaybackUi();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        
        // Loads the content ad into the same layout that onCreate uses.
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop()
    {
        // The cache is saved before unbinding, because audioCache is set to null below.
        super.onStop();

        // Save the cache
        AudioCacheService.saveCache(this, audioCache);
        
        // Unbind, if needed
        if (audioBound || audioBindRequested)
        {
            // Unbinds whenever a bind was requested, even if the connection never arrived. The
            // flags are reset so the next onStart binds again.
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheBound || cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCache = null;
        }

        // Unregister for broadcasts
        if (audioReceiver != null)
        {
            localBroadcaster.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloadReceiver != null)
        {
            localBroadcaster.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if (cacheReceiver != null)
        {
            localBroadcaster.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clear optional fields
        statusView = null;
        // These cached views are looked up again on next use.
        seekBar = null;
    }

    /** Picks up the loaded playlist and shows the track passed in the new intent. */
    @Override
    protected void onNewIntent(Intent intent)
    {
        // A newly loaded playlist replaces ours only when the manager has one; TRACK_INDEX then
        // selects the track. The service bindings are left as they are.
        if (intent != null)
        {
            setIntent(intent);
            
            // See if there is an incoming playlist. If so, use that.
            Playlist newPlaylist = Podcast39158_PlaylistManager.getLoadedPlaylist();
            if (newPlaylist != null)
                playlist = newPlaylist;

            // Pick up the tracks extra, if any
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1)
                showTrack(index);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void setContentView()
    {
        // Layout that holds the controls stub, the metadata views and the ad container.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers with it.
        localBroadcaster = LocalBroadcastManager.getInstance(this);

        // Set up the toolbar title
        setToolbarTitle(R.string.Podcast39158_activity_title);

        // If we have that viewStub, inflate it.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            // The stub is inflated with the episode_controls layout. With the inflated id set to
            // NO_ID, the inflated root keeps its own id.
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null)
                viewStub.setVisibility(View.GONE);
        }

        // Get the play and pause buttons and connect them up to the listener.
        if (playButton == null)
            playButton = findViewById(R.id.play);

        // Clicks start playback and a long press opens the context menu; the pause button and the
        // container get the same wiring below.
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        // Get the ID of the button container.
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        // Pick up our resource IDs for analytics
        if (analyticsResId == -1)
            analyticsResId = AnalyticsIds.getId(this, "com.SoldeDex.andapps16.Podcast39158");
            
        // Restore the saved track, if any
        if (savedInstanceState != null)
        {
            // getInt returns 0 when the key is missing, so a bundle without "Track" selects index
            // 0.
            int fileIndex = savedInstanceState.getInt("Track");
            trackIndex = fileIndex;
        
            // If there is a current playlist....
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }

        // Show the correct track, if needed
        if (playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast39158_PlaylistManager.getLoadedPlaylist();
                showTrack(index);
            }
        }

        // Advertise on the episode
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
        
        // Set the volume keys to control music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // A tint of -1 asks applyTint to take the colour from the toolbar theme;
        // onToolbarSwatchReady may apply another tint later.
        applyTint(-1);
    }
}
