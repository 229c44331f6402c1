package com.mivorio.dev413647.app964188;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads a track's info in the background. A stream's status goes to the listener's
 * onAudioInfoLoaded, a file's tags to the TrackInfoCallback, a failure to the listener's onError.
 * A cancelled loader reports nothing.
 */
public abstract class TrackInfoLoader<P> extends AsyncTask<P, Void, Object> {

    final AudioInfoLoader.AudioInfoListener listener;
    final TrackInfoCallback callback;
    private String errorData;
    private int errorCode;

    TrackInfoLoader(AudioInfoLoader.AudioInfoListener listener, TrackInfoCallback callback) {
        this.listener = listener;
        this.callback = callback;
    }

    /** Keeps what onError will get; the result null marks the failure. */
    final Object fail(String data, int code) {
        errorData = data;
        errorCode = code;
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof TrackInfo) {
            callback.onTrackInfo((TrackInfo) result);
        } else if (result != null) {
            listener.onAudioInfoLoaded((AudioInfo) result);
        } else {
            listener.onError(errorData, errorCode);
        }
    }

    static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        return connection;
    }

    /**
     * Reads the text frames of an ID3v2.3/2.4 tag at the start of an MP3 file. A file without
     * such a tag gives a TrackInfo with every field null.
     */
    static TrackInfo readTags(InputStream in) throws IOException {
        TrackInfo info = new TrackInfo();
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[10];
        data.readFully(header);
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || header[3] < 3) {
            return info;
        }
        boolean v4 = header[3] >= 4;
        int end = syncsafe(header, 6); // the size of the frames after the tag header
        for (int pos = 0; pos + 10 <= end; ) {
            data.readFully(header);
            pos += 10;
            int size = v4 ? syncsafe(header, 4) : (header[4] & 0xff) << 24 | (header[5] & 0xff) << 16
                    | (header[6] & 0xff) << 8 | header[7] & 0xff;
            // Zero bytes begin the padding after the last frame
            if (header[0] == 0 || size <= 0 || pos + size > end) {
                break;
            }
            byte[] body = new byte[size];
            data.readFully(body);
            pos += size;
            String id = new String(header, 0, 4, "ISO-8859-1");
            if (id.charAt(0) == 'T' && size > 1) {
                String text = new String(body, 1, size - 1,
                        new String[] {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"}[body[0] & 3]);
                text = text.replace("\u0000", "").trim();
                if (id.equals("TIT2")) {
                    info.title = text;
                } else if (id.equals("TPE1")) {
                    info.artist = text;
                } else if (id.equals("TALB")) {
                    info.album = text;
                } else if (id.equals("TYER") || id.equals("TDRC")) {
                    info.year = text;
                }
            }
        }
        return info;
    }

    private static int syncsafe(byte[] b, int at) {
        return (b[at] & 0x7f) << 21 | (b[at + 1] & 0x7f) << 14 | (b[at + 2] & 0x7f) << 7 | b[at + 3] & 0x7f;
    }
}
