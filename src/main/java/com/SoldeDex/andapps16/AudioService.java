/*
 * Owns one MediaPlayer at a time plus a Playlist, and is driven by PLAY, PAUSE, STOP, NEXT and
 * PREVIOUS start intents. play releases the old player, picks the source (asset, cached download
 * or URI) and prepares asynchronously; onPrepared starts playback, onCompletion advances by the
 * playlist's modes, and onError resets to Stopped. Every state change goes through setState, which
 * mirrors it into the playlist, broadcasts it, runs a one-second position ticker while Playing,
 * and moves the service in or out of the foreground. A PLAY for a playlist not yet loaded is
 * parked until onPlaylistLoaded delivers it.
 */
package com.SoldeDex.andapps16;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of a playlist with MediaPlayer: a remote URI, an asset under the playlist's
 * folder, a local file, or the downloaded copy that AudioCacheService holds. It tells the screens
 * what it does through local broadcasts and runs in the foreground while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.SoldeDex.andapps16.audio.action.";
    private static final String EXTRA = "com.SoldeDex.andapps16.extra.";
    private static final String BROADCAST = "com.SoldeDex.andapps16.broadcast.";
    private static final String CHANNEL = "audio_player";

    /**
     * Static, so that onPlaylistLoaded, called on a worker thread, can post to the main thread
     * without a service reference.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set in onCreate and cleared in onDestroy only if it still points at that service;
     * onPlaylistLoaded reads it on the main thread.
     */
    private static AudioService instance;

    /** Which player owns the playlist; the screens set 2. */
    public int playerType;
    /** The index of the loaded track in the playlist, -1 for none. */
    public int currentTrackIndex = -1;
    public PlaybackState playbackState = PlaybackState.Stopped;

    private Playlist playlist;
    private boolean useCache;
    private MediaPlayer player;
    private AudioItem currentItem = AudioItem.empty();
    private boolean streaming;
    /**
     * Milliseconds that onPrepared seeks to once the new player is ready.
     */
    private int pendingSeek;

    /** A PLAY for a playlist that is loading: its id, track, position and title. */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private int pendingSeekTo;
    private String pendingTitle;

    private AudioCacheService audioCacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Until this runs, audioCacheService is null and play streams remote items instead of
            // using downloads.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
        }
    };

    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            // The ticker stops itself once playback leaves Playing.
            if (playbackState == PlaybackState.Playing) {
                broadcastPosition();
                mainHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Called by the playlist managers on their worker thread when a playlist file was loaded. The
     * service plays a PLAY that waited for that playlist.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A loaded playlist that no parked PLAY waits for is ignored, as is any call while
                // no service instance exists.
                if (instance != null && playlist != null && playlist.id.equals(instance.pendingPlaylistId)) {
                    instance.pendingPlaylistId = null;
                    instance.setPlaylist(playlist);
                    instance.playerType = 2;
                    // Uses the track and position parked by onStartCommand; a later PLAY for
                    // another playlist will have replaced them.
                    instance.play(instance.pendingTrackIndex, instance.pendingSeekTo);
                }
            }
        });
    }

    /**
     * Called by the playlist managers on their worker thread with the list that was expanded; the
     * screens hand the expanded list over with setPlaylist.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Binding creates the cache service if needed, so play can use downloaded copies while
        // this service lives.
        bindService(new Intent("com.SoldeDex.andapps16.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // Notification channels exist only from Android O; on earlier versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        mainHandler.removeCallbacks(positionTicker);
        unbindService(cacheConnection);
        // A newer instance may already have taken the static reference, and that reference must
        // not be cleared.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does nothing. START_NOT_STICKY below means the system does not recreate
        // the service after killing it.
        final String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            final int trackIndex = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            // Missing extras keep the current player type and give -1 for both track and seek,
            // meaning no particular track and no seek.
            final int seekTo = intent.getIntExtra(EXTRA + "SEEK_TO", -1);
            final String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // A PLAY that names a playlist other than the loaded one is parked; a PLAY with no id,
            // or with the loaded id, uses the playlist at hand.
            if (playlistId != null && (playlist == null || !playlist.id.equals(playlistId))) {
                // The playlist is reloaded through its manager, and onPlaylistLoaded plays it.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = trackIndex;
                pendingSeekTo = seekTo;
                pendingTitle = intent.getStringExtra(EXTRA + "TITLE");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent clears the parked request, so a later
                        // onPlaylistLoaded for that id does nothing.
                        pendingPlaylistId = null;
                    }
                }
            } else if (playbackState == PlaybackState.Paused && (trackIndex == -1 || trackIndex == currentTrackIndex)) {
                if (seekTo >= 0) {
                    player.seekTo(seekTo);
                }
                player.start();
                setState(PlaybackState.Playing);
            } else if (playlist != null) {
                // With no track given, the playlist's current index is played, clamped to 0 when
                // it is negative.
                play(trackIndex != -1 ? trackIndex : Math.max(playlist.getCurrentIndex(), 0), seekTo);
            }
        } else if (getPauseAction().equals(action)) {
            if (playbackState == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
                broadcastPosition();
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // moveToNext decides whether a next track exists; false leaves the current track as it
            // is.
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex(), 0);
            }
        } else if (getPrevAction().equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                // The playlist is moved back first, and play then restarts whatever index it now
                // reports, from position 0.
                playlist.moveToPrevious();
                play(playlist.getCurrentIndex(), 0);
            }
        }
        return START_NOT_STICKY;
    }

    /** Loads the playlist's track and starts it once prepared, at seekTo ms when that is above 0. */
    private void play(int trackIndex, int seekTo) {
        final AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        // With no playlist or no item, nothing changes and any old player keeps going.
        if (item == null) {
            return;
        }
        // Only one MediaPlayer exists at a time; the previous one is released before the new
        // track's fields are set.
        releasePlayer();
        playlist.setCurrentIndex(trackIndex);
        currentTrackIndex = trackIndex;
        currentItem = item;
        pendingSeek = seekTo;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Reset first, so an asset or cached source counts as local; only the last branch can
            // set it.
            streaming = false;
            if (item.isAsset()) {
                // Asset paths are relative to the playlist's folder: folder podcasts with uri
                // ep1.mp3 opens podcasts/ep1.mp3, and an empty folder uses the uri as is.
                final String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else if (useCache && audioCacheService != null && item.isRemote() && audioCacheService.isCached(item.uri)
                    && new File(audioCacheService.getCachePath(item.uri)).exists()) {
                // Reached only when caching is on, the cache service is bound, the item is remote
                // and kept, and the file exists. The existence check is needed because isCached
                // reads the map alone.
                player.setDataSource(audioCacheService.getCachePath(item.uri));
            } else {
                // Local files are not streaming; remote files, live streams and anything else read
                // by URI are.
                streaming = !item.isLocalFile();
                player.setDataSource(item.uri);
            }
            setState(PlaybackState.Preparing);
            // Screens learn of the new track before preparation ends, while the player is still
            // buffering.
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", trackIndex));
            broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED"));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A source that cannot be opened takes the same path as a player error: release,
            // Stopped, and an ERROR broadcast naming the item.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Only a positive pending seek is applied; 0 and -1 both start from the beginning.
        if (pendingSeek > 0) {
            mp.seekTo(pendingSeek);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * A track that ended is followed by the next one by the playlist's modes. With the MANUAL
     * advance mode and no repeat, playback stops after it.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // && binds tighter than ||: MANUAL with repeat OFF stops without calling moveToNext; in
        // any other combination moveToNext decides, and false stops.
        if (playlist.advanceMode == Playlist.AdvanceMode.MANUAL && playlist.repeatMode == Playlist.RepeatMode.OFF
                || !playlist.moveToNext(Playlist.AdvanceReason.COMPLETED)) {
            stop();
        } else {
            play(playlist.getCurrentIndex(), 0);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The failed player is released at once; currentItem is kept so the message can name it.
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_message, currentItem.toString())));
        // Returning true tells MediaPlayer the error was handled, so it does not call onCompletion
        // afterwards.
        return true;
    }

    private void stop() {
        if (player != null && playbackState != PlaybackState.Stopped) {
            // The last position is sent before release; it is -1 if the player was still
            // Preparing.
            broadcastPosition();
        }
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Writes the state into the service and its playlist, broadcasts it and updates the notification. */
    private void setState(PlaybackState state) {
        playbackState = state;
        // The playlist keeps a copy of the state, and setPlaylist gives a new list the same copy.
        if (playlist != null) {
            playlist.state = state;
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType).putExtra(EXTRA + "CURRENT_ITEM", currentItem));
        // The ticker is always cancelled first, so at most one is pending; it is reposted only for
        // Playing.
        mainHandler.removeCallbacks(positionTicker);
        if (state == PlaybackState.Playing) {
            mainHandler.postDelayed(positionTicker, 1000);
        }
        // Preparing and Playing run in the foreground. Paused calls stopForeground(false), which
        // leaves the notification showing; Stopped removes it.
        if (state == PlaybackState.Preparing || state == PlaybackState.Playing) {
            startForeground(R.id.audio_player_notification, buildNotification());
        } else {
            stopForeground(state == PlaybackState.Stopped);
        }
    }

    /** Opens the playlist's episode screen on the playing track. */
    private Notification buildNotification() {
        // Reads playlist.activityClassName, so a playlist must be set before the state can reach
        // Preparing or Playing; play guarantees this.
        final Intent open = new Intent().setClassName(this, playlist.activityClassName)
                .putExtra("TRACK_INDEX", currentTrackIndex).putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(PendingIntent.getActivity(this, IdGenerator.nextId(), open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true).setShowWhen(false).build();
    }

    private void broadcastPosition() {
        // The position is -1 unless a track is Playing or Paused; FILE tells receivers which track
        // it belongs to.
        broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", getCurrentPosition())
                .putExtra(EXTRA + "FILE", currentItem.uri));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so receivers' intent filters must include that
        // category to match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands the service a playlist without stopping playback: the playing track keeps its place in
     * the new list, which takes the service's state.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // Passing null clears the playlist and leaves the track index as it was.
        playlist = newPlaylist;
        if (newPlaylist != null) {
            final int index = newPlaylist.indexOf(currentItem);
            // The item match is tried before the URI match, so a track whose title changed can
            // still be found by its URI. The index is -1 if neither matches.
            currentTrackIndex = index != -1 ? index : newPlaylist.indexOfUri(currentItem.uri);
            newPlaylist.state = playbackState;
        }
    }

    /** On: a downloaded copy in AudioCacheService is played instead of the remote URI. */
    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    public int getPlayerType() {
        return playerType;
    }

    /** The position in ms, -1 when no track is prepared. */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (isPrepared()) {
            // Ignored while Preparing or Stopped; the new position is broadcast at once instead of
            // waiting for the ticker.
            player.seekTo(millis);
            broadcastPosition();
        }
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return playbackState == PlaybackState.Preparing;
    }

    /** A track is loaded, so its position and duration are known. */
    public boolean isPrepared() {
        // False while Preparing even though a player exists, since position and duration are not
        // yet valid.
        return player != null && (isPlaying() || isPaused());
    }

    /** The current track plays from its remote URI. */
    public boolean isStreaming() {
        return player != null && streaming;
    }

    /** The current track plays from a file on the device: an asset, a local file or a download. */
    public boolean isPlayingLocalFile() {
        return player != null && !streaming;
    }

    /** The loaded track, AudioItem.empty() when none. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPrevAction() {
        return ACTION + "PREVIOUS";
    }

    /** The title of the loaded track, or of the track waiting for its playlist, or no_track. */
    public String getNowPlayingText() {
        // Compared by identity with the placeholder, which currentItem holds until the first play.
        if (currentItem != AudioItem.empty()) {
            return currentItem.toString();
        }
        // The parked title is used only while a PLAY waits for its playlist, and only if it is not
        // empty.
        return pendingPlaylistId != null && !TextUtils.isEmpty(pendingTitle) ? pendingTitle : getString(R.string.no_track);
    }

    public boolean isActive() {
        return playbackState != PlaybackState.Stopped;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Without a playlist the mode is dropped, not kept for the next playlist.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
