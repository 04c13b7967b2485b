/*
 * Joins StorageChecker's writable-mount test with a usable-space test on the external storage
 * root. The && skips the space query when nothing writable is mounted.
 */
package com.SoldeDex.andapps16;

import android.os.Environment;

/**
 * Checks of the external storage that holds the audio cache.
 */
public class StorageAccessFramework {

    /** Space that must stay free on the storage for a download to start. */
    private static final long MIN_FREE_BYTES = 16L * 1024 * 1024;

    /** True when the external storage is mounted writable and has room for downloads. */
    public static boolean checkStorageSpace() {
        // 16 MiB is 16777216 bytes; exactly that much free space still fails, because the test is
        // strictly greater.
        return StorageChecker.isExternalStorageAvailable()
                && Environment.getExternalStorageDirectory().getUsableSpace() > MIN_FREE_BYTES;
    }
}
