package com.zallerel.republik;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows the failure message.
 */
final class Audio420002$19 implements Runnable
{

    final Audio420002 audio;

    Audio420002$19(Audio420002 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
