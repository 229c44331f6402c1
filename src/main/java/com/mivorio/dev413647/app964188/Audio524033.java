/*
 * Drives an audio list screen: it shows a playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloaded copies, and keeps the player controls in step
 * with both. Playlists come from Audio524033_PlaylistManager, which the activity starts with LOAD,
 * EXPAND or SAVE intents and which answers through local broadcasts handled by
 * PlaylistManagerReceiver. Playback state, position and now-playing text arrive through
 * AudioServiceReceiver. onStart binds both services and registers the receivers, and onStop saves,
 * cancels the cache sync, unbinds and unregisters, so broadcasts are handled only while the
 * activity is started. Shuffle and repeat modes live in shared preferences and are copied onto
 * both the activity's and the service's playlist.
 */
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

import java.io.File;
import java.io.IOException;

/**
 * Implements the row click and context-menu callbacks of AudioListAdapter so the adapter built in
 * refreshPlaylistView can hand taps and long presses back here; the View.OnClickListener part
 * serves the player buttons wired up in onCreate. Code that touches audioService or
 * audioCacheService checks them for null because binding finishes asynchronously after onStart.
 */
public class Audio524033 extends MivorioActivity implements View.OnClickListener,
    AudioListAdapter.ItemClickListener,
    AudioListAdapter.ItemContextMenuListener {

    // Dialog box IDs
    static final int DLG_TRACK_INFO = 2;
    /**
     * Progress dialog id; showing it makes onPrepareDialog start the metadata load for
     * gettingTrackInfo, and showTrackInfo removes it again before showing DLG_TRACK_INFO.
     */
    static final int DLG_GETTING_TRACK_INFO = 3;

    /**
     * Set only by onToolbarSwatchReady when the selected swatch color is not -1, and then used as
     * the background of the music controls.
     */
    private int toolbarColor;

    // Used to check whether the parent activity can be reached
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private static boolean enabledFlag = true;

    // Resource id of the application name used in share texts
    int appNameResId = -1;

    // Parameters saved when a read/write permission is requested
    private int pendingRequestCode = -1;
    /**
     * Both hold -1 when no sound request is waiting; every cancel path in the permission dialogs
     * and onRequestPermissionsResult resets the pair together, and onActivityResult resumes only
     * when both differ from -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and then reused for each message, so only its text changes
     * between calls.
     */
    private Toast toast = null;
    /**
     * The list this screen shows, which may differ from the service's list;
     * isShowingCurrentPlaylist compares the two with isSamePlaylist. It is replaced when the
     * playlist manager broadcasts a loaded or expanded list and stays null until one is built or
     * loaded.
     */
    private Playlist playlist;

    // Colors used on the music controls
    private int activeColor = -536870913;
    /**
     * Both are recomputed by applyToolbarColors; activeColor tints the playback controls and the
     * shuffle or repeat indicator when its mode is on, unselectedColor tints the indicators when
     * their mode is off.
     */
    private int unselectedColor = -536870913;

    // The service binding state
    private boolean serviceBound = false;
    /**
     * serviceBinding is raised when bindService is called and lowered only in onStop, which keeps
     * onStart from binding a second time while the connection callback is still pending;
     * serviceBound is raised in onServiceConnected.
     */
    private boolean serviceBinding = false;
    /**
     * Raised in onServiceConnected of the cache connection; onStart binds the cache service only
     * while it is false.
     */
    private boolean cacheBound = false;

    // enabled info used when determining whether certain menu items can be
    // shown
    private boolean ringtoneEnabled = true;
    /**
     * These flags decide both which items onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; the ringtone item additionally needs hasPhoneRadio.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Read in onCreateOptionsMenu to keep the toolbar share action or remove it from the menu.
     */
    private boolean shareMenuEnabled = true;

    // The audio service that provides audio playback
    private AudioService audioService;
    /**
     * Obtained through AudioServiceBinder in cacheConnection; when it is null the context menu
     * falls back to sending DOWNLOAD or DELETE intents to AudioCacheService instead of calling it.
     */
    private AudioCacheService audioCacheService;

    // Broadcast receivers
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; all three receivers register with it in onStart and unregister in
     * onStop, so they only see broadcasts sent through LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;

    // The AsyncTask that updates the caching status of the playlist items
    private CacheSyncTask cacheSyncTask;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi pendingCallback;

    /**
     * Records that the refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu replays the request once the item is found. Saved and restored across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist is built by the playlist manager from the track resources; onRestart
     * and onStop act only for such lists.
     */
    private boolean playlistExpandable;

    // Set when the first track should be played once the playlist is ready
    private boolean refreshPending;

    /**
     * Toggled by the blink runnable; it holds the visibility to apply on the next tick, so the
     * time text alternates between shown and hidden.
     */
    private boolean blinking = false;
    /**
     * Created while the activity object is built on the main thread, so runnables posted through
     * it, such as the dialog work in showTrackInfo, run on that thread.
     */
    private final Handler handler = new Handler();

    // Rotation of the default display when the activity was created
    private int displayRotation = -1;

    // If a track is selected to be played and a new playlist is being
    // refreshed, then store the track index so that it
    // can be played when the service is bound.
    private int autoPlayTrack = -1;

    // Set when non configuration properties have been retained
    private boolean nonConfigRetained;

    // The RecyclerView instance that lists the tracks
    protected RecyclerView recyclerView;

    // The LayoutManager for the list.
    protected LinearLayoutManager layoutManager;

    // The Refresh menu item. Needed so that the 'Getting latest items' animation
    // can be stopped.
    private MenuItem refreshItem;

    // Seek bar
    private SeekBar seekBar;

    // Time views
    private TextView currentTimeView;
    private TextView totalTimeView;

    // Track title display
    private TextView titleView;

    // Text to display in the track title widget when not playing
    private String statusText;

    // Play and Pause buttons
    private ImageButton playButton;
    /**
     * Only one of the two is visible at a time; updatePlayPauseButtons switches them and looks
     * each up again when its field is null.
     */
    private ImageButton pauseButton;

    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled; it is saved across
     * recreation and makes onCreate pass 0 as the max age to loadPlaylist.
     */
    boolean showingTrackInfo;
    /**
     * The inflated content of DLG_TRACK_INFO, kept so onPrepareDialog can fill its sections and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog; saved on recreation and reapplied by a posted scrollTo in
     * onPrepareDialog, while showTrackInfo and prepareTrackInfoDialog reset it to 0.
     */
    int trackInfoScrollY;
    /**
     * These strings fill the info dialog sections; a null or empty one hides that section's
     * heading, divider line and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared with a track uri by isNewHtml; a live stream whose uri equals it skips the station
     * metadata download and gets empty info straight away. It is saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * The track whose info is being fetched; non-null means a load is in flight, and it is
     * parcelled across recreation so onCreate treats that as restoring the track info.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running loader, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoLoader trackInfoTask;


    /**
     * Process a broadcast from the audio service
     */

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are dropped while this screen shows a different list than the service
            // plays, so the controls keep the idle state set by updatePlayerControls.
            if (!isShowingCurrentPlaylist()) {
                // Not playing the current playlist
                return;
            }

            if ("com.mivorio.dev413647.app964188.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev413647.app964188.extra.STATE");
                intent.getIntExtra("com.mivorio.dev413647.app964188.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a null or unknown name, so this relies on the sender
                // always including a valid State name in the STATE extra.
                AudioService.State state = AudioService.State.valueOf(stateString);

                switch (state) {
                    // Preparing shows the pause button and resets the bar and time to zero before
                    // the duration is known; the title is taken from the service's now playing
                    // text.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // A pause makes the current time blink; the Playing, Preparing and Stopped
                    // cases stop that blink and force the time visible again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    case Playing:
                        // updatePlayerControls reads the duration and position and, while playing,
                        // schedules progressRunnable for the per-second updates.
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Stopped:
                        // onStop nulls the seek bar field, so a stop broadcast arriving before the
                        // next updatePlayerControls looks the view up here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // After a stop the title is blanked, except when it already reads the
                        // no-track text, which stays shown.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn on every state change so the row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev413647.app964188.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0; the same value drives both the bar and the
                    // formatted current time.
                    int position = intent.getIntExtra("com.mivorio.dev413647.app964188.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }

            } else if ("com.mivorio.dev413647.app964188.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev413647.app964188.extra.NOW_PLAYING_TEXT");

                // Missing or empty text falls back to the no-track string; other text is replaced
                // by an empty title while the service is stopped, mirroring the Stopped case
                // above.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);

                } else if (audioService != null) {
                    AudioService.State state = audioService.getState();
                    if (state == AudioService.State.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        // Stopped: clear the title unless it already shows "no track"
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);

            } else if ("com.mivorio.dev413647.app964188.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to handle.  The adapter is updated on state changes
                // and the now playing text is updated on text changes

            } else if ("com.mivorio.dev413647.app964188.broadcast.ERROR".equals(action)) {
                // Error text replaces the title only when present; the play and pause buttons are
                // left as they are.
                String errorMsg = intent.getStringExtra("com.mivorio.dev413647.app964188.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions sent after SetRingtoneService
     * finishes.
     */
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
     * Receives the playlist manager's results: LOADED and EXPANDED adopt the manager's current
     * list, NOT_LOADED falls back to expanding from resources, and ERROR may end the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev413647.app964188.Audio524033.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because isSamePlaylist must
                // compare the service's list with the old one; a service with no list yet also
                // counts as playing this one.
                boolean playingCurrentPlaylist =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are read first, from preferences or the old list, and then stamped onto
                // the new list, so a loaded file does not change the user's shuffle and repeat
                // choices.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // The manager hands its list over through a static getter; null means nothing
                // arrived and nothing is applied.
                Playlist latestItems = Audio524033_PlaylistManager.getCurrentPlaylist();
                if (latestItems != null) {
                    playlist = latestItems;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Syncing before the view refresh lets the service keep its current track
                    // selected in the new list.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the list, now carrying the reapplied modes, back through the manager.
                    savePlaylist();

                    // The flag was computed against the previous list, so the service is pointed
                    // at the new instance and its start position reset.
                    if (playingCurrentPlaylist) {
                        // The current track is playing, update the internal
                        // references to the same playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerControls();

                    // A paused service resumes the time blink, which the control update above
                    // stops.
                    if (audioService != null && isShowingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev413647.app964188.Audio524033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so one is rebuilt from the track resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev413647.app964188.Audio524033.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handoff as LOADED, but savePlaylist is not called here; expandPlaylist
                // already sent the save request in its intent.
                boolean playingCurrentPlaylist =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist latestItems = Audio524033_PlaylistManager.getCurrentPlaylist();
                if (latestItems != null) {
                    playlist = latestItems;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingCurrentPlaylist) {
                        // The current track is playing, update the internal
                        // references to the same playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Ends the refresh animation started by expandPlaylist whether or not a list
                // arrived.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev413647.app964188.Audio524033.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev413647.app964188.Audio524033.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status is ignored; a present one must name a PlaylistStatus constant
                // or valueOf throws.
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev413647.app964188.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        // Only an expand failure is handled, by ending the refresh animation that
                        // expandPlaylist started.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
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
     * Creates a ServiceConnection instance for the activity
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        /**
         * Called after the AudioService is created.
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; when get returns null, audioService
            // stays null and only the indicators are updated below.
            audioService = (AudioService) ((AudioServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs before the service's list is adopted, so this first comparison uses the
            // activity's list as it stands.
            updatePlayerControls();

            if (audioService != null) {
                if (isShowingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.State.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist newList = audioService.getPlaylist();

                // A nonempty service list that is the same playlist replaces the activity's
                // instance, keeping the service's current index and order; a different nonempty
                // list is left playing untouched; a null or empty one is replaced by the
                // activity's list.
                if (newList != null && newList.size() != 0) {
                    // The service is already running.  Use its list if it
                    // is the same playlist.
                    if (playlist.isSamePlaylist(newList)) {
                        playlist = newList;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        AudioListAdapter playlistAdapter =
                                (AudioListAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(newList);
                        }
                    }
                } else {
                    // Hand the activity's playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }

                // A track named by the launching intent wins over a pending refresh; both flags
                // are cleared once a track is started, so the play happens at most once per
                // launch.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Set the shuffle/repeat indicators to the current modes
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        /**
         * Called when the AudioService is shutdown
         */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference stays set until onDestroy nulls
            // it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((AudioServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Both calls run before startCacheSync, so the sync reads the cache records as these
            // calls leave them.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteLater("Audio524033_cache.dat");

            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingCallback = null;
        }
    };

    // Controls if the track time blinks when paused
    private BlinkController blinkController = new BlinkController(new Runnable() {

        @Override
        public final void run() {
            // Nothing happens until setCurrentTime has looked the time view up.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        Audio524033.this.blinking ? View.VISIBLE : View.INVISIBLE);
                Audio524033.this.blinking = !Audio524033.this.blinking;
            }
        }
    });

    /**
     * Used to update the current time as items play
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                SeekBar seekBar = Audio524033.this.seekBar;
                if (seekBar != null) {
                    // Make sure the seekbar is set to the current seek position
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormat.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }

                    // The runnable reposts itself every 1000 ms only while playing; after a pause
                    // or stop the chain ends until updatePlayerControls posts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Asks the playlist manager to load the saved playlist
     */
    private void loadPlaylist(long maxAge) {
        // The manager runs as a started service; its reply comes back as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
        Intent intent = new Intent(
                "com.mivorio.dev413647.app964188.Audio524033.PlaylistManager.action.LOAD",
                null,
                this,
                Audio524033_PlaylistManager.class);

        intent.putExtra(
                "com.mivorio.dev413647.app964188.PlaylistManager.extra.FILENAME",
                "Audio524033_playlist.json");
        // onCreate sends 0 while the track info dialog is showing or being restored, and one day
        // otherwise.
        intent.putExtra(
                "com.mivorio.dev413647.app964188.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);

        startService(intent);
    }

    /**
     * Fills in the track info fields and shows the track info dialog
     */
    void showTrackInfo(final AudioItem track, final AudioInfo audioInfo) {
        // The loaders are finished once this is called, so their references are dropped at once;
        // the dialog work is posted so it runs on the handler's main thread whatever thread calls
        // this.
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog rather than hiding it, so the next
                    // request builds a fresh one through onCreateDialog.
                    removeDialog(DLG_GETTING_TRACK_INFO);

                    String shoutcastInfo;

                    // Station metadata is formatted only when the loader returned something other
                    // than the shared empty instance; the check is by identity, so a distinct but
                    // empty object would still be formatted.
                    if (audioInfo != null && audioInfo != AudioInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        // A nonempty song title is appended under the track title after two line
                        // separators, giving the title, a blank line, then the song.
                        if (audioInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + lineSeparator + lineSeparator +
                                    audioInfo.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }

                        // A status of 0 shows offline, any other value online; each following line
                        // appends one listener count or the bitrate through its resource format,
                        // separated by line separators.
                        shoutcastInfo = getString(audioInfo.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        shoutcastInfo += lineSeparator;

                        shoutcastInfo += getString(R.string.metadata_current_listeners,
                                audioInfo.currentListeners, audioInfo.uniqueListeners);
                        shoutcastInfo += lineSeparator;

                        shoutcastInfo += getString(R.string.metadata_peak_listeners,
                                audioInfo.peakListeners);
                        shoutcastInfo += lineSeparator;

                        shoutcastInfo += getString(R.string.metadata_max_listeners,
                                audioInfo.maxListeners);
                        shoutcastInfo += lineSeparator;

                        shoutcastInfo += getString(R.string.metadata_bitrate,
                                audioInfo.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;

                    // Artist, album and year are cleared, so those dialog sections are hidden when
                    // the info comes through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which copies these fields into the dialog's
                    // view.
                    showDialog(DLG_TRACK_INFO);

                    isNewHtml(track.uri);
                }
            });

        }
    }

    /**
     * Clears the load references, as showTrackInfo does, for the helpers that show the dialog.
     */
    void cancelTrackInfoRequest() {
        trackInfoTask = null;
        gettingTrackInfo = null;
    }

    /**
     * A newly shown track info dialog starts at the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Updates the shuffle indicator button
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                // The shuffle case only recolors and keeps whatever drawable is set; the
                // sequential case also resets the drawable to the shuffle icon.
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and the service's list, redraws the rows, and
     * persists it under PLAYLIST_MODE, which getShuffleMode reads before looking at any list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode,
                               String toastMessage) {
        // Update the internal object
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Turning shuffle on reorders the activity's list right away; turning it off only
            // changes the mode field.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist p = (audioService != null ? audioService.getPlaylist() : null);
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reordered only when hasSameOrder does not report a match
                // with the activity's list, so a list that already carries the new shuffled order
                // is not shuffled a second time.
                if (playlist == null || !p.hasSameOrder(playlist)) {
                    p.shuffle();
                }
            }
        }

        // Update the UI
        updateShuffleIndicator(mode);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // Update the saved setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes before returning, so the next getShuffleMode call reads the new
                // mode.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu selections pass null and switch silently; the shuffle button passes a message,
        // which is toasted.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Updates the repeat indicator button
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // Each mode sets both drawable and tint: ONE_TRACK uses the repeat-one icon, the
            // others the plain repeat icon, and only OFF takes the unselected color.
            switch (mode) {
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service first, then the activity's list, the indicator and the
     * REPEAT_MODE preference; unlike shuffle, no reorder or row redraw is needed.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,
                              String toastMessage) {
        // Update the player's playback settings
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Update the internal object
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update the UI
        updateRepeatIndicator(mode);

        // Update the saved setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shows a dialog confirming an operation. It can respond to yes/no,
     * confirm/cancel, and cancel events.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onConfirmListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener, which tells them apart by the button constant;
        // dismissing with back or an outside touch goes to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onConfirmListener)
                .setNegativeButton(android.R.string.cancel, onConfirmListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Utility method for showing only one of the layout's Play or Pause buttons
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing and this screen shows the service's list; for
        // example, while another list plays, this screen still shows play.
        boolean isCurrentTrack = playing && isShowingCurrentPlaylist();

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

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri counts as not new, so
     * onPrepareDialog shows empty info for it.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Asks the user to grant the write settings permission and opens the system
     * settings screen when confirmed.
     * @param requestCode 1 (ringtone), 2 (notification sound) or 3 (alarm sound)
     * @param trackIndex the playlist track index
     */
    private void requestWriteSettingsPermission(final int requestCode,
                                                final int trackIndex) {
        // Saved first so onActivityResult can resume the same request after the settings screen
        // returns.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog,
                                              int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system settings activity
                                Intent intent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev413647.app964188"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Shows a short toast, reusing the same Toast instance.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                // Created once with empty text; later calls only set the text and show it, so
                // repeated messages replace one another.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Derives the active and unselected control colors and tints every music control; onCreate
     * calls it with -1 and onToolbarSwatchReady with the swatch's unselected color.
     */
    private void applyToolbarColors(int swatchColor) {
        // With no swatch color the active color comes from the toolbar theme's icon color, and
        // stays at its previous value when the theme attribute does not resolve.
        if (swatchColor == -1) {
            // Use the toolbar theme colors when no swatch color was given
            int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                activeColor = ThemeUtils.getIconColor(
                        ThemeUtils.createThemedContext(this, toolbarThemeRes));
            }
        } else {
            activeColor = swatchColor;
        }
        // Starts equal to the active color so it still has a value when no toolbar theme resolves
        // below.
        unselectedColor = activeColor;

        int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            // With a toolbar theme, the theme derives the unselected color from the active one.
            unselectedColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.createThemedContext(this, toolbarThemeRes), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the unselected tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active tint per mode.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Saves the specified track as a system alarm/notification/ringtone sound.
     * @param playlistIndex index to the track to use
     * @param ringtoneType a RingtoneManager type: ringtone, notification sound or alarm sound
     */
    private void setItemAsSound(int playlistIndex,
                               int ringtoneType) {
        // Checks run in order: mounted external storage, a loaded list, a valid index, then the
        // track type; each failure shows a long toast and starts nothing.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track = playlist.isValidIndex(playlistIndex) ?
                        playlist.getItem(playlistIndex) : null;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        // A live stream can't be used as a sound
                        String message = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                    } else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // The ringtone can't be set on a device without a phone
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                    } else {
                        // The file work happens in SetRingtoneService; the track, its asset folder
                        // and the ringtone type travel as extras.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev413647.app964188.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.mivorio.dev413647.app964188.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev413647.app964188.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Starts playing a track when the user taps on the row
     */
    private void playTrack(int playlistIndex) {
        if (playlist != null) {
            // The current index is set before the service is handed the list, so the service's
            // copy points at the tapped row.
            playlist.setCurrentIndex(playlistIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // When the adapter is missing or has no item for the index, nothing is sent to the
        // service.
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(playlistIndex) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            // The play action name is taken from the service instance and the intent targets its
            // class; TRACK_INDEX selects the row.
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev413647.app964188.extra.TRACK_INDEX", playlistIndex);
            startService(intent);

            // Nulling titleView makes the next setTrackTitle look the view up again.
            titleView = null;
            // While not yet bound the same intent is used to bind; onServiceConnected then updates
            // the controls, so the direct update is skipped.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlayerControls();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Lower-cases the type name and appends a suffix, giving audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the ringtone, notification and alarm types are valid; request codes 1, 2 and 3 must be
     * mapped first.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: ".concat(String.valueOf(ringtoneType)));
        }

        return getString(stringId);
    }

    /**
     * Sets the now playing track title
     */
    private void setTrackTitle(String nowPlaying) {
        // statusText is stored even when the view is missing, so the no-track comparisons and
        // onSaveInstanceState see the latest title.
        statusText = nowPlaying;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(nowPlaying);
        }
    }

    /**
     * Builds the share text for a track: the title with any nonempty artist, album and genre in
     * parentheses, plus the uri for remote tracks, wrapped in the listening_to string. Example:
     * title Song, artist A, genre G gives Song (A, G). An empty label returns an empty string so
     * callers can fall back to the app name.
     */
    private String buildTrackLabel(AudioItem track) {
        String label = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String genre = track.genre;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                // Separators depend on which parts exist: album alone gives (album), album and
                // genre give (album, genre), and the artist always comes first when present.
                if (hasArtist || hasAlbum || hasGenre) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasGenre) {
                            title += ", " + genre;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasGenre) {
                            title += ", " + genre;
                        }
                    } else if (hasGenre) {
                        title += genre;
                    }
                    title += ")";
                }

                // Remote tracks append their uri after a space, so the shared text carries the
                // stream's address.
                if (track.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.uri;
                }
                label = title;

            } else {
                // Without a title the uri alone becomes the label, local or remote, and a null or
                // empty uri leaves the label empty.
                title = track.uri;
                if (title != null && title.length() > 0) {
                    label = track.uri;
                }
            }
        }
        return label.length() > 0 ? getString(R.string.listening_to, label) : "";
    }

    /**
     * Saves that positions and properties of all items to a file
     */
    private void savePlaylist() {
        // Use the playlist manager to asynchronously save playlist updates
        Intent intent = new Intent(
                "com.mivorio.dev413647.app964188.Audio524033.PlaylistManager.action.SAVE",
                null,
                this,
                Audio524033_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev413647.app964188.PlaylistManager.extra.FILENAME",
                "Audio524033_playlist.json");

        // The list reaches the manager through a static setter rather than the intent, so it must
        // be set before startService.
        Audio524033_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Asks the playlist manager to build the playlist from the track resources
     */
    private void expandPlaylist() {
        Context context = getApplicationContext();
        Intent intent = new Intent(
                "com.mivorio.dev413647.app964188.Audio524033.PlaylistManager.action.EXPAND",
                null,
                context,
                Audio524033_PlaylistManager.class);

        // An empty list with the folder, the current modes and this class's name as id is
        // registered with the manager first; the four resource array ids and the file name go in
        // the extras.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio524033/playlist_0";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio524033_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(
                "com.mivorio.dev413647.app964188.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio524033_track_files);
        intent.putExtra(
                "com.mivorio.dev413647.app964188.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio524033_track_titles);
        intent.putExtra(
                "com.mivorio.dev413647.app964188.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio524033_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev413647.app964188.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio524033_track_types);
        intent.putExtra(
                "com.mivorio.dev413647.app964188.PlaylistManager.extra.FILENAME",
                "Audio524033_playlist.json");
        // The save request travels in this intent, which is why the EXPANDED handler does not call
        // savePlaylist itself.
        intent.putExtra(
                "com.mivorio.dev413647.app964188.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        // Stopped again by the EXPANDED broadcast or an ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    /**
     * Refreshes the playlist view adapter data set
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as row click and context-menu
        // listener; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            int rowLayoutId = R.layout.audio_list_row_audio524033;
            // Create a new adapter
            AudioListAdapter adapter = new AudioListAdapter(
                    this, this, this, playlist, rowLayoutId);
            recyclerView.setAdapter(adapter);

        } else {
            // Replace the old playlist with the new one
            AudioListAdapter adapter =
                    (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved scroll index is applied after the data changes, so the list reopens where
        // saveListPosition left it; the cache sync then updates the new rows.
        restoreListPosition();
        startCacheSync();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSamePlaylist(audioServicePlaylist);
                // Playback starts only when the service is stopped, or paused on a different list;
                // a paused same list or a playing service is left alone, so autoPlayTrack does not
                // interrupt it.
                boolean startPlaying =
                        audioService.isStopped() ||
                                audioService.isPaused() && !sameList;

                if (startPlaying) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else {
                // Without a pending refresh there is nothing to start, and the early return leaves
                // refreshPending as it is.
                if (!refreshPending) {
                    return;
                }
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSamePlaylist(audioServicePlaylist);
                boolean startPlaying =
                        audioService.isStopped() ||
                                audioService.isPaused() && !sameList;
                if (startPlaying) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * Returns the SharedPreferences object used by the audio activity
     */
    private SharedPreferences getPrefs() {
        // A fixed file name holds the shuffle and repeat modes; the scroll position uses the
        // activity's own getPreferences file instead.
        String prefFileName = "com.mivorio.dev413647.app964188.AudioActivity";
        return getSharedPreferences(prefFileName, MODE_PRIVATE);
    }

    /**
     * Return the repeat mode used by the playlist or set by the user
     */
    private Playlist.RepeatMode getRepeatMode() {
        // readRepeatPref returns OFF when the key is missing, so the playlist and service
        // fallbacks below run only when getPrefs returns null.
        Playlist.RepeatMode mode = readRepeatPref();

        // If there's no saved pref, use the current list if it's loaded or
        // what's in the AudioService object
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Return the shuffle mode used by the playlist or set by the user
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // readShufflePref returns SEQUENTIAL when the key is missing, so the fallbacks below run
        // only when getPrefs returns null.
        Playlist.ShuffleMode mode = readShufflePref();

        // If there's no saved pref, use the current list if it's loaded or
        // what's in the AudioService object
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * valueOf throws if the stored string names no RepeatMode, so the key must be written only
     * with mode.name(), as setRepeatMode does.
     */
    private Playlist.RepeatMode readRepeatPref() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;

        if (prefs != null) {
            String modeString = prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        return mode;
    }

    /**
     * Same rule as readRepeatPref for the PLAYLIST_MODE key written by setShuffleMode.
     */
    private Playlist.ShuffleMode readShufflePref() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;

        if (prefs != null) {
            String modeString = prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }

        return mode;
    }

    /**
     * Reads listIndex from the activity's own preferences, 0 if never saved, and scrolls there
     * without animation.
     */
    private void restoreListPosition() {
        // Restore the list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        // Save the list position
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example a row taller than the list; index 0 is
            // saved then.
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The player state name and the current index are stored beside the scroll
                        // index in the same commit.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns true if the layout's displayed playlist is what the Audio Service
     * is playing.
     */
    private boolean isShowingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Returns false if the WRITE_SETTINGS permission hasn't been granted, otherwise
     * it returns true.
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; on older releases true is returned without
        // asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Returns true if the device has a phone radio (or the type can't be determined)
     */
    private boolean hasPhoneRadio() {
        TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null ||
                manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Returns true if external media is connected to the device.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * Hands the given playlist to the audio service, keeping the current
     * track selected when the service already plays the same list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list; when the service has no list it is simply
        // handed the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.initialize();
                // If the service still holds the activity's current instance, the index search is
                // skipped and only the state is copied; otherwise the service's list must be the
                // same playlist, or the method returns without handing anything over.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when the item there matches the
                    // service's current item; else the current item is looked up in the new list
                    // with indexOf, then by uri.
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(
                                    servicePlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        // The current list index is not set or does not match
                        // the current track
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            trackIndex = newPlaylist.indexOf(track);
                            if (trackIndex == -1) {
                                // Try scanning through the tracks by path
                                trackIndex = newPlaylist.indexOfUri(track.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // A -1 or out-of-range index leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's player state before the service adopts it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Updates the caching status of the playlist items.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by startCacheSync before execute.
         */
        Audio524033 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Sampled once per run, so a network change during the loop takes effect on the
                // next sync.
                boolean canPlayCache = NetworkChecker.isCacheUsable();
                boolean canQueue = NetworkChecker.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isCurrentList = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    // On another playlist the empty item is the comparison value, so isCurrent is
                    // decided against it rather than against a real track.
                    AudioItem current = isCurrentList ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(current);

                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cache = activity.audioCacheService.getCacheItem(uri);

                                // A record flagged as downloaded is unflagged when the cache
                                // cannot be played from, its file name is empty, or the file no
                                // longer exists.
                                if (cache.downloaded) {
                                    // Clear the cached flag if the cached file is gone
                                    boolean missing = !canPlayCache ||
                                            activity.audioCacheService == null ||
                                            cache.fileName == null ||
                                            cache.fileName.length() <= 0 ||
                                            !(new File(activity.audioCacheService.getCacheFilePath(cache.fileName)).exists());

                                    if (missing) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }

                                } else if (cache.status == CacheItem.Status.DOWNLOADED) {
                                    // Mark as cached if the file exists, otherwise reset the status
                                    if (canPlayCache &&
                                            activity.audioCacheService != null &&
                                            cache.fileName != null &&
                                            cache.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCacheFilePath(
                                                    cache.fileName)).exists()) {
                                        activity.audioCacheService.setItemFlag(uri, true);

                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.Status status = cache.status;
                                // Queued downloads start only when downloads are allowed and the
                                // item is downloadable and not a live stream; starting one is not
                                // counted as a change.
                                if (canQueue && status == CacheItem.Status.QUEUED) {
                                    // Start the queued download
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (status == CacheItem.Status.PLAYING ||
                                        status == CacheItem.Status.STREAMING) {
                                    // Only the current track can be playing or streaming
                                    if (!isCurrentList || !isCurrent) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Set the current track's state from the player
                            if (isCurrentList && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(
                                                uri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                uri, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;

                                } else if (activity.audioService.isPaused()) {
                                    // This track is paused
                                    activity.audioCacheService.setItemStatus(
                                            uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }   // Each item

                } else {
                    // Without the audio service no row is current, so only the file checks run and
                    // queued downloads are not started.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cache = activity.audioCacheService.getCacheItem(uri);

                                if (cache.downloaded) {
                                    // Clear the cached flag if the cached file is gone
                                    boolean missing = !canPlayCache ||
                                            activity.audioCacheService == null ||
                                            cache.fileName == null ||
                                            cache.fileName.length() <= 0 ||
                                            !(new File(activity.audioCacheService.getCacheFilePath(cache.fileName)).exists());

                                    if (missing) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }

                                } else if (cache.status == CacheItem.Status.DOWNLOADED) {
                                    // Mark as cached if the file exists, otherwise reset the status
                                    if (canPlayCache &&
                                            activity.audioCacheService != null &&
                                            cache.fileName != null &&
                                            cache.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCacheFilePath(
                                                    cache.fileName)).exists()) {
                                        activity.audioCacheService.setItemFlag(uri, true);

                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean on every path, so the unboxing always has a value.
            Boolean changed = (Boolean) result;
            // A cancelled run does not redraw, even if it changed records.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Brings the rows' cache records up to date; it acts once both the list and the cache service
     * are there, so it runs when either arrives.
     */
    private void startCacheSync() {
        // An AsyncTask instance runs once, so each sync needs a new task.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Starts the refresh item animation
     */
    private void startRefreshAnimation() {
        // Before onCreateOptionsMenu has run there is no item, so the request is remembered and
        // replayed there.
        boolean startProgressLater = refreshItem == null;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
        startProgressWhenReady = startProgressLater;
    }

    /**
     * Stops the item animation
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Clearing the flag keeps a later menu rebuild from restarting an animation that was
        // already stopped.
        startProgressWhenReady = false;
    }

    /**
     * Updates the seek bar, times, title and buttons from the audio service
     */
    private void updatePlayerControls() {
        // The seek bar is looked up on each call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // When this screen is not the service's list every control is reset to idle and the
            // bar disabled, so dragging it cannot seek another list.
            if (audioService == null || !isShowingCurrentPlaylist()) {
                // Nothing is playing
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                // The current playlist is loaded in the service
                seekBar.setEnabled(true);

                // Before preparation the duration is unknown, so only the progress is reset and
                // the title and times wait for later broadcasts.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when none is shown yet or it
                    // reads the no-track text, so an error or restored title survives.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Make sure the seekbar is set to the current seek position
                    String timeText;
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        timeText = TimeFormat.format(seekPos);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);

                    // A duration of -1 shows 0:00 as the total time.
                    int duration = audioService.getDuration();
                    timeText = duration != -1 ? TimeFormat.format(duration) : "0:00";
                    setTotalTime(timeText);

                    if (audioService.isPlaying()) {
                        // Music is playing
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call; only user drags seek the service, and only
                // while this list is still the one playing, though the time text follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                        int progress,
                                                        boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isShowingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void stopBlinking() {
        // The time is forced visible because the blink may have stopped on its hidden phase.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

// START Inherited methods

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio524033_activity_title);
    }

    @Override
    protected void onToolbarSwatchReady(int selected, int unselected) {
        // A selected color of -1 leaves the controls background as the layout set it; the
        // unselected color goes to applyToolbarColors, where -1 means use the theme.
        if (selected != -1) {
            toolbarColor = selected;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(unselected);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio524033_activity_title);

        // The controls stub is inflated with the music controls layout; NO_ID keeps the id given
        // in the inflated layout, and the buttons below are looked up in it.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Later code calls recyclerView.getAdapter() directly, so the layout must contain this
        // view; a fixed size lets the list skip relayout when rows change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Set when the track info dialog is showing or being loaded
        boolean restoringTrackInfo;
        // Recreation restores the info dialog fields, the title and the menu flags; a parcelled
        // in-flight request also counts as restoring the track info.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 when the launching intent named no track to play, or when recreated.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // refreshPending starts false, so only autoPlayTrack can start playback once the list and
        // the service are both ready.
        refreshPending = false;

        // While the manager is loading or expanding it will broadcast its result, so nothing new
        // is started; otherwise an expandable list is loaded through the manager and a fixed one
        // built here.
        if (!Audio524033_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio524033_track_types,
                    R.array.Audio524033_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable list is built at once from the four resource arrays and shown
                // immediately, without the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio524033/playlist_0";
                Playlist.PlaylistBuilder tracksBuilder = builder.withResources(this,
                        R.array.Audio524033_track_files,
                        R.array.Audio524033_track_titles,
                        R.array.Audio524033_track_descriptions,
                        R.array.Audio524033_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandability check still runs so the menu knows whether to
            // offer refresh; after recreation the restored flags are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio524033_track_types, R.array.Audio524033_track_files);
            }
            // A running expansion restarts the refresh animation, which is deferred until the menu
            // exists.
            if (Audio524033_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks for the theme colors; onToolbarSwatchReady repeats the tinting with a swatch
        // color when it is called.
        applyToolbarColors(-1);
    }

// Menu

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleOptions = shuffleItem.getSubMenu();
            if (shuffleOptions != null) {
                int modeId = getShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = shuffleOptions.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatOptions = repeatItem.getSubMenu();
            if (repeatOptions != null) {
                int modeId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                case ONE_TRACK:
                    modeId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    modeId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem modeItem = repeatOptions.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        boolean consumed = false;

        // Set the share icon
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Set the refresh icon
        if (needRefreshAction) {
            // refreshItem is kept so the animation methods can expand or collapse its action view,
            // and a start requested earlier is replayed now that it exists.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the consumed flag and its result is what is returned.
        consumed = super.onCreateOptionsMenu(inflater, menu, consumed);

        return consumed;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll index, player state and current index are saved on every pause.
        saveListPosition();

        nonConfigRetained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadBanner(
                this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable list is refreshed on return: an EXPANDED status rebuilds it from
        // resources, a SAVED status reloads the file.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio524033_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it is older than one day
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // An in-flight request is parcelled so onCreate treats the recreation as restoring the
        // track info.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        // Track info dialog state and scroll location
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog's view exists; otherwise no offset
        // is written and onCreate falls back to 0.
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
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Raised during a configuration change and lowered again in onPause.
        nonConfigRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called when a row of the list is tapped.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The item id carries the row position and the group id selects the action that
     * onContextItemSelected runs: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share, 11
     * download and play, 12 download, 13 cancel download, 19 delete.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu,
                                        int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item is offered only on devices with a phone radio, matching the check
            // in setItemAsSound.
            if (ringtoneEnabled && hasPhoneRadio()) {
                menu.add(1, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
            // Cache actions appear only for downloadable, non-live tracks, the same test the
            // handlers repeat before acting.
            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // The service is bound with the START action and player type 0; serviceBinding is raised
        // first so a second onStart before the connection completes does not bind again.
        if (!serviceBound && !serviceBinding) {
            // Bind to the audio service
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.mivorio.dev413647.app964188.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev413647.app964188.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache service is bound with a plain intent; its connection starts the first
            // cache sync.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only after onStop has cleared it, so repeated starts do not
        // register it twice.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev413647.app964188.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev413647.app964188.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev413647.app964188.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev413647.app964188.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev413647.app964188.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev413647.app964188.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev413647.app964188.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev413647.app964188.Audio524033.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev413647.app964188.Audio524033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev413647.app964188.Audio524033.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev413647.app964188.Audio524033.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev413647.app964188.Audio524033.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Controls are drawn right away from whatever is bound, and again once onServiceConnected
        // runs.
        updatePlayerControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The list is saved only when the manager is not already saving or expanding it.
        if (playlistExpandable &&
                !Audio524033_PlaylistManager.isSavingOrExpanding(this)) {
            // Start the playlist manager, which will save it to disk
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // cancel(true) interrupts the background thread, and the sync loops also stop at their
            // next isCancelled check.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind once bound or still binding; serviceBinding is reset with it so onStart binds
        // again.
        if (serviceBound || serviceBinding) {
            // Unbinding also covers a bind still in progress, and both flags are reset so the next
            // onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling the views makes the lazy lookups run again after the next start.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDestroy() {
        // A running info loader is cancelled, and the request and service references are dropped
        // before the base class tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int viewId = v.getId();

        // Play hands the service this screen's list and starts at its current index, or index 0
        // when there is no list.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev413647.app964188.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev413647.app964188.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }

        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }

        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }

        } else if (viewId == R.id.prev) {
            if (isShowingCurrentPlaylist()) {
                Intent intent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);

            // Not the service's playlist: only move the selection
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message,
                        Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.next) {
            if (isShowingCurrentPlaylist()) {
                Intent intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);

            // Not the service's playlist: only move the selection
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message,
                        Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes and toasts the new state.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }

        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example a tap while in
            // ONE_TRACK selects ALL_TRACKS.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        int itemId = menuItem.getItemId();

        switch (itemId) {
            case R.id.goto_current_track:
                String message = getString(R.string.no_current_track);
                Toast.makeText(this, message,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so restoreListPosition
                // returns to it.
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.share:
                String shareMessage = "";
                // With a prepared player the share text comes from what is playing; otherwise from
                // the list's current item; with neither, the app name is shared.
                if (audioService != null && audioService.isPrepared()) {
                    // Build text from the now playing text and the track URL
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to,
                                nowPlaying);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = buildTrackLabel(playlist.getCurrentItem());
                }

                if (shareMessage.length() == 0) {
                    // No current track, share the app name
                    shareMessage = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);

                startActivity(intent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle submenu items leave handled false, so the base class also receives them.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat choices act only with a list loaded; otherwise they fall through to the
                // base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        AudioItem track;

        // -1 carries no row position and is passed to the base class.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Sound actions first need WRITE_SETTINGS; without it the request is saved and the
            // settings route resumes it in onActivityResult.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        startRingtoneRequest(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        startRingtoneRequest(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        startRingtoneRequest(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        track = playlist.getItem(position);
                        if (track != null) {
                            String shareMessage = buildTrackLabel(track);
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameResId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

                        } else {
                            String message = getString(
                                    R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String message = getString(
                                R.string.error_no_playlist);
                        Toast.makeText(this, message,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 6:
                // Show track info
                if (playlist != null) {
                    track = playlist.getItem(position);
                    if (track != null) {
                        // onPrepareDialog reads gettingTrackInfo to start the load, so it must be
                        // set before showDialog.
                        gettingTrackInfo = track;
                        showDialog(DLG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case 11: {
                // Play the track through the audio cache
                if (playlist != null) {
                    track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Download and play: a PendingIntent wrapping a PLAY intent for this row
                        // goes to the cache, carrying the list id, the manager's prefix and a
                        // second PendingIntent that reloads the saved list. Separate request codes
                        // from IdGenerator keep the two PendingIntents from matching each other.
                        int requestCode = IdGenerator.next();

                        String title = track.title;
                        Intent intent = new Intent(
                                "com.mivorio.dev413647.app964188.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        intent.putExtra("com.mivorio.dev413647.app964188.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev413647.app964188.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            intent.putExtra("com.mivorio.dev413647.app964188.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.mivorio.dev413647.app964188.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio524033_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev413647.app964188.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio524033_PlaylistManager.loadIntent(
                                this, "Audio524033_playlist.json");
                        intent.putExtra("com.mivorio.dev413647.app964188.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        IdGenerator.next(),
                                        loadIntent,
                                        PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent pendingIntent = PendingIntent.getService(
                                this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);

                        if (pendingIntent != null) {
                            // With the cache service bound the request goes directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(track.uri, false, true, pendingIntent);

                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev413647.app964188.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev413647.app964188.extra.FROM_URI",
                                        track.uri);
                                downloadIntent.putExtra("com.mivorio.dev413647.app964188.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev413647.app964188.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();

                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();

                        }
                    }
                }
            }
            break;

            case 12: {
                if (playlist != null) {
                    // Start the download
                    track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // A plain download goes straight to the bound cache service, or as a
                        // DOWNLOAD intent with AUTOPLAY false when none is bound.
                        if (audioCacheService == null) {
                            Intent intent = new Intent(
                                    "com.mivorio.dev413647.app964188.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev413647.app964188.extra.FROM_URI",
                                    track.uri);
                            intent.putExtra("com.mivorio.dev413647.app964188.extra.AUTOPLAY", false);
                            startService(intent);

                        } else {
                            audioCacheService.download(track.uri);
                        }
                    }
                }
            }
            break;

            case 13: {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    // Cancel the download
                    track = playlist.getItem(position);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
            }
            break;

            // Groups 14 and 15 play the row as a tap does.
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: {
                // Pause acts only on the row the service is currently on in this same list.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                // Stop uses the same condition as pause: this list and its current row.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 18: {
                // Reset the playback position of the track
                if (audioService != null && playlist != null) {
                    boolean reset = false;

                    // Resetting the current row also seeks the player to 0; other rows only clear
                    // the stored progress, which needs the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            String uri = playlist.getUri(position);
                            audioCacheService.setItemProgress(uri, 0);
                        }
                        reset = true;

                    } else if (audioCacheService != null) {
                        String uri = playlist.getUri(position);
                        audioCacheService.setItemProgress(uri, 0);
                        reset = true;
                    }

                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: {
                if (playlist != null) {
                    // Delete the downloaded file
                    track = playlist.getItem(position);
                    if (track != null) {
                        // Deletion goes to the bound cache service, or as a DELETE intent when
                        // none is bound.
                        if (audioCacheService == null) {
                            Intent intent = new Intent(
                                    "com.mivorio.dev413647.app964188.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev413647.app964188.extra.FROM_URI",
                                    track.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteFile(track.uri);
                        }
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true even when its conditions skipped the action.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used when opening the write-settings screen; the permission is read again
        // from the system rather than from resultCode, and the request resumes through
        // startRingtoneRequest.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    startRingtoneRequest(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Permission request callback.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        // requestCode is the value startRingtoneRequest passed to requestPermissions: 1 ringtone,
        // 2 notification, 3 alarm. The alarm maps to TYPE_ALARM, the value setItemAsSound and
        // getSoundTypeName expect.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingTrackIndex still holds the track index saved by startRingtoneRequest.
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending values are cleared after any result, including request codes passed to the
        // base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Sets the track as a sound once the storage write permission is granted,
     * asking for the permission first if needed.
     * @param requestCode 1 (ringtone), 2 (notification sound) or 3 (alarm sound)
     * @param trackIndex the playlist track index
     */
    private void startRingtoneRequest(final int requestCode,
                                      final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(
                this,
                "android.permission.WRITE_EXTERNAL_STORAGE") !=
                PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the user is asked first and the request uses the saved
            // code; otherwise the system dialog opens directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Explain why the permission is needed before asking again
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio524033.this,
                                                new String[] {
                                                        "android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
            }

        } else {
            // Permission already held: act now. Request code 3 becomes TYPE_ALARM.
            switch (requestCode) {
                case 1:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Without a prompt the pending values are cleared here; after a prompt they stay for
            // onRequestPermissionsResult.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case DLG_TRACK_INFO: {
            trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int clickId) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        }

        case DLG_GETTING_TRACK_INFO: {
            dialog = new ProgressDialog(this);
            ProgressDialog progress = (ProgressDialog) dialog;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog stops the loader only if one was started,
                    // then discards the dialog.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        removeDialog(DLG_GETTING_TRACK_INFO);
                    }
                }
            });
            break;
        }
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId,
                                   Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == DLG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)
                        trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title shows the track_has_no_title text instead.
                    String title = trackInfoTitle != null &&
                            trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title);
                    textView.setText(title);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)
                        trackInfoView.findViewById(R.id.artist_text);
                // Each section follows one rule: an empty value hides heading, divider and text,
                // and a value shows all three with the text set.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(
                        R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)
                        trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)
                        trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)
                        trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(
                        R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)
                        trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog lays out its text;
                            // only the description branch restores the saved offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (dialogId == DLG_GETTING_TRACK_INFO) {
            final AudioItem track = gettingTrackInfo;
            if (track != null) {
                // Live streams fetch station metadata from the uri unless it equals lastBadHtml,
                // in which case empty info is shown at once.
                if (track.type.isLiveStream()) {
                    if (isNewHtml(track.uri)) {
                        gettingTrackInfo = track;
                        AudioInfoLoader.AudioInfoListener metadataListener =
                                new Audio524033AudioInfoListener(this, track);

                        StreamInfoLoader downloader = new StreamInfoLoader(
                                metadataListener);
                        trackInfoTask = downloader;
                        downloader.execute(new String[] {track.uri});

                    } else {
                        showTrackInfo(track, AudioInfo.empty());
                    }

                } else {
                    // Other tracks also read file tags; assets are opened from the list's folder,
                    // and non-asset tracks go to HtmlMetadataTask with their uri.
                    gettingTrackInfo = track;
                    AudioInfoLoader.AudioInfoListener metadataListener =
                            new Audio524033AudioInfoListener(this, track);
                    // The file's tags (artist, album, year) come back through this callback.
                    TrackInfoCallback tagsCallback = new Audio524033TrackInfoCallback(this, track);
                    if (track.isAsset()) {
                        AssetInfoLoader metadataReader =
                                new AssetInfoLoader(metadataListener, tagsCallback);
                        trackInfoTask = metadataReader;

                        try {
                            String fromUri = track.uri;
                            String pathPrefix = playlist.folder;
                            // A nonempty folder is prefixed, so folder Audio524033/playlist_0 and
                            // uri a.mp3 give Audio524033/playlist_0/a.mp3.
                            if (pathPrefix != null && !"".equals(pathPrefix)) {
                                fromUri = pathPrefix + "/" + fromUri;
                            }

                            AssetFileDescriptor assetFd = getAssets().openFd(
                                    fromUri);
                            metadataReader.execute(new AssetFileDescriptor[] {assetFd});

                        } catch (IOException e) {
                            e.printStackTrace();
                            // When the asset cannot be opened, the load references are cleared as
                            // showTrackInfo would do, and a runnable for the track is posted
                            // instead.
                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            if (handler != null) {
                                handler.post(new Audio524033ShowInfoRunnable(this, track));
                            }
                        }

                    } else {
                        HtmlMetadataTask downloader = new HtmlMetadataTask(
                                metadataListener, tagsCallback);
                        trackInfoTask = downloader;
                        downloader.execute(new String[] {track.uri});
                    }
                }
            } else {
                // With no track set there is nothing to load, so the progress dialog is removed
                // through the handler rather than during this prepare call.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

}
