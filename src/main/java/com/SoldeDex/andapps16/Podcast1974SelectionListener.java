package com.SoldeDex.andapps16;

/**
 * Muestra la información del AudioItem, o guarda el texto recibido con los códigos -3 y -1.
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
     * Only codes -3 and -1 store the stripped text in lastBadHtml. All other codes are ignored
     * without any action.
     */
    @Override public final void onError(String stripped, int gmtOffset) {

        switch(gmtOffset) {

            case -3:
            case -1:

                podcast.lastBadHtml = stripped;
                break;

            default:
                break;

        }

    }

}
