package com.zallerel.republik;

import android.widget.Toast;

final class Audio419978$19 implements Runnable {
    final Audio419978 this$0;

    Audio419978$19(Audio419978 audio419978) {
        this.this$0 = audio419978;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast. No track info dialog opens.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
