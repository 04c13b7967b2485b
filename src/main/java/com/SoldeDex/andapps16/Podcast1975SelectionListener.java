/*
 * Callback for Podcast1975's live stream metadata lookup of one item. A result is passed, together
 * with the item given at construction, to Podcast1975.showTrackInfo. An error brings the stream's
 * uri and a code, and no dialog is opened from here.
 */
package com.SoldeDex.andapps16;

final class Podcast1975SelectionListener implements MetadataTask.SelectionListener
{
	final Podcast1975 podcast;
	final AudioItem item;

	Podcast1975SelectionListener(Podcast1975 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo streamInfo)
	{
		podcast.showTrackInfo(item, streamInfo);
	}

	/**
	 * Only codes -3 and -1 keep the stream's URI in podcast.lastBadHtml; other codes are
	 * ignored.
	 */
	@Override
	public final void onError(String uri, int code)
	{
		switch (code)
		{
			case -3:
			case -1:
				podcast.lastBadHtml = uri;
				break;
		}
	}
}
