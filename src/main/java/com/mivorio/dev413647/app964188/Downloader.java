package com.mivorio.dev413647.app964188;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches one URL into a file over HTTP(S).
 */
final class Downloader {

    interface DownloadCallback {
        void setTotalBytes(long totalBytes);

        /**
         * Told the bytes read so far, about every getBufferSize() bytes; true cancels.
         */
        boolean onProgress(long bytes);

        int getBufferSize();
    }

    private Downloader() {
    }

    /**
     * A reply that is not 2xx, or whose MIME type is one of unacceptableMimeTypes (a captive
     * portal's page, say), throws. A cancelled transfer returns normally; a cancelled or failed one leaves no file.
     */
    static void download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         DownloadCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            // A stalled server ends in an error instead of holding the download (and its cancel)
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if ((code < 200) || (code > 299)) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String type = connection.getContentType();
            String mimeType = (type != null ? type.split(";")[0].trim() : "");
            if ((unacceptableMimeTypes != null) && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
            }
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));

            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[64 * 1024];
                long total = 0;
                long nextReport = callback.getBufferSize();
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    if (total >= nextReport) {
                        nextReport = total + callback.getBufferSize();
                        if (callback.onProgress(total)) {
                            break;
                        }
                    }
                }
                complete = (count == -1);
            } finally {
                out.close();
                in.close();
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
