/*
 * Receives fetched track information, closes dialog 3, clears the pending task and item, and fills
 * the Podcast1974 track fields before showing dialog 2. Title and description always come from the
 * AudioItem.
 */
package com.SoldeDex.andapps16;

/**
 * Fills in the track's data from the information received and shows the information dialog.
 */
final class Podcast1974TrackInfoListener implements TrackInfoListener {

    final Podcast1974 podcast;
    final AudioItem audioItem;

    Podcast1974TrackInfoListener(Podcast1974 p, AudioItem a) {

        podcast = p;
        audioItem = a;

    }

    @Override public final void onTrackInfo(TrackInfo trackInfo) {

        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        podcast.pendingItem = null;

        podcast.trackTitle = audioItem.title;

        // Artist, album and year come from the TrackInfo; a null result empties them, so an
        // earlier track's values are not shown.
        if (trackInfo != null) {

            podcast.trackArtist = trackInfo.artist;
            podcast.trackAlbum = trackInfo.album;
            podcast.trackYear = trackInfo.year;

        }
        else {

            podcast.trackArtist = "";
            podcast.trackAlbum = "";
            podcast.trackYear = "";

        }

        podcast.trackShoutcast = "";
        podcast.trackDescription = audioItem.description;

        podcast.trackInfoScrollY = 0;

        podcast.showingTrackInfo = true;

        podcast.showDialog(2);


    }

}
