package com.mivorio.dev413647.app964188;

final class Audio524040AudioInfoListener implements AudioInfoLoader.AudioInfoListener {
    final Audio524040 owner;
    final AudioItem item;

    Audio524040AudioInfoListener(Audio524040 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onAudioInfoLoaded(AudioInfo audioInfo) {
        owner.showTrackInfo(item, audioInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 store the URL in badHtml; any other code is not stored.
        // Every error ends the request with the unable-to-get toast.
        if (errorCode == -3 || errorCode == -1) {
            owner.badHtml = url;
        }
        owner.cancelTrackInfoRequest();
        owner.runOnUiThread(new Audio524040ErrorRunnable(owner));
    }
}
