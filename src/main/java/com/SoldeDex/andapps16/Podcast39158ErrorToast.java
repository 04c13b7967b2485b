/*
 * Runnable bound to one Podcast39158 activity: when run, it removes the activity's dialog 3 and
 * shows a long toast with the unable_to_get_track_info text.
 */
package com.SoldeDex.andapps16;

import android.widget.Toast;

final class Podcast39158ErrorToast implements Runnable {
    final Podcast39158 activity;

    Podcast39158ErrorToast(Podcast39158 podcast) {
        activity = podcast;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dialog 3 closes and no track info is shown.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
