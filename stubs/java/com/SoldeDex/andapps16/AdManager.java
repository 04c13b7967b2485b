package com.SoldeDex.andapps16;

import android.app.Activity;

/**
 * Stand-in for the ad service, which can't be had here: it shows no ad.
 */
public class AdManager {

    public static void onActivityStopped(Activity activity) {
    }
}
