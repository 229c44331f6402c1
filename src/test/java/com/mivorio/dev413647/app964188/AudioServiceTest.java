/*
 * Tests AudioService playback controls, repeat and shuffle following, and error reporting. It uses
 * Robolectric's shadow media player, configured so every track lasts one second and prepares at
 * once. Each test builds a playlist of remote URLs and hands it to the service. It then sends
 * actions through onStartCommand and idles the main looper so posted work and broadcasts run. Time
 * advances only through the looper, so playToEnd moves the clock just past a track's end to
 * trigger completion. STATE_CHANGED and ERROR broadcasts are collected in order for assertions.
 */
package com.mivorio.dev413647.app964188;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Package prefix shared by the action, broadcast and extra names the service uses.
     */
    private static final String P = "com.mivorio.dev413647.app964188.";

    private AudioService service;
    /**
     * Collected in the order received, so the last element is the most recent broadcast.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void setUp() {
        // Every track is one second long and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Duration 1000 ms and preparation delay 0, so prepare completes as soon as the
                // looper runs and a track ends after one second of looper time.
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        // A fresh service for each test, created before the receiver is registered on it.
        service = Robolectric.buildService(AudioService.class).create().get();
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** A list of remote tracks http://localhost/0.mp3 ... titled "Track 0" ... */
    private Playlist remoteList(int size) {
        String[] files = new String[size];
        String[] titles = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "http://localhost/" + i + ".mp3";
            titles[i] = "Track " + i;
            types[i] = "REMOTE";
        }
        // The descriptions are an array of nulls of the same size.
        Playlist playlist = new Playlist.PlaylistBuilder("Audio524050", "list")
                .addTracks(files, titles, new String[size], types).build();
        // The service and the test share this playlist instance, so fields set on it by a test are
        // seen by the service.
        service.setPlaylist(playlist);
        return playlist;
    }

    private void send(String action, int trackIndex) {
        // Index -1 is passed when the action names no track. The looper is then idled so the
        // command's posted work and its broadcasts complete before asserting.
        service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", trackIndex), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action) {
        send(action, -1);
    }

    private void playToEnd() {
        // 1100 ms is 100 ms past the 1000 ms track length, enough for the completion callback to
        // fire once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void controlsChangeStateAndTrack() {
        Playlist playlist = remoteList(3);
        send(service.getPlayAction(), 0);
        send(service.getNextAction());
        assertEquals("Track 1", service.getNowPlayingText());
        send(service.getPreviousAction());
        assertEquals("Track 0", service.getNowPlayingText());
        assertEquals(AudioService.State.Playing, service.getState());

        // Half a second of playback before pausing, so the resumed position below must be at least
        // 500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        send(service.getPauseAction());
        assertEquals(AudioService.State.Paused, service.getState());
        // Play on the paused track resumes it where it was.
        send(service.getPlayAction(), playlist.getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.getPosition() >= 500);

        send(service.getStopAction());
        assertEquals(AudioService.State.Stopped, service.getState());
        // After stop the now-playing text is empty, not the last title.
        assertEquals("", service.getNowPlayingText());
    }

    @Test
    public void aTrackThatEndsIsFollowedByTheRepeatMode() {
        Playlist playlist = remoteList(2);
        // Set directly on the playlist field. Later changes go through setRepeatMode, so both
        // routes are covered.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send(service.getPlayAction(), 1);
        playToEnd();
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playToEnd();
        // ALL_TRACKS wraps: track 1 ends and playback moves on to index 0.
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playToEnd();
        // OFF still advances while a next track exists: track 0 ends and track 1 plays. Only the
        // end of the last track stops playback, two lines below.
        assertEquals(AudioService.State.Playing, service.getState());
        playToEnd();
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void nextFollowsTheShuffledOrder() {
        Playlist playlist = remoteList(10);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Reorders the playlist's items. getItem(i) after this returns the shuffled order the
        // service should follow.
        playlist.shuffle();
        send(service.getPlayAction(), 0);
        List<String> played = new ArrayList<String>();
        List<String> shuffledOrder = new ArrayList<String>();
        for (int i = 0; i < 10; i++) {
            played.add(service.getNowPlayingText());
            shuffledOrder.add(playlist.getItem(i).title);
            // After ten next actions on ten tracks, the last one steps past the end and playback
            // stops.
            send(service.getNextAction());
        }
        // Each track once, in the order the shuffle left the list; past the last one playback stops.
        assertEquals(shuffledOrder, played);
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void aTrackThatCannotBePlayedStopsWithAnError() {
        remoteList(1);
        // Preparing this data source throws IOException, so playback fails at the first track.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost/0.mp3"),
                new IOException("unreachable"));
        send(service.getPlayAction(), 0);

        assertEquals(AudioService.State.Stopped, service.getState());
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(P + "broadcast.ERROR", last.getAction());
        // The error message includes the failing track's title.
        assertTrue(last.getStringExtra(P + "extra.ERROR_MESSAGE").contains("Track 0"));
    }
}
