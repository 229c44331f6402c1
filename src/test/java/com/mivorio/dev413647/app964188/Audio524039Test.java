/*
 * Robolectric tests that open the Audio524039 screen from the root list and check it against the
 * AudioService and AudioCacheService instances it binds to. The areas covered are playback
 * controls, shuffle and repeat modes, track info dialogs, the ringtone and download menu entries,
 * and the refresh action. setUp installs a media-info provider and has a StartedServices helper
 * hand each bind the service object it creates, so tests read service state directly. Each user
 * action is followed by runServices or idle, because the screen's work reaches services and
 * dialogs only through started intents and queued main-looper tasks. Tests that need a server
 * point a row's uri at a loopback port.
 */
package com.mivorio.dev413647.app964188;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio524039Test {
    /**
     * Prefix of the app's intent actions and extra keys; each extra read below is this prefix plus
     * the service and key name.
     */
    private static final String P = "com.mivorio.dev413647.app964188.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The service instance the screen binds to, read directly by the asserts; a second call of
     * setUp replaces it with a new instance.
     */
    private AudioService service;
    private ActivityController<Audio524039> controller;
    private Audio524039 screen;
    /**
     * Bound cache service; getCacheItem and isCached on it show what the screen's download and
     * sync tasks did to the cache.
     */
    private AudioCacheService cache;
    /**
     * Kept across both setUp calls in the shuffle test, so the second setUp registers its bindings
     * on the same helper and started keeps pointing at the same requests list.
     */
    private final StartedServices services = new StartedServices();
    /** The intents started for FileDownloader and SetRingtoneService, which the tests only look at. */
    private final List<Intent> started = services.requests;

    @Before
    public void setUp() {
        // Every track is one second long and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        // The bind intent carries the START action and the service class; the returned instance is
        // the one the screen receives when it binds with a matching intent.
        service = services.bindable(AudioService.class, new Intent(P + "audio.action.START", null, app, AudioService.class));
        AudioCacheService.registerCache("audio_cache.dat", null); // no cache map of an earlier test
        cache = services.bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class));
        // Intents for these two services are kept in started and only looked at, not run;
        // aDownloadedTrackKeepsItsMarkThroughTheCacheSync calls record with no classes so that the
        // download runs too.
        services.record(FileDownloader.class, SetRingtoneService.class);
    }

    private void idle() {
        // Runs the tasks already posted to the main looper, such as an AsyncTask's result delivery
        // that shows a dialog or a toast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the intents the app started, as Android would, until nothing is left to do. */
    private void runServices() {
        services.pump();
    }

    /** Taps the screen's entry in the root list and starts the screen it asks for. */
    private Audio524039 open() {
        // setup takes the activity through create, start and resume, so the list and the service
        // binds exist before runServices runs what the screen started.
        controller = Robolectric.buildActivity(Audio524039.class, RootList.tap(Audio524039.class)).setup();
        screen = controller.get();
        runServices();
        return screen;
    }

    private View row(int position) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Zero specs measure both sides as UNSPECIFIED; the fixed 1000 by 2000 layout that follows
        // makes the RecyclerView create view holders, without which
        // findViewHolderForAdapterPosition returns null and itemView throws.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 2000);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        runServices();
    }

    /** Long-presses the row and chooses the context menu entry with this title. */
    private void choose(int position, int title) {
        // A fresh menu for each call, so entries from an earlier long-press do not pile up in it.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Matched on the localised title, so the entry is found by the text the user sees and
            // not by its id or its place in the menu.
            if (item.getTitle().toString().equals(screen.getString(title))) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        // Reached only when no title matches; failing here keeps a test from passing silently
        // after an entry is renamed or dropped.
        throw new AssertionError("no menu entry " + screen.getString(title));
    }

    /** Points a track at the stand-in stream server on this machine, as the track data would. */
    private String trackAt(int position, ShoutcastStub server, String path) {
        return trackAt(position, server.getPort(), path);
    }

    private String trackAt(int position, int port, String path) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        String uri = "http://127.0.0.1:" + port + path;
        ((AudioItem) ((AudioListAdapter) recycler.getAdapter()).getItem(position)).uri = uri;
        return uri;
    }

    /** The system setting that lets the app change the system settings. */
    private void writeSettings(int mode) {
        // Set for this process's uid and the app's package; MODE_ERRORED refuses the operation and
        // MODE_ALLOWED grants it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    /** The text of a view of the latest dialog. */
    private String shown(int id) {
        // Reads the most recent dialog, so it must run after idle has let that dialog show; a
        // missing view or one that is not a TextView throws.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private String text(int id) {
        // Looks in the screen's own view tree, unlike shown, which looks in the latest dialog.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void opensFromTheRootListWithItsTitleAndTrackList() {
        open();
        assertEquals(screen.getString(R.string.Audio524039_activity_title), screen.getTitle().toString());
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Five rows at positions 0 to 4; the tests below use row 3 as the live stream and row 4 as
        // the remote file.
        assertEquals(5, recycler.getAdapter().getItemCount());
        assertEquals("Tone C sharp", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void tappingTheSecondTrackPlaysIt() {
        open();
        row(1).performClick();
        // The click only queues work; runServices delivers it to AudioService before the state is
        // read.
        runServices();
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Tone C sharp", service.getNowPlayingText());
        assertEquals("Tone C sharp", text(R.id.track_title));
    }

    @Test
    public void nextPreviousPauseAndStopDriveTheService() {
        open();
        row(0).performClick();
        runServices();
        // Starting from Tone A at row 0, next moves to row 1 and prev comes back to row 0.
        click(R.id.next);
        assertEquals("Tone C sharp", service.getNowPlayingText());
        click(R.id.prev);
        assertEquals("Tone A", service.getNowPlayingText());
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        // The stop entry is fed to onOptionsItemSelected directly, so runServices has to be called
        // by hand here, unlike in click.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        runServices();
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void shuffleAndRepeatModesChangeAndSurviveReopening() {
        open();
        // One shuffle click turns SHUFFLE on; the repeat indicator cycles, the first click giving
        // ONE_TRACK and the second ALL_TRACKS.
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // Ends this screen so the next open builds a new activity that must restore the modes
        // itself.
        controller.pause().stop().destroy();

        // A new service gets the modes from the reopened screen.
        setUp();
        open();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // These menu entries set a mode directly instead of cycling it, and the asserts right
        // after show the service changes without a runServices call.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }

    @Test
    public void trackInfoOfAnAssetTrackShowsItsArtistAlbumAndYear() throws Exception {
        open();
        choose(0, R.string.audio_context_menu_track_info);
        // get blocks the test thread until the background load ends; idle then runs the posted
        // result that shows the info dialog.
        screen.trackInfoTask.get();
        idle();
        assertEquals("Tone A", shown(R.id.title_text));
        assertEquals("Mivorio Tones", shown(R.id.artist_text));
        assertEquals("Three Tones", shown(R.id.album_text));
        assertEquals("2026", shown(R.id.year_text));
    }

    @Test
    public void notificationSoundOnAnAssetTrackStartsTheRingtoneService() {
        // Permission and mounted storage are put in place before open, so they already hold when
        // the entry is chosen.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        choose(1, R.string.audio_context_menu_notification_sound);
        runServices();
        // The last element of started is the intent from this choice; earlier elements may come
        // from opening the screen.
        Intent intent = started.get(started.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        AudioItem item = intent.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM");
        assertEquals("Tone C sharp", item.title);
        assertEquals("Audio524039/playlist_3", intent.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, intent.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
    }

    @Test
    public void theDownloadEntryQueuesTheRemoteTrackInTheCache() {
        open();
        String uri = screen.getString(R.string.playlist_remote_file_url);
        choose(4, R.string.audio_context_menu_download);
        runServices();
        Intent download = started.get(started.size() - 1);
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertEquals(uri, download.getStringExtra(P + "extra.FROM_URI"));
        // FileDownloader is only recorded in this test, so the item stays QUEUED and never reaches
        // a finished state.
        assertEquals(CacheItem.Status.QUEUED, cache.getCacheItem(uri).status);
    }

    @Test
    public void trackInfoOfTheLiveTrackShowsTheServersListenersAndBitrate() throws Exception {
        // Port 0 lets the server take a free port, which getPort reads back.
        ShoutcastStub server = new ShoutcastStub(0);
        try {
            open();
            String uri = trackAt(3, server, "/stream");
            // One listener, counted by the time its stream opens
            new java.net.URL(uri).openStream();
            choose(3, R.string.audio_context_menu_track_info);
            // Waits for the background load before idle shows the dialog, as in the asset test.
            screen.trackInfoTask.get();
            idle();
            String stream = shown(R.id.shoutcast_text);
            // The listener string is formatted with 1 and 1, matching the single stream opened
            // before the menu choice.
            assertTrue(stream, stream.contains(screen.getString(R.string.metadata_current_listeners, 1, 1)));
            assertTrue(stream, stream.contains(screen.getString(R.string.metadata_bitrate, 128)));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aStreamServerThatFailsGivesTheFailureToastThenTheBasicInfo() throws Exception {
        ShoutcastStub server = new ShoutcastStub(0);
        // Stopped before the screen uses it, so the connection to its port fails and the load ends
        // in the failure branch.
        server.stop();
        open();
        trackAt(3, server, "/stream");
        choose(3, R.string.audio_context_menu_track_info);
        screen.trackInfoTask.get();
        idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // After the failure no info item is kept on the screen.
        assertNull(screen.trackInfoItem);

        // The failed stream is remembered: the next time shows its title without a fetch.
        choose(3, R.string.audio_context_menu_track_info);
        idle();
        // No task is started the second time; the remembered failure lets idle alone bring up the
        // basic dialog.
        assertNull(screen.trackInfoTask);
        assertEquals("Live stream", shown(R.id.title_text));
    }

    @Test
    public void withoutWriteSettingsTheSystemSettingOpensAndTheSoundIsSetOnReturn() {
        // With the operation refused, the alarm entry first shows a dialog whose positive button
        // leads to the system settings screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        choose(1, R.string.audio_context_menu_alarm_sound);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The settings screen is started for a result, so the screen learns when the user comes
        // back.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // The operation is allowed before the result is delivered, so on return the screen goes on
        // and starts SetRingtoneService with TYPE_ALARM.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        screen.onActivityResult(50, android.app.Activity.RESULT_OK, null);
        runServices();
        Intent intent = started.get(started.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_ALARM, intent.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
    }

    @Test
    public void theLiveTrackCannotBeTheAlarmSound() {
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        // Row 3 is refused at once with a toast; no runServices is needed before the check.
        choose(3, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDownloadedTrackKeepsItsMarkThroughTheCacheSync() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShoutcastStub server = new ShoutcastStub(0);
        try {
            // Called with no classes, so no started service is held back and FileDownloader
            // fetches /file.mp3 from the local server.
            services.record(); // the download runs too
            open();
            String uri = trackAt(4, server, "/file.mp3");
            choose(4, R.string.audio_context_menu_download);
            // Polls until the cache marks the uri, since the download finishes off the main
            // thread.
            services.waitFor(() -> cache.isCached(uri));

            // Back on the screen, the cache is bound again and its sync task runs over the list.
            controller.pause().stop().restart().start().resume();
            // runServices delivers the new bind, then waitForBackgroundTasks lets the sync task
            // finish before the mark is checked.
            runServices();
            StartedServices.waitForBackgroundTasks();
            assertTrue(cache.isCached(uri));
        } finally {
            server.stop();
        }
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLoad() throws Exception {
        // A server that answers nothing until the load is cancelled, then drops the connection.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // The socket has a backlog of 1 and never accepts, so the connection is queued but nothing
        // answers and the load stays blocked on its read.
        open();
        trackAt(3, silent.getLocalPort(), "/stream");
        choose(3, R.string.audio_context_menu_track_info);
        // The task is taken before the cancel, since the screen clears trackInfoTask afterwards,
        // as the later assert shows.
        TrackInfoLoader task = screen.trackInfoTask;
        android.app.Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        idle();
        // Closing the socket ends the blocked read so the background thread can finish.
        silent.close();
        try {
            // get throws CancellationException for a cancelled task; the catch lets the test go on
            // whichever way the task ended.
            task.get();
        } catch (java.util.concurrent.CancellationException e) {
            // the load was cancelled
        }
        idle();
        assertNull(screen.trackInfoTask);
        // The progress dialog is still the latest one, so no info dialog followed the cancel.
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void refreshShowsTheLoadingViewUntilThePlaylistIsExpandedAgain() {
        open();
        MenuItem refresh = ((android.support.v7.widget.Toolbar) screen.findViewById(R.id.toolbar))
                .getMenu().findItem(R.id.refresh);
        // Selecting refresh expands its action view, which is the loading view, until the reload
        // has run.
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        runServices();
        assertFalse(refresh.isActionViewExpanded());
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(5, recycler.getAdapter().getItemCount());
    }
}
