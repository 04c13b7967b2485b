/*
 * Starts the stored intent from the stored context.
 */
package com.SoldeDex.andapps16;

import android.content.Context;
import android.content.Intent;

/**
 * Part of the ad service's stand-in: what runs after an interstitial ad, the start of a screen.
 */
public class AdLaunchAction implements Runnable {

    private final Context context;
    private final Intent intent;

    public AdLaunchAction(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        context.startActivity(intent);
    }
}
