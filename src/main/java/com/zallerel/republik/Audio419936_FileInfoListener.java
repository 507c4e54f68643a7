/*
 * Ends a tag fetch for one item on an Audio419936 screen: whatever the result, it writes that
 * screen's trackInfo fields, calls its static helpers and opens dialog 2. It holds the screen and
 * the item for the whole fetch, so the item's title and description are used even when the read
 * gave null.
 */
package com.zallerel.republik;

final class Audio419936_FileInfoListener implements TrackInfoListener {
    final Audio419936 activity;
    /**
     * Supplies the title and description; tags come only from trackInfo.
     */
    final AudioItem item;

    Audio419936_FileInfoListener(Audio419936 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first. Dialog 2 is shown only after every field is filled and the
        // views are refreshed.
        this.activity.removeDialog(3);
        Audio419936.clearTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo still opens the dialog with the item's title and description. Artist,
        // album and year become empty strings, never null.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio419936.refreshTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        Audio419936.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
