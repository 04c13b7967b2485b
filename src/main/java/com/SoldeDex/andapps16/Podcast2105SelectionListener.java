/*
 * Callback for Podcast2105's live stream metadata lookup of one item. A result is passed, with the
 * item given at construction, to Podcast2105.showTrackInfo. An error brings the stream's uri and a
 * code, and no dialog is shown from here.
 */
package com.SoldeDex.andapps16;

final class Podcast2105SelectionListener
  implements MetadataTask.SelectionListener
{
  final Podcast2105 podcast;
  final AudioItem item;
  
  Podcast2105SelectionListener(Podcast2105 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }
  
  public final void onResult(StreamInfo streamInfo)
  {
    this.podcast.showTrackInfo(this.item, streamInfo);
  }
  
  /**
   * Codes -3 and -1 store the stream's URI for later display. -2 and any other code drop it.
   */
  public final void onError(String uri, int code)
  {
    switch (code)
    {
    case -3: 
    case -1: 
      this.podcast.lastBadHtml = uri;
      return;
    case -2: 
    default: 
      return;
    }
  }
}
