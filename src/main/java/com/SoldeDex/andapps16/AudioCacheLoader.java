/*
 * Runs on the IntentService worker thread. It loads a saved cache map, registers it with
 * AudioCacheService under its file name, and reports the outcome as a local broadcast.
 */
package com.SoldeDex.andapps16;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map of the app file FILENAME, registers it under that name and broadcasts
 * LOADED, or FILE_NOT_FOUND or ERROR. MERGE_AND_DELETE is handed back as it came.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        // ERROR remains the result for any IOException other than a missing file, such as an
        // unknown version or status.
        String result = "ERROR";
        try {
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
        }
        // putExtras copies every extra of the request, so receivers get the file name back
        // together with whatever else the sender added.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.SoldeDex.andapps16.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
