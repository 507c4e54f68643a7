/*
 * Runnable form of a failed track info fetch for an Audio419936 screen, holding only that screen
 * so it can be posted or run directly.
 */
package com.zallerel.republik;

import android.widget.Toast;

final class Audio419936_ShowInfoFailure implements Runnable {
    final Audio419936 activity;

    Audio419936_ShowInfoFailure(Audio419936 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast. No track info dialog opens.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
