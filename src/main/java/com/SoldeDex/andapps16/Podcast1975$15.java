package com.SoldeDex.andapps16;

final class Podcast1975$15 implements MetadataTask.SelectionListener
{
	final Podcast1975 podcast;
	final AudioItem item;

	Podcast1975$15(Podcast1975 podcast, AudioItem item)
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
	 * Only exception types -3 and -1 keep the bad HTML in podcast.lastBadHtml; other types are
	 * ignored.
	 */
	@Override
	public final void onError(String badHtml, int exceptionType)
	{
		switch (exceptionType)
		{
			case -3:
			case -1:
				podcast.lastBadHtml = badHtml;
				break;
		}
	}
}
