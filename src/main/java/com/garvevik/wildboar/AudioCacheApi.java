package com.garvevik.wildboar;

/** What the audio cache tells its listeners. */
public interface AudioCacheApi {

    interface StatusListener {
        /**
         * The key and its new status are passed only when the status actually changes, and always
         * outside the map's lock.
         */
        void onStatusChanged(String key, CacheItem.CacheStatus newStatus);
    }
}
