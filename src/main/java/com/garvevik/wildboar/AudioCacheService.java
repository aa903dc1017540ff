/*
 * Keeps the active audio cache map for the app as an Android service and downloads URLs into it.
 * Saving and loading of cache files are handed to the AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater services, and transfers to FileDownloader. Requests arrive as start intents in
 * onStartCommand or as direct calls through the binder. Results come back as local broadcasts to
 * four receivers registered in onCreate, which update item statuses, the pending-URL set and the
 * save and load bookkeeping. Each map status change stamps lastChangeTime, and a finished save
 * records its start time, so lastChangeTime > lastSaveTime means there are unsaved changes. Active
 * downloads hold the service in the foreground until their count returns to zero.
 */
package com.garvevik.wildboar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.garvevik.wildboar.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients can bind through LocalBinder and call the AudioCacheApi methods directly, or send
 * intents, which onStartCommand turns into calls to the same methods.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Registry from cache filename to map, shared by every instance through static state. It stays
     * null until the first registerMap call with a non-empty name. getMap is public and static, so
     * code outside this service can look up a map by filename.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * The map that every item accessor and download works on. switchCache and mergeCache replace
     * it, and onDestroy sets it to null, so each public accessor checks for null before using it.
     */
    AudioCacheMap currentMap = null;
    /**
     * A null receiver field means that receiver is not registered; onCreate registers only the
     * ones that are null, and onDestroy sets them back to null.
     */
    private FileDownloaderReceiver downloaderReceiver = null;
    /**
     * URLs with a download in flight that this service should finish. Kept null rather than empty:
     * removePendingUrl drops the set once it empties, and addPendingUrl creates it again.
     */
    private Set<String> pendingUrls = null;
    /**
     * All three times come from System.currentTimeMillis(). lastChangeTime is set by
     * mapStatusListener and after loads and merges. savingStartTime is stamped in startSaver.
     * lastSaveTime copies savingStartTime only when the matching SAVED broadcast arrives, so
     * hasChangedSinceSave also counts changes made while a save was running.
     */
    private long lastChangeTime = 0; // Time in milliseconds of the most recent
                                     // change
    private long lastSaveTime = 0;   // Time in milliseconds of the start of the
                                     // most recent completed save
    private long savingStartTime = 0; // Time in milliseconds of the running save's start
    /**
     * Built once by getNotificationBuilder and then reused, so the progress updates in
     * FileDownloaderReceiver change the same notification that showForegroundNotification posted.
     */
    private NotificationCompat.Builder notificationBuilder = null;
    private NotificationManager notificationManager = null;
    /**
     * Raised by showForegroundNotification and lowered by onDownloadFinished. When it reaches zero
     * the service leaves the foreground and stops its started state.
     */
    private int activeDownloads = 0;

    /**
     * Name of the file the current map belongs to; the empty string means none. Downloader
     * broadcasts are matched against it, and SAVE_CACHE and LOAD_CACHE fall back to it when no
     * filename extra is given.
     */
    String currentFilename = "";
    /**
     * Set in onCreate. Every broadcast helper and every receiver registration goes through it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager broadcaster = null;

    // Optional listener for item status changes
    private AudioCacheApi.StatusListener listener = null;

    /**
     * Name of the cache file the loader is working on. startLoader uses it to skip a second start
     * for the same name, and the loader receiver uses it to match replies. It is null until
     * onCreate sets it to the empty string.
     */
    private String loadingFilename;
    private AudioCacheLoaderReceiver loaderReceiver = null;

    /**
     * Name of the cache file the saver is working on. startSaver uses it to refuse a second save
     * of the same name, and the saver receiver only reacts to replies whose FILENAME equals it.
     */
    private String savingFilename;
    private AudioCacheSaverReceiver saverReceiver = null;
    private AudioCacheUpdaterReceiver updaterReceiver = null;

    // Load this cache when we are done saving the current cache
    private String pendingFilename = "";

    /**
     * Attached to every map this service makes current. It turns a map's delete result into a
     * DELETED broadcast or an error broadcast carrying the file path.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(final String key, final String filePath,
                                                                    boolean success) {
            if (success) {
                broadcastDeleted(key, filePath);
            }
            else {
                broadcastErrorMessage(key,
                            getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Attached to every map this service makes current. It stamps lastChangeTime, so a later
     * saveIfChanged sees unsaved work, then re-broadcasts the change and forwards it to the
     * optional listener.
     */
    private AudioCacheApi.StatusListener mapStatusListener =
                                    new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(final String key, CacheStatus newStatus) {
            lastChangeTime = System.currentTimeMillis();

            // Broadcast this change
            broadcastStatusChange(key, newStatus);

            // Call listener, if we have one
            if (listener != null)
                listener.onStatusChanged(key, newStatus);
        }
    };

    /**
     * Gives the instance a usable map before onCreate. This map has no status listener yet;
     * onCreate attaches mapStatusListener.
     */
    public AudioCacheService() {
        currentMap = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);
    }

    /**
     * Capacity passed to the AudioCacheMap constructor each time this service creates a fresh map.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Each call counts one more active download and posts under the same notification id, so
     * repeated calls replace a single foreground notification instead of adding new ones.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;

        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Passes a finished download that belongs to a cache file other than the current one to
     * AudioCacheUpdater, which sets the item in that file. If any of filename, key or path is null
     * or empty, nothing is sent.
     */
    private void queueDownloadedUpdate(String audioCacheFilename, String key,
                                       String path, Intent intent) {
        if (audioCacheFilename != null &&
                            !audioCacheFilename.isEmpty() &&
                            key != null &&
                            !key.isEmpty() &&
                            path != null &&
                            !path.isEmpty()) {
            Intent updateIntent = new Intent(
                                        "com.garvevik.wildboar.AudioCacheUpdater.action.SET_DOWNLOADED",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheUpdater.class);

            // The downloader broadcast's extras are copied first, so autoplay settings travel
            // along. The three puts that follow overwrite the filename, key and path with the
            // checked arguments.
            if (intent != null)
                updateIntent.putExtras(intent.getExtras());

            updateIntent.putExtra("com.garvevik.wildboar.extra.AUDIO_CACHE_FILENAME",
                                                    audioCacheFilename);
            updateIntent.putExtra("com.garvevik.wildboar.extra.KEY", key);
            updateIntent.putExtra("com.garvevik.wildboar.extra.PATH", path);

            // Started as a foreground service, so the platform lets it start on Android O and
            // later while the app is in the background.
            ContextCompat.startForegroundService(this, updateIntent);
            }
    }

    /**
     * A null map removes the entry for the filename, and a null or empty filename is ignored. The
     * registry is created on first use.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();

            if (cacheMaps != null) {
                if (map != null)
                    cacheMaps.put(filename, map);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes. The preference file name and key prefix must stay
     * the same in both methods. The filename must be non-null; an empty name returns false without
     * touching preferences.
     */
    static boolean isNotFoundMarked(Context context, String filename) {
        if (filename.length() > 0) {
            final String prefsName = "AudioCacheService";
            final String keyPrefix = "notfound_";

            SharedPreferences prefs = context.getSharedPreferences(prefsName,
                                                    MODE_PRIVATE);

            if (prefs != null)
                return prefs.getBoolean(keyPrefix.concat(filename), false);
        }

        return false;
    }

    /**
     * The map is registered under the filename before the saver starts, so the saver can find it
     * through getMap.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        // Actually launch the saver, if there's a map to save and this isn't
        // the same cache that's already in the process of saving

        if (filename != null && filename.length() > 0 && map != null &&
                                                    !filename.equals(savingFilename)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);

            // Make sure the saver's map is also getting registered
            registerMap(filename, map);

            // Add the specified filename to the intent
            saverIntent.putExtra("com.garvevik.wildboar.extra.FILENAME", filename);

            // Recorded before the saver runs so its SAVED, CANCELLED or ERROR reply can be
            // matched. Until then, startSaver refuses another save of the same name.
            savingFilename = filename;
            // The time is taken at the start of the save, not the end. For example, with a save
            // started at 1000, a change at 1500 and SAVED at 2000, lastSaveTime becomes 1000, and
            // 1500 > 1000 still reports unsaved changes.
            savingStartTime = System.currentTimeMillis();

            ContextCompat.startForegroundService(this,
                                                    saverIntent);
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when no map is registered
     * under the name.
     */
    public static AudioCacheMap getMap(String filename) {
        AudioCacheMap map = null;

        if (filename != null && filename.length() > 0 && cacheMaps != null)
            map = cacheMaps.get(filename);

        return map;
    }

    /**
     * Writes a boolean "notfound_" + filename preference, which isNotFoundMarked reads back.
     * apply() writes to disk asynchronously, but reads through the same SharedPreferences object
     * see the new value at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // Mark this filename as not found

            final String prefsName = "AudioCacheService";
            final String keyPrefix = "notfound_";

            SharedPreferences prefs = context.getSharedPreferences(prefsName,
                                                    MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putBoolean(keyPrefix.concat(filename), true);

                    editor.apply();
                }
            }
        }
    }

    /**
     * Each bind gets a new LocalBinder that wraps this instance, so clients call the service's
     * methods in the same process.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Sets up the broadcaster, the notification channel, the map's status listener and the four
     * local receivers. Everything that broadcasts or receives depends on this having run.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(
                                                Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. The id "audio_cache" must match the one
        // getNotificationBuilder uses, or download notifications have no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                                        "audio_cache",
                                        getString(R.string.
                                            audio_manager_notification_channel),
                                        NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A map that is missing or is the shared AudioCacheMap.defaultMap is replaced by a private
        // one, so the listeners attached next are not set on the shared default.
        if (currentMap == null || currentMap == AudioCacheMap.defaultMap)
            currentMap = new AudioCacheMap(defaultCacheSize(),
                                                    mapDeleteListener);

        currentMap.statusListener = mapStatusListener;

        // Receivers are registered with LocalBroadcastManager, so they only get broadcasts sent
        // the same way inside this process. The filters list every action handled in the matching
        // onReceive.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                        "com.garvevik.wildboar.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.garvevik.wildboar.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.garvevik.wildboar.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.garvevik.wildboar.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.garvevik.wildboar.FileDownloader.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
                broadcaster.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                        "com.garvevik.wildboar.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.garvevik.wildboar.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.garvevik.wildboar.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);

                // Starts with no save in progress, so the first startSaver call for any name is
                // allowed.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                        "com.garvevik.wildboar.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.garvevik.wildboar.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.garvevik.wildboar.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.garvevik.wildboar.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);

                // Starts with no load in progress, so the first startLoader call for any name is
                // allowed.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                                    "com.garvevik.wildboar.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.garvevik.wildboar.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.garvevik.wildboar.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null)
                broadcaster.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers are unregistered first and saveIfChanged runs afterwards. Unregistering the saver
     * receiver clears savingFilename, so the final save is not refused as a duplicate, but its
     * reply arrives after the receivers are gone. The listeners are then taken off the map. Delete
     * callbacks still running keep their own map reference.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }

        currentMap = null;

        super.onDestroy();
    }

    /**
     * Adds nothing beyond the platform default; the cache map is not trimmed here.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches the action of the start intent. START only puts the service in the started state,
     * and SET_ITEM is accepted without doing anything. Every path returns START_NOT_STICKY, so the
     * platform does not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (!action.equals("com.garvevik.wildboar.AudioCache.action.START")) {
            if (action.equals("com.garvevik.wildboar.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra(
                                        "com.garvevik.wildboar.extra.FILENAME");

                // A missing or empty FILENAME extra falls back to the current cache file. If both
                // are empty, saveCache receives an empty name and startSaver does nothing.
                if ((filename == null || filename.length() == 0) &&
                                                currentFilename != null &&
                                                currentFilename.length() > 0) {
                    filename = currentFilename;
                }

                // With ONLY_IF_CHANGED true, the save runs only when hasChangedSinceSave reports
                // work. Without the extra, it always tries to save.
                if (!intent.getBooleanExtra(
                                        "com.garvevik.wildboar.extra.ONLY_IF_CHANGED", false) ||
                                        hasChangedSinceSave()) {
                    saveCache(filename);
                }
            }
            else if (action.equals("com.garvevik.wildboar.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra(
                                        "com.garvevik.wildboar.extra.FILENAME");

                // Uses the same fallback as SAVE_CACHE. startLoader ignores an empty name or one
                // that is already loading.
                if ((filename == null || filename.length() == 0) &&
                                                    currentFilename != null &&
                                                    currentFilename.length() > 0) {
                    filename = currentFilename;
                }

                startLoader(filename);
            }
            else if (!action.equals("com.garvevik.wildboar.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.garvevik.wildboar.AudioCache.action.DOWNLOAD")) {
                    String fromUrl = intent.getStringExtra(
                                            "com.garvevik.wildboar.extra.FROM_URI");
                    boolean overwrite = intent.getBooleanExtra(
                                        "com.garvevik.wildboar.extra.OVERWRITE",
                                        false);
                    boolean autoplay = intent.getBooleanExtra(
                                        "com.garvevik.wildboar.extra.AUTOPLAY",
                                        false);
                    PendingIntent autoplayIntent = intent.getParcelableExtra(
                                        "com.garvevik.wildboar.extra.AUTOPLAY_INTENT");

                    download(fromUrl, overwrite, autoplay, autoplayIntent);
                }
                else if (action.equals("com.garvevik.wildboar.AudioCache.action.DELETE")) {
                    // For DELETE, the item key travels in the FROM_URI extra, because cache keys
                    // are the download URLs.
                    String key = intent.getStringExtra(
                                        "com.garvevik.wildboar.extra.FROM_URI");

                    delete(key);
                }
            }
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true makes the platform call onRebind rather than onBind when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Ask for onRebind when clients bind again
        return true;
    }

    /**
     * Folds a cache file the loader has just read into the current cache. For example, with
     * current file "a" and a merge of "b", map b receives a's items, becomes current and is
     * registered under "a". File b is then deleted, "b" is marked not-found and its registry entry
     * is dropped. Returns true only when a map was registered for the name and the name differs
     * from currentFilename.
     */
    private boolean mergeCache(String filename) {
        // Merge the specified cache with the current one

        if (filename != null && filename.length() > 0 &&
                                        !filename.equals(currentFilename)) {
            AudioCacheMap map = getMap(filename);

            if (map != null) {
                map.deleteListener = mapDeleteListener;
                map.statusListener = mapStatusListener;

                // Transfer the current cache-map to the new one
                if (map != currentMap && currentMap != null)
                    map.mergeFrom(currentMap);

                currentMap = map;

                // Make sure this cache-map is registered, so it gets
                // saved if needed
                registerMap(currentFilename, currentMap);

                // getFileStreamPath resolves the name inside the app's private files directory,
                // the same place the cache file name is used for saving.
                File cacheFile = getFileStreamPath(filename);
                final String cacheFilePath = cacheFile.getAbsolutePath();

                // Remove this cache-map file
                if (cacheFile.exists()) {
                    // The file is deleted off the calling thread. Only a failure is reported, as
                    // an error broadcast keyed by the file path.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onResult(boolean success) {
                                if (!success) {
                                    broadcastErrorMessage(
                                            cacheFilePath,
                                            getString(R.string.unable_to_delete_file,
                                                cacheFilePath));
                                }
                            }
                        }).execute(cacheFilePath);
                }

                // Mark this filename as not found
                markNotFound(this, filename);

                // The registry entry for the merged name is removed last, after its map has
                // already become current under the other name.
                if (filename != null && filename.length() > 0 &&
                            cacheMaps != null) {
                    cacheMaps.remove(filename);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Starts a save of the current map under currentFilename only when there are unsaved changes.
     * startSaver still skips an empty filename or a save already running for that name.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFilename, currentMap);
        }
    }

    /**
     * When a map is already registered for the filename, it is adopted and, if keepItems is true,
     * receives the current map's items first. Otherwise a fresh empty map is registered under the
     * name and the loader is started. When the loader reports LOADED for this name, switchCache
     * runs again with keepItems true and takes whatever map is then registered.
     */
    final void switchCache(String filename, boolean keepItems) {
        // Switches to the cache-map for the specified file, keeping the
        // current items if the second argument is true

        AudioCacheMap map = getMap(filename);

        if (map == null) {
            currentMap = new AudioCacheMap(defaultCacheSize(),
                                                    mapDeleteListener);
            // Listeners must be attached to each new map, or its changes would neither stamp
            // lastChangeTime nor reach broadcasts.
            currentMap.statusListener = mapStatusListener;

            registerMap(filename, currentMap);

            // Load the contents of this cache file
            startLoader(filename);
        }
        else {
            map.deleteListener = mapDeleteListener;
            map.statusListener = mapStatusListener;

            // Transfer the current cache-map to the new one
            if (keepItems && currentMap != null && map != currentMap)
                map.mergeFrom(currentMap);

            currentMap = map;
        }

        // Set in both branches, so the loader's LOADED reply will compare equal to currentFilename
        // and be accepted.
        currentFilename = filename;
    }

    /**
     * Always saves the current map; only the target filename can be chosen. Duplicate and empty
     * names are filtered in startSaver.
     */
    final void saveCache(String filename) {
        // Saves the current cache-map under the specified filename

        startSaver(filename, currentMap);
    }

    /**
     * The broadcast helpers all add CATEGORY_DEFAULT and send through the local broadcaster.
     * Receivers must register in the same process with a matching category.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.garvevik.wildboar.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garvevik.wildboar.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.garvevik.wildboar.extra.TO_PATH", toPath);

        broadcaster.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.garvevik.wildboar.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garvevik.wildboar.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.garvevik.wildboar.extra.TO_PATH", toPath);

        broadcaster.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.garvevik.wildboar.AudioCache.broadcast.DELETED");
        broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garvevik.wildboar.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.garvevik.wildboar.extra.TO_PATH", toPath);

        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * The status travels as its enum name, so receivers can turn it back into a CacheStatus with
     * valueOf.
     */
    private void broadcastStatusChange(String fileName, CacheStatus status) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.garvevik.wildboar.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garvevik.wildboar.extra.STATUS", status.name());
        broadcast.putExtra("com.garvevik.wildboar.extra.FILE", fileName);

        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Generic error: FILE is the empty string and no ERROR_MESSAGE extra is included, unlike
     * broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.garvevik.wildboar.AudioCache.broadcast.ERROR");
        broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garvevik.wildboar.extra.FILE", "");

        broadcaster.sendBroadcast(broadcast);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.garvevik.wildboar.AudioCache.broadcast.ERROR");
        broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garvevik.wildboar.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.garvevik.wildboar.extra.FILE", key);

        broadcaster.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.garvevik.wildboar.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garvevik.wildboar.extra.FILENAME", filename);

        broadcaster.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.garvevik.wildboar.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garvevik.wildboar.extra.FILENAME", filename);

        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Example: lastChangeTime 1500 and lastSaveTime 1000 gives true. After a SAVED whose start
     * time was 1600, lastSaveTime becomes 1600 and the result is false until the next change.
     */
    private boolean hasChangedSinceSave() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built once. Each caller sets its own content text or progress on the shared builder before
     * build(), so values from an earlier call stay on the builder until they are overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
                notificationBuilder = new NotificationCompat.Builder(
                                            this.getApplicationContext(),
                                            "audio_cache").
                                    setContentTitle(getString(R.string.status_downloading)).
                                    setCategory(NotificationCompat.CATEGORY_SERVICE).
                                    setSmallIcon(android.R.drawable.stat_sys_download).
                                    setTicker("").
                                    setOnlyAlertOnce(true).
                                    setOngoing(true).
                                    setShowWhen(false);

        return notificationBuilder;
    }

    /**
     * Returns false when there is no current map, which is the case after onDestroy.
     */
    public final boolean isCached(String key) {
        boolean result = false;

        if (currentMap != null)
            result = currentMap.isCached(key);

        return result;
    }

    /**
     * Returns false when there is no current map; otherwise the map answers for the key.
     */
    public final boolean hasItem(String key) {
        boolean result = false;

        if (currentMap != null)
            result = currentMap.hasItem(key);

        return result;
    }

    /**
     * This returns true whenever the item is cached, even if no file path exists. The file itself
     * is removed asynchronously.
     */
    public final boolean delete(String key) {
        // Returns false, doing nothing, for a null or empty key, a missing map or an item that is
        // not cached. When the stored path is empty, it returns true without changing the item.
        if (currentMap != null && key != null && key.length() > 0) {
            if (currentMap.isCached(key)) {
                final String path = currentMap.getFilePath(key);
                // The map is captured now, so the asynchronous callback updates the map the delete
                // started with, even if currentMap changes or becomes null.
                final AudioCacheMap map = currentMap;

                if (path != null && path.length() > 0) {
                    File file = new File(path);

                    if (file.exists()) {
                        new FileDeleteTask(
                                    new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onResult(boolean success) {
                                            if (success) {
                                                // Only after the file is really gone is the flag
                                                // cleared and the item set back to READY, in the
                                                // map the delete began with, even if the service
                                                // has since ended.
                                                map.setItemFlag(key,
                                                    false);
                                                map.setItemStatus(key,
                                                    CacheStatus.READY);

                                                broadcastDeleted(key, path);
                                            }
                                            else {
                                                broadcastErrorMessage(key,
                                                        getString(R.string.unable_to_delete_file,
                                                            path));
                                            }
                                        }
                                    }
                                ).
                                execute(path);
                    }
                    else {
                        // With no file on disk there is nothing to delete, so the flag and status
                        // are reset at once. No DELETED broadcast is sent in this case.
                        currentMap.setItemFlag(key, false);
                        currentMap.setItemStatus(key, CacheStatus.READY);
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * This and the following setters delegate to the current map. Without a map they are silently
     * ignored.
     */
    public final void setItemSize(String key, int size) {
        if (currentMap != null)
            currentMap.setItemSize(key, size);
    }

    public final void setItemSizeAndStatus(String key, int size, CacheStatus status) {
        if (currentMap != null)
            currentMap.setItemSizeAndStatus(key, size, status);
    }

    public final void setItemStatus(String key, CacheStatus status) {
        if (currentMap != null)
            currentMap.setItemStatus(key, status);
    }

    public final void setItemFlag(String key, boolean flag) {
        if (currentMap != null)
            currentMap.setItemFlag(key, flag);
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no current map, so callers always
     * get an item object.
     */
    public final CacheItem getItem(String key) {
        CacheItem item;

        if (currentMap != null)
            item = currentMap.getItem(key);
        else
            item = CacheItem.empty();

        return item;
    }

    /**
     * Returns the empty string without a current map; otherwise whatever the map returns for the
     * key.
     */
    public final String getFilePath(String key) {
        String result = "";

        if (currentMap != null)
            result = currentMap.getFilePath(key);

        return result;
    }

    public final String getTempPath(String key) {
        String result = "";

        if (currentMap != null)
            result = currentMap.getTempPath(key);

        return result;
    }

    /**
     * Keeps the part after the last forward slash, or, when there is none, after the last
     * backslash. For example, "dir/sub/song.mp3" gives "song.mp3", "C:\x\y.ogg" gives "y.ogg", and
     * "a/b\c" gives "b\c" because a forward slash is present. A name without separators is
     * returned unchanged.
     */
    private String getFileName(String path) {
        if (path == null)
            return "";

        int fslash = path.lastIndexOf('/');

        if (fslash < 0)
            fslash = path.lastIndexOf('\\');

        if (fslash >= 0)
            path = path.substring(fslash + 1);

        return path;
    }

    /**
     * Returns the empty string when there is no current map.
     */
    public final String getCacheDirectory() {
        String result = "";

        if (currentMap != null)
            result = currentMap.getDirectory();

        return result;
    }

    /**
     * Ignores an empty name or the name already loading. The loader is started as a plain service,
     * not a foreground one. The result arrives as a LOADED, FILE_NOT_FOUND, CANCELLED or ERROR
     * broadcast to AudioCacheLoaderReceiver.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 &&
                                !filename.equals(loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

            // Add the specified filename to the intent
            loaderIntent.putExtra("com.garvevik.wildboar.extra.FILENAME", filename);

            // Recorded before starting so a second request for the same file is skipped and the
            // loader's replies can be matched.
            loadingFilename = filename;

            startService(loaderIntent);

            // Make sure this isn't on the "pending" list, because it's in the process
            // of loading
            if (filename.equals(pendingFilename))
                    pendingFilename = "";
        }
    }

    private void onDownloadFinished() {
        // The count is clamped at zero, so an extra finish event cannot make it negative. The save,
        // the removal of the foreground notification and the end of the service's own start
        // happen only after the last active download ends.
        --activeDownloads;

        if (activeDownloads <= 0) {
            activeDownloads = 0;

            saveIfChanged();

            stopForeground(true);

            stopSelf();
        }
    }

    /**
     * Drops the URL and releases the set once it is empty, keeping null as the empty state that
     * addPendingUrl and isPendingDownload expect.
     */
    private void removePendingUrl(String url) {
        if (pendingUrls != null) {
            pendingUrls.remove(url);

            if (pendingUrls.isEmpty())
                pendingUrls = null;
        }
    }

    private void addPendingUrl(String url) {
        if (pendingUrls == null)
            pendingUrls = new ArraySet<String>();

        pendingUrls.add(url);
    }

    /**
     * Returns false for a null URL or when nothing is pending.
     */
    final boolean isPendingDownload(String url) {
        boolean result = false;

        if (pendingUrls != null && url != null)
            result = pendingUrls.contains(url);

        return result;
    }

    /**
     * Returns true when the URL is already pending, when a cached file already exists without
     * overwrite, or when a download was started. Returns false for a missing map or URL, or when
     * there is no network. A cached entry whose file is gone falls through and downloads again.
     */
    public final boolean download(String fromUrl, boolean overwrite,
                                            boolean autoplay,
                                            PendingIntent autoplayIntent) {
        // A URL already in flight is reported as accepted without counting a second download, so
        // activeDownloads matches the number of finish events expected.
        if (isPendingDownload(fromUrl))
            return true;

        // Check parameters
        if (currentMap == null || fromUrl == null || fromUrl.length() <= 0)
            return false;

        // Check if this key has already cached an item
        if (!overwrite && currentMap.isCached(fromUrl)) {
            // Check if this file actually exists yet
            String filePath = currentMap.getFilePath(fromUrl);

            File cachedFile = new File(filePath);

            if (cachedFile.exists()) {
                // The item is set back to READY, so a stale status is cleared and listeners get a
                // status change even though nothing is downloaded.
                currentMap.setItemStatus(fromUrl, CacheStatus.READY);

                broadcastAlreadyInCache(fromUrl, filePath);

                // A cached file asked for with autoplay is played at once
                if (autoplay && autoplayIntent != null) {
                    // A cancelled autoplay intent is ignored; the item is still reported as
                    // already in the cache.
                    try {
                        autoplayIntent.send();
                    }
                    catch (PendingIntent.CanceledException e) {
                    }
                }

                return true;
            }
        }

        // If we aren't connected, go no farther
        if (!NetworkUtil.isConnected())
            return false;

        // Start a foreground notification
        Notification notification = getNotificationBuilder().
                                            setContentText("").
                                            build();

        // This raises activeDownloads by one for a download that starts. The count drops only in
        // onDownloadFinished, and the service leaves the foreground state only when it reaches
        // zero. Started, the service outlives the screen that binds it until then.
        showForegroundNotification(notification);

        // Puts the service in the started state so it keeps running when all clients unbind.
        // onDownloadFinished balances this with stopSelf.
        startService(new Intent("com.garvevik.wildboar.AudioCache.action.START", null, this,
                                    AudioCacheService.class));

        // Set this item's status
        currentMap.setItemStatus(fromUrl, CacheStatus.QUEUED);

        // Make sure the cache directory exists
        String directory = currentMap.getDirectory();

        // The result of mkdirs is not checked; a directory that already exists is fine.
        new File(directory).mkdirs();

        // A new temp path is recorded for the key before the downloader starts, while TO_PATH is
        // the item's final file path as the map reports it after that step.
        String newFileName = currentMap.newTempPath(fromUrl);

        currentMap.setTempPath(fromUrl, newFileName);

        // Call the downloader service
        Intent fdIntent = new Intent(this, FileDownloader.class);

        fdIntent.putExtra("com.garvevik.wildboar.extra.FROM_URI", fromUrl);
        fdIntent.putExtra("com.garvevik.wildboar.extra.TO_PATH",
                                currentMap.getFilePath(fromUrl));
        fdIntent.putExtra("com.garvevik.wildboar.extra.ACCEPT_HEADER",
                                                        "audio/*");
        fdIntent.putExtra("com.garvevik.wildboar.extra.AUTOPLAY", autoplay);
        // The current cache filename goes with the request. It comes back in the downloader's
        // broadcasts and decides whether they match the current cache or are sent to the updater.
        fdIntent.putExtra("com.garvevik.wildboar.extra.AUDIO_CACHE_FILENAME",
                                                    currentFilename);
        fdIntent.putExtra("com.garvevik.wildboar.extra.TIMESTAMP",
                                                    System.currentTimeMillis());

        if (autoplayIntent != null) {
            fdIntent.putExtra("com.garvevik.wildboar.extra.AUTOPLAY_INTENT",
                                autoplayIntent);
        }

        // The downloader always receives false for OVERWRITE, whatever the overwrite argument was.
        // That argument only decides whether the cached-file check above is skipped.
        fdIntent.putExtra("com.garvevik.wildboar.extra.OVERWRITE", false);

        // Reject downloads that resolve to "text/html"
        ArrayList<String> unacceptableMimes = new ArrayList<String>();
        unacceptableMimes.add("text/html");

        fdIntent.putStringArrayListExtra(
                "com.garvevik.wildboar.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableMimes);

        // Started as a plain service; the foreground notification for the transfer is held by this
        // service instead.
        startService(fdIntent);

        // Marked pending only after the request is sent. A later duplicate call then returns
        // early, and the downloader's finish broadcast ends this download's count.
        addPendingUrl(fromUrl);

        return true;
    }

    /**
     * Downloads without overwrite or autoplay and returns the same result as download.
     */
    public final boolean queueDownload(String url) {
        return download(url, false, false, null);
    }

    /**
     * Handles every downloader broadcast. A broadcast concerns this service when its
     * AUDIO_CACHE_FILENAME equals currentFilename or its URL is an item in the current map. A
     * missing filename extra never counts as matching the current cache.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If this has a filename, see if the filename matches the
            // current cache's filename
            String intentFilename = intent.getStringExtra(
                                        "com.garvevik.wildboar.extra.AUDIO_CACHE_FILENAME");
            boolean matchedCurrent = false;

            if (intentFilename != null &&
                    intentFilename.equals(currentFilename))
                matchedCurrent = true;

            if ("com.garvevik.wildboar.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl = intent.getStringExtra(
                                        "com.garvevik.wildboar.extra.FROM_URI");

                // See if this is a URL we are caching
                if (fromUrl != null && fromUrl.length() > 0 &&
                                (matchedCurrent || currentMap.hasItem(fromUrl))) {
                    String path = intent.getStringExtra(
                                            "com.garvevik.wildboar.extra.TO_PATH");

                    // The URL is also added to the pending set here, so a download the downloader
                    // reports is finished through onDownloadFinished when it ends. The clamp at
                    // zero there absorbs a finish that was never counted.
                    currentMap.setItemStatus(fromUrl, CacheStatus.DOWNLOADING);

                    addPendingUrl(fromUrl);

                    // Broadcast that the download has started
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.garvevik.wildboar.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.garvevik.wildboar.extra.FROM_URI", fromUrl);
                    broadcast.putExtra("com.garvevik.wildboar.extra.TO_PATH", path);

                    broadcaster.sendBroadcast(broadcast);
                }
            }

            if ("com.garvevik.wildboar.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUrl = intent.getStringExtra(
                                        "com.garvevik.wildboar.extra.FROM_URI");

                // See if this is a URL we are caching
                if (fromUrl != null && fromUrl.length() > 0 &&
                            (matchedCurrent || currentMap.hasItem(fromUrl))) {
                    // Change the status of this item
                    String path = intent.getStringExtra(
                                        "com.garvevik.wildboar.extra.TO_PATH");

                    // The flag is set before the status changes to DOWNLOADED, so listeners told
                    // of the new status find the flag already set.
                    currentMap.setItemFlag(fromUrl, true);
                    currentMap.setItemStatus(fromUrl, CacheStatus.DOWNLOADED);

                    // If there's an autoplay intent, broadcast it
                    boolean autoplay = intent.getBooleanExtra(
                                        "com.garvevik.wildboar.extra.AUTOPLAY",
                                        false);

                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                        "com.garvevik.wildboar.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Only finish the foreground download if it belongs to
                    // the current cache or is pending here
                    boolean stopForeground = matchedCurrent;

                    if (isPendingDownload(fromUrl))
                        stopForeground = true;

                    removePendingUrl(fromUrl);

                    // Broadcast that the download finished
                    broadcastDownloaded(fromUrl, path);

                    if (stopForeground)
                        onDownloadFinished();
                }

                // This runs even when the branch above also handled the item. For example, with
                // file "b" in the broadcast and current file "a" holding the URL, the current map
                // is updated and AudioCacheUpdater is also asked to set it in "b".
                if (!matchedCurrent) {
                    // If this isn't the current cache file, send this intent
                    // to the updater to set this item in the specified cache
                    String path = intent.getStringExtra(
                                        "com.garvevik.wildboar.extra.TO_PATH");

                    queueDownloadedUpdate(intentFilename, fromUrl, path, intent);
                }
            }

            if ("com.garvevik.wildboar.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Notify the notification manager that there is progress
                String fromUrl = intent.getStringExtra(
                                        "com.garvevik.wildboar.extra.FROM_URI");

                // See if this is a URL we are caching
                if (fromUrl != null && fromUrl.length() > 0 &&
                            (matchedCurrent || currentMap.hasItem(fromUrl))) {
                    // Both counts default to 0 when missing, and they are cast to int for
                    // setProgress.
                    long progress = intent.getLongExtra(
                                        "com.garvevik.wildboar.extra.PROGRESS_BYTES",
                                        0);
                    long total = intent.getLongExtra(
                                        "com.garvevik.wildboar.extra.TOTAL_BYTES",
                                        0);

                    String path = intent.getStringExtra(
                                            "com.garvevik.wildboar.extra.TO_PATH");
                    String fileName = (path != null ? getFileName(path) : "");

                    Notification notification = getNotificationBuilder().
                                            setContentText(fileName).
                                            setProgress((int)total, (int)progress, false).
                                            build();

                    // Posted under the same id as the foreground notification, so progress
                    // replaces its text and bar instead of adding a new notification.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.garvevik.wildboar.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra(
                                        "com.garvevik.wildboar.extra.FROM_URI");

                // See if this is a URL we are caching
                if (fromUrl != null && fromUrl.length() > 0 &&
                            (matchedCurrent || currentMap.hasItem(fromUrl))) {
                    // CANCELLED is recorded for any relevant item, but the finish is counted only
                    // for the current cache file or a pending URL.
                    currentMap.setItemStatus(fromUrl, CacheStatus.CANCELLED);

                    if (matchedCurrent || isPendingDownload(fromUrl)) {
                        removePendingUrl(fromUrl);

                        onDownloadFinished();
                    }
                }
            }

            if ("com.garvevik.wildboar.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra(
                                        "com.garvevik.wildboar.extra.FROM_URI");

                // See if this is a URL we are caching
                if (fromUrl != null && fromUrl.length() > 0 &&
                            (matchedCurrent || currentMap.hasItem(fromUrl))) {
                    // Change the status of this item
                    currentMap.setItemStatus(fromUrl, CacheStatus.ERROR);

                    String errorMessage = intent.getStringExtra(
                                        "com.garvevik.wildboar.extra.ERROR_MESSAGE");

                    // A non-empty message from the downloader is passed on with the URL as FILE.
                    // Otherwise broadcastError sends the generic error with an empty FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.garvevik.wildboar.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.garvevik.wildboar.extra.ERROR_MESSAGE", errorMessage);
                        broadcast.putExtra("com.garvevik.wildboar.extra.FILE", fromUrl);

                        broadcaster.sendBroadcast(broadcast);
                    }
                    else
                        broadcastError();

                    if (matchedCurrent || isPendingDownload(fromUrl)) {
                        removePendingUrl(fromUrl);

                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Reacts only to replies for savingFilename, so replies about other saves are ignored. Each
     * outcome clears savingFilename and then starts the loader for pendingFilename if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garvevik.wildboar.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(
                                        "com.garvevik.wildboar.extra.FILENAME");

                // See if this is a file we are saving
                if (filename != null &&
                            filename.equals(savingFilename)) {
                    // Record the most recent time of saving, so we know
                    // what we have remaining to save
                    lastSaveTime = savingStartTime;

                    // Broadcast that the cache was saved
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.garvevik.wildboar.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.garvevik.wildboar.extra.FILENAME", filename);

                    broadcaster.sendBroadcast(broadcast);

                    // Start loading the pending filename, if we have one
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);

                        pendingFilename = "";
                    }
                }
            }

            if ("com.garvevik.wildboar.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(
                                        "com.garvevik.wildboar.extra.FILENAME");

                // See if this is a file we are saving
                if (filename != null &&
                            filename.equals(savingFilename)) {
                    broadcastCancelled(filename);

                    // Start loading the pending filename, if we have one
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);

                        pendingFilename = "";
                    }
                }
            }

            if ("com.garvevik.wildboar.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(
                                        "com.garvevik.wildboar.extra.FILENAME");

                // See if this is a file we are saving
                if (filename != null &&
                            filename.equals(savingFilename)) {
                    broadcastError();

                    savingFilename = "";

                    // Start loading the pending filename, if we have one
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);

                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. With MERGE_AND_DELETE set, a loaded file is folded into the current
     * cache and its file removed. Otherwise the loaded map is adopted only when it is for
     * currentFilename, and replies for other names are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garvevik.wildboar.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(
                                        "com.garvevik.wildboar.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    // See if this is a file we are loading
                    boolean merge = intent.getBooleanExtra(
                                            "com.garvevik.wildboar.extra.MERGE_AND_DELETE", false);

                    if (merge) {
                        if (mergeCache(filename)) {
                            // Record "changed" so if there's more to save
                            // later, we will repeat
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        if (filename.equals(currentFilename)) {
                            // switchCache with keepItems true adds the items gathered in the
                            // placeholder map while loading to the loaded map.
                            switchCache(filename, true);

                            // Make sure this isn't on the "pending" list,
                            // because it's done loading
                            if (filename.equals(pendingFilename))
                                    pendingFilename = "";

                            // Record "changed" so if there's more to save
                            // later, we will repeat
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);

                            loadingFilename = "";
                        }
                    }
                }
            }

            if ("com.garvevik.wildboar.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(
                                        "com.garvevik.wildboar.extra.FILENAME");

                // See if this is the file we are cancelling
                if (filename != null &&
                            filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            }

            if ("com.garvevik.wildboar.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(
                                        "com.garvevik.wildboar.extra.FILENAME");
                boolean merge = intent.getBooleanExtra(
                                        "com.garvevik.wildboar.extra.MERGE_AND_DELETE", false);

                // For a merge, a missing file is only remembered through markNotFound, which
                // isNotFoundMarked reads; no error is broadcast. Otherwise the error is reported
                // only for the file being loaded.
                if (merge)
                    markNotFound(AudioCacheService.this, filename);
                else {
                    // See if this is a file we are loading
                    if (filename != null &&
                                filename.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }

            if ("com.garvevik.wildboar.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(
                                        "com.garvevik.wildboar.extra.FILENAME");
                boolean merge = intent.getBooleanExtra(
                                        "com.garvevik.wildboar.extra.MERGE_AND_DELETE", false);

                // Loader errors during a merge are dropped without a broadcast, and
                // loadingFilename is left as it is.
                if (!merge) {
                    // See if this is a file we are loading
                    if (filename != null &&
                                filename.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads that queueDownloadedUpdate forwarded to
     * another cache file. Only pending keys end a counted download, so activeDownloads is lowered
     * at most once per pending key.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garvevik.wildboar.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.garvevik.wildboar.extra.KEY");

                if (key != null && key.length() > 0) {
                    // See if this is an item we are saving
                    String path = intent.getStringExtra("com.garvevik.wildboar.extra.PATH");

                    // If there's an autoplay intent, broadcast it
                    boolean autoplay = intent.getBooleanExtra(
                                        "com.garvevik.wildboar.extra.AUTOPLAY",
                                        false);

                    if (autoplay) {
                        // Autoplay settings are read from the updater's broadcast. They only exist
                        // there if they came back with it from the extras copied in
                        // queueDownloadedUpdate.
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                        "com.garvevik.wildboar.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Only finish the foreground download if it is pending here
                    boolean stopForeground = false;

                    if (isPendingDownload(key)) {
                        removePendingUrl(key);

                        stopForeground = true;
                    }

                    // DOWNLOADED is broadcast before onDownloadFinished runs, because that call
                    // may stop the service once the count reaches zero.
                    broadcastDownloaded(key, path);

                    if (stopForeground)
                        onDownloadFinished();
                }
            }

            if ("com.garvevik.wildboar.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.garvevik.wildboar.extra.KEY");

                if (key != null &&
                            key.length() > 0) {
                    // See if this is an item we were saving
                    if (isPendingDownload(key)) {
                        removePendingUrl(key);

                        onDownloadFinished();
                    }
                }
            }

            if ("com.garvevik.wildboar.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.garvevik.wildboar.extra.KEY");

                if (key != null && key.length() > 0) {
                    // An updater error ends the pending download without broadcasting an error.
                    if (isPendingDownload(key)) {
                        removePendingUrl(key);

                        onDownloadFinished();
                    }
                }
            }
        }
    }
}
