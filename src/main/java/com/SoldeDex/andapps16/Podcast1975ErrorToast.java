/*
 * Runnable posted when a track info lookup for Podcast1975 cannot run: it removes progress dialog
 * 3 and shows unable_to_get_track_info as a long toast.
 */
package com.SoldeDex.andapps16;

import android.widget.Toast;

final class Podcast1975ErrorToast implements Runnable
{
	final Podcast1975 podcast;

	Podcast1975ErrorToast(Podcast1975 podcast)
	{
		this.podcast = podcast;
	}

	@Override
	public final void run()
	{
		// Failure path: dialog 3 is removed and dialog 2 is not shown.
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
