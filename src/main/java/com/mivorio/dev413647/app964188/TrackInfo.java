package com.mivorio.dev413647.app964188;

/**
 * The tags of an audio file (title, artist, album, year); null where the file has none.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
