package com.mivorio.dev413647.app964188;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the tags (title, artist, album, year) at the start of a remote audio file from its URL.
 */
public class HtmlMetadataTask extends TrackInfoLoader<String> {

    public HtmlMetadataTask(AudioInfoLoader.AudioInfoListener listener, TrackInfoCallback callback) {
        super(listener, callback);
    }

    @Override
    protected Object doInBackground(String... urls) {
        try {
            HttpURLConnection connection = open(new URL(urls[0]));
            try {
                return readTags(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return fail(urls[0], -1);
        }
    }
}
