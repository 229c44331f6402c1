/*
 * Runs on the UI thread to replace the progress dialog with the track-info dialog. It uses only
 * the item's title and description, sets artist, album, year and shoutcast to empty strings, and
 * marks track info as showing.
 */
package com.mivorio.dev413647.app964188;

final class Audio524040ShowInfoRunnable implements Runnable {
    final Audio524040 owner;
    final AudioItem item;

    Audio524040ShowInfoRunnable(Audio524040 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio524040.DIALOG_PROGRESS);
        owner.cancelTrackInfoRequest();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio524040.DIALOG_TRACK_INFO);
    }
}
