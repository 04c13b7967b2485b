/*
 * Holds three tag strings and reads them with a fresh MediaMetadataRetriever. The caller's source
 * sets the data source, then artist, album and year are extracted. All-null tags or a runtime
 * failure give null, and the retriever is released in every case.
 */
package com.SoldeDex.andapps16;

import android.media.MediaMetadataRetriever;

import java.util.function.Consumer;

/**
 * The tags of an audio file.
 */
public class TrackInfo {

    public String artist;
    public String album;
    public String year;

    /** The tags of the file that source gives the retriever; null when it has none or can't be read. */
    static TrackInfo read(Consumer<MediaMetadataRetriever> source) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.accept(retriever);
            final TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // Any one tag present keeps the object, so single fields may still be null for
            // callers.
            return info.artist == null && info.album == null && info.year == null ? null : info;
        } catch (RuntimeException e) {
            return null;
        } finally {
            // release is wrapped so that its own exception cannot replace the value already being
            // returned.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
