package com.garvevik.wildboar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Records a finished download (KEY, at PATH) in a cache that is not the current one: in the map
 * registered under AUDIO_CACHE_FILENAME, or else in the one read from the app's private file of
 * that name, and writes that file. Answers with SAVED or ERROR carrying the intent's extras
 * (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.garvevik.wildboar.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.garvevik.wildboar.extra.KEY");
        Intent broadcast = new Intent("com.garvevik.wildboar.AudioCacheUpdater.broadcast.SAVED");
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            // With no registered map, a fresh one is filled from the file. It is not registered,
            // so it lives only for this write.
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                // With no file, the map starts empty and this download becomes its only entry.
                if (getFileStreamPath(filename).exists()) {
                    FileInputStream in = openFileInput(filename);
                    try {
                        map.readFrom(in);
                    } finally {
                        in.close();
                    }
                }
            }
            // The flag is set before the status, so a status listener hearing DOWNLOADED already
            // finds isCached true.
            map.setItemFlag(key, true);
            map.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // The whole map, including the items read from the file, is written over the file.
            map.saveTo(this, filename);
        } catch (IOException e) {
            broadcast.setAction("com.garvevik.wildboar.AudioCacheUpdater.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every extra lets receivers act on KEY, PATH and the autoplay extras.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
