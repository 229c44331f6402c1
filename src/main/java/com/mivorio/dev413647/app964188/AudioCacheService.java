/*
 * Keeps a map of audio download items for one named cache file at a time, starts downloads, loads,
 * saves and merges through other services, and reports item changes as local broadcasts. Callers
 * choose the file with setCurrentFile. Item queries and changes go to currentCache. Downloads go
 * to FileDownloader by intent, and its broadcasts come back through FileDownloaderReceiver, which
 * updates item status, the pending set and the foreground notification. Loads and saves are handed
 * to AudioCacheLoader and AudioCacheSaver; loadingFileName and savingFileName block a repeat
 * request for the same name until the matching receiver clears them. A static registry keeps maps
 * by file name, so switching back to a name reuses its map.
 */
package com.mivorio.dev413647.app964188;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach this instance through the AudioServiceBinder returned by onBind, and started
 * clients drive it through the actions handled in onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Empty until setCurrentFile first gets a non-empty name. It is put on download and cancel
     * intents so that FileDownloaderReceiver can tell results for this file from results for
     * another.
     */
    private String currentFileName = "";

    /**
     * fileName must be non-null, since its length is read first, and an empty name does nothing.
     * If no file was current yet, the items gathered in the default map are carried into the new
     * file's map. Otherwise the old map is saved under its old name first. Example: current "a",
     * call with "b": the save of "a" starts, then the map for "b" becomes current without a merge.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (currentCache != null) {
                if (fileName.equals(currentFileName)) {
                    return; // already current
                }

                if ((currentFileName == null) || (currentFileName.length() <= 0)) {
                    // nothing has been saved yet, so the current items are carried over
                    switchCache(fileName, true);
                    return;
                }
                // The save only starts here and finishes later; startSaving registers the map
                // under the old name, so it can still be found by that name after currentCache is
                // replaced below.
                saveCurrentCache();
            }

            // Also reached when currentCache is null, for example after onDestroy, in which case
            // nothing is saved first.
            switchCache(fileName, false);
        }
    }

    /**
     * Like the other item accessors below, this does nothing, or returns an empty default, while
     * currentCache is null, which is the case after onDestroy.
     */
    public final void setItemFlag(String fromUri, boolean value) {
        if (currentCache != null) {
            currentCache.setFlag(fromUri, value);
        }
    }

    /**
     * With no map this returns CacheItem.empty(), never null.
     */
    public final CacheItem getCacheItem(String fromUri) {
        return (currentCache != null ? currentCache.getItem(fromUri) : CacheItem.empty());
    }

    public final boolean isAvailable(String fromUri) {
        return (currentCache != null ? currentCache.contains(fromUri) : false);
    }

    public final boolean isCached(String fromUri) {
        return (currentCache != null ? currentCache.isCached(fromUri) : false);
    }

    public final String getFilePath(String fromUri) {
        return (currentCache != null ? currentCache.getFilePath(fromUri) : "");
    }

    public final String getFileLocation(String fromUri) {
        return (currentCache != null ? currentCache.getFileLocation(fromUri) : "");
    }

    public final String getCacheDirectory() {
        return (currentCache != null ? currentCache.getDirectory() : "");
    }

    /**
     * Joins the current cache directory with fileName; gives an empty string when there is no map.
     */
    public final String getCacheFilePath(String fileName) {
        return (currentCache != null ? new File(currentCache.getDirectory(), fileName).getPath() : "");
    }

    /**
     * Same as enqueueDownload with no overwrite, no autoplay and no callback intent.
     */
    public final boolean download(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when its file is already on disk, or when a
     * download was started. Returns false for a null or empty URI, with no map, or when a download
     * is needed but NetworkChecker reports offline. A started download posts the foreground
     * notification, counts one active download, marks the item QUEUED, gives it a temporary path
     * and sends the request to FileDownloader.
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Runs before the argument checks; isDownloading returns false for a null URI, so null
        // still falls through to the checks below.
        if (isDownloading(fromUri)) {
            return true; // already downloading
        }

        boolean result = false;
        String toPath = "";

        if ((currentCache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            boolean isCurrent = false;
            boolean doDownload = false;

            // A download is needed when overwrite is set or the item is not cached. Otherwise the
            // file at the recorded path is checked.
            if (overwrite || (!currentCache.isCached(fromUri))) {
                doDownload = true;
            }
            else {
                toPath = currentCache.getFilePath(fromUri);
                isCurrent = new File(toPath).exists();
            }

            if (!doDownload) {
                // The recorded file still exists: the item is set READY and ALREADY_IN_CACHE is
                // broadcast with that path, without going to the network.
                if (isCurrent) {
                    currentCache.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    result = true;
                }
                else {
                    // The item is recorded as cached but its file is gone, so it is downloaded
                    // again.
                    doDownload = true;
                }
            }

            if (doDownload) {
                // When offline nothing is changed and result stays false, so the caller can tell
                // that nothing was queued.
                if (NetworkChecker.isOnline()) {
                    // Only a download that will report back counts as active.
                    showForegroundNotification(getNotificationBuilder()
                                    .setContentText("")
                                    .build());
                    // cancelDownload only sends a cancel for QUEUED or DOWNLOADING items, so this
                    // status is what makes the new download cancellable.
                    currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);

                    // The return value of mkdirs is not checked; a directory that already exists
                    // is fine.
                    new File(currentCache.getDirectory()).mkdirs();
                    // The temporary path is stored on the item, and TO_PATH below is read back
                    // through getFilePath after this setPath rather than taken from toPath
                    // directly.
                    toPath = currentCache.createTempPath(fromUri);
                    currentCache.setPath(fromUri, toPath);
                    Intent intent = new Intent(this, FileDownloader.class);

                    intent.putExtra("com.mivorio.dev413647.app964188.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev413647.app964188.extra.TO_PATH", currentCache.getFilePath(fromUri));
                    intent.putExtra("com.mivorio.dev413647.app964188.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.mivorio.dev413647.app964188.extra.AUTOPLAY", autoplay);
                    // The receiver compares this name with currentFileName when the result comes
                    // back. If the current file has changed by then, the result is passed on to
                    // AudioCacheUpdater for that file.
                    intent.putExtra("com.mivorio.dev413647.app964188.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.mivorio.dev413647.app964188.extra.TIMESTAMP", System.currentTimeMillis());

                    if (autoplayIntent != null) {
                        intent.putExtra("com.mivorio.dev413647.app964188.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The overwrite argument only decided whether to download; the downloader is
                    // always sent false here.
                    intent.putExtra("com.mivorio.dev413647.app964188.extra.OVERWRITE", false);
                    ArrayList<String> list = new ArrayList<String>();
                    list.add("text/html");
                    intent.putStringArrayListExtra("com.mivorio.dev413647.app964188.extra.UNACCEPTABLE_MIME_TYPES", list);
                    startService(intent);
                    // Together with the count added in showForegroundNotification, this pending
                    // entry lets the result handlers decide whether to decrement
                    // activeDownloadCount.
                    addPendingDownload(fromUri);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Capacity given to every AudioCacheMap this service creates: the field default, the one made
     * in onCreate and the one made in switchCache.
     */
    static int defaultCacheCapacity() {
        return 1024;
    }

    /**
     * Works only while NetworkChecker reports online and the item is cached. It returns true for a
     * cached item even when its path is empty and nothing is deleted. An existing file is removed
     * by a FileDeleteTask, so success or failure is reported later through the callback and not
     * through the return value.
     */
    public final boolean deleteFile(final String fromUri) {
        if ((currentCache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            if (NetworkChecker.isOnline()) {
                if (currentCache.isCached(fromUri)) {
                    final String path = currentCache.getFilePath(fromUri);
                    if ((path != null) && (path.length() > 0)) {
                        if (new File(path).exists()) {
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean result) {
                                    // On success the item's flag is cleared and its status is set
                                    // to READY, then DELETED is broadcast with the removed path.
                                    // On failure an ERROR broadcast carries a message with the
                                    // path.
                                    if (result) {
                                        currentCache.setFlag(fromUri, false);
                                        currentCache.setStatus(fromUri, CacheItem.Status.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        }
                        else {
                            // The file is already gone, so only the record is reset and nothing is
                            // broadcast.
                            currentCache.setFlag(fromUri, false);
                            currentCache.setStatus(fromUri, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request. The item's status, the pending set
     * and the active count change only when a CANCELLED broadcast comes back to
     * FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri) {
        if ((currentCache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            CacheItem.Status status = currentCache.getStatus(fromUri);

            if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
                Intent intent = new Intent("com.mivorio.dev413647.app964188.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

                intent.putExtra("com.mivorio.dev413647.app964188.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev413647.app964188.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev413647.app964188.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * lastChangeTime moves on every status change and on every load or merge. lastSaveTime moves
     * only when a SAVED result matches savingFileName, to the time that save started. Both start
     * at 0, so nothing counts as unsaved until something changes. Example: change at 1000 and a
     * save started at 1500 and confirmed gives false; a further change at 1600 gives true.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * filename must be non-null. Empty names, names marked not found and the current name are
     * skipped. Otherwise AudioCacheLoader is asked to load the file in merge mode.
     * AudioCacheLoaderReceiver then merges the current items into that file's registered map,
     * makes it current under currentFileName, deletes the stored file and marks it not found, so a
     * second call for that name does nothing.
     */
    public final void mergeAndDeleteLater(final String filename) {
        boolean doMerge = (filename.length() > 0) && (!isMarkedNotFound(this, filename)) &&
                (!filename.equals(currentFileName));

        if (doMerge) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev413647.app964188.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev413647.app964188.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    public final void setItemProgress(String fromUri, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(fromUri, progress);
        }
    }

    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(fromUri, status);
        }
    }

    public final void setItemProgressWithStatus(String fromUri, int progress, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setProgressWithStatus(fromUri, progress, status);
        }
    }

    ///////////////////////////

    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * The registry is static, so entries outlive any one service instance. It is created on first
     * use; a null cache removes the name, and a null or empty name is ignored.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(fileName, cache);
                }
                else {
                    cacheRegistry.remove(fileName);
                }
            }
        }
    }
    /**
     * Returns null for a null or empty name, for a name that is not registered, or before anything
     * has been registered.
     */
    public static AudioCacheMap getCache(String fileName) {
        if ((fileName != null) && (fileName.length() > 0) && (cacheRegistry != null)) {
            return cacheRegistry.get(fileName);
        }
        return null;
    }

    /**
     * Stores "notfound_" plus the name as true in the private "AudioCacheService" preferences.
     * apply updates the in-memory value at once and writes to disk in the background. Nothing in
     * this class clears the mark.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * Reads the key that markNotFound writes; the default is false, so names never marked pass.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * Reuses the map registered under fileName, or creates, registers and starts loading an empty
     * one. The loaded contents arrive later as LOADED, which calls this again with preserve true
     * and then finds the registered map. preserve has an effect only when a map is already
     * registered and differs from the current one. Example: with "b" registered and "a" current,
     * preserve true merges a's items into b's map, and b's map becomes current.
     */
    private void switchCache(String fileName, boolean preserve) {
        AudioCacheMap newCache = getCache(fileName);

        if (newCache == null) {
            // not registered yet: start with an empty map and load it from the file
            currentCache = new AudioCacheMap(defaultCacheCapacity(), deleteListener);
            currentCache.statusListener = cacheStatusListener;
            registerCache(fileName, currentCache);
            loadFile(fileName);
        }
        else {
            // Listeners are set again because onDestroy clears both listeners on the map it held,
            // and that map can still be in the registry.
            newCache.deleteListener = deleteListener;
            newCache.statusListener = cacheStatusListener;
            if (preserve && (currentCache != null) && (newCache != currentCache)) {
                newCache.mergeFrom(currentCache);
            }

            currentCache = newCache;
        }

        // Set after currentCache, and the loader receiver compares against it, so a LOADED result
        // is accepted only for the file that is current by then.
        currentFileName = fileName;
    }

    private void saveCurrentCache() {
        String fileName = currentFileName;

        registerCache(fileName, currentCache);
        saveFile(fileName);
    }

    /**
     * Skips null or empty names and a name whose load is still running. loadingFileName is cleared
     * by the loader receiver on a normal LOADED, CANCELLED, FILE_NOT_FOUND or ERROR result.
     */
    final void loadFile(String fileName) {
        if ((fileName != null) && (fileName.length() > 0) && (!fileName.equals(loadingFileName))) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev413647.app964188.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    private void saveFile(String fileName) {
        startSaving(fileName, currentCache);
    }
    /**
     * A save of the same name that is still running is not repeated. Starting a save of another
     * name replaces savingFileName, so later results for the earlier name no longer match and are
     * ignored. Example: save "a" at 1000, then "b" at 1100: SAVED for "a" is dropped, and SAVED
     * for "b" sets lastSaveTime to 1100.
     */
    private void startSaving(String fileName, AudioCacheMap map) {
        if ((fileName != null) && (fileName.length() > 0) && (map != null)) {
            if (!fileName.equals(savingFileName)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                registerCache(fileName, map);
                saverIntent.putExtra("com.mivorio.dev413647.app964188.extra.FILENAME", fileName);
                savingFileName = fileName;
                // Kept so that a matching SAVED result can move lastSaveTime to the moment this
                // save began; see hasUnsavedChanges.
                saveStartTime = System.currentTimeMillis();
                // ContextCompat uses startForegroundService where the platform requires it and
                // plain startService on older versions.
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * Like the other broadcast helpers, this sends through LocalBroadcastManager, so the broadcast
     * stays inside the app. CATEGORY_DEFAULT is added so filters that require that category match
     * it.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev413647.app964188.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev413647.app964188.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev413647.app964188.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev413647.app964188.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev413647.app964188.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev413647.app964188.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev413647.app964188.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev413647.app964188.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev413647.app964188.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev413647.app964188.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev413647.app964188.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev413647.app964188.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev413647.app964188.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The first argument goes into the FILE extra; the callers shown pass item URIs, not cache
     * file names.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev413647.app964188.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev413647.app964188.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("com.mivorio.dev413647.app964188.extra.FILE", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Same ERROR action, but with an empty FILE and no ERROR_MESSAGE extra.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev413647.app964188.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev413647.app964188.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    ///////////////////////////
    // Foreground notification

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Incremented once per download started by enqueueDownload. It is decremented on a DOWNLOADED,
     * CANCELLED or ERROR result that counts as coming from the queue, and reset to 0 when it would
     * go below 0. When it reaches 0, changes are saved and the foreground notification is removed.
     */
    private int activeDownloadCount;

    /**
     * The builder is created once and reused. Each use changes only some fields, so earlier
     * settings carry over; for example, enqueueDownload clears the text but leaves the progress
     * bar from the last PROGRESS update.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), AUDIO_CACHE_NOTIFICATION_CHANNEL_ID);
            notificationBuilder.setContentTitle(getString(R.string.status_downloading))
            .setCategory(Notification.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call counts one more active download. Using the same notification id every time makes
     * the newest notification replace the one already shown.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloadCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Channel id shared by the builder and the channel created in onCreate.
     */
    private static final String AUDIO_CACHE_NOTIFICATION_CHANNEL_ID = "audio_cache";

    ///////////////////////////
    // FileDownloader stuff

    private void addPendingDownload(String fromUri) {
        // The set is created on demand, and the receivers set it back to null when it empties, so
        // isDownloading treats null as empty.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Decides both whether enqueueDownload skips a repeat request and whether a result decrements
     * activeDownloadCount.
     */
    final boolean isDownloading(String fromUri) {
        return ((pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri));
    }

    //////////////////////////

    private AudioCacheApi.StatusListener statusListener;

    /**
     * Given to every map this service uses. When a map reports deleting an item's file, the result
     * is turned into a DELETED broadcast, or into an ERROR broadcast with the path.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onDeleteResult(String percentEncodedUri, String filePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(percentEncodedUri, filePath);
            } else {
                broadcastErrorMessage(percentEncodedUri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * A map exists from construction on, before onCreate and before any file is set. Items
     * recorded in it before the first setCurrentFile are merged into the file's map only if that
     * file's map is already registered.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheCapacity(), deleteListener);

    /**
     * Every status change records lastChangeTime, which makes hasUnsavedChanges true until a later
     * save is confirmed. It then broadcasts STATUS_CHANGE with the status name and the URI in
     * FILE, and finally forwards the change to statusListener if one is set.
     */
    private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.Status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev413647.app964188.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev413647.app964188.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev413647.app964188.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * All three hold currentTimeMillis values and start at 0.
     */
    private long lastSaveTime, lastChangeTime, saveStartTime;

    private String pendingLoadFileName = "";

    /////////////

    LocalBroadcastManager broadcastManager;

    /**
     * Sets up the shared directory, the notification channel, the current map's listener and the
     * four local receivers. It runs before any onStartCommand or onBind for this instance.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // directory is static, so every AudioCacheMap uses this path. If getExternalCacheDir
        // returns null, File treats the parent as absent and the path becomes the relative
        // "audio".
        AudioCacheMap.directory = new File(getExternalCacheDir(), "audio").getPath();

        // Create app notification channel for Oreo and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from Android O, and the channel has to exist before
            // the builder's notifications can be shown there. It is low importance, hidden on the
            // lock screen and set to show no badge, lights or vibration.
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(AUDIO_CACHE_NOTIFICATION_CHANNEL_ID, name,
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        ///////////////////////////////////////////////

        if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY)) {
            currentCache = new AudioCacheMap(defaultCacheCapacity(), deleteListener);
        }
        currentCache.statusListener = cacheStatusListener;

        // Each receiver is registered only once. Its filter lists exactly the actions that the
        // receiver's onReceive tests.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app964188.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev413647.app964188.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev413647.app964188.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev413647.app964188.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev413647.app964188.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app964188.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev413647.app964188.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev413647.app964188.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Cleared at registration so that no earlier name blocks the first save;
                // loadingFileName below is cleared the same way.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app964188.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev413647.app964188.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev413647.app964188.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev413647.app964188.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app964188.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev413647.app964188.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev413647.app964188.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are removed first, so results that arrive later, including the result of the final
     * save started below, are not handled. savingFileName is cleared before saveIfChanged, so the
     * final save is not skipped because an earlier save was still listed. When no file was ever
     * set, startSaving ignores the empty name and nothing is saved.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // Listeners are cleared because the map can stay reachable through the static registry
        // after this instance is gone.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    /**
     * Saves the current map under currentFileName only when a change is newer than the last
     * confirmed save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFileName, currentCache);
        }
    }

    /**
     * URIs started by enqueueDownload or reported as DOWNLOADING; null when empty.
     */
    private Set<String> pendingDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in progress, or empty. It stays null until onCreate sets it.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private String loadingFileName;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles FileDownloader results. An action is applied to the current map only when the
     * result's cache file is current or the URI is already in the current map. The if blocks are
     * separate, but an intent has one action, so only one of them runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.mivorio.dev413647.app964188.extra.AUDIO_CACHE_FILENAME");
            // False when the filename extra is missing, so such results depend only on whether the
            // URI is in the map.
            boolean currentFile = (filename != null) && filename.equals(currentFileName);

            if ("com.mivorio.dev413647.app964188.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev413647.app964188.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (currentFile || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev413647.app964188.extra.TO_PATH");

                        AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // The URI is added even if this instance did not start the download. Its
                        // later result then counts as coming from the queue although nothing was
                        // added to activeDownloadCount, which is why the count is reset to 0
                        // instead of going negative.
                        addPendingDownload(fromUri);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev413647.app964188.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev413647.app964188.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.mivorio.dev413647.app964188.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }

            if ("com.mivorio.dev413647.app964188.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev413647.app964188.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (currentFile || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev413647.app964188.extra.TO_PATH");

                        // The flag marks the item as held on disk; deleteFile and the delete paths
                        // clear it again.
                        AudioCacheService.this.currentCache.setFlag(fromUri, true);
                        AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev413647.app964188.extra.AUTOPLAY", false);
                        // The caller's PendingIntent is sent only when autoplay was requested. If
                        // its sender has cancelled it, CanceledException is caught and ignored.
                        if (autoplay) {
                            PendingIntent forwardIntent = (PendingIntent) intent
                                    .getParcelableExtra("com.mivorio.dev413647.app964188.extra.AUTOPLAY_INTENT");
                            if (forwardIntent != null) {
                                try {
                                    forwardIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Worked out before the URI is removed from the pending set below, since
                        // after the removal isDownloading would return false.
                        boolean fromNotificationQueue = currentFile || isDownloading(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Example: two downloads enqueued makes the count 2. The first DOWNLOADED
                        // takes it to 1 and the notification stays; the second takes it to 0,
                        // which saves changes and removes the notification.
                        if (fromNotificationQueue) {
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs even when the block above has already updated the current map
                    // because the URI was in it. AudioCacheUpdater receives all the original
                    // extras plus the file name, key and path, and its result comes back to
                    // AudioCacheUpdaterReceiver.
                    if (!currentFile) {
                        // the item belongs to another cache file: let the updater record it there
                        String toPath = intent.getStringExtra("com.mivorio.dev413647.app964188.extra.TO_PATH");
                        if ((filename != null) && (filename.length() > 0) &&
                                (fromUri != null) && (fromUri.length() > 0) &&
                                (toPath != null) && (toPath.length() > 0)) {
                            Intent msg = new Intent("com.mivorio.dev413647.app964188.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                msg.putExtras(intent.getExtras());
                            }
                            msg.putExtra("com.mivorio.dev413647.app964188.extra.AUDIO_CACHE_FILENAME", filename);
                            msg.putExtra("com.mivorio.dev413647.app964188.extra.KEY", fromUri);
                            msg.putExtra("com.mivorio.dev413647.app964188.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, msg);
                        }
                    }
                }
            }

            // Shows the last path segment of TO_PATH as the notification text; example:
            // "/x/audio/track.tmp" gives "track.tmp". A path with '/' or '\\' is split at the last
            // one found. The byte counts are cast to int, so values above Integer.MAX_VALUE are
            // truncated, and a missing TOTAL_BYTES gives a maximum of 0.
            if ("com.mivorio.dev413647.app964188.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev413647.app964188.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (currentFile || currentCache.contains(fromUri)) {
                        final long progressBytes = intent
                                .getLongExtra("com.mivorio.dev413647.app964188.extra.PROGRESS_BYTES", 0L);
                        final long totalBytes = intent
                                .getLongExtra("com.mivorio.dev413647.app964188.extra.TOTAL_BYTES", 0L);
                        final String toPath = intent.getStringExtra("com.mivorio.dev413647.app964188.extra.TO_PATH");

                        String fileName = "";
                        if (toPath != null) {
                            fileName = toPath;
                            int separatorPos = fileName.lastIndexOf('/');
                            if (separatorPos < 0) {
                                separatorPos = fileName.lastIndexOf('\\');
                            }
                            if (separatorPos >= 0) {
                                fileName = fileName.substring(separatorPos + 1);
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the foreground notification's id, so this replaces the notification
                        // that startForeground posted.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // Sets the item to CANCELLED and updates the pending set and the active count in the
            // same way as DOWNLOADED, but sends no AudioCache broadcast of its own here.
            if ("com.mivorio.dev413647.app964188.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev413647.app964188.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (currentFile || currentCache.contains(fromUri)) {
                        AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        boolean fromNotificationQueue = currentFile || isDownloading(fromUri);
                        if (fromNotificationQueue) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // Sets the item to ERROR. It forwards the downloader's message with the URI, or sends
            // the bare error broadcast when the message is missing or empty. The pending set and
            // the count are then updated in the same way as on DOWNLOADED.
            if ("com.mivorio.dev413647.app964188.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev413647.app964188.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (currentFile || currentCache.contains(fromUri)) {
                        AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev413647.app964188.extra.ERROR_MESSAGE");
                        if ((errorMessage == null) || (errorMessage.length() <= 0)) {
                            AudioCacheService.this.broadcastError();
                        }
                        else {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev413647.app964188.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.mivorio.dev413647.app964188.extra.ERROR_MESSAGE", errorMessage);
                            broadcast.putExtra("com.mivorio.dev413647.app964188.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        boolean fromNotificationQueue = currentFile || isDownloading(fromUri);
                        if (fromNotificationQueue) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only results for the name in savingFileName are handled; results for other names are
     * ignored. Every handled outcome clears savingFileName, which allows the next save of any
     * name, and starts a pending load if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // SAVED is the only outcome that moves lastSaveTime. After CANCELLED or ERROR,
            // hasUnsavedChanges stays true and the next saveIfChanged tries again.
            if ("com.mivorio.dev413647.app964188.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev413647.app964188.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFileName)) {
                        // This records when the save started, not when the result arrived: the
                        // saver may have written the map before a later change. Example: save
                        // started at 1000, change at 1200, SAVED received at 1300, and
                        // hasUnsavedChanges() is true.
                        AudioCacheService.this.lastSaveTime = saveStartTime;
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev413647.app964188.AudioCache.broadcast.SAVED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev413647.app964188.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                        savingFileName = "";
                        // Loads held back while a save runs start here, whichever way the save
                        // ended.
                        if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)) {
                            loadFile(pendingLoadFileName);
                            pendingLoadFileName = "";
                        }
                    }
                }
            }
            else if ("com.mivorio.dev413647.app964188.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev413647.app964188.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFileName)) {
                        AudioCacheService.this.broadcastCancelled(filename);
                        savingFileName = "";
                        if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)) {
                            loadFile(pendingLoadFileName);
                            pendingLoadFileName = "";
                        }
                    }
                }
            }
            else if ("com.mivorio.dev413647.app964188.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev413647.app964188.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFileName)) {
                        AudioCacheService.this.broadcastError();
                        savingFileName = "";
                        if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)) {
                            loadFile(pendingLoadFileName);
                            pendingLoadFileName = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. Normal results apply only to the current file or the load
     * in progress; merge results come from mergeAndDeleteLater.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev413647.app964188.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev413647.app964188.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev413647.app964188.extra.MERGE_AND_DELETE", false);

                    // Nothing happens, and nothing is broadcast, when the loaded name is current
                    // or is not in the registry.
                    if (mergeAndDelete) {
                        AudioCacheMap newCache = null;

                        if (!filename.equals(currentFileName)) {
                            newCache = getCache(filename);
                        }
                        if (newCache != null) {
                            newCache.deleteListener = deleteListener;
                            newCache.statusListener = cacheStatusListener;
                            // The current items are merged into the loaded file's map, and that
                            // map then becomes current and is registered under the current name.
                            // Example: current "a" with its map, merge "old": old's map receives
                            // a's items and is then stored as "a".
                            if ((newCache != currentCache) && (currentCache != null)) {
                                newCache.mergeFrom(currentCache);
                            }
                            currentCache = newCache;
                            registerCache(currentFileName, currentCache);
                            // The stored copy of the merged file is looked up in the app's private
                            // files directory and deleted in the background; the result of the
                            // delete is ignored.
                            File cacheFile = getFileStreamPath(filename);

                            String filePath = cacheFile.getAbsolutePath();
                            if (cacheFile.exists()) {
                                FileDeleteTask deleteTask = new FileDeleteTask(
                                        new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onResult(boolean succeeded) {
                                            }
                                        });
                                deleteTask.execute(filePath);
                            }
                            // Marked not found and taken out of the registry, so
                            // mergeAndDeleteLater skips the name and getCache returns null for it.
                            markNotFound(AudioCacheService.this, filename);
                            if (cacheRegistry != null) {
                                cacheRegistry.remove(filename);
                            }

                            // The merged map counts as changed until a save is confirmed.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    }
                    else {
                        // A normal load result for a file that is no longer current is dropped.
                        if (!filename.equals(currentFileName)) {
                            return;
                        }
                        // Switches to the map registered under this name and merges the previous
                        // current map into it if they differ.
                        switchCache(filename, true);
                        if (filename.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }

                        // Loaded contents count as changed, so the next saveIfChanged writes them
                        // out.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);

                        loadingFileName = "";

                    }
                }
            }
            else if ("com.mivorio.dev413647.app964188.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev413647.app964188.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("com.mivorio.dev413647.app964188.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev413647.app964188.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev413647.app964188.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if ((filename != null) && filename.equals(loadingFileName)) {
                        AudioCacheService.this.broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev413647.app964188.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev413647.app964188.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev413647.app964188.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if ((filename != null) && filename.equals(loadingFileName)) {
                        AudioCacheService.this.broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for items recorded in a cache file other than the current
     * one. These results affect only the pending set, the active count and the broadcasts;
     * currentCache is not touched.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev413647.app964188.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev413647.app964188.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    final String path = intent.getStringExtra("com.mivorio.dev413647.app964188.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev413647.app964188.extra.AUTOPLAY", false);

                    // As in FileDownloaderReceiver, the caller's PendingIntent is sent only when
                    // autoplay was requested, and a cancelled one is ignored.
                    if (autoplay) {
                        PendingIntent forwardIntent = (PendingIntent) intent.getParcelableExtra("com.mivorio.dev413647.app964188.extra.AUTOPLAY_INTENT");
                        if (forwardIntent != null) {
                            try {
                                forwardIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Only a URI still in the pending set decrements the active count. DOWNLOADED
                    // is broadcast in both branches.
                    boolean fromNotificationQueue = isDownloading(key);

                    if (fromNotificationQueue) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.mivorio.dev413647.app964188.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled or failed updates send no broadcast; they only release the pending
                // entry and the count.
                String key = intent.getStringExtra("com.mivorio.dev413647.app964188.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isDownloading(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev413647.app964188.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev413647.app964188.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isDownloading(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    ////////////////////////

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this instance.
        return new AudioServiceBinder<AudioCacheService>(this);
    }


    @Override
    public boolean onUnbind(Intent intent) {
        return true; // To call OnRebind on next bind
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * intent and its action must be non-null, since equals is called on the action; an unknown
     * action does nothing. START_NOT_STICKY means the system does not recreate the service on its
     * own after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Process this Intent:
        String action = intent.getAction();
        String fileName;

        // START only makes sure the service is running; onCreate has already done the setup.
        if (action.equals("com.mivorio.dev413647.app964188.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        else if (action.equals("com.mivorio.dev413647.app964188.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty name falls back to currentFileName. With ONLY_IF_CHANGED true,
            // the save runs only when hasUnsavedChanges is true; otherwise it always runs.
            // Example: a change at 1000 and a confirmed save started at 1500 means an
            // ONLY_IF_CHANGED request does nothing.
            fileName = intent.getStringExtra("com.mivorio.dev413647.app964188.extra.FILENAME");
            if (((fileName == null) || (fileName.length() == 0)) &&
                    (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            if (!intent.getBooleanExtra("com.mivorio.dev413647.app964188.extra.ONLY_IF_CHANGED", false) ||
                    hasUnsavedChanges()) {
                saveFile(fileName);
            }
        }
        else if (action.equals("com.mivorio.dev413647.app964188.AudioCache.action.LOAD_CACHE")) {
            // A missing or empty name falls back to currentFileName. A normal LOADED result is
            // applied only if the name is still current when it arrives.
            fileName = intent.getStringExtra("com.mivorio.dev413647.app964188.extra.FILENAME");
            if (((fileName == null) || (fileName.length() == 0)) &&
                    (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            loadFile(fileName);
        }
        else if (action.equals("com.mivorio.dev413647.app964188.AudioCache.action.SET_ITEM")) {
            // no action
        }
        else if (action.equals("com.mivorio.dev413647.app964188.AudioCache.action.DOWNLOAD")) {
            // Extras absent from the intent give no overwrite, no autoplay and a null callback
            // intent; a missing URI makes enqueueDownload return false.
            enqueueDownload(intent.getStringExtra("com.mivorio.dev413647.app964188.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev413647.app964188.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev413647.app964188.extra.AUTOPLAY", false),
                    (PendingIntent)intent.getParcelableExtra("com.mivorio.dev413647.app964188.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.mivorio.dev413647.app964188.AudioCache.action.DELETE")) {
            // The boolean result of deleteFile is not passed back to the caller of this intent.
            deleteFile(intent.getStringExtra("com.mivorio.dev413647.app964188.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }
}
