package com.mivorio.dev413647.app964188;

import android.content.Context;

/**
 * The playback settings of the audio screens.
 */
public class PodcastPreferences {

    /**
     * The app has one way of playing, streaming through the audio service.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
