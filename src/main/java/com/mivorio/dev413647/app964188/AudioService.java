package com.mivorio.dev413647.app964188;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The app's playback service: plays the tracks of a playlist with a MediaPlayer. A track is an
 * asset under the playlist's folder, a remote file or a live stream. The screens bind it, hand
 * it their playlist and send it the play, pause, stop, previous and next actions; it reports
 * back by local broadcasts. Once started it keeps playing with the screen closed, in the
 * foreground with a notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State {
        Preparing, Playing, Paused, Stopped
    }

    private static final String PREFIX = "com.mivorio.dev413647.app964188.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String ERROR = PREFIX + "broadcast.ERROR";
    private static final String NOTIFICATION_CHANNEL = "audio_manager_notification_channel";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Where the next track starts, in milliseconds; used once and then reset to 0.
     */
    public int startPosition;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private State state = State.Stopped;
    private boolean prepared;
    private boolean autoStart;

    /**
     * Called by the playlist managers after a playlist was loaded. The screens hand the loaded
     * list over themselves when they receive the manager's broadcast, so nothing is done here.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /**
     * Called by the playlist managers with the expanded list, before it becomes the current one.
     * As with onPlaylistLoaded, the screens hand the expanded list over.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            previous();
        } else if (ACTION_NEXT.equals(action)) {
            next(Playlist.AdvanceMode.MANUAL);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the list the screen shows. A track already playing goes on; with auto start on, the
     * list's current track starts.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (autoStart && playlist != null) {
            play(playlist.getCurrentIndex());
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /**
     * The track playing, paused or being prepared, or the last one played; null before any.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True when a track is ready, so its title, duration and position can be read.
     */
    public boolean isPrepared() {
        return prepared;
    }

    /**
     * True while the current track is a live stream.
     */
    public boolean isStreaming() {
        return currentItem != null && state != State.Stopped && currentItem.type.isLiveStream();
    }

    /**
     * The current track's length in milliseconds, or -1 when none is prepared.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * The playing position in milliseconds, or -1 when no track is prepared.
     */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            broadcast(new Intent(POSITION_CHANGED).putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    /**
     * The title of the current track, or "" when stopped.
     */
    public String getNowPlayingText() {
        if (currentItem == null || state == State.Stopped) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ?
                currentItem.title : currentItem.uri;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Plays the track at index, or resumes it when it is the paused current track. An index
     * outside the list plays the first track.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        if (state == State.Paused && index == playlist.getCurrentIndex()
                && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            player.start();
            setState(State.Playing);
            return;
        }
        startTrack(index);
    }

    /**
     * Prepares the track at index from its start, or from startPosition; it plays once ready.
     */
    private void startTrack(int index) {
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        String cachedPath = (cache != null && cache.isCached(currentItem.uri) ? cache.getFilePath(currentItem.uri) : "");
        try {
            if (currentItem.isAsset()) {
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
                player.setDataSource(descriptor.getFileDescriptor(),
                        descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else if (cachedPath.length() > 0 && new File(cachedPath).exists()) {
                player.setDataSource(cachedPath);
            } else {
                player.setDataSource(currentItem.uri);
            }
            player.prepareAsync();
        } catch (IOException e) {
            fail();
            return;
        }
        setState(State.Preparing);
        broadcast(new Intent(TRACK_CHANGED));
        broadcast(new Intent(NOW_PLAYING_TEXT_CHANGED)
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        stopSelf();
    }

    private void previous() {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        playlist.previous();
        startTrack(playlist.getCurrentIndex());
    }

    /**
     * Goes on to the playlist's next track, by its repeat mode; the list is in shuffled order
     * when shuffle is on. The list stays on its last track when it does not start again, and
     * playback then stops.
     */
    private void next(Playlist.AdvanceMode advanceMode) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        int index = playlist.getCurrentIndex();
        playlist.next(advanceMode);
        boolean repeatTrack = playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK
                && advanceMode == Playlist.AdvanceMode.AUTOMATIC;
        if (playlist.getCurrentIndex() == index && !repeatTrack
                && playlist.repeatMode != Playlist.RepeatMode.ALL_TRACKS) {
            stop();
        } else {
            startTrack(playlist.getCurrentIndex());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        next(Playlist.AdvanceMode.AUTOMATIC);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    /**
     * The current track cannot be played: stop and tell the screens.
     */
    private void fail() {
        String name = currentItem.title != null && currentItem.title.length() > 0 ?
                currentItem.title : currentItem.uri;
        stop();
        broadcast(new Intent(ERROR)
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.audio_error_playing, name)));
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * The list takes the state too: its rows show it on the current track.
     */
    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        if (newState == State.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState == State.Paused) {
            stopForeground(false);
        } else if (newState == State.Stopped) {
            stopForeground(true);
        }
        broadcast(new Intent(STATE_CHANGED)
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
    }

    /**
     * The notification shows the track and opens the screen of the playlist, whose id is the
     * screen's class name.
     */
    private android.app.Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_notification_channel_name),
                    NotificationManager.IMPORTANCE_LOW));
        }
        Intent screen = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, screen,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
