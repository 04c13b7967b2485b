package com.SoldeDex.andapps16;

final class Podcast2107$16 implements TrackTagsListener {
	final Podcast2107 podcast;
	final AudioItem item;
	Podcast2107$16(Podcast2107 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	@Override
	public final void onTagsRead(TrackTags track) {
		podcast.removeDialog(3);
		Podcast2107.access$4700(podcast);
		podcast.trackInfoTitle = item.title;
		if (track != null) {
			podcast.trackInfoArtist = track.artist;
			podcast.trackInfoAlbum = track.album;
			podcast.trackInfoYear = track.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast2107.access$4500(podcast);
		podcast.showingTrackInfo = true;
		Podcast2107.access$4900(podcast);
		podcast.showDialog(2);
	}
}
