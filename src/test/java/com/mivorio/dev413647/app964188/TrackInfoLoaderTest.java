/*
 * Tests the loaders that fetch stream status and track tags over HTTP, run against a local
 * ShoutcastStub that each test starts on a free port. Every loader reports through the shared
 * listener or callback into result. finish() lets that report through by waiting on the task and
 * then running the main looper, so each test reads result only after it. An error lands as its
 * code in result[0] and its data in result[1].
 */
package com.mivorio.dev413647.app964188;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoaderTest {

    private ShoutcastStub server;
    private String streamUrl;
    /**
     * Slot 0 takes whatever the latest report carried: an AudioInfo, a TrackInfo or an error code.
     * Slot 1 is written only by onError.
     */
    private final Object[] result = new Object[2];

    private final AudioInfoLoader.AudioInfoListener listener = new AudioInfoLoader.AudioInfoListener() {
        @Override
        public void onAudioInfoLoaded(AudioInfo info) {
            result[0] = info;
        }

        @Override
        public void onError(String data, int code) {
            result[0] = code;
            result[1] = data;
        }
    };

    private final TrackInfoCallback callback = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            result[0] = info;
        }
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and streamUrl is built from the port the server
        // actually bound.
        server = new ShoutcastStub(0);
        streamUrl = "http://127.0.0.1:" + server.getPort() + "/stream";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Waits for the background work, then lets the main looper deliver the result. */
    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get() blocks until the background work returns, and it rethrows a failure there as
        // ExecutionException, which fails the test.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveStreamStatusComesFromTheServersStatusPage() throws Exception {
        // Each stream opens once the server has counted its listener.
        InputStream first = new URL(streamUrl).openStream();
        InputStream second = new URL(streamUrl).openStream();
        finish(new StreamInfoLoader(listener).execute(streamUrl));

        AudioInfo info = (AudioInfo) result[0];
        assertEquals(1, info.status);
        assertEquals(2, info.currentListeners);
        assertEquals(1, info.uniqueListeners);
        assertEquals(2, info.peakListeners);
        assertEquals(32, info.maxListeners);
        // 128 is BITRATES[9] in ShoutcastStub: the high four bits of frame byte 0x90 give index 9.
        assertEquals(128, info.bitrate);
        assertEquals("Stand-in Radio - Song, Part 1", info.getSongTitle());

        // The server sees a closed listener at its next write.
        second.close();
        // The server lowers its count only when its next frame write to the closed socket fails.
        // So the status is reloaded until it reads 1 or 10 s pass, and the peak stays at 2.
        long deadline = System.currentTimeMillis() + 10000;
        while (info.currentListeners != 1 && System.currentTimeMillis() < deadline) {
            finish(new StreamInfoLoader(listener).execute(streamUrl));
            info = (AudioInfo) result[0];
        }
        assertEquals(1, info.currentListeners);
        assertEquals(2, info.peakListeners);
        first.close();
    }

    @Test
    public void aPageThatIsNoStatusGivesErrorMinus3WithTheStreamUrl() throws Exception {
        // This second server, on a free port, answers every path, the status page's included, with
        // 200 and an HTML page that holds no comma-separated status fields.
        HttpServer notFound = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        notFound.createContext("/", exchange -> {
            byte[] page = "<html><body>Not Found</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        notFound.start();
        String url = "http://127.0.0.1:" + notFound.getAddress().getPort() + "/stream";
        try {
            finish(new StreamInfoLoader(listener).execute(url));
        } finally {
            // The server is stopped in finally, so its port is freed even when the task fails.
            notFound.stop(0);
        }

        assertEquals(-3, result[0]);
        assertEquals(url, result[1]);
    }

    @Test
    public void remoteMp3TagsAreFetchedFromItsUrl() throws Exception {
        // At /file.mp3 ShoutcastStub serves an ID3v2.3 tag with TPE1, TALB and TYER frames ahead
        // of silent frames. The TrackInfo built from them reaches the test through callback.
        finish(new HtmlMetadataTask(listener, callback).execute(
                "http://127.0.0.1:" + server.getPort() + "/file.mp3"));

        TrackInfo info = (TrackInfo) result[0];
        assertEquals("Stand-in Artist", info.artist);
        assertEquals("Stand-in Album", info.album);
        assertEquals("2024", info.year);
    }
}
