package com.SoldeDex.andapps16;

/**
 * Shows the AudioItem's information, or keeps the stream's URI on the codes -3 and -1.
 */
final class Podcast1974SelectionListener implements MetadataTask.SelectionListener {

    final Podcast1974 podcast;
    final AudioItem audioItem;

    Podcast1974SelectionListener(Podcast1974 p, AudioItem a) {

        podcast = p;
        audioItem = a;

    }

    @Override public final void onResult(StreamInfo streamInfo) {

        podcast.showTrackInfo(audioItem, streamInfo);

    }

    /**
     * Only codes -3 and -1 store the stream's URI in lastBadHtml. All other codes are ignored
     * without any action.
     */
    @Override public final void onError(String uri, int code) {

        switch(code) {

            case -3:
            case -1:

                podcast.lastBadHtml = uri;
                break;

            default:
                break;

        }

    }

}
