package com.zallerel.republik;

final class Audio419978$18 implements Runnable {
    final Audio419978 this$0;
    final AudioItem item;

    Audio419978$18(Audio419978 audio419978, AudioItem audioItem) {
        this.this$0 = audio419978;
        this.item = audioItem;
    }

    /**
     * Opens dialog 2 with only the item's title and description. Every other track field is set to
     * an empty string.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio419978.clearTrackInfo(this.this$0);
        Audio419978.prepareTrackInfoDialog(this.this$0);
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        Audio419978.refreshTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
