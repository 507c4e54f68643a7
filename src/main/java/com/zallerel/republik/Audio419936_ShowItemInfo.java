/*
 * Shows an Audio419936 screen's track info for one item with no tag or stream data, as a Runnable
 * so it can be posted. It calls clearTrackInfo and prepareTrackInfoDialog before writing the
 * fields, then refreshTrackInfoViews, and sets showingTrackInfo before showDialog(2).
 */
package com.zallerel.republik;

final class Audio419936_ShowItemInfo implements Runnable {
    final Audio419936 activity;
    final AudioItem item;

    Audio419936_ShowItemInfo(Audio419936 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    /**
     * Opens dialog 2 with only the item's title and description. Every other track field is set to
     * an empty string.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio419936.clearTrackInfo(this.activity);
        Audio419936.prepareTrackInfoDialog(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio419936.refreshTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
