package com.mivorio.dev413647.app964188;

/**
 * The status a Shoutcast stream server reports for a live stream: online or offline, listener
 * counts, bitrate and the song on air.
 */
public class AudioInfo {

    private static final AudioInfo EMPTY = new AudioInfo();

    /** Nonzero when the server has a source on air. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle = "";

    /** The one instance that stands for "no info"; callers compare it with ==. */
    public static AudioInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
