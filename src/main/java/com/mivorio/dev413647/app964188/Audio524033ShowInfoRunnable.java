/*
 * Replaces the "getting track info" progress dialog with the track info dialog for one item, using
 * only the item's title and description and blanking artist, album, year and shoutcast.
 */
package com.mivorio.dev413647.app964188;

final class Audio524033ShowInfoRunnable implements Runnable {

	final Audio524033 audio;
	final AudioItem item;

	Audio524033ShowInfoRunnable(Audio524033 audio, AudioItem audioItem) {
		this.audio = audio;
		this.item = audioItem;
	}

	@Override
	public void run() {
		audio.removeDialog(Audio524033.DLG_GETTING_TRACK_INFO);
		audio.cancelTrackInfoRequest();
		// The dialog is prepared before the fields are set here; the track info callback sets them
		// first and prepares afterwards.
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(Audio524033.DLG_TRACK_INFO);
	}
}
