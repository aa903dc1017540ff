package com.garvevik.wildboar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map of FILENAME from the app's private file of that name into the map
 * registered under it (registering a new one when there is none), and answers with LOADED,
 * FILE_NOT_FOUND or ERROR, carrying FILENAME and MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.garvevik.wildboar.extra.FILENAME");
        Intent broadcast = new Intent("com.garvevik.wildboar.AudioCacheLoader.broadcast.LOADED");
        try {
            // A missing file throws FileNotFoundException here, before any map is made or
            // registered.
            FileInputStream in = openFileInput(filename);
            try {
                AudioCacheMap map = AudioCacheService.getMap(filename);
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    // The new map is registered so that the next getMap(filename) finds it.
                    AudioCacheService.registerMap(filename, map);
                }
                // readFrom keeps items the map already has, so entries set while the file was
                // being read win over the file.
                map.readFrom(in);
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            broadcast.setAction("com.garvevik.wildboar.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } catch (IOException e) {
            broadcast.setAction("com.garvevik.wildboar.AudioCacheLoader.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the start intent goes back on the answer, not only FILENAME.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
