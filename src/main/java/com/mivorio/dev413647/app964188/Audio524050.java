package com.mivorio.dev413647.app964188;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev413647.app964188.AudioService.State;
import com.mivorio.dev413647.app964188.Playlist.AdvanceMode;
import com.mivorio.dev413647.app964188.Playlist.ExpandMode;
import com.mivorio.dev413647.app964188.Playlist.RepeatMode;
import com.mivorio.dev413647.app964188.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Long-press menu entries carry the list position as the item id and the action as the group id,
 * so one handler serves every row. The protected get and create hooks below let a subclass point
 * the same screen at other resources and another playlist manager.
 */
public class Audio524050 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance of the screen; isParentReachable asks it with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

    /**
     * serviceBinding is set as soon as bindService is called, and serviceBound is set once the
     * connection arrives. onStart binds only when both are false, and onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Taken from the binder's reference in onServiceConnected and set to null in onDestroy, so
     * callers check it before use.
     */
    private AudioService audioService;
    /**
     * Set by cacheServiceConnection. While it is null, the cache menu actions fall back to
     * starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each of the three receivers is created and registered in onStart only while its field is
     * null, and unregistered and nulled in onStop, so a second onStart does not register it twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    // Sync cache
    private CacheSyncTask cacheSyncTask;

    /**
     * Protected so a subclass can reach the list. It is looked up once in onCreate, and most
     * methods use it without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The screen's working playlist. It is replaced by the manager's result, by the service's
     * instance when both match in onServiceConnected, or by the resource-built list in onCreate.
     */
    private Playlist playlist;
    /**
     * True when Playlist.isExpandable reports the resources as expandable. The playlist then comes
     * from the manager service, is saved in onStop and is re-checked in onRestart; it is kept in
     * the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Consumed by whichever of onServiceConnected and refreshList first has both a playlist and a
     * bound service; autoPlayTrack takes precedence over autoPlayPending.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 when there is none.
     */
    private int autoPlayTrack = -1;

    // Keep service running between rotations
    private boolean retainingInstance;

    // Keep track of our display
    private int lastRotation = -1;

    /**
     * Holds the last swatch colour other than -1 from onToolbarSwatchReady; it is used as the
     * controls' background.
     */
    private int toolbarSwatchColor;
    /**
     * Resolved once in onCreate and passed to AppInfo.getAppName when share text falls back to the
     * app name.
     */
    int appNameResId = -1;

    /**
     * Looked up lazily by setTrackTitle. playTrack and onStop reset it to null, which also lets
     * updateControls rewrite the title from the service.
     */
    private TextView trackTitleView;
    /**
     * The last text passed to setTrackTitle, kept even when the view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether a title may be
     * replaced or cleared.
     */
    private String statusText;
    /**
     * Looked up lazily by setCurrentTimeText; the blink runnable and stopBlinking act on it only
     * after that lookup.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * playButton and pauseButton are set in onCreate and looked up again by updatePlayPauseButtons
     * when still null; exactly one of the two is visible at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * These flags gate the matching long-press and options menu entries, and the handlers check
     * them again before acting; all start true.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;

    // Pending sound request, kept while permissions are requested
    private int pendingRequestType = -1;
    /**
     * Holds the list position while a storage-permission request or the write-settings screen is
     * open; -1 in either field means no request is waiting.
     */
    private int pendingItemPosition = -1;
    // Toast (avoids stacking)
    private Toast toast = null;
    /**
     * These keep their start values unless applyToolbarTheme resolves a toolbar theme or receives
     * a swatch colour. The default colour marks the on state of an indicator and the active colour
     * the off state.
     */
    private int defaultIconColor = -1 ^ (1 << 29);
    private int activeIconColor = -1 ^ (1 << 29);

    /**
     * Looked up again by updateControls on every call and nulled in onStop. While it is null,
     * progressRunnable stops updating and rescheduling itself.
     */
    private SeekBar seekBar;
    /**
     * True when showRefreshButton ran before the refresh menu item existed; onCreateOptionsMenu
     * then expands the item. It is kept across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Holds the refresh item only while needRefreshAction is set. Otherwise the item is removed
     * from the menu and this stays null.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    /**
     * Flipped on each blink tick, so the time label alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the thread that builds the activity, so the runnables posted to it by loader
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * The runnable is driven by BlinkController. startBlinking starts it when playback pauses, and
     * stopBlinking stops it and leaves the label visible.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Does nothing until setCurrentTimeText has looked up the view.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Call to update the progress (avoids messages)
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            // The runnable can still be queued after onDestroy has cleared the service, so it
            // returns without touching the views.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 is passed to the bar as is, while the label shows 0:00 in place
                // of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // The runnable reschedules itself every 1000 ms only while the service plays, so a
                // pause or stop ends the loop; updateControls and the Playing broadcast start it
                // again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }

    };

    // Handle service connection
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Runs on the main thread once bindService from onStart or playTrack succeeds. It stores
        // the service, redraws the controls, reconciles the playlists and then runs any pending
        // auto-play.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be an AudioServiceBinder whose serviceRef points at the
            // playback service.
            AudioServiceBinder serviceBinder = (AudioServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            updateControls();
            if (audioService != null) {
                // If the service already holds this playlist in the paused state, the time label
                // blinks from the start.
                if (isCurrentPlaylistPlaying()) {
                    if (audioService.getState() == State.Paused) {
                        startBlinking();
                    }
                }
            }
            // Sync to current playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The playlists are reconciled in three cases. If the service has a non-empty
                // playlist that matches this one, the screen adopts the service's instance so the
                // list shows its current track and states. If the service has no playlist or an
                // empty one, it gets this one. If it holds a different non-empty playlist, it
                // keeps that playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The start offset is reset and auto start turned off whenever the
                        // playlist is handed over or adopted; playback then waits for an explicit
                        // play request.
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                // Example: launched with AutoPlayTrack = 3, the screen plays track 3 here and
                // clears both requests so refreshList does not start it again. Without an index, a
                // pending auto-play starts at track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            // The indicators are refreshed even when no playlist exists yet, because both modes
            // are read from preferences first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes here; the service reference and serviceBinding are left
            // as they are.
            serviceBound = false;
        }

    };

    // Checks the cache state of every playlist item against the files and the player
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be assigned before execute(); both creators set it right after construction.
         */
        Audio524050 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean haveChanged = false;
            if (ownerPlaylist != null && owner.audioCacheService != null) {
                // When isCacheUsable returns false, fileExists below is false for every item, so
                // downloaded flags are cleared and DOWNLOADED statuses drop to NONE.
                boolean isWifi = NetworkChecker.isCacheUsable();
                boolean isDownloadAllowed = NetworkChecker.isDownloadAllowed();

                // With a bound playback service, the pass also corrects the statuses of tracks
                // that are playing; without one, only the file checks run.
                if (owner.audioService != null) {
                    // Current track in playlist
                    boolean isServicePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service holds another playlist, items are matched against
                    // AudioItem.empty() in place of the service's track.
                    AudioItem serviceItem = isServicePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked once per item, so a cancel(true) from onStop or a newer sync
                        // stops the loop within one item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String trackUri = item.uri;
                            boolean isPlayingTrack = item.matches(serviceItem);

                            boolean isAvailable = owner.audioCacheService.isAvailable(trackUri);
                            if (isAvailable) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(trackUri);
                                // There are two repairs. A record flagged as downloaded whose file
                                // is gone loses the flag. A record whose status is DOWNLOADED but
                                // lacks the flag gets the flag when the file exists, or falls back
                                // to status NONE otherwise.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = isWifi && owner.isCachedFileAvailable(cacheItem.fileName);
                                    // Missing file, set flag to false
                                    if (!fileExists) {
                                        owner.audioCacheService.setItemFlag(trackUri, false);
                                        haveChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = isWifi && owner.isCachedFileAvailable(cacheItem.fileName);
                                    if (fileExists) {
                                        owner.audioCacheService.setItemFlag(trackUri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(trackUri, CacheItem.Status.NONE);
                                    }
                                    haveChanged = true;
                                }

                                CacheItem.Status status = cacheItem.status;
                                // Start queued if allowed
                                if (isDownloadAllowed && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!isServicePlaylist || !isPlayingTrack)) {
                                    // Active item that should not continue
                                    owner.audioCacheService.setItemStatus(trackUri, CacheItem.Status.STOPPED);
                                    haveChanged = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live player state. While the service plays or pauses, this marks
                            // a change on every pass, so each sync redraws the list.
                            if (isServicePlaylist && isPlayingTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(trackUri, CacheItem.Status.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(trackUri, CacheItem.Status.PLAYING);
                                    }
                                    haveChanged = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(trackUri, CacheItem.Status.PAUSED);
                                    haveChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Same file and flag checks as above, without the player-status corrections.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String trackUri = item.uri;
                            boolean isAvailable = owner.audioCacheService.isAvailable(trackUri);
                            if (isAvailable) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(trackUri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = isWifi && owner.isCachedFileAvailable(cacheItem.fileName);
                                    // Missing file, set flag to false
                                    if (!fileExists) {
                                        owner.audioCacheService.setItemFlag(trackUri, false);
                                        haveChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = isWifi && owner.isCachedFileAvailable(cacheItem.fileName);
                                    if (fileExists) {
                                        owner.audioCacheService.setItemFlag(trackUri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(trackUri, CacheItem.Status.NONE);
                                    }
                                    haveChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            // The boolean is boxed to Boolean for the raw AsyncTask result.
            return haveChanged;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean haveChanged = (Boolean) result;
            // A cancelled task skips the redraw; otherwise notifyDataSetChanged runs on the UI
            // thread after doInBackground returns.
            if (!isCancelled()) {
                if (haveChanged) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    /**
     * Once the cache service connects, this selects the shared cache file, merges this screen's
     * own cache file into it, and starts a sync so the list shows the merged states.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            AudioServiceBinder serviceBinder = (AudioServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            // The flag is set only when the connection arrives and is cleared by onStop after
            // unbinding; onStart binds again whenever it is false.
            cacheBound = true;

            // The shared cache file is selected first, then the entries from this screen's
            // getCacheFile() are merged into it.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteLater(getCacheFile());

            // Each connection starts a fresh sync task and keeps it in cacheSyncTask, so onStop
            // can cancel it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio524050.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag and cacheApi are cleared; audioCacheService keeps its last reference.
            cacheBound = false;
            cacheApi = null;
        }

    };

    private AudioCacheApi cacheApi;

    private boolean cacheBound;

    // What this screen names for itself: its playlist manager, files, resources and track info
    // helpers. Audio524218 overrides them for its own.
    protected Class<?> getPlaylistManager() { return Audio524050_PlaylistManager.class; }
    protected String getActionPrefix() { return Audio524050_PlaylistManager.getActionPrefix(); }
    protected Intent createLoadIntent(String fileName) { return Audio524050_PlaylistManager.createLoadIntent(this, fileName); }
    protected PlaylistStatus readStatus() { return Audio524050_PlaylistManager.readStatus(this); }
    protected boolean isLoadingOrExpanding() { return Audio524050_PlaylistManager.isLoadingOrExpanding(this); }
    protected boolean isExpanding() { return Audio524050_PlaylistManager.isExpanding(this); }
    protected Playlist getCurrentPlaylist() { return Audio524050_PlaylistManager.getCurrentPlaylist(); }
    protected void setCurrentPlaylist(Playlist playlist) { Audio524050_PlaylistManager.setCurrentPlaylist(playlist); }
    /**
     * The JSON file name is sent with every LOAD, SAVE and EXPAND request and with the pending
     * load intent built for auto-play after a download.
     */
    protected String getPlaylistFileName() { return "Audio524050_playlist.json"; }
    protected String getCacheFile() { return "Audio524050_cache.dat"; }
    /**
     * Becomes playlist.folder, which also serves as the subfolder inside the assets when opening a
     * track for its info and is sent to SetRingtoneService.
     */
    protected String getPlaylistFolder() { return "Audio524050/playlist_1"; }
    /**
     * The four array ids are passed to the manager when expanding, to Playlist.isExpandable, and
     * to the resource builder in onCreate.
     */
    protected int getTrackFiles() { return R.array.Audio524050_track_files; }
    protected int getTrackTitles() { return R.array.Audio524050_track_titles; }
    protected int getTrackDescriptions() { return R.array.Audio524050_track_descriptions; }
    protected int getTrackTypes() { return R.array.Audio524050_track_types; }
    protected int getTitleRes() { return R.string.Audio524050_activity_title; }
    protected int getRowLayout() { return R.layout.audio_list_row_audio524050; }
    /**
     * The three factories supply the callbacks used by onPrepareDialog: the info listener for the
     * loaders, the callback for asset and HTML loaders, and the runnable posted when an asset
     * cannot be opened.
     */
    protected AudioInfoLoader.AudioInfoListener createInfoListener(AudioItem item) { return new Audio524050AudioInfoListener(this, item); }
    protected TrackInfoCallback createTrackInfoCallback(AudioItem item) { return new Audio524050TrackInfoCallback(this, item); }
    protected Runnable createNoInfoRunnable(AudioItem item) { return new Audio524050ShowInfoRunnable(this, item); }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Uses the same title string as the toolbar.
        return getString(getTitleRes());
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Application-wide preferences file for the REPEAT_MODE and PLAYLIST_MODE keys, separate from
     * the activity's own getPreferences, which hold the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev413647.app964188.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns OFF when no value is stored. valueOf throws IllegalArgumentException for a stored
     * name that is not a RepeatMode constant. Null is returned only when no preferences object is
     * available.
     */
    private RepeatMode loadRepeatModePref() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            return RepeatMode.valueOf(repeatModeName);
        }
        return null;
    }

    /**
     * The intent carries only the file name, so the playlist itself is first published through
     * setCurrentPlaylist.
     */
    private void savePlaylist() {
        Intent intent = new Intent(getActionPrefix() + "action.SAVE", null, this, getPlaylistManager());
        intent.putExtra("com.mivorio.dev413647.app964188.PlaylistManager.extra.FILENAME", getPlaylistFileName());
        setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Returns SEQUENTIAL when no value is stored, and null only when no preferences object is
     * available; an unknown stored name makes valueOf throw.
     */
    private ShuffleMode loadShuffleModePref() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            return ShuffleMode.valueOf(shuffleModeName);
        }
        return null;
    }

    /**
     * The stored preference wins. The playlist, service and OFF fallbacks are used only when
     * getPrefs returns null, because loadRepeatModePref returns a value otherwise.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = loadRepeatModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Resolves in the same order as getRepeatMode, ending at SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = loadShuffleModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Scrolls to the saved first index, or to 0 when none is stored. refreshList calls it after
     * the adapter is in place, so the position exists.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION). It also
     * stores the playlist's player state and current index, and commit writes all of them
     * synchronously.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The age limit is passed through as MAX_AGE_MILLISECS. The manager answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second makes the receiver fall back to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, this, getPlaylistManager());
        intent.putExtra("com.mivorio.dev413647.app964188.PlaylistManager.extra.FILENAME", getPlaylistFileName());
        intent.putExtra("com.mivorio.dev413647.app964188.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Publishes an empty playlist shell carrying the folder, the modes and an id, then asks the
     * manager to fill it from the four resource arrays and to save it after expanding. The refresh
     * spinner stays expanded until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(getActionPrefix() + "action.EXPAND", null, getApplicationContext(), getPlaylistManager());

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = getPlaylistFolder();
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The id is the runtime class name, so a subclass screen gets its own id.
        builder.id = getClass().getName();
        // Set current playlist before expanding
        setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev413647.app964188.PlaylistManager.extra.FILES_RES_ID", getTrackFiles());
        intent.putExtra("com.mivorio.dev413647.app964188.PlaylistManager.extra.TITLES_RES_ID", getTrackTitles());
        intent.putExtra("com.mivorio.dev413647.app964188.PlaylistManager.extra.DESCRIPTIONS_RES_ID", getTrackDescriptions());
        intent.putExtra("com.mivorio.dev413647.app964188.PlaylistManager.extra.TRACK_TYPES_RES_ID", getTrackTypes());
        intent.putExtra("com.mivorio.dev413647.app964188.PlaylistManager.extra.FILENAME", getPlaylistFileName());
        intent.putExtra("com.mivorio.dev413647.app964188.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshButton();
    }

    /**
     * Binds the current playlist to the list, creating the adapter on the first call and swapping
     * the playlist later. It then restores the scroll, starts a cache sync and runs any auto-play
     * that is still pending.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // Create adapter
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, getRowLayout());
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();

        // Check the cache state of the items now shown
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();

        // Deal with pending auto start
        if (playlist != null && audioService != null) {
            // Pending auto-play runs only when the service is stopped, or paused on a different
            // playlist. The request is cleared in every case, so onServiceConnected does not
            // repeat it.
            if (autoPlayTrack >= 0) {
                // Example: if the service is paused on this same playlist, nothing starts, so the
                // user's paused track is left alone. If it is paused on another playlist or
                // stopped, the requested track plays.
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Inflated in onCreateDialog; used to fill the rows and to read the scroll offset when state
     * is saved.
     */
    private View trackInfoView;
    /**
     * Saved only while the dialog is visible and applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. It is saved as a parcelable, so a recreated screen
     * knows a request was open.
     */
    AudioItem pendingAudioItem;
    /**
     * The running loader; it is cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoLoader pendingTask;

    /**
     * These strings feed onPrepareDialog and are saved across recreation. An empty or null value
     * hides that row's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Keep last unsuccessful HTML
    volatile String lastBadHtml;
    /**
     * True from the moment the info dialog is shown until OK or cancel. onCreate uses it to pass a
     * zero age limit when loading the playlist.
     */
    boolean showingTrackInfo;

    /**
     * May be called from a loader callback, so all view work is posted to the UI-thread handler.
     * The pending request is cleared first, so a later cancel of the progress dialog does nothing.
     */
    void showTrackInfo(final AudioItem item, final AudioInfo info) {
        // Clear pending vars
        pendingTask = null;
        pendingAudioItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    Audio524050.this.removeDialog(DIALOG_PROGRESS);

                    String shoutcastHeader;
                    // Only a null info or the exact AudioInfo.empty() instance counts as no data;
                    // the title is then the item's title alone.
                    if (info == null || info == AudioInfo.empty()) {
                        trackInfoTitle = item.title;
                        shoutcastHeader = "";
                    } else {
                        String LF = System.getProperty("line.separator");
                        // Example: an item titled "Song" with a stream song title "Live" gives
                        // "Song", two line separators, then "Live".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title +
                                    LF + LF +
                                    info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The status block is online or offline (any non-zero status counts as
                        // online), followed by current and unique listeners, peak listeners,
                        // maximum listeners and bitrate, one per line.
                        shoutcastHeader = Audio524050.this.getString(
                                info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + LF
                                + Audio524050.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + LF
                                + Audio524050.this.getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + LF
                                + Audio524050.this.getString(R.string.metadata_max_listeners, info.maxListeners)
                                + LF
                                + Audio524050.this.getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = shoutcastHeader;
                    // These three are always emptied here, so the artist, album and year rows stay
                    // hidden for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A newly shown dialog starts at the top.
                    trackInfoScrollY = 0;

                    // Show the dialog
                    showingTrackInfo = true;
                    // The managed dialog calls onCreateDialog only on first use, and
                    // onPrepareDialog on every show, where the rows are filled from the fields set
                    // above.
                    Audio524050.this.showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBad(item.uri);
                }

            });
        }

    }

    /**
     * Clears the pending request, as showTrackInfo does, for the helpers that show the dialog.
     */
    void cancelTrackInfoRequest() {
        pendingTask = null;
        pendingAudioItem = null;
    }

    /**
     * A newly shown track info dialog starts at the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * onPrepareDialog fills the dialog's rows from the trackInfo fields when showDialog runs.
     */
    void updateTrackInfoDialog() {
    }

    /**
     * Returns false for a null URI, and also when the URI equals the last recorded bad value.
     */
    private boolean isDifferentFromLastBad(String trackUri) {
        return trackUri != null && !trackUri.equals(lastBadHtml);
    }

    /**
     * False while the cache service is unbound or the name is null or empty; otherwise true only
     * when the file exists in the service's cache directory.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Sets up the controls and the list, restores the saved dialog and status state, then either
     * asks the manager service for the playlist or builds it from resources at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(getTitleRes());

        // Get buttons
        ImageButton button;
        // With NO_ID as the inflated id, the inflated root keeps the id from its own layout, and
        // the stub is hidden if inflation yields nothing.
        ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.music_controls);

            playerStub.setInflatedId(View.NO_ID);
            if (playerStub.inflate() == null) {
                playerStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Set up the recycler
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its adapter's contents, which lets RecyclerView skip
        // a relayout on item changes.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 means the app name is not yet resolved, so it is looked up only once.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean waitingForUpdate = false;

        // A request that was open, or a dialog that was showing, counts as waiting for an update,
        // and that lowers the playlist age limit below to zero.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            waitingForUpdate = showingTrackInfo;
            // Last bad HTML
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Current async request
            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                waitingForUpdate = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Status
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is shown at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Progress
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // AutoPlayTrack holds a track index, or -1 when absent. It is played once the service is
        // bound and the list is ready; a recreated screen does not read it again.
        if (intent != null && savedInstanceState == null) {
            // Support playing track by index
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is busy loading or expanding, no new request is sent; the answer
        // arrives as a broadcast once onStart has registered the receiver.
        if (!isLoadingOrExpanding()) {
            playlistExpandable = Playlist.isExpandable(this, getTrackTypes(), getTrackFiles());
            // Playlist is handled by Audio524050_PlaylistManager
            if (playlistExpandable) {
                needRefreshAction = true;
                // maxAge is one day normally, and 0 while track info is shown or
                // awaited.
                long maxAgeMillis = showingTrackInfo || waitingForUpdate
                        ? 0L
                        : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
            } else {
                // A playlist that cannot be expanded is built synchronously from the resource
                // arrays and shown at once. If the service is not bound yet, auto-play waits for
                // onServiceConnected.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = getPlaylistFolder();
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, getTrackFiles(), getTrackTitles(),
                        getTrackDescriptions(), getTrackTypes());
                resourceBuilder.expandMode = ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // Update flags
            if (savedInstanceState == null) {
                // Only a fresh start computes the flags here; a recreated screen keeps the saved
                // ones.
                playlistExpandable = Playlist.isExpandable(this, getTrackTypes(), getTrackFiles());
                needRefreshAction = playlistExpandable;
            }
            // Waiting for expand or load
            if (isExpanding()) {
                showRefreshButton();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentLayout);
        // Look at the display
        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            lastRotation = disp.getRotation();
        }
        // -1 asks applyToolbarTheme to derive the icon colours from the theme attribute.
        applyToolbarTheme(-1);
    }

    /**
     * Resolves two colours. The default one comes from the swatch, or from the toolbar theme when
     * the swatch is -1, and tints the play, pause, previous and next buttons and the three text
     * views. The active one comes from the theme's inactive colour for that default, falls back to
     * the default when no theme resolves, and tints the shuffle and repeat indicators.
     */
    private void applyToolbarTheme(int swatchColor) {
        if (swatchColor == -1) {
            // Look for theme from attribute resources
            int defaultThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (defaultThemeId != 0) {
                defaultIconColor = ThemeUtils.getIconColor(ThemeUtils.createThemedContext(this, defaultThemeId));
            }
        } else {
            defaultIconColor = swatchColor;
        }
        activeIconColor = defaultIconColor;
        // Look for theme from attribute resources
        int activeThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (activeThemeId != 0) {
            activeIconColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, activeThemeId), defaultIconColor);
        }
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int iconColor) {
        // -1 means no swatch, so the controls keep their background; the icon colour is still
        // applied, and -1 there falls back to the theme.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarTheme(iconColor);
    }

    /**
     * Stores the info dialog state, the loader request, the flags and the status text, which
     * onCreate restores under the same keys.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save visible track info scroll
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Current status
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    final int DIALOG_TRACK_INFO = 2;
    final int DIALOG_PROGRESS = 3;

    /**
     * Builds each dialog on its first use. removeDialog drops the progress dialog after each
     * request, so the next request creates it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its rows and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // Both OK and cancel clear the flag, so a recreated screen does not treat
                        // the dialog as open.
                        Audio524050.this.showingTrackInfo = false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio524050.this.showingTrackInfo = false;
                    }

                }).create();
                break;
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running loader and drops the request.
                // When no loader exists, the dialog is left for the posted removal in
                // onPrepareDialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingAudioItem = null;
                            Audio524050.this.removeDialog(DIALOG_PROGRESS);
                        }
                    }

                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog this fills every row from the trackInfo fields. For the progress dialog
     * it starts the loader that suits the pending item, and the loader later calls back into
     * showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Rows are filled only while the flag is set; a dialog restored after OK or cancel
            // keeps its old contents.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    // Title row
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows the track_has_no_title string.
                        textView
                                .setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Artist row
                    View row = trackInfoView.findViewById(R.id.artist_heading);
                    final View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each row follows the same rule: heading, divider and text are visible with
                    // the value, or all three are GONE.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (row != null) {
                            row.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (row != null) {
                            row.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Album row
                    row = trackInfoView.findViewById(R.id.album_heading);
                    final View line2 = trackInfoView.findViewById(R.id.album_line);
                    TextView textView2 = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (row != null) {
                            row.setVisibility(View.VISIBLE);
                        }
                        if (line2 != null) {
                            line2.setVisibility(View.VISIBLE);
                        }
                        if (textView2 != null) {
                            textView2.setText(trackInfoAlbum);
                            textView2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (row != null) {
                            row.setVisibility(View.GONE);
                        }
                        if (line2 != null) {
                            line2.setVisibility(View.GONE);
                        }
                        if (textView2 != null) {
                            textView2.setVisibility(View.GONE);
                        }
                    }
                    // Year row
                    row = trackInfoView.findViewById(R.id.year_heading);
                    final View line3 = trackInfoView.findViewById(R.id.year_line);
                    TextView textView3 = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (row != null) {
                            row.setVisibility(View.VISIBLE);
                        }
                        if (line3 != null) {
                            line3.setVisibility(View.VISIBLE);
                        }
                        if (textView3 != null) {
                            textView3.setText(trackInfoYear);
                            textView3.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (row != null) {
                            row.setVisibility(View.GONE);
                        }
                        if (line3 != null) {
                            line3.setVisibility(View.GONE);
                        }
                        if (textView3 != null) {
                            textView3.setVisibility(View.GONE);
                        }
                    }
                    // Shoutcast row
                    row = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View line4 = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView textView4 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (row != null) {
                            row.setVisibility(View.VISIBLE);
                        }
                        if (line4 != null) {
                            line4.setVisibility(View.VISIBLE);
                        }
                        if (textView4 != null) {
                            textView4.setText(trackInfoShoutcast);
                            textView4.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (row != null) {
                            row.setVisibility(View.GONE);
                        }
                        if (line4 != null) {
                            line4.setVisibility(View.GONE);
                        }
                        if (textView4 != null) {
                            textView4.setVisibility(View.GONE);
                        }
                    }

                    // Description row
                    row = trackInfoView.findViewById(R.id.description_heading);
                    final View line5 = trackInfoView.findViewById(R.id.description_line);
                    TextView textView5 = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (row != null) {
                            row.setVisibility(View.VISIBLE);
                        }
                        if (line5 != null) {
                            line5.setVisibility(View.VISIBLE);
                        }
                        if (textView5 != null) {
                            textView5.setText(trackInfoDescription);
                            textView5.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (row != null) {
                            row.setVisibility(View.GONE);
                        }
                        if (line5 != null) {
                            line5.setVisibility(View.GONE);
                        }
                        if (textView5 != null) {
                            textView5.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // A live stream uses StreamInfoLoader on its URI, or shows empty info at once when
            // that URI is the last bad one. An asset uses AssetInfoLoader on an opened file
            // descriptor, and any other item uses HtmlMetadataTask on its URI.
            final AudioItem pending = pendingAudioItem;
            if (pending != null) {
                if (pending.type.isLiveStream()) {
                    if (isDifferentFromLastBad(pending.uri)) {
                        pendingAudioItem = pending;
                        StreamInfoLoader infoTask = new StreamInfoLoader(createInfoListener(pending));
                        pendingTask = infoTask;
                        infoTask.execute(new String[]{pending.uri});
                        return;
                    }
                    showTrackInfo(pending, AudioInfo.empty());
                    return;
                }
                pendingAudioItem = pending;
                AudioInfoLoader.AudioInfoListener listener = createInfoListener(pending);
                TrackInfoCallback callback = createTrackInfoCallback(pending);
                if (pending.isAsset()) {
                    AssetInfoLoader loader = new AssetInfoLoader(listener, callback);
                    pendingTask = loader;
                    try {
                        String fileName = pending.uri;
                        // Subfolder inside assets
                        String folder = playlist.folder;
                        // Example: folder "Audio524050/playlist_1" and URI "a.mp3" give
                        // "Audio524050/playlist_1/a.mp3"; a null or empty folder leaves the URI
                        // alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        loader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingAudioItem = null;
                        // Failed to get metadata
                        if (handler != null) {
                            handler.post(createNoInfoRunnable(pending));
                        }
                        return;
                    }
                }
                HtmlMetadataTask htmlLoader = new HtmlMetadataTask(listener, callback);
                pendingTask = htmlLoader;
                htmlLoader.execute(new String[]{pending.uri});
                return;
            }
            // With no pending item, for example when the dialog is restored after recreation, the
            // progress dialog is removed on the next handler pass.
            if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Audio524050.this.removeDialog(DIALOG_PROGRESS);
                    }

                });
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev413647.app964188.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev413647.app964188.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Ringtone, notification and alarm also map to the request codes 1, 2 and 3 used by
     * requestSetAsSound and onRequestPermissionsResult.
     */
    private static final int SET_RINGTONE_MENU = 1;
    private static final int SET_NOTIFICATION_MENU = 2;
    private static final int SET_ALARM_MENU = 3;
    private static final int SHARE_MENU = 4;
    private static final int TRACK_INFO_MENU = 6;
    private static final int MENU_CACHE_ENQUEUE = 11;
    private static final int MENU_CACHE_DOWNLOAD = 12;
    private static final int MENU_CACHE_CANCEL = 13;
    private static final int MENU_AUDIO_PLAY = 14;
    private static final int MENU_PLAYLIST_PLAY = 15;
    private static final int MENU_AUDIO_PAUSE = 16;
    private static final int MENU_AUDIO_STOP = 17;
    private static final int MENU_AUDIO_RESTART = 18;
    private static final int MENU_CACHE_DELETE = 19;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_CAN_WRITE_SETTINGS = 50;

    /**
     * Each entry added here uses its action as the group and the row position as the item id,
     * which onContextItemSelected reads back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Add track info context menu item
                menu.add(TRACK_INFO_MENU, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices that report telephony.
            if (showRingtoneOption && hasTelephony()) {
                menu.add(SET_RINGTONE_MENU, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(SET_NOTIFICATION_MENU, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(SET_ALARM_MENU, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(SHARE_MENU, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            // Download and playback entries are offered only for downloadable items that are not
            // live streams.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                menu.add(MENU_CACHE_ENQUEUE, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(MENU_CACHE_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
                menu.add(MENU_CACHE_CANCEL, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                menu.add(MENU_AUDIO_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
                menu.add(MENU_PLAYLIST_PLAY, position, Menu.NONE, R.string.audio_context_menu_play_from_beginning);
                menu.add(MENU_AUDIO_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
                menu.add(MENU_AUDIO_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
                menu.add(MENU_AUDIO_RESTART, position, Menu.NONE, R.string.audio_context_menu_reset_progress);
                menu.add(MENU_CACHE_DELETE, position, Menu.NONE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Example: long-pressing row 4 and choosing Share gives group SHARE_MENU and item id 4. An id
     * of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int menuGroup = item.getGroupId();
            switch (menuGroup) {
                case SET_RINGTONE_MENU:
                    if (showRingtoneOption) {
                        // Below Android M writing settings is always allowed. Otherwise the user
                        // is sent to the system settings screen first, and onActivityResult
                        // resumes with the stored type and position.
                        if (canWriteSettings()) {
                            requestSetAsSound(1, position);
                        } else {
                            // Go to settings
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case SET_NOTIFICATION_MENU:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            requestSetAsSound(2, position);
                        } else {
                            // Go to settings
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case SET_ALARM_MENU:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            requestSetAsSound(3, position);
                        } else {
                            // Go to settings
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case SHARE_MENU:
                    if (showShareOption) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // The item's title and details are shared; with neither title nor
                                // URI the text falls back to the app name.
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case TRACK_INFO_MENU:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Stores the item and shows the progress dialog; onPrepareDialog then
                            // starts the loader.
                            pendingAudioItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                // Cache service
                case MENU_CACHE_ENQUEUE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Pending intent that plays the track once it is cached
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            // The play intent names the track index, player type 0, the playlist
                            // id, the manager's action prefix and the title. It also carries a
                            // PendingIntent that loads this screen's playlist file.
                            Intent autoPlayIntent = new Intent("com.mivorio.dev413647.app964188.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.mivorio.dev413647.app964188.extra.TRACK_INDEX", position);
                            autoPlayIntent.putExtra("com.mivorio.dev413647.app964188.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null) {
                                autoPlayIntent.putExtra("com.mivorio.dev413647.app964188.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            autoPlayIntent.putExtra("com.mivorio.dev413647.app964188.extra.PLAYLIST_MANAGER_PREFIX", getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                autoPlayIntent.putExtra("com.mivorio.dev413647.app964188.extra.TITLE", title);
                            }
                            // Pending intent to load the playlist file
                            Intent loadPlaylistIntent = createLoadIntent(getPlaylistFileName());
                            autoPlayIntent.putExtra("com.mivorio.dev413647.app964188.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, PendingIntent.FLAG_IMMUTABLE));

                            PendingIntent actionIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, PendingIntent.FLAG_IMMUTABLE);
                            if (actionIntent != null) {
                                // A bound cache service queues the download directly. Otherwise
                                // the same request, with auto-play on and the PendingIntent, is
                                // sent to AudioCacheService as a DOWNLOAD intent.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(audioItem.uri, false, true, actionIntent);
                                } else {
                                    Intent startIntent = new Intent("com.mivorio.dev413647.app964188.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    startIntent.putExtra("com.mivorio.dev413647.app964188.extra.FROM_URI", audioItem.uri);
                                    startIntent.putExtra("com.mivorio.dev413647.app964188.extra.AUTOPLAY", true);
                                    // Intent executed after downloading this cache item
                                    startIntent.putExtra("com.mivorio.dev413647.app964188.extra.AUTOPLAY_INTENT", actionIntent);
                                    startService(startIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case MENU_CACHE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Same two paths as above, without auto-play.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent startIntent = new Intent("com.mivorio.dev413647.app964188.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.mivorio.dev413647.app964188.extra.FROM_URI", audioItem.uri);
                                startIntent.putExtra("com.mivorio.dev413647.app964188.extra.AUTOPLAY", false);
                                startService(startIntent);
                            }
                        }
                    }
                    break;
                case MENU_CACHE_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent startIntent = new Intent("com.mivorio.dev413647.app964188.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.mivorio.dev413647.app964188.extra.FROM_URI", audioItem.uri);
                                startService(startIntent);
                            }
                        }
                    }
                    break;
                case MENU_CACHE_CANCEL:
                    // Cancelling needs the bound cache service; there is no intent fallback here.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Background audio service
                case MENU_AUDIO_PLAY:
                // Both play entries behave alike: the row becomes current and is sent to the
                // service.
                case MENU_PLAYLIST_PLAY:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_AUDIO_PAUSE:
                    // Pause and stop act only when the long-pressed row is the service's current
                    // track in this playlist.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case MENU_AUDIO_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case MENU_AUDIO_RESTART:
                    if (audioService != null) {
                        if (playlist != null) {
                            // For the service's current track this seeks to 0 and zeroes the
                            // stored progress. For any other row it only zeroes the stored
                            // progress, which needs the cache service. The list is redrawn so the
                            // progress bars update.
                            boolean seekToTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                            boolean updateList = false;
                            if (seekToTrack) {
                                audioService.startPosition = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getUri(position), 0);
                                }
                                updateList = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                                updateList = true;
                            }
                            // Redraw progress of the list items
                            if (updateList) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every group handled above reports the event as consumed.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * True whenever the service holds this playlist, whether it is playing, paused or stopped.
     */
    boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save scroll position
        saveListScroll();

        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * On return to the screen, the manager's status is checked again: EXPANDED triggers a new
     * expansion, SAVED a load with a one-day age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Re-check playlist status
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = readStatus();
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onDestroy() {
        // A loader still running would call back into a destroyed screen, so it is cancelled
        // first.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingAudioItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds both services, registers the three local receivers and redraws the controls; onStop
     * undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The playback service is bound through its START action with player type 0, and
            // serviceBinding blocks a second bind until onStop.
            Intent intent = new Intent("com.mivorio.dev413647.app964188.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev413647.app964188.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app964188.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev413647.app964188.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev413647.app964188.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev413647.app964188.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev413647.app964188.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app964188.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev413647.app964188.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Manager broadcasts use this screen's action prefix, so only its own manager's
            // results arrive here.
            IntentFilter filter = new IntentFilter(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            filter.addAction(getActionPrefix() + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateControls();
    }

    /**
     * Saves the playlist, cancels the sync, unbinds both services, unregisters the receivers,
     * drops the cached views and collapses the refresh spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when it came from the manager and the manager is idle.
        if (playlistExpandable && !isLoadingOrExpanding()) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its connection is undone too. serviceBinding is reset together
        // with the bound flag, so onStart can bind again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling the title view makes updateControls rewrite the title on the next start. Nulling
        // the seek bar ends the progress loop.
        trackTitleView = null;
        seekBar = null;

        hideRefreshButton();
    }

    /**
     * Looks up the seek bar again and draws the controls from the service. When the service holds
     * this playlist, it enables seeking and shows position, duration and title, restarting the
     * progress loop during playback. Otherwise it resets everything to zero with the no_track
     * title.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // Only set the title if not initialized
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String currentText;
                    // A position or duration of -1 shows as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentText = "0:00";
                    }
                    setCurrentTimeText(currentText);
                    // Update total time text to match the player
                    int duration = audioService.getDuration();
                    String totalText;
                    if (duration != -1) {
                        totalText = TimeFormat.format(duration);
                    } else {
                        totalText = "0:00";
                    }
                    setTotalTimeText(totalText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on every call. Only user drags seek, and
                // only while the service holds this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Redraw list icons
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Play hands the current playlist to the service and starts at its current index, or at 0
     * without a playlist. Previous and next go to the service only when it holds this playlist;
     * otherwise they move the list selection. The shuffle button toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, back to OFF.
     */
    @Override
    public void onClick(final View source) {
        if (source != null) {
            int sourceId = source.getId();
            if (sourceId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev413647.app964188.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev413647.app964188.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (sourceId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (sourceId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (sourceId == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(previousIntent);
                } else {
                    // Only move the selection in the list
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (sourceId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    // Only move the selection in the list
                    if (playlist != null) {
                        // MANUAL is passed as the advance mode for this user-driven step.
                        playlist.next(AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (sourceId == R.id.indicator_shuffle) {
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    String toastText = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(ShuffleMode.SHUFFLE, toastText);
                } else {
                    String toastText = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(ShuffleMode.SEQUENTIAL, toastText);
                }
            } else if (sourceId == R.id.indicator_repeat) {
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Exactly one of the two buttons is shown. Pause appears only when playing is true and the
     * service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isCurrentTrack = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // A negative position is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Pins the share item to the bar or removes it, and keeps the refresh item only when a refresh
     * can happen. A spinner request made before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenu) {
            // Update icon
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Hide option
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            // Remove option
            menu.removeItem(R.id.refresh);
        }
        // Delegates to a MivorioActivity overload that takes the inflater as well.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the modes from getShuffleMode and getRepeatMode; a
     * mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mode = menu.findItem(R.id.shuffle_mode);
        if (mode != null) {
            SubMenu submenu = mode.getSubMenu();
            if (submenu != null) {
                MenuItem item = submenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        // Repeat mode option
        mode = menu.findItem(R.id.repeat_mode);
        if (mode != null) {
            SubMenu submenu = mode.getSubMenu();
            if (submenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;  // Default
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem one = submenu.findItem(checkedId);
                if (one != null) {
                    one.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The row becomes the playlist's current index even when nothing can play. The play request
     * goes out only when the adapter has an item there and the service is known.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // Select the track
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev413647.app964188.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Nulling the title view makes updateControls take the new track's title from the
            // service.
            trackTitleView = null;
            // If the connection dropped, the play intent is also used to bind, and
            // onServiceConnected redraws the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * Updates the controls from the playback service's broadcasts. Any broadcast is ignored unless
     * the service holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio524050.this.isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev413647.app964188.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev413647.app964188.extra.STATE");
                intent.getIntExtra("com.mivorio.dev413647.app964188.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                State state = State.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        resetPlaybackViews();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // On stop, the title is cleared unless it already shows no_track.
                        if (statusText != null && !statusText.equals(Audio524050.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateControls also restarts the progress loop.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // While preparing, the pause button is shown already, and the time resets
                        // to 0:00.
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change, so the row icons follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev413647.app964188.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev413647.app964188.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev413647.app964188.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev413647.app964188.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A non-empty text that arrives after
                // playback stopped clears the title, unless it shows no_track.
                if (text != null && text.length() != 0) {
                    // Keep the title cleared once playback has stopped
                    if (audioService != null && audioService.getState() == State.Stopped
                            && statusText != null && !statusText.equals(Audio524050.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio524050.this.getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev413647.app964188.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev413647.app964188.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev413647.app964188.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Applies results from the playlist manager: loaded or expanded playlists replace the screen's
     * list, a load miss falls back to expanding, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((getActionPrefix() + "broadcast.PLAYLIST_LOADED").equals(action)) {
                // Computed before the playlist is replaced, so it compares the service against the
                // old list; it is also true when the service has no playlist.
                boolean isServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The preference modes are written onto the loaded list, so it follows the
                    // user's current choice and not the stored one.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list, with its modes applied, is saved back right away.
                    savePlaylist();
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getState() == State.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ((getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // When nothing was loaded, the playlist is built by expansion.
                expandPlaylist();
            } else if ((getActionPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                boolean isServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // No save happens here, because the EXPAND request already asked the manager
                    // to save after expanding.
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stop the refresh animation
                hideRefreshButton();
            } else if ((getActionPrefix() + "broadcast.PLAYLIST_SAVED").equals(action)) {

            } else if ((getActionPrefix() + "broadcast.ERROR").equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev413647.app964188.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING has an
                    // effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    // Carries the service's current track and state over to a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service holds a different playlist, this returns without touching it. If it holds
        // the same one as another object, the new list's current index is set to the service's
        // track. In every other case the service ends up with the new list and its state copied
        // over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.initialize();
                // Both callers assign playlist to the new list before calling, so this compares
                // the service's list with the new one.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service's index is 2, but its item 2 is not its current track
                    // X, as after a reshuffle. X is then searched for in the new list, by item and
                    // then by URI, and found at 5, so the new index is 5. An index that is not
                    // found or not valid is not applied.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state even when it is the same instance.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Resets the bar and the label without changing the title or buttons.
     */
    private void resetPlaybackViews() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Needs storage permission before setting a sound. Without it, the user sees a rationale
     * dialog when the system asks for one, or the request goes out directly with the type (1, 2 or
     * 3) as its code. With the permission, the sound is set at once and the pending request
     * cleared.
     */
    private void requestSetAsSound(int requestType, int position) {
        pendingRequestType = requestType;
        pendingItemPosition = position;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // Only the positive button proceeds to the permission request; the
                        // negative button and any other choice drop the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingItemPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio524050.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }

                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemPosition = -1;
                    }

                };
                showConfirmDialog(message, okListener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }
        switch (requestType) {
            case 1:
                setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestType = -1;
        pendingItemPosition = -1;
    }

    /**
     * Refuses without mounted external storage, for an invalid row, for a live stream, or for a
     * ringtone on a device without telephony. Otherwise it hands the item, folder and type to
     * SetRingtoneService.
     */
    private void setTrackAsSound(int position, int soundType) {
        if (!isExternalStorageMounted()) {
            String labelText = getSoundTypeLabel(soundType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, labelText), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            } else {
                item = null;
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String labelText = getSoundTypeLabel(soundType);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, labelText), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // Queue a task to set this sound
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev413647.app964188.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev413647.app964188.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev413647.app964188.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the title followed by (artist, album, year) with only the parts present, then the URI
     * for remote items. Example: title T, artist A, album B on a remote item with URI U gives "T
     * (A, B) U". Without a title, the URI alone is used. The result is wrapped in the
     * listening_to string; with neither, it is empty, and the callers share the app name.
     */
    private String buildNowPlayingText(AudioItem item) {
        String now = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                now += item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title T with only year Y on a local item gives "T (Y)", which is then
                // wrapped in listening_to.
                if (hasArtist || hasAlbum || hasYear) {
                    now += " (";
                    if (hasArtist) {
                        now += artist;
                        if (hasAlbum) {
                            now += ", " + album;
                        }
                        if (hasYear) {
                            now += ", " + year;
                        }
                    } else if (hasAlbum) {
                        now += album;
                        if (hasYear) {
                            now += ", " + year;
                        }
                    } else if (hasYear) {
                        now += year;
                    }
                    now += ")";
                }
                if (item.isRemote()) {
                    // Add space
                    if (now.length() > 0) {
                        now += " ";
                    }
                    now += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                now = item.uri;
            }
        }
        now = now.length() > 0 ? Audio524050.this.getString(R.string.listening_to, now) : "";
        return now;
    }

    /**
     * Before Android M no check is made; from M on, the system write-settings grant decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showToast(String text) {
        // Null or empty text shows nothing. The one Toast object is reused, so a new message
        // replaces the old text.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int soundType) {
        // Label for selected sound
        int labelId;
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    labelId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    labelId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            labelId = R.string.alarm_sound;
        }
        return getString(labelId);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel and tells them apart by the which argument, while
        // the separate cancel listener covers back and outside taps.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request codes 1, 2 and 3 come from requestSetAsSound and map to ringtone, notification
        // and alarm. The pending request is cleared afterwards for every code, including those
        // passed to the superclass.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingItemPosition = -1;
    }

    /**
     * Keeps the request while the user decides. The positive button opens the system screen for
     * this package's write-settings grant, and onActivityResult picks the request up again.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestType = requestCode;
        pendingItemPosition = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog,
                                int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingItemPosition = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev413647.app964188"));
                        startActivityForResult(intent, REQUEST_CAN_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingItemPosition = -1;
                        break;
                }
            }

        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingItemPosition = -1;
            }

        };
        showConfirmDialog(message, okListener, cancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CAN_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Resuming goes through requestSetAsSound again, which may still ask for the
                // storage permission.
                if (pendingRequestType != -1 && pendingItemPosition != -1) {
                    requestSetAsSound(pendingRequestType, pendingItemPosition);
                }
            } else {
                pendingRequestType = -1;
                pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The shuffle entries apply the mode but leave handled false, so the superclass also sees
        // them. The repeat entries count as handled only when a playlist exists.
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (itemId == R.id.refresh) {
            saveListScroll();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (itemId == R.id.share) {
            // The shared text comes from the service's now-playing text (unless it is no_track),
            // with the URI added for remote tracks. Without a prepared service it is built from
            // the list's current item, and the app name is used when both give nothing.
            String text = "";
            if (audioService != null && audioService.isPrepared()) {
                AudioItem serviceItem;
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0) {
                    String noTrack = getString(R.string.no_track);
                    if (!title.equals(noTrack)) {
                        text = getString(R.string.listening_to, title);
                    }
                }
                // Handle track URI
                serviceItem = audioService.getCurrentItem();
                if (serviceItem != null && serviceItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += serviceItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Show current track in list
                text = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(sendIntent);
            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Expands the refresh item now when the menu exists; otherwise the flag asks
     * onCreateOptionsMenu to do it.
     */
    private void showRefreshButton() {
        boolean needProgress = true;
        if (refreshMenuItem != null) {
            needProgress = false;
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        startProgressWhenReady = needProgress;
    }

    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets the mode on the screen's list and the service's list and reshuffles them when switching
     * to SHUFFLE. The mode is then stored under PLAYLIST_MODE, and a toast appears only when text
     * is given.
     */
    private void setShuffleMode(ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // Example: when the service and the screen share one instance, the shuffle above
                // already reordered it, hasSameOrder is true, and it is not shuffled twice.
                // Without a screen playlist, the service's list is always shuffled.
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // Save shuffle mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE is tinted with the default colour. SEQUENTIAL and any other value reset the icon and
     * use the active colour.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, redraws the indicator and stores it under
     * REPEAT_MODE; a toast appears only when text is given.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        // Save repeat mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon, ALL_TRACKS keeps the plain icon, and both use the
     * default colour. OFF and any other value use the active colour.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            switch (mode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    icon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state and the title
     * checks still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Stopping needs the time view, which is left visible, so a stop during the hidden phase does
     * not leave the time blank.
     */
    private void stopBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

}
