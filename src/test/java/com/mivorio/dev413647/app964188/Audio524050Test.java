package com.mivorio.dev413647.app964188;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Audio524050 opened from the root list. The services it starts run as the system would run
 * them, one instance per class; the two it binds are those same instances.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio524050Test {
    private static final String P = "com.mivorio.dev413647.app964188.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
    private final List<Intent> started = new ArrayList<Intent>();
    private final List<Intent> binds = new ArrayList<Intent>();
    private final List<ActivityController<Audio524050>> screens = new ArrayList<ActivityController<Audio524050>>();
    private ShoutcastStub server;
    private int startId;

    @Before
    public void setUp() {
        // Every track lasts a second and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        bindable(AudioService.class, new Intent(P + "audio.action.START", null, app, AudioService.class));
        bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: the screens' receivers go with the screens.
        for (ActivityController<Audio524050> screen : screens) {
            screen.pause().stop().destroy();
        }
        for (ServiceController<?> service : services.values()) {
            service.destroy();
        }
        AudioCacheService.registerCache("audio_cache.dat", null);
        if (server != null) {
            server.stop();
        }
    }

    private Service service(Class<? extends Service> type, Intent intent) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type, intent).create();
            services.put(type.getName(), controller);
        }
        return controller.get();
    }

    private void bindable(Class<? extends Service> type, Intent intent) {
        binds.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service(type, intent).onBind(intent));
    }

    private AudioService player() {
        return (AudioService) services.get(AudioService.class.getName()).get();
    }

    private AudioCacheService cache() {
        return (AudioCacheService) services.get(AudioCacheService.class.getName()).get();
    }

    /**
     * Hands each started intent to its service; SetRingtoneService's are only kept. Robolectric
     * lists the bind intents among them: those are no start.
     */
    private void runStartedServices() throws Exception {
        Intent intent;
        next:
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            for (Intent bind : binds) {
                if (bind.filterEquals(intent)) {
                    continue next;
                }
            }
            started.add(intent);
            String name = intent.getComponent().getClassName();
            if (!name.equals(SetRingtoneService.class.getName())) {
                service(Class.forName(name).asSubclass(Service.class), intent).onStartCommand(intent, 0, ++startId);
            }
        }
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        do {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        } while (!condition.call());
    }

    /**
     * Closes the screen if it is open, taps it in the root list and starts the intent the root
     * screen sent; waits for the track list.
     */
    private Audio524050 open() throws Exception {
        for (ActivityController<Audio524050> screen : screens) {
            screen.pause().stop().destroy();
        }
        screens.clear();
        Activity000 root = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) ((ViewGroup) root.findViewById(android.R.id.content)).getChildAt(0);
        int position = Arrays.asList(root.getResources().getStringArray(R.array.activity_000_screens)).indexOf(Audio524050.class.getName());
        list.performItemClick(null, position, position);
        ActivityController<Audio524050> controller = Robolectric.buildActivity(Audio524050.class, shadowOf(root).getNextStartedActivity()).setup();
        screens.add(controller);
        final RecyclerView recycler = (RecyclerView) controller.get().findViewById(R.id.recycler);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                recycler.layout(0, 0, 480, 800);
                return recycler.getChildCount() == 5;
            }
        });
        return controller.get();
    }

    private static View row(Audio524050 screen, int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    private static String text(Audio524050 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Long-presses the row and chooses the context menu entry of the given group. */
    private static void chooseFromContextMenu(Audio524050 screen, int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        fail("no entry of group " + group);
    }

    private void click(Audio524050 screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(app).peekNextStartedService() == null;
            }
        });
    }

    private void waitForState(final AudioService.State state) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return player().getState() == state;
            }
        });
    }

    private static boolean isChecked(Audio524050 screen, int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id).isChecked();
    }

    @Test
    public void opensFromTheRootListWithItsTitleAndTrackList() throws Exception {
        Audio524050 screen = open();

        assertEquals("Audio 524050", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Tone A", ((TextView) row(screen, 0)).getText().toString());
        assertEquals("Remote file", ((TextView) row(screen, 4)).getText().toString());
    }

    @Test
    public void tappingTheSecondTrackPlaysIt() throws Exception {
        Audio524050 screen = open();

        row(screen, 1).performClick();
        waitForState(AudioService.State.Playing);

        assertEquals("Tone C sharp", player().getNowPlayingText());
        assertEquals("Tone C sharp", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void nextPreviousPauseAndStopDriveTheService() throws Exception {
        Audio524050 screen = open();
        row(screen, 1).performClick();
        waitForState(AudioService.State.Playing);

        click(screen, R.id.next);
        waitForState(AudioService.State.Playing);
        assertEquals("Tone E", player().getNowPlayingText());
        click(screen, R.id.prev);
        waitForState(AudioService.State.Playing);
        assertEquals("Tone C sharp", player().getNowPlayingText());

        click(screen, R.id.pause);
        waitForState(AudioService.State.Paused);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        shadowOf(screen).clickMenuItem(R.id.stop);
        waitForState(AudioService.State.Stopped);
        assertEquals("", text(screen, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatModesChangeAndSurviveReopening() throws Exception {
        Audio524050 screen = open();

        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getPlaylist().shuffleMode);
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());

        screen = open();
        assertTrue(isChecked(screen, R.id.shuffle_mode_on));
        assertTrue(isChecked(screen, R.id.repeat_mode_all));

        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, player().getRepeatMode());

        screen = open();
        assertTrue(isChecked(screen, R.id.shuffle_mode_off));
        assertTrue(isChecked(screen, R.id.repeat_mode_off));
    }

    @Test
    public void trackInfoOfAnAssetTrackShowsArtistAlbumAndYear() throws Exception {
        Audio524050 screen = open();

        chooseFromContextMenu(screen, 0, 6);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null;
            }
        });

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tone A", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Mivorio Tones", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Three Tones", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2026", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
    }

    @Test
    public void notificationSoundOnAnAssetTrackStartsSetRingtoneService() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio524050 screen = open();

        chooseFromContextMenu(screen, 0, 2);
        runStartedServices();

        Intent set = started.get(started.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("Tone A", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("Audio524050/playlist_1", set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(2, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void theDownloadEntryCachesTheRemoteTrack() throws Exception {
        server = new ShoutcastStub(0);
        Audio524050 screen = open();
        AudioItem remote = (AudioItem) ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(4);
        final String uri = "http://127.0.0.1:" + server.getPort() + "/file.mp3";
        remote.uri = uri;

        chooseFromContextMenu(screen, 4, 12);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cache().isCached(uri);
            }
        });

        assertTrue(new java.io.File(cache().getFilePath(uri)).length() > 0);
    }
}
