/*
 * AsyncTask that reads tags on its background thread through TrackInfo.read. It hands the result,
 * which may be null, to its listener on the main thread. AsyncTask's own cancel fulfils
 * TrackInfoLoader, and a cancelled task does not reach onPostExecute.
 */
package com.SoldeDex.andapps16;

import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the tags of an audio file on a server or on the device.
 */
public class StreamInfoTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoLoader {

    private final TrackInfoListener listener;

    public StreamInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(final String... uris) {
        return TrackInfo.read(retriever -> {
            // Only uris[0] is used. A URI with a scheme takes the header-map overload meant for
            // network sources; anything else is opened as a local path.
            if (uris[0].contains("://")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
        });
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
