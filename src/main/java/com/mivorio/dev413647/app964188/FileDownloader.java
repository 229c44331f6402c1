/*
 * Downloads a URL to a file on the IntentService worker thread, one queued request at a time, and
 * reports each stage through in-process local broadcasts: downloading, progress, downloaded, error
 * and cancelled. Each broadcast copies the extras of the intent that caused it, so receivers can
 * match it to their request. Cancel intents are handled at once on the main thread in
 * onStartCommand. They are matched against the volatile fromUri and timestamp of the running
 * download, and they set both the service's cancelled flag and the current ProgressReporter's
 * flag. The reporter hands its flag back to Downloader at each progress step.
 */
package com.mivorio.dev413647.app964188;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * A cancel intent picks its target with EXTRA_FROM_URI and, optionally, EXTRA_TIMESTAMP.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev413647.app964188.FileDownloader.action.CANCEL";

    /**
     * Every broadcast action below is sent with CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_ERROR = "com.mivorio.dev413647.app964188.FileDownloader.broadcast.ERROR";
    private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev413647.app964188.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.mivorio.dev413647.app964188.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev413647.app964188.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev413647.app964188.FileDownloader.broadcast.CANCELLED";

    /**
     * Request extras passed through to Downloader.download. EXTRA_OVERWRITE defaults to true when
     * absent.
     */
    private static final String EXTRA_FROM_URI = "com.mivorio.dev413647.app964188.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev413647.app964188.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev413647.app964188.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev413647.app964188.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev413647.app964188.extra.OVERWRITE";

    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev413647.app964188.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev413647.app964188.extra.TOTAL_BYTES";

    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev413647.app964188.extra.ERROR_MESSAGE";
    /**
     * A value of 0 means no time was given, which turns the time check in onStartCommand off.
     */
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev413647.app964188.extra.TIMESTAMP";

    /**
     * Written by the worker thread in onHandleIntent and read by onStartCommand on the main
     * thread, so it must be volatile.
     */
    private volatile String fromUri;

    private volatile long timestamp;

    android.support.v4.content.LocalBroadcastManager broadcastManager;

    private volatile boolean cancelled;

    /**
     * Replaced for each download and left in place afterwards, so a later cancel only flags a
     * finished reporter.
     */
    volatile ProgressReporter listener;

    /**
     * Turns Downloader callbacks for one download into progress broadcasts, using its own copy of
     * the request intent.
     */
    final class ProgressReporter implements Downloader.DownloadCallback {
        private String fromUri;
        private Intent intent;
        private long totalBytes;
        /**
         * Set from the main thread by onStartCommand or onDestroy, and read on the worker thread
         * in onProgress.
         */
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long bytes) {
            if (!this.cancelled)
                broadcastProgress(fromUri, bytes, totalBytes, intent);
            // Returning the flag is how a cancel reaches Downloader. Once it is true, no further
            // progress broadcasts go out.
            return this.cancelled;
        }

        @Override
        public final int getBufferSize() {
            // The buffer is 5% of the total with a 2 MiB floor. For a 100 MiB file that is 5 MiB,
            // for a 10 MiB file 512 KiB, raised to 2 MiB. Before setTotalBytes is called the total
            // is 0, giving 2 MiB.
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }
    }

    public FileDownloader() {
        // The name is used for the worker thread.
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This must be set before any broadcast helper runs.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the download still in progress so that its next progress step stops it.
        cancelled = true;
        if (listener != null)
            listener.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    final long cancelStamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // Suppose a download requested at 100 is running. A cancel stamped 90 was
                    // issued before that request and is ignored, while one stamped 120 applies. A
                    // missing stamp on either side skips the check.
                    final boolean cancelTimeOk = cancelStamp == 0 || timestamp == 0 || cancelStamp >= timestamp;
                    // A null URI cancels whatever is running. An empty URI never matches.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && cancelTimeOk)) {
                        cancelled = true;
                        if (listener != null)
                            listener.cancelled = true;
                        // this.fromUri is that of the latest download and may be null if none has
                        // started.
                        broadcastCancelled(this.fromUri, intent);
                    }
                }
            }
        }
        // Every intent, a cancel included, still reaches the base class, which queues it for
        // onHandleIntent. There a cancel does nothing: it is queued only so that the service
        // stops once the intents before it are done.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        // These are set before the download starts, so that cancels arriving during it can match.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // A cancel of an earlier download does not carry over to this one.
        cancelled = false;
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri != null && toPath != null) {
            // A null result means an IOException that has already been broadcast as an error.
            File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation takes precedence: a cancelled run, which onStartCommand has reported, is
            // not reported as downloaded even if a file came back.
            if (!cancelled && file != null) {
                broadcastDownloaded(fromUri, file, intent);
            }
        } else {
            // fromUri may be null here.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        File file = null;
        if (fromUri != null && toPath != null) {
            file = new File(toPath);
            // For a directory target, the file name is taken from the URL.
            if (file.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename != null) {
                    file = new File(file, filename);
                } else {
                    // This propagates out of onHandleIntent without any error broadcast.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }
            // The existing file is returned unchanged, and onHandleIntent still reports it as
            // downloaded.
            if (!overwrite && file.exists()) {
                return file;
            }
            // Keep wifi awake while downloading
            WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {
                // not reference counted, so the single release in finally frees it
                if (wifiLock != null) {
                    wifiLock.setReferenceCounted(false);
                    // If acquire fails, the stack trace is printed and the download goes on
                    // without the lock.
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                // This is sent before any progress, with the resolved absolute path.
                broadcastDownloading(fromUri, file.getAbsolutePath(), intent);
                listener = new ProgressReporter(fromUri, new Intent(intent));
                // The call blocks until the transfer ends. The file is returned even after a
                // cancel, and onHandleIntent then skips the downloaded broadcast.
                Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, listener);
                return file;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), intent);
            } finally {
                // isHeld guards the release when acquire failed.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }

    /**
     * The request extras are copied first, so the URI and message put afterwards replace any
     * same-named keys.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // add extras from the service configuration intent
        if (intent != null)
            broadcastIntent.putExtras(intent);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The broadcast helpers share one pattern: copy the request extras, then set the
     * stage-specific extras over them.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // add extras from the service configuration intent
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // add extras from the service configuration intent
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloaded(String fromUri, File file, Intent intent) {
        String path = file.getAbsolutePath();
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // add extras from the service configuration intent
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The extras come from the cancel intent, not from the cancelled request.
     */
    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // add extras from the service configuration intent
        if (intent != null)
            broadcastIntent.putExtras(intent);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
