/*
 * Drives the Audio524033 screen under Robolectric against its bound AudioService and
 * AudioCacheService, opened with the intent a root list tap gives. Each test opens the screen and
 * acts through rows, buttons, menu items or context menu entries. It then calls pump so the main
 * looper and started services settle, and asserts on service state, shown text, toasts, dialogs or
 * the requests recorded for FileDownloader and SetRingtoneService. Live-track tests point row 3 at
 * a socket on the loopback address to control what its status request meets.
 */
package com.mivorio.dev413647.app964188;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CancellationException;

@RunWith(RobolectricTestRunner.class)
public class Audio524033Test {
    /**
     * Prefix of the package-qualified action and extra names the screen sends, such as the
     * SetRingtoneService extras.
     */
    private static final String P = "com.mivorio.dev413647.app964188.";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private AudioCacheService cache;
    /**
     * bindable gets this exact intent and returns the service instance, which the tests then query
     * directly for state and playlist.
     */
    private final Intent audioBind = new Intent(P + "audio.action.START", null, app, AudioService.class);
    private final Intent cacheBind = new Intent(app, AudioCacheService.class);
    private ActivityController<Audio524033> controller;
    private final StartedServices services = new StartedServices();
    /** Service requests that the tests look at instead of running: FileDownloader, SetRingtoneService. */
    private final List<Intent> requests = services.requests;

    @Before
    public void setUp() {
        // The cache service keeps its maps in a static registry: each test starts as a new process.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        // Every track lasts a minute and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // 60000 ms duration and 0 ms preparation delay; the 1:00 total in the timing test
                // follows from this.
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        // The screen's binds reach these two services.
        service = services.bindable(AudioService.class, audioBind);
        cache = services.bindable(AudioCacheService.class, cacheBind);
        services.record(FileDownloader.class, SetRingtoneService.class);
    }

    /** Runs the main looper and the services the app starts until nothing is left to do. */
    private void pump() {
        services.pump();
    }

    /** Opens the screen by tapping it in the root list. */
    private Audio524033 open() {
        // The intent comes from RootList.tap, so the screen gets what a root list tap gives. The
        // controller is kept so a test can later pause, stop and destroy this instance.
        controller = Robolectric.buildActivity(Audio524033.class,
                RootList.tap(Audio524033.class)).setup();
        pump();
        return controller.get();
    }

    private RecyclerView.ViewHolder row(Audio524033 screen, int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out; the tests
        // use positions 0 to 4 of the five-track list.
        return ((RecyclerView) screen.findViewById(R.id.recycler))
                .findViewHolderForAdapterPosition(position);
    }

