/*
 * Plain data holder whose status, keep flag, file path and play position are public fields that
 * callers read and set directly; nothing here checks them. Each status carries a string resource,
 * so its label follows the device language.
 */
package com.SoldeDex.andapps16;

import android.content.Context;

/**
 * One entry of the audio cache: where the downloaded copy of a URL is, whether it is kept, what
 * is happening to it and the saved play position.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE(R.string.status_none),
        READY(R.string.status_ready),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        private final int labelResId;

        CacheStatus(int labelResId) {
            this.labelResId = labelResId;
        }

        /**
         * Needs a Context because the label is looked up in the app's resources each time it is
         * asked for.
         */
        public String getLabel(Context context) {
            return context.getString(labelResId);
        }
    }

    /**
     * Created once and handed to every caller of zeroLengthItem(); it starts with the defaults
     * NONE, not kept, empty filename and position 0.
     */
    private static final CacheItem ZERO_LENGTH_ITEM = new CacheItem();

    public CacheStatus status = CacheStatus.NONE;
    /** True while the downloaded copy is to be kept: the item counts as cached. */
    public boolean keep;
    /** Absolute path of the downloaded copy, empty when none. */
    public String filename = "";
    /** The saved play position in milliseconds. */
    public int progress;

    /** A shared placeholder for "no entry". */
    public static CacheItem zeroLengthItem() {
        return ZERO_LENGTH_ITEM;
    }
}
