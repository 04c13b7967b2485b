/*
 * Each call only logs one debug line, tagged Analytics.
 */
package com.SoldeDex.andapps16;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service, which can't be had here: it sends nothing anywhere and
 * only writes what it is told to the log.
 */
public class Analytics {

    public static void trackScreen(Context context, String screenName) {
        Log.d("Analytics", "screen: " + screenName);
    }

    public static void trackEvent(String category, String action, String label) {
        Log.d("Analytics", "event: " + category + " / " + action + " / " + label);
    }
}
