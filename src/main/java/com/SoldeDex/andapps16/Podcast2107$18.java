package com.SoldeDex.andapps16;

import android.widget.Toast;

final class Podcast2107$18 implements Runnable {
	final Podcast2107 podcast;
	Podcast2107$18(Podcast2107 podcast) {
		this.podcast = podcast;
	}
	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
