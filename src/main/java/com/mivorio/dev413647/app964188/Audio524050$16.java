package com.mivorio.dev413647.app964188;

final class Audio524050$16 implements StreamInfoLoader.AudioInfoListener {
    final Audio524050 outer;
    final AudioItem item;

    Audio524050$16(final Audio524050 audio, final AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onAudioInfo(final AudioInfo streamInfo) {
        outer.handleStreamInfo(item, streamInfo);
    }

    @Override
    public final void onLoadError(final String pageText, final int errorCode) {
        // The page text is kept only for error codes -1 and -3; other errors are ignored.
        if(errorCode == -1 || errorCode == -3) {
            outer.lastBadHtml = pageText;
        }

    }
}