    private String titleShown(Audio524033 screen) {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    private void click(Audio524033 screen, int viewId) {
        screen.findViewById(viewId).performClick();
        pump();
    }

    /** Long-presses a row and chooses the context menu entry of the given group. */
    private void choose(Audio524033 screen, int position, int group) {
        // A fresh ContextMenuBuilder is filled by the row's own context menu creation, as a long
        // press would build it.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                // The first entry of the wanted group goes straight to onContextItemSelected, the
                // callback that runs when an entry is picked.
                screen.onContextItemSelected(menu.getItem(i));
                pump();
                return;
            }
        }
        // Reached when no entry in the row's menu has that group id.
        fail("no context menu entry of group " + group);
    }

    /** Points the live track at a stand-in stream server on this machine, as the track data would. */
    private void liveTrackAt(Audio524033 screen, int port) {
        // Item 3 is the live track; its uri is changed in place in the adapter, so the screen's
        // next track info load opens this port.
        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        ((AudioItem) adapter.getItem(3)).uri = "http://127.0.0.1:" + port + "/stream";
    }

    /** Lets a track info load in the background end and its result arrive. */
    private void finishTrackInfo(Audio524033 screen) throws Exception {
        // trackInfoTask is null when the screen answers without a background load. get() blocks
        // until the background work ends, then pump delivers onPostExecute on the main looper.
        if (screen.trackInfoTask != null) {
            screen.trackInfoTask.get();
            pump();
        }
    }

    private String shown(int viewId) {
        // Reads from the most recent dialog, so it has to be called after the dialog under test is
        // shown.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(viewId)).getText().toString();
    }

    /** The request the screen sent to that service, or null. */
    private Intent request(Class<?> serviceClass) {
        // The first matching request is returned, so a later request to the same service is not
        // seen.
        for (Intent intent : requests) {
            if (intent.getComponent().getClassName().equals(serviceClass.getName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void opensFromTheRootListWithItsTitleAndTracks() {
        Audio524033 screen = open();

        assertEquals("Audio 524033", screen.getTitle().toString());
        // The controls bar has to be painted with the theme's colorPrimary; its background has to
        // be a ColorDrawable or the cast fails.
        assertEquals(ThemeUtils.resolveColor(screen, R.attr.colorPrimary),
                ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
        // The playlist has five tracks, and the tests rely on positions 0 to 4, with item 3 the
        // live track.
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone C sharp",
                ((TextView) row(screen, 1).itemView.findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void tappingTheSecondTrackPlaysIt() {
        Audio524033 screen = open();

        // Row 1 is the second track; a tap has to leave the service Playing with that title and
        // the screen showing the same title.
        row(screen, 1).itemView.performClick();
        pump();

        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Tone C sharp", service.getNowPlayingText());
        assertEquals("Tone C sharp", titleShown(screen));
    }

    @Test
    public void nextPreviousPauseAndStopDriveTheService() {
        Audio524033 screen = open();
        row(screen, 1).itemView.performClick();
        pump();

        // Next from row 1 reaches Tone E and Previous returns to Tone C sharp, so each moves one
        // step through the list.
        click(screen, R.id.next);
        assertEquals("Tone E", service.getNowPlayingText());
        click(screen, R.id.prev);
        assertEquals("Tone C sharp", service.getNowPlayingText());
        click(screen, R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        // Pause swaps the controls, so the play button becomes visible.
        assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Stop is a menu item, not a button, so it goes through onOptionsItemSelected with a
        // RoboMenuItem that holds only its id.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        pump();
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void theTimeFollowsThePlayerAndBlinksWhilePaused() {
        Audio524033 screen = open();
        row(screen, 1).itemView.performClick();
        pump();
        TextView time = (TextView) screen.findViewById(R.id.time_current);

        // 2100 ms of looper time with the player running shows 0:02, so the text is whole seconds
        // as m:ss; the 1:00 total comes from the 60000 ms duration set in setUp.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", time.getText().toString());
        assertEquals("1:00", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());

        click(screen, R.id.pause);
        // While paused, the time view flips visibility every 500 ms: invisible after the first
        // half second, visible again after the next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(android.view.View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(android.view.View.VISIBLE, time.getVisibility());
    }

    @Test
    public void aReopenedScreenAdoptsThePlaylistTheServiceIsPlaying() {
        Audio524033 screen = open();
        row(screen, 1).itemView.performClick();
        pump();
        // The service field still holds the same AudioService, so the reopened screen has to take
        // its title and pause button state from what that service still plays.
        controller.pause().stop().destroy();

        screen = open();

        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Tone C sharp", titleShown(screen));
        assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void shuffleAndRepeatModesChangeAndSurviveReopening() {
        Audio524033 screen = open();
        // One click changes both the toast text and the service playlist's shuffleMode.
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        // Repeat all is set through the menu. After reopening, one click on the repeat indicator
        // goes from ALL_TRACKS to OFF and a second to ONE_TRACK, so the screen reads the modes
        // back from the service.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        controller.pause().stop().destroy();

        screen = open();
        // Shuffle was left on, so this click turns it off only if the reopened screen read the
        // mode back.
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void shareSendsTheListeningToText() {
        Audio524033 screen = open();
        row(screen, 1).itemView.performClick();
        pump();

        // Share starts an ACTION_SEND activity at once, so the started intent is read with no
        // pump.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));

        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Tone C sharp", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshReExpandsThePlaylistWithTheLoadingView() {
        Audio524033 screen = open();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);

        // The action view expands as soon as the item is handled. It collapses once the reload has
        // run in pump, after which the stored playlist status reads SAVED.
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        pump();

        assertEquals(false, refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio524033_PlaylistManager.readStatus(screen));
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void trackInfoOfAnAssetTrackShowsArtistAlbumAndYear() throws Exception {
        Audio524033 screen = open();

        choose(screen, 0, 6);
        finishTrackInfo(screen);

        // The dialog fields have to match the tags stored in row 0's file: title, artist, album
        // and year.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tone A", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Mivorio Tones", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Three Tones", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2026", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
    }

    @Test
    public void notificationSoundOnAnAssetTrackStartsSetRingtoneService() {
        // Mounted storage and the write permission are set before the screen opens, so the choice
        // below goes straight to the request with no permission prompt.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        Audio524033 screen = open();

        choose(screen, 0, 2);

        Intent sent = request(SetRingtoneService.class);
        assertEquals(2, sent.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        // The folder extra names the screen and its playlist index, and the item keeps the asset
        // file name track_1.wav as its uri.
        assertEquals("Audio524033/playlist_0", sent.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        AudioItem item = sent.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM");
        assertEquals("track_1.wav", item.uri);
    }

    @Test
    public void trackInfoOfTheLiveTrackShowsTheServersListenersAndBitrate() throws Exception {
        ShoutcastStub server = new ShoutcastStub(0);
        try {
            Audio524033 screen = open();
            liveTrackAt(screen, server.getPort());
            // One listener, counted by the time its stream opens
            new java.net.URL("http://127.0.0.1:" + server.getPort() + "/stream").openStream();

            choose(screen, 3, 6);
            finishTrackInfo(screen);

            String stream = shown(R.id.shoutcast_text);
            // After the one stream opened above, the status text has to contain the listener
            // string formatted with 1 and 1, and the bitrate string with 128.
            assertTrue(stream, stream.contains(screen.getString(R.string.metadata_current_listeners, 1, 1)));
            assertTrue(stream, stream.contains(screen.getString(R.string.metadata_bitrate, 128)));
        } finally {
            // Stopped in finally so a failed assertion does not leave the port open.
            server.stop();
        }
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLoad() throws Exception {
        // A server that answers nothing until the load is cancelled.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // The socket is bound to loopback with a backlog of 1 and never accepts, so the load's
        // request gets no answer while the test cancels it.
        Audio524033 screen = open();
        liveTrackAt(screen, silent.getLocalPort());

        choose(screen, 3, 6);
        // The task is kept first because the screen clears trackInfoTask on cancel, as checked
        // below.
        TrackInfoLoader<?> task = screen.trackInfoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        // Cancelling the progress dialog is what cancels the loader.
        progress.cancel();
        pump();
        // Closing the socket after the cancel ends the blocked request, so the background work can
        // finish.
        silent.close();

        assertTrue(task.isCancelled());
        assertEquals(null, screen.trackInfoTask);
        try {
            // get on a cancelled AsyncTask throws CancellationException; catching it lets the test
            // go on to check that nothing was reported.
            task.get();
        } catch (CancellationException e) {
            // a cancelled load has no result
        }
        pump();
        // The latest dialog is still the progress dialog and no toast appeared: a cancelled
        // AsyncTask skips onPostExecute, so neither a result nor an error reaches the screen.
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void aLiveStreamWhoseStatusCannotBeReadFailsOnceThenShowsTheBasicInfo() throws Exception {
        ShoutcastStub server = new ShoutcastStub(0);
        // Stopping the server before the screen opens leaves its port closed, so the status
        // request fails.
        server.stop();
        Audio524033 screen = open();
        liveTrackAt(screen, server.getPort());

        choose(screen, 3, 6);
        finishTrackInfo(screen);
        // The first choice runs the loader, and its failure reaches onError, which shows this
        // toast.
        assertEquals("Unable to get the track information", ShadowToast.getTextOfLatestToast());

        // The second choice starts no task and shows the basic dialog at once, with the live
        // stream title and the stream status view gone.
        choose(screen, 3, 6);
        assertEquals(null, screen.trackInfoTask);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Live stream", shown(R.id.title_text));
        assertEquals(android.view.View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void withoutTheStoragePermissionTheScreenAsksAndGoesOnWhenGranted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio524033 screen = open();

        // Without the permission granted, the choice asks for WRITE_EXTERNAL_STORAGE and sends no
        // SetRingtoneService request.
        choose(screen, 2, 3);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", asked.requestedPermissions[0]);
        assertEquals(null, request(SetRingtoneService.class));

        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // Answering with the recorded request code and permissions lets the screen resume the
        // pending choice, which then sends row 2's track_3.wav with ringtone type 4.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        pump();
        Intent sent = request(SetRingtoneService.class);
        assertEquals(4, sent.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("track_3.wav", ((AudioItem) sent.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
    }

    @Test
    public void aLiveStreamCannotBeTheAlarmSound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        Audio524033 screen = open();

        // Row 3 is the live track; the group 3 entry on it is refused with a toast and no service
        // request.
        choose(screen, 3, 3);

        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        assertEquals(null, request(SetRingtoneService.class));
    }

    @Test
    public void withoutWriteSettingsAccessTheScreenOpensTheSettingAndGoesOnWhenItReturns() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
        // MODE_ERRORED for write_settings makes the screen see settings access as denied, so it
        // asks in an AlertDialog before sending anything.
        appOps.setMode("android:write_settings", Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Audio524033 screen = open();

        choose(screen, 1, 2);
        assertEquals(null, request(SetRingtoneService.class));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        // The positive button starts MANAGE_WRITE_SETTINGS for a result. Once the test grants
        // access and returns RESULT_OK, the pending choice for row 1 goes on and sends
        // track_2.wav.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());

        appOps.setMode("android:write_settings", Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        pump();
        assertEquals("track_2.wav", ((AudioItem) request(SetRingtoneService.class)
                .getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
    }

    @Test
    public void downloadAndPlayEntryQueuesTheTrackToPlayOnceDownloaded() {
        Audio524033 screen = open();
        String uri = screen.getString(R.string.playlist_remote_file_url);

        // The group 11 entry has to queue the remote URI in the cache and, through the AUTOPLAY
        // extra, ask FileDownloader to play it once done.
        choose(screen, 4, 11);

        assertEquals(CacheItem.Status.QUEUED, cache.getCacheItem(uri).status);
        assertTrue(request(FileDownloader.class).getBooleanExtra(P + "extra.AUTOPLAY", false));
    }

    @Test
    public void theCacheSyncKeepsTheMarkOfAFileThatIsThereAndClearsItWhereTheFileIsGone() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio524033 screen = open();
        String remote = screen.getString(R.string.playlist_remote_file_url);
        // kept.mp3 exists in the cache directory and gone.wav never does, so after a sync only the
        // remote item can keep its downloaded mark.
        new File(cache.getCacheDirectory()).mkdirs();
        new File(cache.getCacheDirectory(), "kept.mp3").createNewFile();
        // As a finished download leaves them: keyed by the track's URI, the record naming the file.
        for (String uri : new String[] {remote, "track_1.wav"}) {
            cache.setItemFlag(uri, true);
            cache.setItemStatus(uri, CacheItem.Status.DOWNLOADED);
        }
        cache.getCacheItem(remote).fileName = "kept.mp3";
        cache.getCacheItem("track_1.wav").fileName = "gone.wav";

        // The storage stays, goes away and comes back; refreshing the list runs the sync each time.
        for (String state : new String[] {Environment.MEDIA_MOUNTED, Environment.MEDIA_UNMOUNTED,
                Environment.MEDIA_MOUNTED}) {
            ShadowEnvironment.setExternalStorageState(state);
            // Each pass sets the storage state and refreshes. The sync runs as a background task,
            // so waitForBackgroundTasks has to finish before the marks are read.
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
            pump();
            StartedServices.waitForBackgroundTasks();
            // The remote item reads true while mounted, false once unmounted and true again after
            // mounting; track_1.wav stays false in every pass because its file is missing.
            assertEquals(state, state.equals(Environment.MEDIA_MOUNTED), cache.getCacheItem(remote).downloaded);
            assertEquals(false, cache.getCacheItem("track_1.wav").downloaded);
        }
    }

    @Test
    public void downloadEntryQueuesTheRemoteTrackInTheCache() {
        Audio524033 screen = open();
        String uri = screen.getString(R.string.playlist_remote_file_url);

        // The group 12 entry queues the remote URI in the cache and passes it to FileDownloader as
        // FROM_URI.
        choose(screen, 4, 12);

        assertEquals(CacheItem.Status.QUEUED, cache.getCacheItem(uri).status);
        assertEquals(uri, request(FileDownloader.class).getStringExtra(P + "extra.FROM_URI"));
    }
}
