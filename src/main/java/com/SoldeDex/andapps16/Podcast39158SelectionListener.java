/*
 * Carries one AudioItem through a MetadataTask lookup. A StreamInfo result goes to the activity's
 * showTrackInfo together with that item. An error never shows anything and can only update the
 * activity's lastBadHtml field.
 */
package com.SoldeDex.andapps16;

/**
 * Bound to one item, so the result is shown for that item even if another is playing by then.
 */
final class Podcast39158SelectionListener implements MetadataTask.SelectionListener {
    final AudioItem item;
    final Podcast39158 activity;

    Podcast39158SelectionListener(Podcast39158 podcast, AudioItem audioItem) {
        activity = podcast;
        item = audioItem;
    }

    @Override
    public final void onResult(StreamInfo result) {
        activity.showTrackInfo(item, result);
    }

    /**
     * For any other code, lastBadHtml keeps its previous value.
     */
    @Override
    public final void onError(String uri, int code) {
        // only error codes -3 and -1 keep the stream's URI
        if (code == -3 || code == -1) activity.lastBadHtml = uri;
    }
}
