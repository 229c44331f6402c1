package com.mivorio.dev413647.app964188;

import android.widget.Toast;

final class Audio524033ErrorRunnable implements Runnable {
    final Audio524033 audio;

    Audio524033ErrorRunnable(Audio524033 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.cancelTrackInfoRequest();
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
