package com.mivorio.dev413647.app964188;

/**
 * How the audio service plays a track.
 */
public enum PlayerType {
    STREAM
}
