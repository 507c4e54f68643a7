/*
 * Runnable for the path where track info cannot be had, the counterpart of the two display paths.
 * The activity serves as the toast's context, so the message is shown over it.
 */
package com.zallerel.republik;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows the failure message.
 */
final class Audio420002_ShowInfoFailure implements Runnable
{

    final Audio420002 audio;

    Audio420002_ShowInfoFailure(Audio420002 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
