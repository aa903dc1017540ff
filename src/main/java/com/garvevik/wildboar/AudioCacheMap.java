package com.garvevik.wildboar;

// TODO(issue 6)
public class AudioCacheMap {
    interface DeleteListener {
        void onDeleteResult(String key, String filePath, boolean success);
    }

    static final AudioCacheMap defaultMap = new AudioCacheMap(0, null);

    volatile AudioCacheApi.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    void mergeFrom(AudioCacheMap other) { }
    boolean isCached(String key) { return false; }
    boolean hasItem(String key) { return false; }
    CacheItem getItem(String key) { return CacheItem.empty(); }
    CacheItem.CacheStatus statusOf(String key) { return CacheItem.CacheStatus.NONE; }
    String getFilePath(String key) { return ""; }
    String getTempPath(String key) { return ""; }
    String newTempPath(String key) { return ""; }
    void setTempPath(String key, String path) { }
    String getDirectory() { return ""; }
    void setItemFlag(String key, boolean flag) { }
    void setItemStatus(String key, CacheItem.CacheStatus status) { }
    void setItemSize(String key, int size) { }
    void setItemSizeAndStatus(String key, int size, CacheItem.CacheStatus status) { }
}
