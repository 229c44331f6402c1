/*
 * Runs on the UI thread to replace the info progress dialog with the track-info dialog. It uses
 * only the item's title and description, sets artist, album, year and shoutcast to empty strings,
 * and marks track info as showing.
 */
package com.mivorio.dev413647.app964188;

final class Audio524039ShowInfoRunnable implements Runnable {
    final Audio524039 owner;
    final AudioItem item;

    Audio524039ShowInfoRunnable(Audio524039 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio524039.SHOW_PROGRESS_GET_INFO);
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
        owner.showDialog(Audio524039.SHOW_DIALOG_TRACK_INFO);
    }
}
