package com.SoldeDex.andapps16;

import android.widget.Toast;

/**
 * Removes the dialog and tells that the track's information could not be had.
 */
final class Podcast1974ErrorToast implements Runnable {

    final Podcast1974 podcast;

    Podcast1974ErrorToast(Podcast1974 p) {

        podcast = p;

    }

    @Override
    public final void run() {

        // Touches dialogs and shows a Toast, so this must run on the main thread.
        podcast.removeDialog(3);

        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }

}
