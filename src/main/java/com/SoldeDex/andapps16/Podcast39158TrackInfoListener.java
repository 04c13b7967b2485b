/*
 * Shows the tags read for one AudioItem in the activity's dialog 2. Title and description come
 * from the item, and artist, album and year come from the tags. The shoutcast field is always
 * emptied. It runs the same steps as Podcast39158ShowTrackInfoTask and only adds the tag values.
 */
package com.SoldeDex.andapps16;

final class Podcast39158TrackInfoListener implements TrackInfoListener {
    final AudioItem item;
    final Podcast39158 activity;

    Podcast39158TrackInfoListener(Podcast39158 podcast, AudioItem audioItem) {
        activity = podcast;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo tags) {
        // Dialog 3 is dropped before dialog 2 opens. Null tags give empty artist, album and year
        // rather than null.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        if (tags != null) {
            // Single tags can still be null here, because TrackInfo.read keeps an object as soon
            // as any one of the three is set.
            activity.trackInfoArtist = tags.artist;
            activity.trackInfoAlbum = tags.album;
            activity.trackInfoYear = tags.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoView();
        // Set before showDialog, as onPrepareDialog fills dialog 2 only while it is set.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
