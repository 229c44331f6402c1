package com.mivorio.dev413647.app964188;

final class Audio524039AudioInfoListener implements AudioInfoLoader.AudioInfoListener {
    final Audio524039 owner;
    final AudioItem item;

    Audio524039AudioInfoListener(Audio524039 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onAudioInfoLoaded(AudioInfo audioInfo) {
        owner.showTrackInfo(item, audioInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 store the URL in lastBadHtml; any other code leaves
        // it alone. Every failure drops the request and shows the failure toast.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = url;
        }
        owner.cancelTrackInfoRequest();
        owner.runOnUiThread(new Audio524039ErrorRunnable(owner));
    }
}
