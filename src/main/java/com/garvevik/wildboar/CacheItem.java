package com.garvevik.wildboar;

/** One entry of the audio cache. */
public class CacheItem {

    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    CacheStatus status = CacheStatus.NONE;
    String filePath = "";
    boolean notFound;

    // TODO(issue 6)
    static CacheItem empty() {
        return new CacheItem();
    }
}
