package com.mivorio.dev413647.app964188;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoaderTest {

    private ShoutcastStub server;
    private String streamUrl;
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
        server = new ShoutcastStub(0);
        streamUrl = "http://127.0.0.1:" + server.getPort() + "/stream";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Waits for the background work, then lets the main looper deliver the result. */
    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPageThatIsNoStatusGivesErrorMinus3WithTheStreamUrl() throws Exception {
        server.statusPage = "<html><body>Not Found</body></html>";
        finish(new StreamInfoLoader(listener).execute(streamUrl));

        assertEquals(-3, result[0]);
        assertEquals(streamUrl, result[1]);
    }

    @Test
    public void remoteMp3TagsAreFetchedFromItsUrl() throws Exception {
        finish(new HtmlMetadataTask(listener, callback).execute(
                "http://127.0.0.1:" + server.getPort() + "/file.mp3"));

        TrackInfo info = (TrackInfo) result[0];
        assertEquals("Stand-in Artist", info.artist);
        assertEquals("Stand-in Album", info.album);
        assertEquals("2024", info.year);
    }
}
