package com.mivorio.dev413647.app964188;

import android.widget.Toast;

final class Audio524039ErrorRunnable implements Runnable {
    final Audio524039 owner;

    Audio524039ErrorRunnable(Audio524039 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dismisses the progress dialog before reporting that track info could not be fetched.
        owner.removeDialog(Audio524039.SHOW_PROGRESS_GET_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
