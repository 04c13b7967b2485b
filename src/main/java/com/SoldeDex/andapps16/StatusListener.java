/*
 * One-method callback taking a cache file name and its new CacheStatus.
 */
package com.SoldeDex.andapps16;

/**
 * Told when the status of a cache entry changes.
 */
public interface StatusListener {
    void itemStatusChanged(String filename, CacheItem.CacheStatus status);
}
