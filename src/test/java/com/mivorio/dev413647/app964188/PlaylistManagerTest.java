/*
 * Tests the per-screen playlist manager services through their load, expand and cancel actions.
 * Each screen's manager uses its screen name in its actions and broadcasts. Tests build an intent,
 * run it with Robolectric's intent-service controller, and then read either the STATUS extra of
 * the one broadcast received or the status the manager stored. Files are written to the
 * application's private storage, where a manager looks up the FILENAME it is given. The current
 * playlist is static per manager class, so tests set it before expanding and clear it before
 * loading.
 */
package com.mivorio.dev413647.app964188;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra key the managers read and write, such as FILENAME and STATUS.
     */
    private static final String EXTRA = "com.mivorio.dev413647.app964188.PlaylistManager.extra.";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<Intent>();

    private void listen(String screen, String broadcast) {
        IntentFilter filter = new IntentFilter(
                "com.mivorio.dev413647.app964188." + screen + ".PlaylistManager.broadcast." + broadcast);
        // Lets broadcasts that carry CATEGORY_DEFAULT match, since every category an intent
        // carries must be in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private Intent action(String screen, String action, String fileName) {
        return new Intent("com.mivorio.dev413647.app964188." + screen + ".PlaylistManager.action." + action)
                .putExtra(EXTRA + "FILENAME", fileName);
    }

    private String receivedStatus() {
        // LocalBroadcastManager delivers on the main looper, so it is idled before the received
        // broadcasts are counted.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one broadcast, so a status reported twice fails the test.
        assertEquals(1, received.size());
        return received.get(0).getStringExtra(EXTRA + "STATUS");
    }

    private void writeFile(String fileName, String text) throws IOException {
        // The file goes into the application's private files directory, where the manager under
        // test looks up the FILENAME it is given.
        FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void loadWithoutSavedFileReportsNotLoaded() {
        listen("Audio524218", "PLAYLIST_NOT_LOADED");
        Robolectric.buildIntentService(Audio524218_PlaylistManager.class,
                Audio524218_PlaylistManager.buildLoadIntent(context, "Audio524218_playlist.json"))
                .create().handleIntent();
        // With no file at all the status is NOT_FOUND, which is distinct from ERROR_LOADING below.
        assertEquals("NOT_FOUND", receivedStatus());
    }

    @Test
    public void expandBuildsFromTheArraysAndSavesAndLoadReadsItBackFresh() {
        // As the screen does: a seed list with folder and id, then EXPAND with the track arrays
        Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(context);
        seed.folder = "Audio524033/playlist_0";
        // EXPAND adds tracks to the current playlist, so a seed with its folder is installed
        // first. The folder must survive the save and load.
        Audio524033_PlaylistManager.setCurrentPlaylist(seed.build());
        Robolectric.buildIntentService(Audio524033_PlaylistManager.class,
                action("Audio524033", "EXPAND", "Audio524033_playlist.json")
                        .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio524033_track_files)
                        .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio524033_track_titles)
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio524033_track_descriptions)
                        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio524033_track_types)
                        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true))
                .create().handleIntent();
        assertEquals(PlaylistStatus.SAVED, Audio524033_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));

        // Clearing the static current playlist means the playlist checked after LOAD can only have
        // come from the file.
        Audio524033_PlaylistManager.setCurrentPlaylist(null);
        listen("Audio524033", "PLAYLIST_LOADED");
        Robolectric.buildIntentService(Audio524033_PlaylistManager.class,
                action("Audio524033", "LOAD", "Audio524033_playlist.json")).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        // A freshly written file loads as FRESH, which is distinct from STALE below.
        assertEquals(PlaylistStatus.FRESH, Audio524033_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
        Playlist loaded = Audio524033_PlaylistManager.getCurrentPlaylist();
        String[] files = context.getResources().getStringArray(R.array.Audio524033_track_files);
        String[] uris = new String[loaded.size()];
        for (int i = 0; i < uris.length; i++) {
            uris[i] = loaded.getUri(i);
        }
        // The loaded URIs match the resource array in order.
        assertArrayEquals(files, uris);
        assertEquals("Audio524033/playlist_0", loaded.folder);
        // The fourth track's type in the resource array is read back as a live stream.
        assertEquals(true, loaded.getItem(3).type.isLiveStream());
    }

    @Test
    public void cancelBeforeAnExpandBuildsReportsCancelledOnce() {
        Audio524033_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(context).build());
        listen("Audio524033", "ERROR");
        IntentServiceController<Audio524033_PlaylistManager> manager = Robolectric.buildIntentService(
                Audio524033_PlaylistManager.class, action("Audio524033", "EXPAND", "")).create();
        // The CANCEL arrives through onStartCommand before handleIntent runs the queued EXPAND, so
        // the expand is cancelled before it builds anything.
        manager.get().onStartCommand(action("Audio524033", "CANCEL", null), 0, 1);
        manager.handleIntent();
        // receivedStatus also checks that only one ERROR broadcast came, so the cancel is reported
        // once.
        assertEquals("CANCELLED_EXPANDING", receivedStatus());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio524033_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void fileOlderThanTheMaxAgeIsStale() throws IOException {
        // The timestamp field is 1000, which the manager judges older than its maximum age, so
        // LOAD reports STALE even though the file parses.
        writeFile("Audio524040_playlist.json", "{\"timestamp\": 1000, \"playlist\": {}}");
        listen("Audio524040", "PLAYLIST_NOT_LOADED");
        Robolectric.buildIntentService(Audio524040_PlaylistManager.class,
                action("Audio524040", "LOAD", "Audio524040_playlist.json")).create().handleIntent();
        assertEquals("STALE", receivedStatus());
    }

    @Test
    public void unreadableFileIsAnErrorNotAMissingFile() throws IOException {
        // The file exists but is not JSON, so LOAD reports ERROR_LOADING rather than NOT_FOUND.
        writeFile("Audio524039_playlist.json", "not a playlist");
        listen("Audio524039", "PLAYLIST_NOT_LOADED");
        Robolectric.buildIntentService(Audio524039_PlaylistManager.class,
                Audio524039_PlaylistManager.createLoadIntent(context, "Audio524039_playlist.json"))
                .create().handleIntent();
        assertEquals("ERROR_LOADING", receivedStatus());
    }
}
