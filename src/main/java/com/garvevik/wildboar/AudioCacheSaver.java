package com.garvevik.wildboar;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name, and
 * answers with SAVED or ERROR carrying FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The saver and the updater are started with startForegroundService, so from Android 8 on
     * they must go to the foreground at once.
     */
    static void startForeground(Service service) {
        // A resource id is never 0, which startForeground would refuse. The notification uses
        // channel id "audio_cache".
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This is called in onCreate, so it runs once per service instance, before the first
        // intent is handled.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.garvevik.wildboar.extra.FILENAME");
        Intent broadcast = new Intent("com.garvevik.wildboar.AudioCacheSaver.broadcast.SAVED");
        try {
            AudioCacheService.getMap(filename).saveTo(this, filename);
        } catch (IOException e) {
            broadcast.setAction("com.garvevik.wildboar.AudioCacheSaver.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME goes back here, while the loader and the updater copy every extra.
        broadcast.putExtra("com.garvevik.wildboar.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
