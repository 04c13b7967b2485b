/*
 * Stages and results of loading, expanding and saving a playlist, read back with valueOf by the
 * activity's playlist receiver.
 */
package com.SoldeDex.andapps16;

/**
 * What a playlist manager is doing or last did. The managers store it by name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
