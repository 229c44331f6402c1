/*
 * Shows the track info dialog for an item with nothing fetched: title and description come from
 * the item, and artist, album, year and Shoutcast are blank.
 */
package com.mivorio.dev413647.app964188;

final class Audio524050ShowInfoRunnable implements Runnable {
    final Audio524050 outer;
    final AudioItem item;

    Audio524050ShowInfoRunnable(final Audio524050 audio, final AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(outer.DIALOG_PROGRESS);
        outer.cancelTrackInfoRequest();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Comes after every field is assigned, so anything it reads from them sees this item's
        // values.
        outer.updateTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.showDialog(outer.DIALOG_TRACK_INFO);
    }
}
