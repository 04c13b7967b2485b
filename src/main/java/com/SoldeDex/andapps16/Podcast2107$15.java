package com.SoldeDex.andapps16;

final class Podcast2107$15 implements StreamMetadataReader.Listener {
	final Podcast2107 podcast;
	final AudioItem item;
	Podcast2107$15(Podcast2107 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	@Override
	public final void onMetadata(StreamMetadata info) {
		Podcast2107.access$2700(podcast, item, info);
	}
	@Override
	public final void onStatus(String message, int status) {
		switch (status) {
			case -3:
			case -1:
				podcast.lastBadHtml = message;
				break;
		}
	}
}
