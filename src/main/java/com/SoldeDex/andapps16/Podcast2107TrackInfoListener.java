/*
 * Receives a track info lookup result for one item and shows it in Podcast2107's
 * DIALOG_TRACK_INFO. The loading dialog is removed and the pending loader and item are cleared
 * first. Title and description come from the item; artist, album and year come from the result.
 */
package com.SoldeDex.andapps16;

final class Podcast2107TrackInfoListener implements TrackInfoListener {
	final Podcast2107 podcast;
	final AudioItem item;
	Podcast2107TrackInfoListener(Podcast2107 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo track) {
		podcast.removeDialog(Podcast2107.DIALOG_TRACK_INFO_LOADING);
		podcast.trackInfoLoader = null;
		podcast.pendingTrackInfoItem = null;
		podcast.currentTrackTitle_ = item.title;
		if (track != null) {
			podcast.currentTrackArtist_ = track.artist;
			podcast.currentTrackAlbum_ = track.album;
			podcast.currentTrackYear_ = track.year;
		} else {
			podcast.currentTrackArtist_ = "";
			podcast.currentTrackAlbum_ = "";
			podcast.currentTrackYear_ = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo_ = true;
		podcast.showDialog(Podcast2107.DIALOG_TRACK_INFO);
	}
}
