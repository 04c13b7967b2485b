package com.SoldeDex.andapps16;

final class Podcast2107$17 implements Runnable {
	final Podcast2107 podcast;
	final AudioItem item;
	Podcast2107$17(Podcast2107 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	@Override
	public final void run() {
		podcast.removeDialog(3);
		Podcast2107.access$4700(podcast);
		Podcast2107.access$4900(podcast);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast2107.access$4500(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
