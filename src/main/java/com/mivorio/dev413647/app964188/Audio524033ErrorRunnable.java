/*
 * Closes the progress dialog, cancels the pending track info request and shows the long failure
 * toast.
 */
package com.mivorio.dev413647.app964188;

import android.widget.Toast;

final class Audio524033ErrorRunnable implements Runnable {
    final Audio524033 audio;

    Audio524033ErrorRunnable(Audio524033 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio524033.DLG_GETTING_TRACK_INFO);
        audio.cancelTrackInfoRequest();
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
