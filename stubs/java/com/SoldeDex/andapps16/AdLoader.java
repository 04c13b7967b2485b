/*
 * Ad calls only hide the container or run the action.
 */
package com.SoldeDex.andapps16;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which can't be had here: it shows no ad. The action that waits
 * for an interstitial ad runs at once.
 */
public class AdLoader {

    /** Hides the ad container, which has no ad to show. */
    public static void loadAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public static void launchAfterAd(Activity activity, AdLaunchAction action) {
        action.run();
    }

    public static void refresh() {
    }

    public static void onActivityStopped(Activity activity) {
    }
}
