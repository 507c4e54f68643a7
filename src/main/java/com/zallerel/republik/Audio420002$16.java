package com.zallerel.republik;

/**
 * Hands metadata results for one item back to the activity.
 */
final class Audio420002$16 implements MetadataTask.Listener
{
    final Audio420002 audio;
    final AudioItem item;
    Audio420002$16(Audio420002 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataRetrieved(ShoutcastInfo shoutcastinfo)
    {
        audio.showStreamTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message text in lastBadUrl. Every other code is dropped.
        switch(i)
        {
        default:
            return;

        case -3: 
        case -1: 
            audio.lastBadUrl = s;
            return;
        }
    }
}
