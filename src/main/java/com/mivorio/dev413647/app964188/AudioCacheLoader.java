/*
 * Runs on the IntentService worker thread, one intent at a time. The FILENAME extra is both the
 * private file read and the key the map is registered under. The result reaches only this app's
 * receivers, through a local broadcast whose action ends in the result.
 */
package com.mivorio.dev413647.app964188;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a private cache file into a new AudioCacheMap, registers it with AudioCacheService under
 * the file's name and answers LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev413647.app964188.extra.FILENAME");
        String result = "LOADED";
        // Resolves the name in the app's private files folder, where AudioCacheSaver's
        // openFileOutput writes it.
        File file = getFileStreamPath(fileName);
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            // With no delete listener, items evicted while reading go silently: with capacity C
            // and a file of C + 1 entries, the first entry read is evicted and its downloaded file
            // deleted.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheCapacity(), null);
            try {
                InputStream in = new FileInputStream(file);
                try {
                    map.read(in);
                } finally {
                    in.close();
                }
                // Registered only after a complete read; on IOException the partly filled map is
                // dropped and nothing is registered.
                AudioCacheService.registerCache(fileName, map);
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // For example, a missing file gives the action ending in broadcast.FILE_NOT_FOUND.
        Intent broadcast = new Intent("com.mivorio.dev413647.app964188.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev413647.app964188.extra.FILENAME", fileName);
        // Echoed unchanged, false when absent, so the receiver knows what the request asked for.
        broadcast.putExtra("com.mivorio.dev413647.app964188.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev413647.app964188.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
