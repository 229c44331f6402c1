/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Every step records a PlaylistStatus both
 * in a volatile field and in private SharedPreferences, so other components can poll it through
 * readStatus and the isX helpers. LOAD, EXPAND and SAVE intents are handled in onHandleIntent.
 * CANCEL is acted on in onStartCommand on the main thread, where it sets a flag and cancels
 * whichever loader or builder is active. The static currentPlaylist is shared between requests: a
 * successful load or expand replaces it, and EXPAND and SAVE read it, so one of those must have
 * set it first.
 */
package com.mivorio.dev413647.app964188;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio524218_PlaylistManager extends IntentService {
    /**
     * Set in onCreate and used by every broadcast method.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     * broadcastError and broadcastPlaylistNotLoaded copy its name into their extras, so status
     * must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The trailing dot lets action names be appended directly. With that dot removed, the same
     * string is the SharedPreferences file name used by readStatus and writeStatus.
     */
    private static final String PLAYLIST_ACTION_PREFIX = "com.mivorio.dev413647.app964188.Audio524218.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev413647.app964188.PlaylistManager.";
    /**
     * Set only by a CANCEL intent and never cleared here, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on each load or save and kept in a field so that onStartCommand and onDestroy can
     * cancel it from the main thread.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistBuilder expandTask;

    /**
     * Static, so it outlives service instances and is visible to the static accessors below.
     */
    private static Playlist currentPlaylist;

    public Audio524218_PlaylistManager() {
        super("Audio524218_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the saved file whatever its age. Without this
     * extra, onHandleIntent would fall back to one day.
     */
    static Intent buildLoadIntent(Context context, String savedPlaylistFileName) {
        Intent intent = new Intent(PLAYLIST_ACTION_PREFIX + "action.LOAD", null,
                context, Audio524218_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", savedPlaylistFileName);
        intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    /**
     * Returns a playlist only when the load succeeded and the file is fresh enough; otherwise it
     * returns null and leaves a status of STALE, NOT_FOUND or ERROR_LOADING. If the loader reports
     * itself cancelled, the status stays LOADING. For example, with a one-day limit of 86,400,000
     * ms and a saved timestamp 90,000,000 ms old, the age exceeds the limit, so the result is
     * STALE and null.
     */
    private Playlist loadPlaylist(String playListFileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            try {
                // Taken before the load, so time spent reading the file does not count toward the
                // age.
                long now = System.currentTimeMillis();
                loadTask.load(this, playListFileName);
                if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
                    long age = now - loadTask.timestamp;
                    // A saved time in the future counts as stale
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = loadTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loadTask.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Usable from any component because it reads the persisted value and not the field. It returns
     * UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException if the
     * stored text is not an enum name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Must match the file name used by writeStatus.
        SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_ACTION_PREFIX.substring(0, PLAYLIST_ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    public static String getActionPrefix() {
        return PLAYLIST_ACTION_PREFIX;
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE will work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio524218_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty name, skips straight to ERROR_SAVING and an error
     * broadcast; an IOException from save ends the same way. Success sets SAVED and sends the
     * saved broadcast. Storing the loader in loadTask lets onDestroy see it, and onDestroy leaves
     * it alone while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
            setStatus(PlaylistStatus.SAVING);
            loadTask = new Playlist.PlaylistLoader(playlist);
            if (loadTask != null) {
                try {
                    loadTask.save(this, playlistFileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(playlistFileName);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    // Go on to default; broadcast error saving
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileName, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            // Signal a load task we know about to stop,
            // unless we are in the middle of saving
            if (loadTask != null) {
                if (loadTask.isLoading() || loadTask.isSaving()) {
                    loadTask.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }
        // The builder is cancelled whenever it is pending or running, whatever the status.
        if (expandTask != null) {
            if (expandTask.isPending() || expandTask.isRunning()) {
                expandTask.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((PLAYLIST_ACTION_PREFIX + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String savedPlaylistFileName = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                // Defaults to one day when the extra is absent.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                Playlist loadedPlaylist = null;
                if (savedPlaylistFileName != null && !"".equals(savedPlaylistFileName)) {
                    loadedPlaylist = loadPlaylist(savedPlaylistFileName, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(savedPlaylistFileName, null);
                    return;
                }
                // Checked after the load, so a cancel that arrives mid-load wins even if a
                // playlist was read. The expandTask test can see a builder left over from an
                // earlier EXPAND.
                if (cancelled || (loadTask != null && loadTask.isCancelled()) ||
                        (expandTask != null && expandTask.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(savedPlaylistFileName, null);
                    return;
                }
                // A null here means loadPlaylist left STALE, NOT_FOUND or ERROR_LOADING, and that
                // reason travels in the broadcast.
                if (loadedPlaylist != null) {
                    broadcastPlaylistLoaded(loadedPlaylist, savedPlaylistFileName);
                } else {
                    broadcastPlaylistNotLoaded(savedPlaylistFileName);
                }
            } else if ((PLAYLIST_ACTION_PREFIX + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so the broadcast methods replacing currentPlaylist
                // cannot change what this request works on.
                Playlist original = currentPlaylist;
                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = original.id;
                // The caller must supply all four array ids. 0 is never a valid resource id, so
                // getStringArray would throw Resources.NotFoundException, and nothing here catches
                // it.
                int filesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
                Playlist expandedPlaylist = null;
                String savedPlaylistFileName = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                // A null file name passes the empty-string test; savePlaylist then rejects it and
                // reports ERROR_SAVING.
                boolean saveWhenExpanded = !"".equals(savedPlaylistFileName) && intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);
                String[] newAudioFiles = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] trackTypes = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (original != null) {
                        Resources localRes = getResources();
                        if (localRes != null) {
                            // The builder gets the original id and name, then the remaining
                            // metadata is copied across before tracks are added from the four
                            // parallel arrays.
                            expandTask = new Playlist.PlaylistBuilder(original.id, original.name);
                            if (expandTask != null) {
                                newAudioFiles = localRes.getStringArray(filesResId);
                                titles = localRes.getStringArray(titlesResId);
                                descriptions = localRes.getStringArray(descriptionsResId);
                                trackTypes = localRes.getStringArray(trackTypesResId);
                                expandTask.folder = original.folder;
                                expandTask.title = original.title;
                                expandTask.author = original.author;
                                expandTask.description = original.description;
                                expandTask.artwork = original.artwork;
                                expandedPlaylist = expandTask.addTracks(newAudioFiles, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // Catches a CANCEL that reached the builder while it was building.
                if (expandTask != null && expandTask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    // AudioService is told before the broadcast. broadcastPlaylistExpanded also
                    // makes the expanded playlist current before the optional save runs.
                    setStatus(PlaylistStatus.EXPANDED);
                    // Let the audio service know about the expanded playlist
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        broadcastPlaylistExpanded(expandedPlaylist);
                    }
                    if (saveWhenExpanded) {
                        savePlaylist(expandedPlaylist, savedPlaylistFileName);
                    }
                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ((PLAYLIST_ACTION_PREFIX + "action.SAVE").equals(action)) {
                // SAVE works on whatever currentPlaylist holds at this moment; if it is null,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist original = currentPlaylist;
                savePlaylist(original, intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME"));
            } else if ((PLAYLIST_ACTION_PREFIX + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ((PLAYLIST_ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
                cancelled = true;
                if (loadTask != null) {
                    // The loader's state is written directly, which the loader is expected to
                    // observe while it works.
                    loadTask.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String savedPlaylistFileName) {
        // Broadcast that the playlist was successfully loaded
        Intent localIntent = new Intent();
        localIntent.setAction(PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Makes the loaded playlist the one a later EXPAND or SAVE uses.
        currentPlaylist = playlist;
        localIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", savedPlaylistFileName);
        localIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * commit writes synchronously, so once this returns, readStatus in another component sees the
     * new value.
     */
    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_ACTION_PREFIX.substring(0, PLAYLIST_ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    /**
     * The status extra comes from the current field. The file name and playlist id are added only
     * when non-null; an EXPAND error, for example, sends only the id.
     */
    private void broadcastError(String savedPlaylistFileName, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(PLAYLIST_ACTION_PREFIX + "broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
        if (savedPlaylistFileName != null) {
            localIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", savedPlaylistFileName);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * Sent after a load that found nothing usable. The status extra tells the receiver why.
     */
    private void broadcastPlaylistNotLoaded(String savedPlaylistFileName) {
        // Broadcast that the playlist was NOT loaded
        Intent localIntent = new Intent();
        localIntent.setAction(PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
        localIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", savedPlaylistFileName);
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * Like broadcastPlaylistLoaded, this replaces currentPlaylist before announcing the playlist
     * id.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        // Broadcast that the playlist was expanded
        Intent localIntent = new Intent();
        localIntent.setAction(PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        localIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * Sent only after save returned without an IOException.
     */
    private void broadcastPlaylistSaved(String savedPlaylistFileName) {
        Intent localIntent = new Intent();
        localIntent.setAction(PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", savedPlaylistFileName);
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * Returns null until some playlist has been set, loaded or expanded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers go by the persisted status, so they report the last value written, even from a
     * service instance that has since ended.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
