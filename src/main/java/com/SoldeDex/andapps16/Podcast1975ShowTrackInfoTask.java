/*
 * Runnable that shows Podcast1975's track info dialog 2 from the item alone. It first removes
 * progress dialog 3 and clears the pending task and item. It then blanks artist, album, year and
 * stream text and resets the scroll to the top. showDialog(2) comes last, after every field is
 * set.
 */
package com.SoldeDex.andapps16;

final class Podcast1975ShowTrackInfoTask implements Runnable
{
	final Podcast1975 podcast;
	final AudioItem item;

	Podcast1975ShowTrackInfoTask(Podcast1975 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		podcast.pendingTask = null;
		podcast.pendingTrackItem = null;
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
