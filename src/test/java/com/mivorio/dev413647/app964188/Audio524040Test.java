/*
 * Robolectric tests of the Audio524040 screen, opened from the root list and checked through the
 * AudioService and AudioCacheService instances that StartedServices hands to its binds. The track
 * list here fills in asynchronously, so open and most later steps poll with waitFor. Context menu
 * entries are picked by group id rather than by title. Tests move a track to a local server by
 * changing its uri through Audio524040_PlaylistManager's current playlist, and read started
 * services from Robolectric's queue with getNextStartedService. tearDown destroys the screen and
 * every service and clears the cache registry, which outlive a single test.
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
import android.content.pm.PackageManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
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
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class Audio524040Test {
    /**
     * Prefix of the app's intent actions and extra keys; extras are read as this prefix plus the
     * service and key name.
     */
    private static final String P = "com.mivorio.dev413647.app964188.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One helper per test; its bindable registrations answer the screen's binds and destroy or
     * destroyAll end them.
     */
    private final StartedServices services = new StartedServices();
    private ActivityController<Audio524040> controller;
    private Audio524040 screen;
    /**
     * Replaced in the shuffle test by a new instance, so asserts after reopening read the new
     * service.
     */
    private AudioService audio;
    private AudioCacheService cache;

    @Before
    public void setUp() {
        // Every track is one second long and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        // The two services answer different bind actions, audio.action.START and
        // AudioCache.action.START, each under the app prefix.
        audio = (AudioService) service(AudioService.class, P + "audio.action.START");
        cache = (AudioCacheService) service(AudioCacheService.class, P + "AudioCache.action.START");
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager and the cache registry outlive the test
        controller.pause().stop().destroy();
        // Runs after the screen is destroyed, so the screen's own teardown happens while its
        // services still exist.
        services.destroyAll();
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /** Creates the service and answers the screen's bind with the given action with it. */
    private Service service(Class<? extends Service> type, String bindAction) {
        // The intent's action and class are what the screen's bind must match; the caller casts
        // the returned Service to its type.
        return services.bindable(type, new Intent(bindAction, null, app, type));
    }

    /** Opens the screen from the root list and waits for its tracks. */
    private void open() throws Exception {
        // tap gives the root list's intent for this screen, and setup carries the activity through
        // create, start and resume.
        controller = Robolectric.buildActivity(Audio524040.class,
                RootList.tap(Audio524040.class)).setup();
        screen = controller.get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The adapter can still be null right after setup; the wait ends only once all
                // five tracks are in it.
                return recycler().getAdapter() != null && recycler().getAdapter().getItemCount() == 5;
            }
        });
    }

    private RecyclerView recycler() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        RecyclerView recycler = recycler();
        // Exact specs of 480 by 1600 pixels give the RecyclerView a fixed size so rows get view
        // holders; a position with no holder makes findViewHolderForAdapterPosition return null
        // and itemView throw.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        // Pumps after every click, because a click only queues the intents and looper tasks that
        // the asserts depend on.
        pump();
    }

    /** Long-presses the row and picks its context menu entry of the group. */
    private void select(int position, int group) {
        // A fresh menu each call, so entries from an earlier long-press do not pile up.
        ContextMenu menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Takes the first entry of the group; the numbers tests pass are the group ids the
            // screen gives its entries, not positions in the menu.
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        // fail throws AssertionError, so the return above is the only normal way out.
        fail("no entry of group " + group);
    }

    /** Runs the main looper and the started services until nothing is left to do. */
    private void pump() throws Exception {
        services.pump();
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        // Both this and pump go through the shared helper, so polling also keeps started services
        // running.
        services.waitFor(condition);
    }

    /** Lets or keeps the app from changing the system settings. */
    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** Waits until the AsyncTasks started so far are done, then runs the main looper. */
    private void waitForBackgroundTasks() throws Exception {
        StartedServices.waitForBackgroundTasks();
    }

    /** Waits for the track info dialog and gives its view. */
    private View trackInfoDialog() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // Requiring artist_text keeps the wait from ending on any showing dialog that
                // lacks that view, such as a progress dialog.
                return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.artist_text) != null;
            }
        });
        // The decor view holds the dialog's content, so text can look up ids in it.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void opensFromTheRootListWithItsTitleAndTracks() throws Exception {
        open();

        assertEquals(screen.getString(R.string.Audio524040_activity_title), screen.getTitle().toString());
        assertEquals("Tone A", text(row(0), R.id.row_title));
        assertEquals("Remote file", text(row(4), R.id.row_title));
        // The controls' background must be a ColorDrawable in the theme's colorPrimary; a drawable
        // of any other type fails the cast.
        assertEquals(ThemeUtils.resolveColor(screen, R.attr.colorPrimary),
                ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
    }

    @Test
    public void tappingTheSecondTrackPlaysIt() throws Exception {
        open();
        row(1).performClick();
        // Pumping delivers the click's request to AudioService before its state is read.
        pump();

        assertEquals(AudioService.State.Playing, audio.getState());
        assertEquals("Tone C sharp", text(screen.getWindow().getDecorView(), R.id.track_title));
        // While playing, the pause button is the visible one.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void nextPreviousPauseAndStopDriveTheService() throws Exception {
        open();
        row(0).performClick();
        pump();

        click(R.id.next);
        assertEquals("Tone C sharp", audio.getNowPlayingText());
        click(R.id.prev);
        assertEquals("Tone A", audio.getNowPlayingText());
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, audio.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // clickMenuItem goes through the activity's options menu, yet a pump is still needed
        // before the service shows the change.
        shadowOf(screen).clickMenuItem(R.id.stop);
        pump();
        assertEquals(AudioService.State.Stopped, audio.getState());
    }

    @Test
    public void aTrackAskedForAtLaunchIsNotPlayedAgainWhenTheScreenIsRecreated() throws Exception {
        controller = Robolectric.buildActivity(Audio524040.class,
                RootList.tap(Audio524040.class).putExtra("AutoPlayTrack", 1)).setup();
        screen = controller.get();
        // Playback starts only after the list has loaded, so the test polls for the Playing state.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return audio.getState() == AudioService.State.Playing;
            }
        });
        assertEquals("Tone C sharp", audio.getNowPlayingText());
        shadowOf(screen).clickMenuItem(R.id.stop);
        pump();

        // A rotation recreates the screen with the intent it was launched with.
        controller.recreate();
        // recreate builds a new activity instance with the launch intent, so screen must be read
        // again.
        screen = controller.get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return recycler().getAdapter() != null && recycler().getAdapter().getItemCount() == 5;
            }
        });
        // Pumps once the list is back, giving any repeated auto-play the chance to run before the
        // state is checked.
        pump();
        assertEquals(AudioService.State.Stopped, audio.getState());
    }

    @Test
    public void shuffleAndRepeatModesChangeAndSurviveReopening() throws Exception {
        open();
        // Each shuffle click toggles between SHUFFLE and SEQUENTIAL; each repeat click steps
        // ONE_TRACK, ALL_TRACKS, OFF, so the third repeat click returns to OFF.
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
        // One more click of each leaves SHUFFLE and ONE_TRACK, the modes checked after reopening.
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);

        // Reopened with a new service, the modes come from the screen alone.
        controller.pause().stop().destroy();
        // Only AudioService is replaced; the cache service stays bound across the reopen.
        services.destroy(AudioService.class);
        audio = (AudioService) service(AudioService.class, P + "audio.action.START");
        open();
        // The modes are read only once the new service holds a playlist, so they are not checked
        // before the screen has set it up.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return audio.getPlaylist() != null;
            }
        });
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
    }

    @Test
    public void trackInfoOfAnAssetTrackShowsArtistAlbumAndYear() throws Exception {
        open();
        // Row 0 is an asset track, so its info comes from the file's own tags.
        select(0, 6);

        View dialog = trackInfoDialog();
        assertEquals("Tone A", text(dialog, R.id.title_text));
        assertEquals("Mivorio Tones", text(dialog, R.id.artist_text));
        assertEquals("Three Tones", text(dialog, R.id.album_text));
        assertEquals("2026", text(dialog, R.id.year_text));
    }

    @Test
    public void trackInfoOfTheLiveTrackShowsItsListenersAndBitrate() throws Exception {
        ShoutcastStub server = new ShoutcastStub(0);
        try {
            open();
            // The playlist item is changed in place, so the menu action on row 3 uses the local
            // server's address.
            Audio524040_PlaylistManager.getCurrentPlaylist().getItem(3).uri =
                    "http://127.0.0.1:" + server.getPort() + "/stream";
            // One listener, counted by the time its stream opens
            new java.net.URL("http://127.0.0.1:" + server.getPort() + "/stream").openStream();
            select(3, 6);

            String shoutcast = text(trackInfoDialog(), R.id.shoutcast_text);
            assertTrue(shoutcast.contains(screen.getString(R.string.metadata_current_listeners, 1, 1)));
            assertTrue(shoutcast.contains(screen.getString(R.string.metadata_bitrate, 128)));
        } finally {
            server.stop();
        }
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLoad() throws Exception {
        // A server that answers nothing until the load is cancelled, then drops the connection.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // The socket has a backlog of 1 and never accepts, so the connection waits unanswered and
        // the load blocks on its read.
        open();
        Audio524040_PlaylistManager.getCurrentPlaylist().getItem(3).uri =
                "http://127.0.0.1:" + silent.getLocalPort() + "/stream";
        select(3, 6);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Cancelling the progress dialog cancels the load; idle runs the cancel handling on the
        // main looper.
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing the socket ends the blocked read so the background task can end.
        silent.close();
        // No task reference is kept here, so the test waits for all background tasks instead of
        // calling get.
        waitForBackgroundTasks();

        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void aStreamWhoseStatusCannotBeReadGivesTheToastThenTheBasicInfo() throws Exception {
        ShoutcastStub server = new ShoutcastStub(0);
        // Stopped before use, so its port refuses the connection and the load fails.
        server.stop();
        open();
        Audio524040_PlaylistManager.getCurrentPlaylist().getItem(3).uri =
                "http://127.0.0.1:" + server.getPort() + "/stream";
        select(3, 6);
        // The toast appears only after the background load has failed, so the test polls for it.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        // The second choice shows the basic dialog at once, with the server line hidden.
        select(3, 6);
        View dialog = trackInfoDialog();
        assertEquals("Live stream", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void theLiveTrackCannotBeAnAlarmSound() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        select(3, 3);

        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // getNextStartedService returns null when nothing was started, so the refused live track
        // started no service.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void notificationSoundOnAnAssetTrackStartsSetRingtoneService() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        select(0, 2);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        // The default 0 differs from TYPE_NOTIFICATION, so a missing extra fails the compare.
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, started.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Audio524040/playlist_4", started.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals("Tone A", ((AudioItem) started.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
    }

    @Test
    public void withoutTheStoragePermissionTheScreenAsksAndGoesOnWhenGranted() throws Exception {
        // Storage is mounted but the permission is not granted, so the entry asks for
        // WRITE_EXTERNAL_STORAGE and starts nothing yet.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        select(0, 2);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertEquals(null, shadowOf(app).getNextStartedService());

        // The permission is granted before the callback, and the recorded request code and
        // permissions are passed back so the screen matches the result to its request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, started.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void withoutWriteSettingsTheSystemSettingOpensAndTheSoundIsSetOnReturn() throws Exception {
        writeSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        select(1, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pumping lets the button's handler start the settings activity for a result.
        pump();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                shadowOf(screen).getNextStartedActivityForResult().intent.getAction());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The operation is allowed before the result arrives, so the screen goes on to start
        // SetRingtoneService with TYPE_ALARM.
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_ALARM, started.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void theDownloadEntryCachesTheRemoteTrack() throws Exception {
        ShoutcastStub server = new ShoutcastStub(0);
        try {
            open();
            final String uri = "http://127.0.0.1:" + server.getPort() + "/file.mp3";
            Audio524040_PlaylistManager.getCurrentPlaylist().getItem(4).uri = uri;
            select(4, 11);
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return cache.isCached(uri);
                }
            });

            // The file exists at the path the cache reports for the uri.
            assertTrue(new File(cache.getFilePath(uri)).exists());

            // Back on the screen, its cache sync finds the file and keeps the mark.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // Restart then resume binds the cache again and starts its sync; pump delivers the
            // bind and waitForBackgroundTasks lets the sync finish.
            controller.pause().stop().restart().resume();
            pump();
            waitForBackgroundTasks();
            assertTrue(cache.isCached(uri));
        } finally {
            server.stop();
        }
    }

    @Test
    public void trackInfoOfAnAssetTrackWhoseFileIsMissingShowsTheTitleAndTheCouldNotGetLine() throws Exception {
        open();
        // A uri with no asset behind it, so reading the track's tags fails.
        Audio524040_PlaylistManager.getCurrentPlaylist().getItem(0).uri = "missing.wav";
        select(0, 6);

        // For example with separator "\n" the expected text is "Tone A", two "\n", then the
        // could-not-get message.
        String line = System.getProperty("line.separator");
        assertEquals("Tone A" + line + line + screen.getString(R.string.could_not_get_track_information),
                text(trackInfoDialog(), R.id.title_text));
    }

    @Test
    public void aShownListDropsTheMarkOfACachedTrackWhoseFileIsGone() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        // Marks the asset track as cached and points it at a file name that does not exist.
        cache.setItemFlag("track_1.wav", true);
        cache.getCacheItem("track_1.wav").fileName = "gone.wav";

        // Refresh shows the list again, whose sync checks each cached file; the wait ends once the
        // mark on track_1.wav is dropped.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !cache.isCached("track_1.wav");
            }
        });
    }

    @Test
    public void theCurrentRowShowsThePlayerStateAndTheRemoteRowItsDownload() throws Exception {
        ShoutcastStub server = new ShoutcastStub(0);
        try {
            open();
            row(0).performClick();
            pump();
            // The current row shows the player state; the other asset row hides its state line.
            assertEquals("Playing", text(row(0), R.id.row_state));
            assertEquals(View.GONE, row(1).findViewById(R.id.row_state).getVisibility());
            click(R.id.pause);
            assertEquals("Paused", text(row(0), R.id.row_state));

            final String uri = "http://127.0.0.1:" + server.getPort() + "/file.mp3";
            Audio524040_PlaylistManager.getCurrentPlaylist().getItem(4).uri = uri;
            select(4, 12);
            // Resetting the row's saved position redraws the rows before the download starts.
            select(4, 18);
            // The row reads Queued before the download has finished.
            assertEquals("Queued", text(row(4), R.id.row_state));
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return cache.isCached(uri);
                }
            });
            // After the download, resuming playback redraws the rows, showing the playing row and
            // the downloaded one.
            click(R.id.play);
            assertEquals("Playing", text(row(0), R.id.row_state));
            assertEquals("Downloaded", text(row(4), R.id.row_state));
        } finally {
            server.stop();
        }
    }

    @Test
    public void afterShuffleEachRowPlaysTheTrackItShows() throws Exception {
        open();
        // The rows show the shuffled order, read once here before any row is tapped.
        click(R.id.indicator_shuffle);
        String[] shown = new String[5];
        for (int i = 0; i < 5; i++) {
            shown[i] = text(row(i), R.id.row_title);
        }

        // The tones only: nothing serves the stream and the remote file here.
        for (int i = 0; i < 5; i++) {
            // Only rows whose title starts with Tone are tapped, since the live stream and remote
            // file rows have nothing serving them.
            if (shown[i].startsWith("Tone")) {
                row(i).performClick();
                pump();
                // Each tap must play the title its row shows, so the rows and the player follow
                // the same shuffled order.
                assertEquals(shown[i], audio.getNowPlayingText());
            }
        }
    }
}
