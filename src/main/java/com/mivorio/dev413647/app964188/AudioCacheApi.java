package com.mivorio.dev413647.app964188;

/**
 * The audio cache as the screens hold it (AudioCacheService implements it).
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }
}
