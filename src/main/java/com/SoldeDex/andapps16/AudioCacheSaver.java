/*
 * Persists the in-memory cache map that AudioCacheService holds for a file name, working on the
 * IntentService worker thread, and announces the result by local broadcast. The service goes into
 * the foreground with the download notification as each request arrives.
 */
package com.SoldeDex.andapps16;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that app file, and broadcasts SAVED or
 * ERROR. It is started in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * The extra naming the app file; AudioCacheLoader reads the same key.
     */
    static final String EXTRA_FILENAME = "com.SoldeDex.andapps16.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of the audio cache's work, on the channel that AudioCacheService made. */
    static Notification downloadNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_downloading))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true).build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Foreground is entered each time a request is delivered, before it is queued. It reuses
        // the notification id that AudioCacheUpdater also uses.
        startForeground(R.id.audio_download_notification, downloadNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        // With no map registered for the file name, nothing is written and ERROR is broadcast.
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Unlike the loader, only the file name is sent back, not the whole request.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.SoldeDex.andapps16.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, filename));
    }
}
