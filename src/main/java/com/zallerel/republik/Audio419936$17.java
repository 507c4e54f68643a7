package com.zallerel.republik;

final class Audio419936$17 implements TrackInfoListener {
    final Audio419936 this$0;
    final AudioItem item;

    Audio419936$17(Audio419936 audio419936, AudioItem audioItem) {
        this.this$0 = audio419936;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first. Dialog 2 is shown only after every field is filled and the
        // views are refreshed.
        this.this$0.removeDialog(3);
        Audio419936.clearTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.item.title;
        // A null trackInfo still opens the dialog with the item's title and description. Artist,
        // album and year become empty strings, never null.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        Audio419936.refreshTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio419936.prepareTrackInfoDialog(this.this$0);
        this.this$0.showDialog(2);
    }
}
