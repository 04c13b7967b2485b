/*
 * Runnable that shows Podcast2105's track info dialog 2 without any lookup result. It removes
 * progress dialog 3 and clears trackInfoTask and pendingTrackInfoItem, which marks the lookup as
 * finished. It then copies title and description from the item, resets the scroll to the top, and
 * sets showingTrackInfo just before showDialog(2).
 */
package com.SoldeDex.andapps16;

final class Podcast2105ShowTrackInfoTask
  implements Runnable
{
  final Podcast2105 podcast;
  final AudioItem item;
  
  Podcast2105ShowTrackInfoTask(Podcast2105 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }
  
  /**
   * Fallback that builds the details from the item alone, with every lookup field blank.
   */
  public final void run()
  {
    this.podcast.removeDialog(3);
    this.podcast.trackInfoTask = null;
    this.podcast.pendingTrackInfoItem = null;
    this.podcast.trackInfoTitle = this.item.title;
    this.podcast.trackInfoArtist = "";
    this.podcast.trackInfoAlbum = "";
    this.podcast.trackInfoYear = "";
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    // Formats only after every field is assigned.
    this.podcast.trackInfoScrollY = 0;
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog(2);
  }
}
