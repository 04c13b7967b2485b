/*
 * Keeps per-URL cache entries in a HashMap guarded by the map's own lock. Setters create entries
 * lazily, while readers return a shared zero-length item for unknown URLs. Status changes are
 * reported to statusListener outside the lock. save writes the whole map in a versioned binary
 * format to a private app file, and load reads it back; stored paths may be relative to the
 * external podcasts folder.
 */
package com.SoldeDex.andapps16;

import android.content.Context;
import android.os.Environment;

import com.SoldeDex.andapps16.CacheItem.CacheStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: the cache entry of each URL. Downloaded copies live on the external storage
 * under getFileRoot(). The map is written to and read from an app file by save and load.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void fileDeleted(String fromUrl, String toPath, boolean success);
    }

    /** A shared empty placeholder; it is never given listeners. */
    public static final AudioCacheMap ZERO_LENGTH_MAP = new AudioCacheMap(null);

    private static final int FILE_VERSION = 1;

    public DeleteListener deleteListener;
    public StatusListener statusListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Not synchronized itself: every caller holds the map's lock, except load, which fills a map
     * no other thread can see yet.
     */
    private CacheItem entry(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    public synchronized CacheItem getItem(String url) {
        final CacheItem item = items.get(url);
        // Unknown URLs get CacheItem.zeroLengthItem() instead of null, so callers can read its
        // fields without a null check.
        return item != null ? item : CacheItem.zeroLengthItem();
    }

    public synchronized boolean hasEntry(String url) {
        return items.containsKey(url);
    }

    public synchronized CacheStatus getState(String url) {
        return getItem(url).status;
    }

    /** Creates the entry when there is none; a changed status is told to the status listener. */
    public void setState(String url, CacheStatus status) {
        final boolean changed;
        synchronized (this) {
            final CacheItem item = entry(url);
            changed = item.status != status;
            item.status = status;
        }
        // The listener is called after the lock is released, so its code never runs while holding
        // this map's lock.
        if (changed && statusListener != null) {
            statusListener.itemStatusChanged(url, status);
        }
    }

    public synchronized void setKeep(String url, boolean keep) {
        entry(url).keep = keep;
    }

    /** True when the map says the URL's download is kept, whether or not its file still exists. */
    public synchronized boolean isCached(String url) {
        return getItem(url).keep;
    }

    /** The path of a URL's downloaded copy; a stored file name is made absolute under the root. */
    public synchronized String getCachePath(String urlOrFilename) {
        final CacheItem item = items.get(urlOrFilename);
        // A key with no entry is treated as a path itself.
        final String path = item != null ? item.filename : urlOrFilename;
        // Null, empty and absolute paths come back unchanged; for example, a stored ep1.mp3
        // becomes <root>/ep1.mp3.
        if (path == null || path.length() == 0 || new File(path).isAbsolute()) {
            return path;
        }
        return new File(getFileRoot(), path).getAbsolutePath();
    }

    public synchronized void setCachePath(String url, String path) {
        entry(url).filename = path;
    }

    /** A path under the root, unique to the URL, that keeps the URL's file name. */
    public String makeFilePath(String url) {
        // Keeps only letters, digits, dot, underscore and dash from the last path segment. For
        // example, .../a b.mp3 gives a_b.mp3, and a query such as ?x=1 becomes _x_1.
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The hex hash prefix separates URLs that share a last segment. For example, hash 1f3a
        // with a_b.mp3 gives <root>/1f3a_a_b.mp3.
        return new File(getFileRoot(), Integer.toHexString(url.hashCode()) + "_" + name).getAbsolutePath();
    }

    public String getFileRoot() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS),
                "com.SoldeDex.andapps16").getAbsolutePath();
    }

    public synchronized int getProgress(String url) {
        return getItem(url).progress;
    }

    public synchronized void setProgress(String url, int progress) {
        entry(url).progress = progress;
    }

    public void setProgressState(String url, int progress, CacheStatus status) {
        // Progress is set first, so a status listener reacting to the change already reads the new
        // progress.
        setProgress(url, progress);
        setState(url, status);
    }

    /** Merges the other map into this one: its entries replace these, and missing ones are added. */
    public void copyStatusFrom(AudioCacheMap other) {
        final Map<String, CacheItem> copy;
        // The other map is snapshotted under its own lock and merged under this one, so the two
        // locks are never held together.
        synchronized (other) {
            copy = new HashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    /** Reads a map written by save from the app file; FileNotFoundException when it is missing. */
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            // Layout: version, entry count, then for each entry the URL, file name, status name,
            // keep flag and progress, in the order save writes them.
            if (in.readInt() != FILE_VERSION) {
                throw new IOException(filename + ": unknown version");
            }
            for (int count = in.readInt(); count > 0; count--) {
                final CacheItem item = map.entry(in.readUTF());
                item.filename = in.readUTF();
                // valueOf throws IllegalArgumentException for a status name the enum lacks; the
                // catch below turns it into an IOException.
                item.status = CacheStatus.valueOf(in.readUTF());
                item.keep = in.readBoolean();
                item.progress = in.readInt();
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(filename + ": unknown status", e);
        }
        return map;
    }

    public synchronized void save(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(FILE_VERSION);
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                // writeUTF cannot take null, so a missing file name is stored as an empty string.
                out.writeUTF(item.filename == null ? "" : item.filename);
                out.writeUTF(item.status.name());
                out.writeBoolean(item.keep);
                out.writeInt(item.progress);
            }
        }
    }
}
