/*
 * Closes the progress dialog of the given Audio524218 and shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev413647.app964188;

import android.widget.Toast;

final class Audio524218ErrorRunnable implements Runnable {

	private final Audio524218 audio524218;
	
	Audio524218ErrorRunnable(final Audio524218 audio524218) {
		this.audio524218 = audio524218;
	}

	@Override
	public final void run() {
		audio524218.removeDialog(audio524218.DIALOG_PROGRESS);
		Toast.makeText(audio524218, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
