/*
 * Turns the result of a track info lookup for one item into the track info dialog: it closes the
 * progress dialog, cancels the pending request, and fills the activity's fields from the item and
 * the result before showing the dialog.
 */
package com.mivorio.dev413647.app964188;

final class Audio524033TrackInfoCallback implements TrackInfoCallback {
    final Audio524033 audio;
    final AudioItem item;

    Audio524033TrackInfoCallback(Audio524033 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(Audio524033.DLG_GETTING_TRACK_INFO);
        audio.cancelTrackInfoRequest();
        audio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with blank artist, album and year beside the
        // item's title and description.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(Audio524033.DLG_TRACK_INFO);
    }
}
