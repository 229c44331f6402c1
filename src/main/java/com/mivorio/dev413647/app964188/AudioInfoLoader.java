package com.mivorio.dev413647.app964188;

/**
 * Holds the listener of the track info loaders (TrackInfoLoader and its subclasses).
 */
public final class AudioInfoLoader {

    private AudioInfoLoader() {
    }

    public interface AudioInfoListener {

        /** The stream's status, delivered on the main thread. */
        void onAudioInfoLoaded(AudioInfo info);

        /**
         * The load failed, on the main thread. Codes: -1 the URL could not be read (data is the
         * URL), -2 the asset could not be read (data is the error text), -3 the status page could
         * not be parsed (data is the URL). Unless overridden, it delivers null info.
         */
        default void onError(String data, int code) {
            onAudioInfoLoaded(null);
        }
    }
}
