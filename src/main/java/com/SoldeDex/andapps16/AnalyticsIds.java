/*
 * Maps a screen's class name to its position in the activity_000_classes resource array, and maps
 * that position back to a title from activity_000_titles. When there is no title for the position,
 * it falls back to the app name.
 */
package com.SoldeDex.andapps16;

import android.content.Context;

import java.util.Arrays;

/**
 * The index of a podcast screen in R.array.activity_000_classes, and its name.
 */
public class AnalyticsIds {

    /** The index of the screen class, -1 when it is not one of them. */
    public static int getId(Context context, String className) {
        return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).indexOf(className);
    }

    /** The index of the context's own screen class. */
    public static int getDefaultId(Context context) {
        return getId(context, context.getClass().getName());
    }

    /** The title of the screen with that index, or the app's name for -1. */
    public static String getName(Context context, int id) {
        final String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // The bounds check covers both -1 and any index past the end of titles. For example, an id
        // of 5 with four titles gives app_name.
        return id >= 0 && id < titles.length ? titles[id] : context.getString(R.string.app_name);
    }
}
