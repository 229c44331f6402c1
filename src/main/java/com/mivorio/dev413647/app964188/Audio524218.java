/*
 * Reuses Audio524050's screen and supplies through overrides what is specific to this screen: its
 * playlist manager class, the playlist, cache and asset folder names, the resource arrays
 * describing its tracks, its title and row layout, and factories for the helpers that show track
 * info.
 */
package com.mivorio.dev413647.app964188;

import android.content.Intent;

/**
 * The fifth audio screen: Audio524050's screen with its own playlist manager, files, resources
 * and track info helpers.
 */
public class Audio524218 extends Audio524050 {

    @Override protected Class<?> getPlaylistManager() { return Audio524218_PlaylistManager.class; }
    @Override protected String getActionPrefix() { return Audio524218_PlaylistManager.getActionPrefix(); }
    /**
     * The load intent, status and loading checks all come from Audio524218_PlaylistManager's
     * static methods.
     */
    @Override protected Intent createLoadIntent(String fileName) { return Audio524218_PlaylistManager.buildLoadIntent(this, fileName); }
    @Override protected PlaylistStatus readStatus() { return Audio524218_PlaylistManager.readStatus(this); }
    @Override protected boolean isLoadingOrExpanding() { return Audio524218_PlaylistManager.isLoadingOrExpanding(this); }
    @Override protected boolean isExpanding() { return Audio524218_PlaylistManager.isExpanding(this); }
    /**
     * The current playlist is read and written through static methods of
     * Audio524218_PlaylistManager rather than fields of this activity.
     */
    @Override protected Playlist getCurrentPlaylist() { return Audio524218_PlaylistManager.getCurrentPlaylist(); }
    @Override protected void setCurrentPlaylist(Playlist playlist) { Audio524218_PlaylistManager.setCurrentPlaylist(playlist); }
    /**
     * These file and folder names each carry this class's name.
     */
    @Override protected String getPlaylistFileName() { return "Audio524218_playlist.json"; }
    @Override protected String getCacheFile() { return "Audio524218_cache.dat"; }
    @Override protected String getPlaylistFolder() { return "Audio524218/playlist_1"; }
    /**
     * Four array resources describe the tracks; entries of the types array are named like
     * AudioItem.Type constants (ASSET, STREAM or REMOTE).
     */
    @Override protected int getTrackFiles() { return R.array.Audio524218_track_files; }
    @Override protected int getTrackTitles() { return R.array.Audio524218_track_titles; }
    @Override protected int getTrackDescriptions() { return R.array.Audio524218_track_descriptions; }
    @Override protected int getTrackTypes() { return R.array.Audio524218_track_types; }
    @Override protected int getTitleRes() { return R.string.Audio524218_activity_title; }
    @Override protected int getRowLayout() { return R.layout.audio_list_row_audio524218; }
    /**
     * Each factory builds a new helper bound to this activity and the given item; the helpers set
     * this activity's trackInfo fields and show its dialogs.
     */
    @Override protected AudioInfoLoader.AudioInfoListener createInfoListener(AudioItem item) { return new Audio524218AudioInfoListener(this, item); }
    @Override protected TrackInfoCallback createTrackInfoCallback(AudioItem item) { return new Audio524218TrackInfoCallback(this, item); }
    /**
     * Used when an item has nothing to fetch: the dialog shows only its title and description.
     */
    @Override protected Runnable createNoInfoRunnable(AudioItem item) { return new Audio524218ShowInfoRunnable(this, item); }
}
