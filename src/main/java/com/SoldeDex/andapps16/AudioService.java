package com.SoldeDex.andapps16;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the items of a playlist.
 */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /** Called by the playlist managers on their worker thread when a playlist file was loaded. */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /** Called by the playlist managers on their worker thread when a playlist was expanded. */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
