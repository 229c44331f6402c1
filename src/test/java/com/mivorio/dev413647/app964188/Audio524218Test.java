/*
 * Robolectric tests that open Audio524218 from the root list and check its track list, playback,
 * track info and the playlist manager service behind it. All services come from one
 * StartedServices, with AudioService and the cache bound as fields. runUntil polls through
 * StartedServices and then records the actions of every Audio524218_PlaylistManager intent started
 * meanwhile, before clearing that list. open() replaces any earlier screen and lays out the
 * recycler until its five rows exist.
 */
package com.mivorio.dev413647.app964188;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Audio524218 opened from the root list, with its playlist manager, AudioService and the audio
 * cache run as the system would (StartedServices).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio524218Test {
    /**
     * Prefix of the manager's action names; tests compare whole actions such as MANAGER + "LOAD".
     */
    private static final String MANAGER = "com.mivorio.dev413647.app964188.Audio524218.PlaylistManager.action.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final StartedServices services = new StartedServices();
    /**
     * bindable returns the instance the screen binds to, so tests read its state directly.
     */
    private final AudioService player = services.bindable(AudioService.class,
            new Intent("com.mivorio.dev413647.app964188.audio.action.START", null, app, AudioService.class));
    private final AudioCacheService cache = services.bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    /**
     * Builds up over every runUntil in a test; a test clears it to see only what a reopening
     * sends.
     */
    private final List<String> managerActions = new ArrayList<String>();
    private ActivityController<Audio524218> screen;

    @Before
    public void setUp() {
        // Every source lasts 1000 ms and prepares with no delay, so tapped tracks reach Playing
        // promptly.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        // Every test calls open(), so screen is set by the time this runs.
        screen.pause().stop().destroy();
        services.destroyAll();
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /** Runs the started services and the main thread until the condition holds; notes the manager's actions. */
    private void runUntil(Callable<Boolean> condition) throws Exception {
        services.waitFor(condition);
        // Only the manager's intents are noted; those for other services are dropped.
        for (Intent intent : services.started) {
            if (intent.getComponent().getClassName().equals(Audio524218_PlaylistManager.class.getName())) {
                managerActions.add(intent.getAction());
            }
        }
        // Clearing stops the next runUntil from noting the same intents again.
        services.started.clear();
    }

    /** Taps Audio524218 in the root list and waits for its five tracks. */
    private Audio524218 open() throws Exception {
        // Destroying the earlier screen leaves only one Audio524218 alive.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        screen = Robolectric.buildActivity(Audio524218.class, RootList.tap(Audio524218.class)).setup();
        RecyclerView recycler = (RecyclerView) screen.get().findViewById(R.id.recycler);
        // Nothing lays the list out on its own here, so each poll measures and lays it out before
        // counting the five rows.
        runUntil(() -> {
            recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            recycler.layout(0, 0, 480, 800);
            return recycler.getChildCount() == 5;
        });
        return screen.get();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static View row(Audio524218 screen, int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    /** Long-presses the row and chooses Track info, the context menu's first entry. */
    private static void chooseTrackInfo(Audio524218 screen, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        // Takes the first entry without checking its group; the tests rely on Track info being
        // there.
        screen.onContextItemSelected(menu.getItem(0));
    }

    @Test
    public void opensFromTheRootListWithTheTracksItsManagerExpandedAndSaved() throws Exception {
        Audio524218 screen = open();

        assertEquals("Audio 524218", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Tone A", text(row(screen, 0).findViewById(R.id.row_title)));
        assertEquals("Remote file", text(row(screen, 4).findViewById(R.id.row_title)));
        // The manager saves the expanded list after it broadcasts it.
        runUntil(() -> app.getFileStreamPath("Audio524218_playlist.json").length() > 0);
        // A first open sends LOAD, then EXPAND, in that order.
        assertEquals(Arrays.asList(MANAGER + "LOAD", MANAGER + "EXPAND"), managerActions);
    }

    @Test
    public void tappingATrackPlaysItThroughAudioService() throws Exception {
        Audio524218 screen = open();

        row(screen, 2).performClick();
        // Row 2 is "Tone E".
        runUntil(() -> player.getState() == AudioService.State.Playing);

        assertEquals("Tone E", player.getNowPlayingText());
        assertEquals("Tone E", text(screen.findViewById(R.id.track_title)));
    }

    @Test
    public void trackInfoOfAnAssetTrackShowsArtistAlbumAndYear() throws Exception {
        Audio524218 screen = open();

        chooseTrackInfo(screen, 1);
        // Polls until the latest dialog is the info dialog, not a progress dialog.
        runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tone C sharp", text(dialog.findViewById(R.id.title_text)));
        assertEquals("Mivorio Tones", text(dialog.findViewById(R.id.artist_text)));
        assertEquals("Three Tones", text(dialog.findViewById(R.id.album_text)));
        assertEquals("2026", text(dialog.findViewById(R.id.year_text)));
    }

    @Test
    public void trackInfoOfAnUnreachableStreamGivesTheToast() throws Exception {
        ShoutcastStub stopped = new ShoutcastStub(0);
        stopped.stop();
        Audio524218 screen = open();
        ((AudioItem) ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(3)).uri =
                "http://127.0.0.1:" + stopped.getPort() + "/stream";

        // The live row is pointed at a refused local port.
        chooseTrackInfo(screen, 3);
        // The test passes once the toast appears; reaching it is the whole check.
        runUntil(() -> "Unable to get the track information".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aReopenedScreenListsItsSavedPlaylistFile() throws Exception {
        open();
        // Only the second open's actions are kept.
        managerActions.clear();

        Audio524218 screen = open();

        // The second open sends LOAD but not EXPAND, and the list still shows the same tracks,
        // read from the saved file.
        assertTrue(managerActions.contains(MANAGER + "LOAD"));
        assertFalse(managerActions.contains(MANAGER + "EXPAND"));
        assertEquals("Tone C sharp", text(row(screen, 1).findViewById(R.id.row_title)));
    }
}
