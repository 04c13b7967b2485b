/*
 * Works as a queued background service. onStartCommand runs on the main thread and records cancel
 * times in a concurrent map before it queues every intent. onHandleIntent runs on the single
 * worker thread and downloads into a ".part" file beside the target, checking that map between
 * reads. The target appears only when the finished part file is renamed onto it. Every result is a
 * local broadcast named BROADCAST plus the event, carrying the request's extras so that receivers
 * can match it to their request.
 */
package com.SoldeDex.andapps16;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time. Each request ends in exactly one of the
 * broadcasts DOWNLOADED, CANCELLED or ERROR, after DOWNLOADING and PROGRESS; all of them carry the
 * request's extras. CANCEL is taken as it arrives, outside the queue: it stops the running or
 * queued downloads of its URL that were asked for before it, and leaves no partial file.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.SoldeDex.andapps16.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.SoldeDex.andapps16.FileDownloader.broadcast.";
    private static final String EXTRA = "com.SoldeDex.andapps16.extra.";
    /**
     * A PROGRESS broadcast goes out each time at least 64 KiB more has been written. With full
     * 8192-byte reads that is every eighth read, and one last PROGRESS always follows the loop.
     */
    private static final int PROGRESS_STEP = 64 * 1024;

    /** The time of the last CANCEL of each URL. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL without TIMESTAMP counts as sent now. Recording it here, ahead of the queue,
        // lets it reach a download that is already running. The intent is still queued and is then
        // ignored in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUrl, long requestTime) {
        final Long cancelTime = cancelTimes.get(fromUrl);
        // A cancel stops every request stamped at or before it. A cancel at 1000 stops requests at
        // 1000 or 900 but not one at 1100, so a URL can be asked for again after a cancel. A
        // request without TIMESTAMP counts as 0.
        return cancelTime != null && cancelTime >= requestTime;
    }

    private void broadcast(String name, Intent request, Intent extras) {
        // The request's extras go in first and the event's extras after, so an event extra
        // replaces a request extra with the same key.
        final Intent intent = new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        if (extras != null) {
            intent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        final String fromUrl = request.getStringExtra(EXTRA + "FROM_URI");
        final long requestTime = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
        final File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        final File part = new File(target.getPath() + ".part");
        if (isCancelled(fromUrl, requestTime)) {
            broadcast("CANCELLED", request, null);
            return;
        }
        broadcast("DOWNLOADING", request, null);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUrl).openConnection();
            final String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(fromUrl + ": " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, so "audio/mpeg; charset=x" is
            // checked as "audio/mpeg". A missing header or a missing list lets any type through.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException(fromUrl + ": " + type);
            }
            // getContentLengthLong gives -1 when the length is unknown, so TOTAL_BYTES is 0 in
            // that case.
            final long total = Math.max(connection.getContentLengthLong(), 0);
            long done = 0;
            long reported = 0;
            // If the folder can't be made, opening the part file throws and the request ends in
            // ERROR.
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                final byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    if (isCancelled(fromUrl, requestTime)) {
                        // Breaks without writing, so the cancel is handled once, after the streams
                        // are closed.
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    if (done - reported >= PROGRESS_STEP) {
                        reported = done;
                        broadcast("PROGRESS", request, new Intent().putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            // Checked again after the streams close, so the part file is deleted only when nothing
            // is writing to it. A cancel that arrives during the last read still wins.
            if (isCancelled(fromUrl, requestTime)) {
                part.delete();
                broadcast("CANCELLED", request, null);
                return;
            }
            broadcast("PROGRESS", request, new Intent().putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
            if (!part.renameTo(target)) {
                throw new IOException("unable to write " + target);
            }
            broadcast("DOWNLOADED", request, null);
        } catch (IOException e) {
            // Any failure, including a refused type or a failed rename, removes the part file and
            // sends the exception's message.
            part.delete();
            broadcast("ERROR", request, new Intent().putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
