/*
 * Receives fetched track info for one item and shows it in the track info dialog, after closing
 * the progress dialog and cancelling the request.
 */
package com.mivorio.dev413647.app964188;

final class Audio524218TrackInfoCallback implements TrackInfoCallback {

	private final AudioItem item;
	private final Audio524218 audio524218;
	
	Audio524218TrackInfoCallback(final Audio524218 audio524218, final AudioItem item) {
		this.audio524218 = audio524218;
		this.item = item;
	}

	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio524218.removeDialog(audio524218.DIALOG_PROGRESS);
		audio524218.cancelTrackInfoRequest();
		audio524218.trackInfoTitle = item.title;
		
		// A null result still opens the dialog, with artist, album and year blank and only the
		// item's title and description filled.
		if (trackInfo != null) {
			audio524218.trackInfoArtist = trackInfo.artist;
			audio524218.trackInfoAlbum = trackInfo.album;
			audio524218.trackInfoYear = trackInfo.year;
		} else {
			audio524218.trackInfoArtist = "";
			audio524218.trackInfoAlbum = "";
			audio524218.trackInfoYear = "";
		}
		audio524218.trackInfoShoutcast = "";
		audio524218.trackInfoDescription = item.description;
		audio524218.updateTrackInfoDialog();
		audio524218.showingTrackInfo = true;
		
		// Here the dialog is prepared after its fields are updated, just before it is shown.
		audio524218.prepareTrackInfoDialog();
		audio524218.showDialog(audio524218.DIALOG_TRACK_INFO);
	}
}
