/*
 * Runnable that ends a failed track info lookup for Podcast2107: it removes the
 * DIALOG_TRACK_INFO_LOADING dialog and shows a long unable_to_get_track_info toast.
 */
package com.SoldeDex.andapps16;

import android.widget.Toast;

final class Podcast2107ErrorToast implements Runnable {
	final Podcast2107 podcast;
	Podcast2107ErrorToast(Podcast2107 podcast) {
		this.podcast = podcast;
	}
	@Override
	public final void run() {
		podcast.removeDialog(Podcast2107.DIALOG_TRACK_INFO_LOADING);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
