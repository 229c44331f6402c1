package com.mivorio.dev413647.app964188;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's items by (percent-encoded) track URI, least recently used first. Past its
 * capacity the oldest item goes, and its file with it. All methods lock the map, so the loader,
 * saver and updater threads may use it while the service does.
 */
public class AudioCacheMap {

    public interface CacheDeleteListener {
        void onDeleteResult(String percentEncodedUri, String filePath, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The folder of the downloaded files, set by AudioCacheService when it is created.
     */
    static String directory = "";

    public AudioCacheApi.StatusListener statusListener;
    public CacheDeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, CacheDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            evict();
        }
        return item;
    }

    private void evict() {
        while (items.size() > capacity) {
            Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
            items.remove(eldest.getKey());
            String path = new File(directory, eldest.getValue().fileName).getPath();
            if (eldest.getValue().downloaded && eldest.getValue().fileName.length() > 0) {
                boolean deleted = new File(path).delete();
                if (deleteListener != null) {
                    deleteListener.onDeleteResult(eldest.getKey(), path, deleted);
                }
            }
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null ? item : CacheItem.empty());
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.downloaded;
    }

    /**
     * The item's file in the cache folder, or "" when it has none.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return ((item != null) && (item.fileName.length() > 0) ? new File(directory, item.fileName).getPath() : "");
    }

    /**
     * The file as a URI a player can open, or "" when there is none.
     */
    public synchronized String getFileLocation(String key) {
        String path = getFilePath(key);
        return (path.length() > 0 ? Uri.fromFile(new File(path)).toString() : "");
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * A path in the cache folder that no file has yet, named after the URI's last segment.
     */
    public String createTempPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        File file;
        do {
            file = new File(directory, Long.toString(System.nanoTime(), 36) + "_" + (name != null ? name : "audio"));
        } while (file.exists());
        return file.getPath();
    }

    /**
     * Only the file's name is kept: the cache folder is where the files are.
     */
    public synchronized void setPath(String key, String path) {
        obtain(key).fileName = new File(path).getName();
    }

    public synchronized void setFlag(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * The status listener hears of each change.
     */
    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public void setProgressWithStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * Takes the other map's items that this one lacks, or has without their download.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem mine = items.get(entry.getKey());
                if ((mine == null) || (!mine.downloaded && entry.getValue().downloaded)) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
            evict();
        }
    }

    synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            out.writeUTF(entry.getKey());
            out.writeUTF(entry.getValue().fileName);
            out.writeBoolean(entry.getValue().downloaded);
            out.writeUTF(entry.getValue().status.name());
            out.writeInt(entry.getValue().progress);
        }
        out.flush();
    }

    synchronized void read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = obtain(in.readUTF());
            item.fileName = in.readUTF();
            item.downloaded = in.readBoolean();
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.progress = in.readInt();
        }
    }
}
