package com.SoldeDex.andapps16;

import android.widget.Toast;

final class Podcast2105$18
  implements Runnable
{
  final Podcast2105 podcast;
  
  Podcast2105$18(Podcast2105 podcast)
  {
    this.podcast = podcast;
  }
  
  public final void run()
  {
    this.podcast.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the message shows.
    Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
  }
}
