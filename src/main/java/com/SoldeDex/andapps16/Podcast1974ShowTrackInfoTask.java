/*
 * Shows the track information dialog using only the AudioItem's title and description, after
 * removing dialog 3 and clearing the pending task and item.
 */
package com.SoldeDex.andapps16;

/**
 * Shows the track information dialog with the AudioItem's data alone.
 */
final class Podcast1974ShowTrackInfoTask implements Runnable {

    final Podcast1974 podcast;
    final AudioItem audioItem;

    Podcast1974ShowTrackInfoTask(Podcast1974 p, AudioItem a) {

        podcast = p;
        audioItem = a;

    }

    @Override public final void run() {

        podcast.removeDialog(3);

        podcast.trackInfoTask = null;
        podcast.pendingItem = null;

        podcast.trackTitle = audioItem.title;
        // Artist, album, year and Shoutcast are emptied so that values from an earlier track do
        // not remain in the dialog.
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackYear = "";
        podcast.trackShoutcast = "";
        podcast.trackDescription = audioItem.description;

        podcast.trackInfoScrollY = 0;

        podcast.showingTrackInfo = true;

        // All fields are set before showDialog, so the dialog reads this track's values.
        podcast.showDialog(2);

    }

}
