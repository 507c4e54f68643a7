package com.zallerel.republik;

import android.widget.Toast;

final class Audio419936$19 implements Runnable {
    final Audio419936 this$0;

    Audio419936$19(Audio419936 audio419936) {
        this.this$0 = audio419936;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast. No track info dialog opens.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
