package com.mivorio.dev413647.app964188;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's playback service: plays the tracks of a playlist with a MediaPlayer.
 */
public class AudioService extends Service {

    public enum State {
        Preparing, Playing, Paused, Stopped
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioServiceBinder<AudioService>(this);
    }
}
