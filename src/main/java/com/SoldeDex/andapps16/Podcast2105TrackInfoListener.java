/*
 * Receives the track info lookup result for one item on behalf of Podcast2105 and shows it in
 * dialog 2. It removes progress dialog 3 and clears trackInfoTask and pendingTrackInfoItem before
 * writing any field, so the lookup no longer counts as pending. The stream text is blank on both
 * branches, and the scroll goes back to the top.
 */
package com.SoldeDex.andapps16;

final class Podcast2105TrackInfoListener
  implements TrackInfoListener
{
  final Podcast2105 podcast;
  final AudioItem item;
  
  Podcast2105TrackInfoListener(Podcast2105 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }
  
  /**
   * Title and description always come from the item. Only artist, album and year come from
   * trackInfo.
   */
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.podcast.removeDialog(3);
    this.podcast.trackInfoTask = null;
    this.podcast.pendingTrackInfoItem = null;
    this.podcast.trackInfoTitle = this.item.title;
    // A null trackInfo leaves blank strings rather than nulls for the formatter.
    if (trackInfo != null)
    {
      this.podcast.trackInfoArtist = trackInfo.artist;
      this.podcast.trackInfoAlbum = trackInfo.album;
      this.podcast.trackInfoYear = trackInfo.year;
      // Stream text is only filled by the live stream path, so a file lookup always leaves it
      // blank.
      this.podcast.trackInfoShoutcast = "";
    }
    else
    {
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
      this.podcast.trackInfoShoutcast = "";
    }
    this.podcast.trackInfoDescription = this.item.description;
    // Must run after every field above is set.
    this.podcast.trackInfoScrollY = 0;
    this.podcast.showingTrackInfo = true;
    // Dialog 3 is removed first so both dialogs never show together.
    this.podcast.showDialog(2);
  }
}
