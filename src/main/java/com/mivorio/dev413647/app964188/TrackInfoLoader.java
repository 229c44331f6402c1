package com.mivorio.dev413647.app964188;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.EOFException;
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
     * Reads the tags of an MP3 file's ID3v2.3/2.4 tag or of a WAV file's LIST/INFO chunk. A file
     * with neither gives a TrackInfo with every field null.
     */
    static TrackInfo readTags(InputStream in) throws IOException {
        TrackInfo info = new TrackInfo();
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[10];
        data.readFully(header);
        String magic = new String(header, 0, 4, "ISO-8859-1");
        if (magic.equals("RIFF")) {
            data.readFully(header, 0, 2); // the end of "WAVE"
            // Chunks: a four-letter id, a little-endian size, the data padded to an even length
            try {
                while (true) {
                    data.readFully(header, 0, 8);
                    int size = (header[4] & 0xff | (header[5] & 0xff) << 8 | (header[6] & 0xff) << 16
                            | (header[7] & 0xff) << 24) + 1 & ~1;
                    byte[] body = new byte[size];
                    data.readFully(body);
                    if (!new String(header, 0, 4, "ISO-8859-1").equals("LIST")) {
                        continue;
                    }
                    for (int pos = 4; pos + 8 <= size; ) {
                        int length = body[pos + 4] & 0xff | (body[pos + 5] & 0xff) << 8;
                        put(info, new String(body, pos, 4, "ISO-8859-1"), new String(body, pos + 8,
                                Math.min(length, size - pos - 8), "ISO-8859-1"));
                        pos += 8 + (length + 1 & ~1);
                    }
                }
            } catch (EOFException e) {
                // the end of the file
            }
        } else if (magic.startsWith("ID3") && header[3] >= 3) {
            boolean v4 = header[3] >= 4;
            int end = syncsafe(header, 6); // the size of the frames after the tag header
            for (int pos = 0; pos + 10 <= end; ) {
                data.readFully(header);
                pos += 10;
                int size = v4 ? syncsafe(header, 4) : (header[4] & 0xff) << 24 | (header[5] & 0xff) << 16
                        | (header[6] & 0xff) << 8 | header[7] & 0xff;
                // Zero bytes begin the padding after the last frame
                if (header[0] == 0 || size <= 1 || pos + size > end) {
                    break;
                }
                byte[] body = new byte[size];
                data.readFully(body);
                pos += size;
                put(info, new String(header, 0, 4, "ISO-8859-1"), new String(body, 1, size - 1,
                        new String[] {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"}[body[0] & 3]));
            }
        }
        return info;
    }

    private static void put(TrackInfo info, String id, String text) {
        text = text.replace("\u0000", "").trim();
        if (id.equals("TIT2") || id.equals("INAM")) {
            info.title = text;
        } else if (id.equals("TPE1") || id.equals("IART")) {
            info.artist = text;
        } else if (id.equals("TALB") || id.equals("IPRD")) {
            info.album = text;
        } else if (id.equals("TYER") || id.equals("TDRC") || id.equals("ICRD")) {
            info.year = text;
        }
    }

    private static int syncsafe(byte[] b, int at) {
        return (b[at] & 0x7f) << 21 | (b[at + 1] & 0x7f) << 14 | (b[at + 2] & 0x7f) << 7 | b[at + 3] & 0x7f;
    }
}
