/*
 * Marks one URL as downloaded and kept in a cache file, working on the IntentService worker
 * thread. It uses the map already registered with AudioCacheService for that file, else loads it
 * from disk, else starts an empty one. It then saves the file and broadcasts the result.
 */
package com.SoldeDex.andapps16;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in another cache file than the open one
 * (AUDIO_CACHE_FILENAME), and broadcasts SAVED with the request's extras, or ERROR. It is started
 * in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_download_notification, AudioCacheSaver.downloadNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.SoldeDex.andapps16.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.SoldeDex.andapps16.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the first download for that file starts a
                    // new map, and save then creates the file.
                    map = new AudioCacheMap(null);
                }
            }
            // Path and keep are set before the status, so a status listener triggered by setState
            // already sees both.
            map.setCachePath(key, intent.getStringExtra("com.SoldeDex.andapps16.extra.PATH"));
            map.setKeep(key, true);
            map.setState(key, CacheItem.CacheStatus.DOWNLOADED);
            // Any IOException from load or save leaves the result at ERROR.
            map.save(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.SoldeDex.andapps16.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
