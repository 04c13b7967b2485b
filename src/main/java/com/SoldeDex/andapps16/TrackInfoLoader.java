/*
 * Its one method has the signature of AsyncTask.cancel, so StreamInfoTask fulfils it with no code
 * of its own.
 */
package com.SoldeDex.andapps16;

/**
 * A running track-info lookup, which the screen can cancel.
 */
public interface TrackInfoLoader {
    boolean cancel(boolean mayInterruptIfRunning);
}
