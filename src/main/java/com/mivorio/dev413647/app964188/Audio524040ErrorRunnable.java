package com.mivorio.dev413647.app964188;

import android.widget.Toast;

final class Audio524040ErrorRunnable implements Runnable {
    final Audio524040 owner;

    Audio524040ErrorRunnable(Audio524040 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dismisses the progress dialog before reporting that track info could not be fetched.
        owner.removeDialog(Audio524040.DIALOG_PROGRESS);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
