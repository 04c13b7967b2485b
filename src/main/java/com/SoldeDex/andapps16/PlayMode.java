/*
 * The constant names double as stored setting values, so renaming one breaks saved settings.
 */
package com.SoldeDex.andapps16;

/**
 * How an episode that is not downloaded yet is played: streamed, or downloaded first and then
 * played from the file. The names are the values stored under DEFAULT_PLAY_MODE.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
