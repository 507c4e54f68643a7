package com.zallerel.republik;

/**
 * Receives metadata results for one item. Shoutcast info is passed on to the track info display,
 * and some error codes keep the returned HTML.
 */
final class Audio419978$16 implements MetadataTask.Listener {
    final Audio419978 this$0;
    final AudioItem item;

    Audio419978$16(Audio419978 audio419978, AudioItem audioItem) {
        this.this$0 = audio419978;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataRetrieved(ShoutcastInfo shoutcastInfo) {
        Audio419978.showTrackInfo(this.this$0, this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int what) {
        // Only codes -3 and -1 store the HTML in lastBadHtml. Any other code is ignored and leaves
        // the earlier value in place.
        switch (what) {
        case -3:
        case -1:
            this.this$0.lastBadHtml = html;
            break;
        default:
            break;
        }
        // Every error ends the fetch without track info: dialog 3 goes and the failure toast shows.
        new Audio419978$19(this.this$0).run();
    }
}
