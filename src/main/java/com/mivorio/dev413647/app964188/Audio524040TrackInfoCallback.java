/*
 * Receives a TrackInfo result for one item, closes the progress dialog, ends the pending request,
 * and opens the track-info dialog using the item's title and description.
 */
package com.mivorio.dev413647.app964188;

final class Audio524040TrackInfoCallback implements TrackInfoCallback {
    final Audio524040 owner;
    final AudioItem item;

    Audio524040TrackInfoCallback(Audio524040 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(Audio524040.DIALOG_PROGRESS);
        owner.cancelTrackInfoRequest();
        owner.trackInfoTitle = item.title;
        // A null TrackInfo is not an error here: the dialog still opens, with empty artist, album
        // and year.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(Audio524040.DIALOG_TRACK_INFO);
    }
}
