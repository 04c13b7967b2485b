/*
 * Receives a track info lookup result for one item and turns it into Podcast1975's track info
 * dialog 2. It removes progress dialog 3 and clears pendingTask and pendingTrackItem, so the
 * finished lookup is no longer held as pending. Title and description always come from the item.
 * The scroll offset is reset and showingTrackInfo is set before showDialog(2), which runs last.
 */
package com.SoldeDex.andapps16;

final class Podcast1975TrackInfoListener implements TrackInfoListener
{
	final Podcast1975 podcast;
	final AudioItem item;

	Podcast1975TrackInfoListener(Podcast1975 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		podcast.removeDialog(3);
		podcast.pendingTask = null;
		podcast.pendingTrackItem = null;
		podcast.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year instead of leaving the previous track's
		// values. The shoutcast field is always cleared.
		if (trackInfo != null)
		{
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		}
		else
		{
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}

		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
