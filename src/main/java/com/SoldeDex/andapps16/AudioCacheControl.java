/*
 * Read-only view of download progress and status, keyed by source URL.
 */
package com.SoldeDex.andapps16;

/**
 * What the playlist's rows read of the audio cache.
 */
public interface AudioCacheControl {
    int getProgress(String fromUrl);

    CacheItem.CacheStatus getState(String fromUrl);
}
