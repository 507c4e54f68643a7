/*
 * Hands each metadata result, together with the item it was fetched for, to
 * Audio419936.showTrackInfo. onError touches only lastBadHtml; it removes no dialog and shows no
 * message.
 */
package com.zallerel.republik;

/**
 * Receives metadata results for one item. Shoutcast info is passed on to the track info display,
 * and some error codes keep the returned HTML.
 */
final class Audio419936_StreamInfoListener implements MetadataTask.Listener {
    /**
     * The screen and item are fixed at construction, so a result always goes to the screen that
     * started the fetch.
     */
    final Audio419936 activity;
    final AudioItem item;

    Audio419936_StreamInfoListener(Audio419936 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataRetrieved(ShoutcastInfo shoutcastInfo) {
        Audio419936.showTrackInfo(this.activity, this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int what) {
        // Only codes -3 and -1 store the HTML in lastBadHtml. Any other code is ignored and leaves
        // the earlier value in place.
        switch (what) {
        case -3:
        case -1:
            this.activity.lastBadHtml = html;
            break;
        default:
            break;
        }
    }
}
