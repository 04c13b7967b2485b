/*
 * Callback for Podcast2107's live stream metadata lookup of one item. A result goes with that item
 * to showTrackInfo. Codes -3 and -1 store the uri in lastBadHtml_, and every other code is
 * ignored.
 */
package com.SoldeDex.andapps16;

final class Podcast2107SelectionListener implements MetadataTask.SelectionListener {
	final Podcast2107 podcast;
	final AudioItem item;
	Podcast2107SelectionListener(Podcast2107 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	@Override
	public final void onResult(StreamInfo info) {
		podcast.showTrackInfo(item, info);
	}
	@Override
	public final void onError(String uri, int code) {
		switch (code) {
			case -3:
			case -1:
				podcast.lastBadHtml_ = uri;
				break;
		}
	}
}
