package com.mivorio.dev413647.app964188;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * SET_DOWNLOADED: records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME,
 * which is not the service's current one, and answers SAVED or ERROR with the request's extras.
 * Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this, 2);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev413647.app964188.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev413647.app964188.extra.KEY");
        String result = "SAVED";
        try {
            // The registered map if there is one, else the file's content
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheCapacity(), null);
                File file = getFileStreamPath(fileName);
                if (file.exists()) {
                    InputStream in = new FileInputStream(file);
                    try {
                        map.read(in);
                    } finally {
                        in.close();
                    }
                }
            }
            map.setPath(key, intent.getStringExtra("com.mivorio.dev413647.app964188.extra.PATH"));
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.save(this, fileName, map);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.mivorio.dev413647.app964188.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
