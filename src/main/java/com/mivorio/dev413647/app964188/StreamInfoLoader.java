package com.mivorio.dev413647.app964188;

import android.text.Html;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Reads a live stream's status from its Shoutcast server's status page, /7.html on the stream's
 * host, whose body is "current listeners,status,peak listeners,max listeners,unique
 * listeners,bitrate,song title".
 */
public class StreamInfoLoader extends TrackInfoLoader<String> {

    public StreamInfoLoader(AudioInfoLoader.AudioInfoListener listener) {
        super(listener, null);
    }

    @Override
    protected Object doInBackground(String... streamUrls) {
        String page;
        try {
            HttpURLConnection connection = open(new URL(new URL(streamUrls[0]), "/7.html"));
            // Shoutcast sends the stream itself, not the page, to a client that is not a browser
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
                page = scanner.hasNext() ? scanner.next() : "";
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return fail(streamUrls[0], -1);
        }
        // The song title comes last and may itself hold commas
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        try {
            AudioInfo info = new AudioInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        } catch (RuntimeException e) {
            return fail(streamUrls[0], -3);
        }
    }
}
