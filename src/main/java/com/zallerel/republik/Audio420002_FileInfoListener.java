/*
 * Waits for a track-info lookup on one item and then swaps dialog 3 for the track-info dialog 2 on
 * the activity. It fills the activity's trackInfo fields from the item and from whatever metadata
 * arrived.
 */
package com.zallerel.republik;

/**
 * Fills the track-info fields for item before showing dialog 2. Artist, album and year become
 * empty strings when metadata is null.
 */
final class Audio420002_FileInfoListener implements TrackInfoListener
{

    final Audio420002 audio;
    final AudioItem item;

    Audio420002_FileInfoListener(Audio420002 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo metadata)
    {
        audio.removeDialog(3);
        // The title and description always come from item, never from the metadata.
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        if (metadata != null)
        {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Shoutcast text is always cleared for this kind of track.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The views are refreshed only after every field is assigned, so they show this track's
        // values.
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
