/*
 * Runnable that opens track-info dialog 2 for one AudioItem that has no tags. Dialog 3 is removed,
 * and the activity's fields get the item's title and description with every tag field empty. The
 * view is refreshed before the dialog opens.
 */
package com.SoldeDex.andapps16;

final class Podcast39158ShowTrackInfoTask implements Runnable {
    final AudioItem item;
    final Podcast39158 activity;

    Podcast39158ShowTrackInfoTask(Podcast39158 podcast, AudioItem audioItem) {
        activity = podcast;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoView();
        // Set before showDialog(2), in the same order as Podcast39158TrackInfoListener uses.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
