package com.SoldeDex.andapps16;

final class Podcast2107$16 implements TrackInfoListener {
	final Podcast2107 podcast;
	final AudioItem item;
	Podcast2107$16(Podcast2107 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo track) {
		podcast.removeDialog(3);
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
		podcast.showDialog(2);
	}
}
