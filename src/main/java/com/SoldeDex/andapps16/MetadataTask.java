/*
 * Fetches the page on an AsyncTask worker thread, reads all of it as UTF-8 and hands it to
 * StreamInfo.parse. The result reaches the listener in onPostExecute on the main thread. onError
 * is called directly from the worker thread, so that callback runs off the main thread.
 */
package com.SoldeDex.andapps16;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads the status page (7.html beside the stream) of a live stream. The listener always gets a
 * result, StreamInfo.empty() when the page can't be read; before that, on the worker thread,
 * onError with the stream's URI and -1 when the page can't be fetched, -3 when it is no status
 * page.
 */
public class MetadataTask extends AsyncTask<String, Void, StreamInfo> implements TrackInfoLoader {

    public interface SelectionListener {
        void onResult(StreamInfo streamInfo);

        void onError(String uri, int code);
    }

    private final SelectionListener listener;

    public MetadataTask(SelectionListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        try (InputStream in = new URL(new URL(uris[0]), "7.html").openStream()) {
            final ByteArrayOutputStream page = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                page.write(buffer, 0, n);
            }
            return StreamInfo.parse(page.toString("UTF-8"));
        } catch (NumberFormatException e) {
            listener.onError(uris[0], -3);
        } catch (IOException e) {
            listener.onError(uris[0], -1);
        }
        return StreamInfo.empty();
    }

    @Override
    protected void onPostExecute(StreamInfo streamInfo) {
        listener.onResult(streamInfo);
    }
}
