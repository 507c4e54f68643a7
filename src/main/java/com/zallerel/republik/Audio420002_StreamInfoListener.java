/*
 * Ties a MetadataTask to one item of the activity. Success shows that item's stream info. An error
 * may leave its text in lastBadUrl and shows nothing.
 */
package com.zallerel.republik;

/**
 * Hands metadata results for one item back to the activity.
 */
final class Audio420002_StreamInfoListener implements MetadataTask.Listener
{
    final Audio420002 audio;
    final AudioItem item;
    Audio420002_StreamInfoListener(Audio420002 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataRetrieved(ShoutcastInfo shoutcastinfo)
    {
        // The item captured at construction is passed on, so the result goes with the item the
        // task was started for.
        audio.showStreamTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String html, int what)
    {
        // Only codes -3 and -1 keep the message text in lastBadUrl. Every other code is dropped.
        switch(what)
        {
        default:
            return;

        case -3: 
        case -1: 
            // lastBadUrl holds only the latest such message; an earlier one is overwritten.
            audio.lastBadUrl = html;
            return;
        }
    }
}
