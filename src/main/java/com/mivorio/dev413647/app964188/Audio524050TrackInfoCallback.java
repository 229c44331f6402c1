/*
 * Handles one item's tag lookup result: closes the progress dialog, cancels the request, takes
 * artist, album and year from the TrackInfo, and title and description from the item, then
 * refreshes and shows the track info dialog.
 */
package com.mivorio.dev413647.app964188;

final class Audio524050TrackInfoCallback implements TrackInfoCallback {
    final Audio524050 outer;
    final AudioItem item;

    Audio524050TrackInfoCallback(final Audio524050 audio, final AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. All fields are set before
        // updateTrackInfoView and showDialog so the dialog shows this track.
        outer.removeDialog(outer.DIALOG_PROGRESS);
        outer.cancelTrackInfoRequest();
        outer.trackInfoTitle = item.title;
        // With a null result the dialog still opens, and blanking these three fields keeps an
        // earlier track's values from showing.
        if(trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        // Cleared on every call so no earlier Shoutcast value remains.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(outer.DIALOG_TRACK_INFO);
    }
}
