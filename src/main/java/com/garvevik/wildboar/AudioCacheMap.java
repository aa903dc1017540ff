package com.garvevik.wildboar;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: a CacheItem per URL, with the files in the cache directory. The service, its
 * loader, saver and updater and the screen's cache pass use it from several threads, so every
 * access holds the map's lock; listeners are called outside it.
 */
public class AudioCacheMap {
    interface DeleteListener {
        void onDeleteResult(String key, String filePath, boolean success);
    }

    static final AudioCacheMap defaultMap = new AudioCacheMap(0, null);

    /**
     * These are volatile because setItemStatus reads them outside the lock, on whichever thread
     * sets a status.
     */
    volatile AudioCacheApi.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final Map<String, CacheItem> items;

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.items = new LinkedHashMap<String, CacheItem>(capacity);
        this.deleteListener = deleteListener;
    }

    /** Copies the other map's items into this one; an item of the other map replaces this one's. */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // The other map is copied under its own lock and then put under this one. The two locks
        // are never held together, so two maps merging into each other cannot deadlock.
        synchronized (other) {
            copy = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    /** Whether the key's download has completed (its item is flagged). */
    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.notFound;
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** The key's item, or an empty item when the key has none. */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gets no item added here; only the setters create one, through itemOf.
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.CacheStatus statusOf(String key) {
        return getItem(key).status;
    }

    /**
     * The file of a URL in the cache directory, named by the URL's last part. A stored file name
     * gives the same path as its URL.
     */
    String getFilePath(String key) {
        return getDirectory() + "/" + AudioItem.fileNameOf(key);
    }

    String getTempPath(String key) {
        return getItem(key).tempPath;
    }

    /** The file that FileDownloader writes while it downloads to getFilePath(key). */
    String newTempPath(String key) {
        return getFilePath(key) + ".part";
    }

    synchronized void setTempPath(String key, String path) {
        itemOf(key).tempPath = path;
    }

    /** The folder audio_cache in the app's external files. */
    String getDirectory() {
        // When getExternalFilesDir gives null, the path is the relative "audio_cache".
        return new File(NetworkUtil.application().getExternalFilesDir(null), "audio_cache").getPath();
    }

    synchronized void setItemFlag(String key, boolean flag) {
        itemOf(key).notFound = flag;
    }

    /** Sets the status, telling the status listener when it changes. */
    void setItemStatus(String key, CacheItem.CacheStatus status) {
        CacheItem.CacheStatus oldStatus;
        // The old status is taken under the lock so the change test below sees the value this call
        // replaced.
        synchronized (this) {
            CacheItem item = itemOf(key);
            oldStatus = item.status;
            item.status = status;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        // Setting the status it already has notifies no listener.
        if (listener != null && oldStatus != status) {
            listener.onStatusChanged(key, status);
        }
    }

    synchronized void setItemSize(String key, int size) {
        itemOf(key).size = size;
    }

    void setItemSizeAndStatus(String key, int size, CacheItem.CacheStatus status) {
        // These are two separate lock holds, so another thread can see the new size with the old
        // status in between.
        setItemSize(key, size);
        setItemStatus(key, status);
    }

    /** Writes the items: their count, then each key and its item. */
    synchronized void writeTo(OutputStream stream) throws IOException {
        // readFrom reads these fields in this same order, so the two must change together.
        // writeUTF throws UTFDataFormatException for a string over 65535 encoded bytes.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeUTF(item.filePath);
            out.writeUTF(item.tempPath);
            out.writeInt(item.size);
            out.writeBoolean(item.notFound);
        }
        // The buffered wrapper is never closed here, so without flush the bytes still in its
        // buffer would be lost when saveTo closes the stream.
        out.flush();
    }

    /** Writes the items over the app's private file of that name. */
    void saveTo(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces the file's whole content.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            writeTo(out);
        } finally {
            out.close();
        }
    }

    /**
     * Reads items written by writeTo. A key that already has an item keeps it, since it was set
     * while the file was being read.
     */
    synchronized void readFrom(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        // A count of 0 or less reads no items. A cut-off file throws EOFException partway, leaving
        // the items read so far in the map.
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            // valueOf throws IllegalArgumentException for a status name that CacheStatus lacks.
            item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            item.filePath = in.readUTF();
            item.tempPath = in.readUTF();
            item.size = in.readInt();
            item.notFound = in.readBoolean();
            if (!items.containsKey(key)) {
                items.put(key, item);
            }
        }
    }

    private CacheItem itemOf(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // A new item's file path is the key's last part; its other fields keep CacheItem's
            // defaults.
            item.filePath = AudioItem.fileNameOf(key);
            items.put(key, item);
        }
        return item;
    }
}
