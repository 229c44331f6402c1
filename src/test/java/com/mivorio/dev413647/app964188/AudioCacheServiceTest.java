/*
 * Tests the audio cache service against a local HTTP server that serves a 100 KiB track, a 6 MiB
 * track that stalls halfway, and an HTML page. Each test opens the service through open(), starts
 * downloads, and then polls with waitFor until cache state or a collected broadcast shows the
 * outcome. Started services, including the saver and the downloader, are delivered through the
 * shared StartedServices helper. The SAVED, PROGRESS, CANCELLED and ERROR broadcasts are collected
 * in one list. tearDown undoes everything a test set up, because LocalBroadcastManager and the
 * static cache registry persist from one test to the next.
 */
package com.mivorio.dev413647.app964188;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache downloading from a server on 127.0.0.1. Started services are run here as the
 * system would (StartedServices).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Name under which every test registers and reloads the cache, so reopening the service with
     * this name reads back what an earlier instance saved.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * 100 × 1024 = 102400 zero bytes, served whole by /track.mp3 and compared byte for byte
     * against the downloaded file.
     */
    private static final byte[] TRACK = new byte[100 * 1024];
    /**
     * 1024 × 1024 = 1048576 bytes. /slow.mp3 declares 6 MiB and sends it in two 3 MiB halves.
     */
    private static final int MIB = 1024 * 1024;

    /**
     * The same application object is used for the LocalBroadcastManager, the started-service queue
     * and the cache directories.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Delivers the services the application started and polls conditions. Its destroyAll in
     * tearDown ends the instances it created.
     */
    private final StartedServices services = new StartedServices();
    /**
     * Every service opened by open() is added here, so tearDown destroys each one even when a test
     * fails midway.
     */
    private final List<ServiceController<AudioCacheService>> caches = new ArrayList<ServiceController<AudioCacheService>>();
    /**
     * Copy-on-write, so the waitFor conditions can call contains while broadcasts are still being
     * added.
     */
    private final List<String> broadcasts = new CopyOnWriteArrayList<String>();
    /**
     * Holds the /slow.mp3 handler between its two halves. A test counts it down to let the rest
     * through, and tearDown does the same so the handler thread is not left waiting up to 20
     * seconds.
     */
    private final CountDownLatch releaseSlowTrack = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the action is kept. The tests check which broadcasts arrived, not their extras.
            broadcasts.add(intent.getAction());
        }
    };
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port. url() reads back the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length matches the body exactly, so a complete download is exactly
            // TRACK.length bytes.
            exchange.sendResponseHeaders(200, TRACK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TRACK);
            }
        });
        // 3 MiB, then a pause until the test lets the last 3 MiB go
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares 6 MiB up front, so the client expects more data after the first half and is
            // mid-download while the handler waits.
            exchange.sendResponseHeaders(200, 6 * MIB);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[3 * MIB]);
                // Flushing pushes the first half to the client, so the download makes progress and
                // PROGRESS can be broadcast before the pause.
                out.flush();
                // The wait ends at countDown or after 20 seconds. Either way the second half is
                // then written, or the write fails if the client has closed the connection.
                releaseSlowTrack.await(20, TimeUnit.SECONDS);
                out.write(new byte[3 * MIB]);
            } catch (InterruptedException | java.io.IOException e) {
                // the client went away
            }
        });
        // A 200 response with a text/html body, standing in for a sign-in page returned instead of
        // audio. anHtmlPageInsteadOfAudioIsRefused expects the cache to reject it.
        server.createContext("/portal", exchange -> {
            byte[] page = "<html>Sign in</html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        // The server starts before the receiver is registered and before any test builds a URL, so
        // every request a test makes finds it listening.
        server.start();
        // filter() prefixes each action with the package name and adds CATEGORY_DEFAULT. An intent
        // matches only if the filter lists every category the intent carries, so broadcasts sent
        // with that category are still received.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter("AudioCache.broadcast.SAVED",
                "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR"));
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: no receiver of this one may stay registered
        for (ServiceController<?> controller : caches) {
            // Destroying the cache services first lets anything they start on destroy still be
            // delivered by destroyAll below.
            controller.destroy();
        }
        services.destroyAll();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Releases a /slow.mp3 handler that may still be waiting, before the server is stopped.
        releaseSlowTrack.countDown();
        server.stop(0);
        // Clears the in-memory cache for CACHE_FILE, so the next test starts from what is on disk
        // rather than state left by this test.
        AudioCacheService.registerCache(CACHE_FILE, null);
    }

    @Test
    public void downloadLeavesTheFileCachedAndTheMarkSurvivesSaveAndReload() throws Exception {
        AudioCacheService cache = open();
        String uri = url("/track.mp3");

        assertTrue(cache.download(uri));
        // Waiting for SAVED as well as isCached ensures the mark has been written to CACHE_FILE
        // before the service is destroyed and the file is reloaded below.
        waitFor(() -> cache.isCached(uri) && broadcasts.contains(prefixed("AudioCache.broadcast.SAVED")));
        String path = cache.getFilePath(uri);
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));

        // Destroys and forgets the first service, so tearDown does not destroy it a second time.
        caches.remove(0).destroy();
        AudioCacheService.registerCache(CACHE_FILE, null); // nothing in memory: the file is read again
        AudioCacheService reloaded = open();
        // The reload is asynchronous, so the test polls until the mark read from the file shows
        // up.
        waitFor(() -> reloaded.isCached(uri));
        assertEquals(path, reloaded.getFilePath(uri));
    }

    @Test
    public void aChangeMadeWhileASaveIsInFlightIsSavedLater() throws Exception {
        AudioCacheService cache = open();
        String uri = url("/track.mp3");
        // A SAVE_CACHE command makes the cache start AudioCacheSaver. The next line picks that
        // started intent out of the shadow application's queue.
        caches.get(0).withIntent(new Intent(prefixed("AudioCache.action.SAVE_CACHE"))).startCommand(0, 1);
        // Wall-clock time just before the save runs. The change below must come strictly later
        // than this.
        long saveStarted = System.currentTimeMillis();
        Intent save = shadowOf(app).getNextStartedService();
        // The saver is built and run by hand instead of through services, so the test controls
        // exactly when the save happens relative to the change.
        ServiceController<AudioCacheSaver> saver = Robolectric.buildService(AudioCacheSaver.class, save).create();
        // The saver writes the map here; its SAVED waits for the main looper.
        saver.get().onHandleIntent(save);
        // Spins until the millisecond clock has moved past saveStarted, so the status change
        // cannot fall within the same millisecond as the save's start.
        while (System.currentTimeMillis() <= saveStarted) {
            Thread.sleep(1); // the change comes later than the save's start
        }
        cache.setItemStatus(uri, CacheItem.Status.CANCELLED);
        // The SAVED from the in-flight save arrives only after the change, so that save alone
        // cannot hold CANCELLED. The reload below passes only if destroy saves the change again.
        waitFor(() -> broadcasts.contains(prefixed("AudioCache.broadcast.SAVED")));
        saver.destroy();

        caches.remove(0).destroy(); // saves what changed since its last save
        // Delivers the save started by destroy, so CACHE_FILE holds the change before the registry
        // is cleared and the file reloaded.
        services.pump();
        AudioCacheService.registerCache(CACHE_FILE, null);
        AudioCacheService reloaded = open();
        waitFor(() -> reloaded.getCacheItem(uri).status == CacheItem.Status.CANCELLED);
    }

    @Test
    public void cancelMidwayLeavesNoDownloadedMark() throws Exception {
        AudioCacheService cache = open();
        String uri = url("/slow.mp3");

        assertTrue(cache.download(uri));
        // The path is read right after the download starts, so the test can later check that the
        // partial file at that path is gone.
        String path = cache.getFilePath(uri);
        // PROGRESS shows the first 3 MiB has arrived, so the cancel lands midway through the
        // download rather than before it starts.
        waitFor(() -> broadcasts.contains(prefixed("FileDownloader.broadcast.PROGRESS")));
        cache.cancelDownload(uri);
        // Delivers the service command that cancelDownload started. Until then the downloader has
        // not seen the cancel.
        runStartedServices();
        // Releasing the second half lets the stalled download read again, notice the cancel and
        // remove its partial file.
        releaseSlowTrack.countDown();
        // The partial file goes when the download reaches its next step.
        waitFor(() -> cache.getCacheItem(uri).status == CacheItem.Status.CANCELLED && !new File(path).exists());

        assertFalse(cache.isCached(uri));
    }

    @Test
    public void cancellingTheCurrentDownloadKeepsTheQueuedOne() throws Exception {
        AudioCacheService cache = open();
        String slow = url("/slow.mp3");
        String queued = url("/track.mp3");

        assertTrue(cache.download(slow));
        // Queued behind the slow download. The test checks that cancelling the slow one does not
        // drop this one.
        assertTrue(cache.download(queued));
        waitFor(() -> broadcasts.contains(prefixed("FileDownloader.broadcast.PROGRESS")));
        cache.cancelDownload(slow);
        runStartedServices();
        releaseSlowTrack.countDown();
        waitFor(() -> cache.isCached(queued));
        // The cancelled item is marked CANCELLED, while the queued track completes and is cached.
        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(slow).status);
    }

    @Test
    public void aCancelIsNotTakenForADownload() throws Exception {
        // A CANCEL action sent straight to FileDownloader that carries FROM_URI, the same extra a
        // download request uses.
        Intent cancel = new Intent(prefixed("FileDownloader.action.CANCEL"), null, app, FileDownloader.class);
        cancel.putExtra(prefixed("extra.FROM_URI"), url("/track.mp3"));
        app.startService(cancel);
        services.pump();
        // No ERROR means the extra did not make the downloader try to download that URI.
        assertFalse(broadcasts.contains(prefixed("FileDownloader.broadcast.ERROR")));
    }

    @Test
    public void aCancelWithNoExtrasIsAnswered() throws Exception {
        app.startService(new Intent(prefixed("FileDownloader.action.CANCEL"), null, app, FileDownloader.class));
        services.pump();
        // A CANCEL with no extras at all is still answered with CANCELLED.
        assertTrue(broadcasts.contains(prefixed("FileDownloader.broadcast.CANCELLED")));
    }

    @Test
    public void aDownloadIntoAFolderIsNamedAfterItsSource() throws Exception {
        File folder = new File(app.getCacheDir(), "tracks");
        // The folder must not already exist. mkdirs returns false otherwise, and the test fails
        // here.
        assertTrue(folder.mkdirs());
        Intent request = new Intent(app, FileDownloader.class);
        request.putExtra(prefixed("extra.FROM_URI"), url("/track.mp3"));
        // TO_PATH names a directory, so the file name is taken from the source URL's last segment:
        // /track.mp3 becomes track.mp3 inside the folder.
        request.putExtra(prefixed("extra.TO_PATH"), folder.getPath());
        app.startService(request);
        // Runs the started download to completion, so the file can be read right after.
        services.pump();
        assertArrayEquals(TRACK, Files.readAllBytes(new File(folder, "track.mp3").toPath()));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        AudioCacheService cache = open();
        String uri = url("/track.mp3");
        cache.download(uri);
        waitFor(() -> cache.isCached(uri));
        File file = new File(cache.getFilePath(uri));

        // Returns true, and the mark clears asynchronously, which is why the next line polls
        // before the file check.
        assertTrue(cache.deleteFile(uri));
        waitFor(() -> !cache.isCached(uri));
        assertFalse(file.exists());
    }

    @Test
    public void anHtmlPageInsteadOfAudioIsRefused() throws Exception {
        AudioCacheService cache = open();
        String uri = url("/portal");

        assertTrue(cache.download(uri));
        // The item ends in ERROR instead of being cached, and the next lines check that no file is
        // left at its path.
        waitFor(() -> cache.getCacheItem(uri).status == CacheItem.Status.ERROR);
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    /** The service as a bound screen opens it: the shared cache file current. */
    private AudioCacheService open() throws Exception {
        // Each opened service is registered in caches so tearDown can destroy it.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        caches.add(controller);
        AudioCacheService cache = controller.get();
        // Points the service at the shared cache file. It may start services to load the file, and
        // those are delivered while the next line polls.
        cache.setCurrentFile(CACHE_FILE);
        // Returns only once the shadow application has no started service left pending, so the
        // service is ready when a test uses it.
        waitFor(() -> shadowOf(app).peekNextStartedService() == null);
        return cache;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static String prefixed(String name) {
        // Action and extra names are the package name plus the short name, for example
        // com.mivorio.dev413647.app964188.extra.FROM_URI.
        return "com.mivorio.dev413647.app964188." + name;
    }

    private static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(prefixed(action));
        }
        // Lets broadcasts that carry CATEGORY_DEFAULT match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private void runStartedServices() throws Exception {
        // Hands the services started so far to StartedServices to run.
        services.run();
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        // Polling goes through StartedServices, so the condition is checked in the same place
        // where started services are delivered.
        services.waitFor(condition);
    }
}
