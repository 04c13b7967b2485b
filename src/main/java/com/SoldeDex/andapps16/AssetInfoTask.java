/*
 * Reads a bundled asset's track info off the main thread through TrackInfo.read, and hands the
 * result to the listener on the main thread.
 */
package com.SoldeDex.andapps16;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

/**
 * Reads the tags of a bundled asset.
 */
public class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements TrackInfoLoader {

    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(final AssetFileDescriptor... assets) {
        // Only the first descriptor is used; its offset and length select the asset's region
        // within the descriptor's file.
        return TrackInfo.read(retriever -> retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength()));
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
