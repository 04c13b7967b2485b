/*
 * Callback with one method; StreamInfoTask calls it from onPostExecute.
 */
package com.SoldeDex.andapps16;

/**
 * Gets the tags that a track-info task read, on the main thread; null when none could be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
