package com.mivorio.dev413647.app964188;

import android.widget.Toast;

final class Audio524050ErrorRunnable implements Runnable {
    final Audio524050 outer;

    Audio524050ErrorRunnable(final Audio524050 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG. No track info dialog is shown.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
