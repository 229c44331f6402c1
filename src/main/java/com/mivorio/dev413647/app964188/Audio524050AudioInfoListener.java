/*
 * Bound to one item: a loaded stream status goes to Audio524050.showTrackInfo; on failure the data
 * is kept in lastBadHtml for codes -1 and -3, the request is cancelled and the failure toast is
 * shown.
 */
package com.mivorio.dev413647.app964188;

final class Audio524050AudioInfoListener implements AudioInfoLoader.AudioInfoListener {
    final Audio524050 outer;
    final AudioItem item;

    Audio524050AudioInfoListener(final Audio524050 audio, final AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onAudioInfoLoaded(final AudioInfo streamInfo) {
        outer.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(final String pageText, final int errorCode) {
        // The page text is kept only for error codes -1 and -3; every failure shows the toast.
        if(errorCode == -1 || errorCode == -3) {
            outer.lastBadHtml = pageText;
        }
        outer.cancelTrackInfoRequest();
        // run() is called directly, not posted, since listener methods arrive on the main thread.
        new Audio524050ErrorRunnable(outer).run();

    }
}
