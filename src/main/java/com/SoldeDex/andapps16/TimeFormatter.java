/*
 * Static formatters. Play times all go through formatSeconds, which splits seconds into hours,
 * minutes and seconds and drops the hour part below one hour. Sizes use Android's
 * Formatter.formatFileSize inside a format string the caller supplies. The KB conversion
 * truncates.
 */
package com.SoldeDex.andapps16;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats play times and download sizes for the screens.
 */
public class TimeFormatter {

    /** Milliseconds as "m:ss", or "h:mm:ss" from one hour on. */
    public static String formatTime(int millis) {
        // Integer division truncates, so 1999 ms shows as 0:01.
        return formatSeconds(millis / 1000);
    }

    /** Seconds as "m:ss", or "h:mm:ss" from one hour on. */
    public static String formatSeconds(int seconds) {
        final int hours = seconds / 3600;
        // Worked example: 3725 s gives hours 1, minutes 62 % 60 = 2 and seconds 5, so 1:02:05; 125
        // s gives 2:05. Locale.US keeps ASCII digits.
        final int minutes = seconds / 60 % 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /** The format (two %s) filled with the bytes done and the total, as sizes. */
    public static String formatProgress(Context context, long done, long total, String format) {
        // Unlike the time formats, this uses the default locale for the surrounding format.
        return String.format(format, Formatter.formatFileSize(context, done), Formatter.formatFileSize(context, total));
    }

    /** The format (one %s) filled with the bytes done, as a size. */
    public static String formatBytes(Context context, long done, String format) {
        return String.format(format, Formatter.formatFileSize(context, done));
    }

    /** Bytes in KB, the unit of the download progress bars. */
    public static int toProgressUnits(long bytes) {
        // Truncates, so 1023 bytes give 0 and 2048 give 2.
        return (int) (bytes / 1024);
    }
}
