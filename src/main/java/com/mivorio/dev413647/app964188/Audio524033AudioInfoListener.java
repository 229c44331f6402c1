package com.mivorio.dev413647.app964188;

final class Audio524033AudioInfoListener implements AudioInfoLoader.AudioInfoListener {
    final Audio524033 audio;
    final AudioItem item;

    Audio524033AudioInfoListener(Audio524033 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onAudioInfoLoaded(AudioInfo info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String message, int code) {
        // Only error codes -3 and -1 keep the message (the URL) in lastBadHtml; every error closes
        // the progress dialog with the failure toast.
        if ((code == -3) || (code == -1)) {
            audio.lastBadHtml = message;
        }
        audio.runOnUiThread(new Audio524033ErrorRunnable(audio));
    }
}
