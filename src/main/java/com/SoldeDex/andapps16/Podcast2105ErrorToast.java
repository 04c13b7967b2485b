/*
 * Runnable that reports a failed track info lookup for Podcast2105 by removing progress dialog 3
 * and showing a long unable_to_get_track_info toast.
 */
package com.SoldeDex.andapps16;

import android.widget.Toast;

final class Podcast2105ErrorToast
  implements Runnable
{
  final Podcast2105 podcast;
  
  Podcast2105ErrorToast(Podcast2105 podcast)
  {
    this.podcast = podcast;
  }
  
  public final void run()
  {
    this.podcast.removeDialog(3);
    // Dialog 3 is removed before the message shows.
    Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
