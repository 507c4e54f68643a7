/*
 * Runnable that shows dialog 2 for an item that has nothing but its own title and description,
 * after removing dialog 3.
 */
package com.zallerel.republik;

/**
 * Same display as the metadata callback but without metadata. Here prepareTrackInfoDialog runs
 * before the fields are filled.
 */
final class Audio420002_ShowItemInfo implements Runnable
{

    final Audio420002 audio;
    final AudioItem item;

    Audio420002_ShowItemInfo(Audio420002 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        // These are always empty on this path.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        // showingTrackInfo is set just before the dialog is shown, the same as on the metadata
        // path.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
