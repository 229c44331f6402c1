/*
 * Closes the progress dialog and shows the long failure toast; cancelling the request is left to
 * the caller.
 */
package com.mivorio.dev413647.app964188;

import android.widget.Toast;

final class Audio524050ErrorRunnable implements Runnable {
    final Audio524050 outer;

    Audio524050ErrorRunnable(final Audio524050 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(outer.DIALOG_PROGRESS);
        // No track info dialog is shown.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
