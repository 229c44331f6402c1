/*
 * Robolectric tests that open Audio524050 from the root list and drive its track rows, toolbar
 * menu, player buttons and row context menus. They check the effects on the bound AudioService and
 * AudioCacheService, on toasts and dialogs, and on the intents the screen starts. Each test goes
 * through open(), which destroys any earlier screen and lays out the recycler until its five rows
 * exist. The helpers then poll through StartedServices.waitFor until a condition holds. setUp
 * fixes how media sources behave and registers the three services, and tearDown destroys the
 * screens before the services, resets the shared cache registration and stops any stub server a
 * test started.
 */
package com.mivorio.dev413647.app964188;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Audio524050 opened from the root list. The services it starts run as the system would run
 * them (StartedServices); the two it binds are the instances of their classes.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio524050Test {
    /**
     * Prefix of the action and extra names; extra keys are built as P plus the class name, a dot
     * and the extra name, e.g. P + "SetRingtoneService.AUDIO_ITEM".
     */
    private static final String P = "com.mivorio.dev413647.app964188.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by every helper: binding, started-service runs and polling all go through this one
     * instance, and started reads its request list directly, so it grows as services run.
     */
    private final StartedServices services = new StartedServices();
    /** The SetRingtoneService intents, which are only kept. */
    private final List<Intent> started = services.requests;
    /**
     * Controllers this test has opened, kept so open() and tearDown can take them through pause,
     * stop and destroy.
     */
    private final List<ActivityController<Audio524050>> screens = new ArrayList<ActivityController<Audio524050>>();
    /**
     * Null unless a test starts a ShoutcastStub; tearDown stops it only when set.
     */
    private ShoutcastStub server;

    @Before
    public void setUp() {
        // Every track lasts a second and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Duration 1000 ms and zero preparation delay for whatever DataSource is asked
                // for, so a tapped track reaches Playing without waiting.
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        // AudioService is registered as bindable under this START intent; player() later reads the
        // same instance back through services.get.
        bindable(AudioService.class, new Intent(P + "audio.action.START", null, app, AudioService.class));
        bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class));
        // Only recorded, so the ringtone tests can read the last intent through started instead of
        // running the service.
        services.record(SetRingtoneService.class);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: the screens' receivers go with the screens.
        for (ActivityController<Audio524050> screen : screens) {
            // Lifecycle calls go in this order because a controller moves an activity through its
            // states one step at a time.
            screen.pause().stop().destroy();
        }
        // Services are ended only after the screens that bound them are gone.
        services.destroyAll();
        // Replaces whatever is registered under audio_cache.dat with null, so a later test does
        // not see this test's downloaded files.
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Only the tests that use a live stub set server.
        if (server != null) {
            server.stop();
        }
    }

    private void bindable(Class<? extends Service> type, Intent intent) {
        services.bindable(type, intent);
    }

    private AudioService player() {
        return services.get(AudioService.class);
    }

    private AudioCacheService cache() {
        return services.get(AudioCacheService.class);
    }

    /** Hands each started intent to its service; SetRingtoneService's are only kept. */
    private void runStartedServices() throws Exception {
        // SetRingtoneService intents are recorded there rather than run, which is what the
        // ringtone tests then read from started.
        services.run();
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        // Runs the started services and the main thread until the condition returns true.
        services.waitFor(condition);
    }

    /**
     * Closes the screen if it is open, taps it in the root list and starts the intent the root
     * screen sent; waits for the track list.
     */
    private Audio524050 open() throws Exception {
        // At most one Audio524050 is alive after open(), so only the newest screen holds receivers
        // and bindings.
        for (ActivityController<Audio524050> screen : screens) {
            screen.pause().stop().destroy();
        }
        screens.clear();
        // RootList.tap supplies the intent the root list sends for this class; setup() runs
        // create, start, resume and makes the activity visible.
        ActivityController<Audio524050> controller = Robolectric.buildActivity(Audio524050.class, RootList.tap(Audio524050.class)).setup();
        screens.add(controller);
        final RecyclerView recycler = (RecyclerView) controller.get().findViewById(R.id.recycler);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Nothing lays the list out on its own in these tests, so each poll measures and
                // lays it out at 480 by 800 before counting children.
                recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                recycler.layout(0, 0, 480, 800);
                // Five rows are the full track list; the tests address rows 0 to 4, with 3 as the
                // live stream and 4 as the remote file.
                return recycler.getChildCount() == 5;
            }
        });
        return controller.get();
    }

    private static View row(Audio524050 screen, int position) {
        // Child index stands for the adapter position because open() waited until all five rows
        // were attached from the top.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    private static String text(Audio524050 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Long-presses the row and chooses the context menu entry of the given group. */
    private static void chooseFromContextMenu(Audio524050 screen, int position, int group) {
        // Collects the entries the row's context-menu handler adds, as a real long-press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        // The first entry whose group id matches wins; in these tests group 6 brings up track
        // info, and group 2 produced RINGTONE_TYPE 2.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        // A row that offers no entry of that group fails the test instead of silently doing
        // nothing.
        fail("no entry of group " + group);
    }

    private void click(Audio524050 screen, int id) throws Exception {
        // A control sends its command as a started service; the wait ends once no started service
        // is left pending.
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
                // Enum states are compared by identity; each call reads the bound AudioService
                // again.
                return player().getState() == state;
            }
        });
    }

    private static AudioItem item(Audio524050 screen, int position) {
        // Returns the adapter's own AudioItem, so a test can point its uri at a local server
        // before using the row.
        return (AudioItem) ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    /** Waits until the screen's AsyncTasks, which run one after another, are done. */
    private static void waitForBackgroundTasks() throws Exception {
        StartedServices.waitForBackgroundTasks();
    }

    /** Waits for the track info dialog and gives it. */
    private Dialog waitForTrackInfo() throws Exception {
        // The latest dialog may first be a progress dialog, so the wait holds until the latest one
        // has a title field.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null;
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The system's "modify system settings" access of the app (Robolectric allows it unless told). */
    private void allowWriteSettings(int mode) {
        // Sets the mode for the app's own uid and package, the pair the screen's write-settings
        // check looks up.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private static boolean isChecked(Audio524050 screen, int id) {
        // Shuffle and repeat choices appear as checked items in the toolbar menu.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id).isChecked();
    }

    @Test
    public void opensFromTheRootListWithItsTitleAndTrackList() throws Exception {
        Audio524050 screen = open();

        // The toolbar title comes from the screen itself, not from the root list's label.
        assertEquals("Audio 524050", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Tone A", ((TextView) row(screen, 0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Remote file", ((TextView) row(screen, 4).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void tappingTheSecondTrackPlaysIt() throws Exception {
        Audio524050 screen = open();

        // Row 1 is "Tone C sharp"; the title and pause button both follow the service's state.
        row(screen, 1).performClick();
        waitForState(AudioService.State.Playing);

        assertEquals("Tone C sharp", player().getNowPlayingText());
        assertEquals("Tone C sharp", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void aReopenedScreenShowsTheTrackTheServiceKeptPlaying() throws Exception {
        Audio524050 screen = open();
        row(screen, 1).performClick();
        waitForState(AudioService.State.Playing);

        // Reopening destroys the first screen but not AudioService, which keeps playing.
        screen = open();

        assertEquals(AudioService.State.Playing, player().getState());
        assertEquals("Tone C sharp", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void nextPreviousPauseAndStopDriveTheService() throws Exception {
        Audio524050 screen = open();
        row(screen, 1).performClick();
        waitForState(AudioService.State.Playing);

        // From row 1, next moves to row 2 ("Tone E") and prev returns to row 1; each command
        // passes through Playing again.
        click(screen, R.id.next);
        waitForState(AudioService.State.Playing);
        assertEquals("Tone E", player().getNowPlayingText());
        click(screen, R.id.prev);
        waitForState(AudioService.State.Playing);
        assertEquals("Tone C sharp", player().getNowPlayingText());

        click(screen, R.id.pause);
        waitForState(AudioService.State.Paused);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // Stop is a toolbar menu item, not a button, and it clears the track title.
        shadowOf(screen).clickMenuItem(R.id.stop);
        waitForState(AudioService.State.Stopped);
        assertEquals("", text(screen, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatModesChangeAndSurviveReopening() throws Exception {
        Audio524050 screen = open();

        // Shuffle toggles and says so in a toast.
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getPlaylist().shuffleMode);
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF: two clicks here give
        // ALL_TRACKS, and the click after reopening gives OFF.
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());

        // The new screen reads both modes back from the service, which outlives the screen, into
        // its menu checks.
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
    public void refreshExpandsThePlaylistAgainWithTheLoadingViewMeanwhile() throws Exception {
        Audio524050 screen = open();
        final MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Checked right after the click, before any polling lets the reload finish.
        assertTrue(refresh.isActionViewExpanded());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !refresh.isActionViewExpanded();
            }
        });
        // After the refresh the adapter holds the same five tracks again.
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void shareSendsWhatIsPlaying() throws Exception {
        Audio524050 screen = open();
        // Row 2 is "Tone E", which becomes the text shared below.
        row(screen, 2).performClick();
        waitForState(AudioService.State.Playing);

        shadowOf(screen).clickMenuItem(R.id.share);

        // The share item starts an ACTION_SEND activity, recorded by the shadow activity.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Tone E", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAnAssetTrackShowsArtistAlbumAndYear() throws Exception {
        Audio524050 screen = open();

        // Row 0 is an asset track, whose info comes from its embedded tags.
        chooseFromContextMenu(screen, 0, 6);
        Dialog dialog = waitForTrackInfo();

        assertEquals("Tone A", text(dialog, R.id.title_text));
        assertEquals("Mivorio Tones", text(dialog, R.id.artist_text));
        assertEquals("Three Tones", text(dialog, R.id.album_text));
        assertEquals("2026", text(dialog, R.id.year_text));
    }

    @Test
    public void trackInfoOfTheLiveTrackShowsTheStreamServersListenersAndBitrate() throws Exception {
        // Built with port 0, the stub's actual port is read back through getPort for the URI.
        server = new ShoutcastStub(0);
        Audio524050 screen = open();
        // The live row is repointed at the local stub before the menu is used.
        item(screen, 3).uri = "http://127.0.0.1:" + server.getPort() + "/stream";
        // One listener, counted by the time its stream opens
        new java.net.URL(item(screen, 3).uri).openStream();

        chooseFromContextMenu(screen, 3, 6);
        String shoutcast = text(waitForTrackInfo(), R.id.shoutcast_text);

        // The full shoutcast text is the failure message, so a mismatch shows what the dialog
        // held.
        assertTrue(shoutcast, shoutcast.contains("Listeners: 1 (1 unique)"));
        assertTrue(shoutcast, shoutcast.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLoad() throws Exception {
        // A server that answers nothing until the load is cancelled, then drops the connection.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // The silent socket never accepts, so the track-info load stays pending until cancelled.
        Audio524050 screen = open();
        item(screen, 3).uri = "http://127.0.0.1:" + silent.getLocalPort() + "/stream";

        chooseFromContextMenu(screen, 3, 6);
        // At this point the latest dialog is the progress dialog, since the load has no answer
        // yet.
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        // Lets the cancel's main-thread work run before the socket is closed.
        shadowOf(Looper.getMainLooper()).idle();
        // Closing the socket ends the pending connection, so the background task can finish.
        silent.close();
        waitForBackgroundTasks();

        // After the cancel, no info dialog and no error toast follow.
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void anUnreachableStreamServerGivesTheToastAndThenTheBasicInfo() throws Exception {
        // A stopped stub leaves a local port that refuses connections, so the request fails at
        // once.
        ShoutcastStub stopped = new ShoutcastStub(0);
        stopped.stop();
        Audio524050 screen = open();
        item(screen, 3).uri = "http://127.0.0.1:" + stopped.getPort() + "/stream";

        chooseFromContextMenu(screen, 3, 6);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Unable to get the track information".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // Exactly one toast, so the failure is reported once.
        assertEquals(1, ShadowToast.shownToastCount());

        // The stream is remembered as bad: no new request, the dialog shows what the list knows.
        chooseFromContextMenu(screen, 3, 6);
        // The second request gets the dialog without a toast, filled from the list item.
        Dialog dialog = waitForTrackInfo();
        assertEquals("Live stream", text(dialog, R.id.title_text));
        // The server section is hidden since no server data was fetched.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("Radio from the stream server", text(dialog, R.id.description_text));
    }

    @Test
    public void notificationSoundOnAnAssetTrackStartsSetRingtoneService() throws Exception {
        // Storage permission and mounted external storage let the screen go straight to
        // SetRingtoneService; without the permission the screen asks for it first.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio524050 screen = open();

        // Group 2 on row 0 asks for the notification sound.
        chooseFromContextMenu(screen, 0, 2);
        runStartedServices();

        // The last recorded intent is the one this menu choice sent.
        Intent set = started.get(started.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("Tone A", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        // The folder is named after the screen and its playlist.
        assertEquals("Audio524050/playlist_1", set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        // The chosen menu group comes through as RINGTONE_TYPE.
        assertEquals(2, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void withoutWriteSettingsAccessTheSystemSettingIsOpenedFirst() throws Exception {
        // MODE_ERRORED denies write-settings access, so the screen asks before changing a sound.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio524050 screen = open();

        chooseFromContextMenu(screen, 1, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's main-thread work start the settings activity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // The settings page is opened for this app's own package.
        assertEquals("package:com.mivorio.dev413647.app964188", settings.getDataString());

        // Access is allowed before the result arrives, so the screen's check passes when it looks
        // again.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Delivers the settings result to the screen, which then carries on with Tone C sharp.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        runStartedServices();
        Intent set = started.get(started.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("Tone C sharp", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
    }

    @Test
    public void withoutTheStoragePermissionItIsAskedForFirst() throws Exception {
        // Storage is mounted but the permission is not granted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio524050 screen = open();

        chooseFromContextMenu(screen, 2, 2);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Nothing is started until the permission result arrives.
        assertEquals(null, shadowOf(app).peekNextStartedService());

        // The permission is granted before the result is delivered, so the screen's own check
        // agrees with the result.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        runStartedServices();
        Intent set = started.get(started.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("Tone E", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
    }

    @Test
    public void theLiveTrackCannotBeTheAlarmSound() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio524050 screen = open();

        // Group 3 on the live stream row is refused with a toast.
        chooseFromContextMenu(screen, 3, 3);

        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDownloadEntryCachesTheRemoteTrackAndTheScreensCacheCheckKeepsIt() throws Exception {
        // Mounted external storage lets the cache write its file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new ShoutcastStub(0);
        Audio524050 screen = open();
        final String uri = "http://127.0.0.1:" + server.getPort() + "/file.mp3";
        item(screen, 4).uri = uri;

        // Group 12 on the remote row caches the stub's file.
        chooseFromContextMenu(screen, 4, 12);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The URI counts as cached once the download completes.
                return cache().isCached(uri);
            }
        });

        // The cached file has content, not just an entry.
        assertTrue(new File(cache().getFilePath(uri)).length() > 0);

        // Reopened, the screen checks each item's file against the cache: the file is there.
        open();
        // The reopened screen checks each item's file against the cache in its AsyncTasks; this
        // waits for them before asserting.
        waitForBackgroundTasks();
        assertTrue(cache().isCached(uri));
    }

    @Test
    public void aDownloadedTrackPlaysFromItsFileInTheCacheFolder() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new ShoutcastStub(0);
        // Replaces setUp's provider to record every DataSource the player is given, in order.
        final List<DataSource> sources = new ArrayList<DataSource>();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                sources.add(source);
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        Audio524050 screen = open();
        String uri = "http://127.0.0.1:" + server.getPort() + "/file.mp3";
        item(screen, 4).uri = uri;
        // Group 11 plays the remote track, and the first recorded source already points to the
        // cached file.
        chooseFromContextMenu(screen, 4, 11);
        waitForState(AudioService.State.Playing);
        // With the server stopped, the second play can only come from the cached file.
        server.stop();

        row(screen, 4).performClick();
        waitForState(AudioService.State.Playing);

        DataSource file = DataSource.toDataSource(cache().getFilePath(uri));
        // Exactly two sources, both the cache file path, so neither play went to the network.
        assertEquals(Arrays.asList(file, file), sources);
    }
}
