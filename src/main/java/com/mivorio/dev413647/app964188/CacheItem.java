package com.mivorio.dev413647.app964188;

/**
 * One entry of the audio cache: the name of its file in the cache folder, whether it is
 * downloaded, and the track's status and saved progress.
 */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    public String fileName = "";
    public boolean downloaded;
    public Status status = Status.NONE;
    public int progress;

    /**
     * The item that stands for "not in the cache".
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
