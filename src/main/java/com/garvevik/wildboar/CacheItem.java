package com.garvevik.wildboar;

/** One entry of the audio cache. */
public class CacheItem {

    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * A new item is NONE, with empty paths, size 0 and no flag; empty() gives exactly this.
     */
    CacheStatus status = CacheStatus.NONE;
    /** The file's name in the cache directory. */
    String filePath = "";
    /** The file a download writes before it is complete. */
    String tempPath = "";
    int size;
    /**
     * The item's flag (setItemFlag): set when its download has completed, cleared when its file
     * is deleted or found missing. A flagged item is cached.
     */
    boolean notFound;

    static CacheItem empty() {
        return new CacheItem();
    }
}
