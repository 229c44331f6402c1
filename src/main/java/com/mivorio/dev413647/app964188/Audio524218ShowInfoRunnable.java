/*
 * Shows the track info dialog for one item using only the item's own title and description, with
 * artist, album, year and the remaining field blank. It first closes the progress dialog and
 * cancels the pending track info request.
 */
package com.mivorio.dev413647.app964188;

final class Audio524218ShowInfoRunnable implements Runnable {

	private final AudioItem item;
	private final Audio524218 audio524218;
	
	Audio524218ShowInfoRunnable(final Audio524218 audio524218, final AudioItem item) {
		this.audio524218 = audio524218;
		this.item = item;
	}

	@Override
	public final void run() {
		audio524218.removeDialog(audio524218.DIALOG_PROGRESS);
		audio524218.cancelTrackInfoRequest();
		audio524218.prepareTrackInfoDialog();
		audio524218.trackInfoTitle = item.title;
		audio524218.trackInfoArtist = "";
		audio524218.trackInfoAlbum = "";
		audio524218.trackInfoYear = "";
		audio524218.trackInfoShoutcast = "";
		audio524218.trackInfoDescription = item.description;
		audio524218.updateTrackInfoDialog();
		audio524218.showingTrackInfo = true;
		audio524218.showDialog(audio524218.DIALOG_TRACK_INFO);
	}
}
