/*
 * Runnable that shows Podcast2107's DIALOG_TRACK_INFO from the item alone. It removes the loading
 * dialog, clears trackInfoLoader and pendingTrackInfoItem, and takes title and description from
 * the item. It blanks artist, album, year and stream text and resets the scroll before showing.
 */
package com.SoldeDex.andapps16;

final class Podcast2107ShowTrackInfoTask implements Runnable {
	final Podcast2107 podcast;
	final AudioItem item;
	Podcast2107ShowTrackInfoTask(Podcast2107 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	@Override
	public final void run() {
		podcast.removeDialog(Podcast2107.DIALOG_TRACK_INFO_LOADING);
		podcast.trackInfoLoader = null;
		podcast.pendingTrackInfoItem = null;
		podcast.currentTrackTitle_ = item.title;
		podcast.currentTrackArtist_ = "";
		podcast.currentTrackAlbum_ = "";
		podcast.currentTrackYear_ = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo_ = true;
		podcast.showDialog(Podcast2107.DIALOG_TRACK_INFO);
	}
}
