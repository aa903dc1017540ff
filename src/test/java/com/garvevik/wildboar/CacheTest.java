/*
 * Exercises the audio cache through the screen's context menu and the cache service's intent
 * actions, against a local HTTP server that answers every path with 2000 zero bytes and counts
 * requests in hits. Each test starts the screen through Host, points some list rows at the server,
 * picks menu items by group and row, then hands the recorded service starts to the live services
 * with Host.runStartedServices. The assertions read the item status, the cached file, the
 * foreground notification state and the saved map file. The executor override in setUp runs
 * AsyncTask work on the calling thread, so only its results wait for the main looper to idle.
 */
package com.garvevik.wildboar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;

import com.garvevik.wildboar.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts every request the server receives, so a test can tell a clip fetched once from one
     * fetched twice.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Holds back the second half of /slow.mp3 until counted down, either by the cancel test or by
     * tearDown.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        // AsyncTasks (cache pass, file deletes) run at once; their results come on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Both map files used below, the shared one and the screen's own, are registered again
        // before each test, so each test begins from what these calls set.
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap("Audio73171_cache.dat", null);
        // 2000 bytes a clip; /slow.mp3 holds back its second 1000 until released.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type",
                    path.endsWith(".html") ? "text/html; charset=UTF-8" : "audio/mpeg");
            // The declared length of 2000 is what the client sees as the total size; the cancel
            // test reads it back as the notification's progress maximum.
            exchange.sendResponseHeaders(200, 2000);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first 1000 bytes are flushed before any wait, so a download of /slow.mp3
                // already shows progress above 0 while the rest is held back.
                out.write(new byte[1000]);
                out.flush();
                if (path.equals("/slow.mp3")) {
                    // This blocks the server's handler thread, not the test thread, until release
                    // is counted down.
                    release.await();
                }
                out.write(new byte[1000]);
            } catch (IOException | InterruptedException e) {
                // the download was cancelled
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Counting down here lets a handler still waiting on /slow.mp3 finish, so stopping the
        // server does not leave it blocked.
        release.countDown();
        server.stop(0);
    }

    /**
     * The item is taken from the live adapter, so a change to its url changes what the screen
     * plays or downloads for that row.
     */
    private static AudioItem row(Audio73171 activity, int row) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        return ((PlaylistAdapter) list.getAdapter()).itemAt(row);
    }

    private String remote(Audio73171 activity, int row, String path) {
        return row(activity, row).url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Stands in for a context menu choice: the row is passed as the item id and the action as the
     * group id.
     */
    private static void select(Audio73171 activity, int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    /**
     * This is the same instance the screen is bound to, since Host binds the screen to the live
     * instance of each service class.
     */
    private static AudioCacheService cache() {
        return Host.service(AudioCacheService.class);
    }

    private Intent cacheAction(String action, String extra, String value) {
        // Explicit intent to the cache service with the given suffixes; ("DELETE", "FROM_URI",
        // url) gives action com.garvevik.wildboar.AudioCache.action.DELETE carrying the url under
        // com.garvevik.wildboar.extra.FROM_URI.
        return new Intent("com.garvevik.wildboar.AudioCache.action." + action, null, app,
                AudioCacheService.class).putExtra("com.garvevik.wildboar.extra." + extra, value);
    }

    private void offline() {
        // A null active network makes the connectivity manager report no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * Seeds a map file holding one flagged url, for the service to read when the screen starts.
     */
    private void write(String filename, String url) throws IOException {
        AudioCacheMap map = new AudioCacheMap(1, null);
        map.setItemFlag(url, true);
        map.saveTo(app, filename);
    }

    @Test
    public void downloadThenPlayCountsARepeatOnceAndSavesTheCache() throws Exception {
        Audio73171 activity = Host.startScreen().get();
        String url = remote(activity, 0, "/grunt.mp3");
        // The list with the remote clip is the saved one, which the auto-play's service loads.
        new Playlist.PlaylistLoader(new Playlist.PlaylistBuilder("Audio73171/playlist_0", null)
                .addTracks(new String[]{url}, new String[]{"Grunt"}, null, null).build())
                .save(app, "Audio73171_playlist.json");
        select(activity, 11, 0);
        // Chosen twice before any service runs; the single hit asserted below shows that the
        // repeat does not start a second download.
        select(activity, 11, 0);
        AudioCacheService cache = cache();
        // The download runs in the foreground under the download notification's id.
        assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
        // The player is given media info for the cached file's path, the source it plays once the
        // download ends.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(url)),
                new ShadowMediaPlayer.MediaInfo(Host.CLIP_MS, 0));
        Host.runStartedServices();
        assertEquals(1, hits.get());
        assertEquals(2000, new File(cache.getFilePath(url)).length());
        assertEquals(CacheStatus.DOWNLOADED, cache.getItem(url).status);
        // The foreground state ends with the download.
        assertTrue(shadowOf(cache).isForegroundStopped());
        AudioService player = Host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals("Grunt", player.getTrackTitle());
        // Once cached, the clip plays at once, with no second download.
        player.stopPlayback();
        select(activity, 11, 0);
        Host.runStartedServices();
        assertEquals(1, hits.get());
        assertTrue(player.isPlaying());
        // Reading the saved file into a new map shows the cached flag reached storage, not only
        // the service's memory.
        AudioCacheMap saved = new AudioCacheMap(1, null);
        saved.readFrom(app.openFileInput("audio_cache.dat"));
        assertTrue(saved.isCached(url));
    }

    @Test
    public void downloadThenPlayRebuildsAListThatWasNotSaved() throws Exception {
        Audio73171 activity = Host.startScreen().get();
        // Only the row's url changes and no list file is written, unlike the test above, yet the
        // clip still plays with its title.
        remote(activity, 1, "/snort.mp3");
        select(activity, 11, 1);
        Host.runStartedServices();
        assertEquals(1, hits.get());
        AudioService player = Host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals("Snort", player.getTrackTitle());
    }

    @Test
    public void queueAndDownloadActionRefuseAnHtmlAnswer() throws Exception {
        Audio73171 activity = Host.startScreen().get();
        // The server answers paths ending in ".html" with a text/html content type, while every
        // other path is sent as audio/mpeg.
        String page = remote(activity, 0, "/grunt.html");
        String queued = remote(activity, 1, "/snort.mp3");
        String started = remote(activity, 2, "/squeal.mp3");
        select(activity, 12, 0);
        select(activity, 12, 1);
        // The third download is asked for by a service intent instead of the menu.
        app.startService(cacheAction("DOWNLOAD", "FROM_URI", started));
        Host.runStartedServices();
        AudioCacheService cache = cache();
        // The HTML answer ends in ERROR with no file kept, while the downloads queued behind it
        // still complete.
        assertEquals(CacheStatus.ERROR, cache.getItem(page).status);
        assertFalse(new File(cache.getFilePath(page)).exists());
        assertEquals(2000, new File(cache.getFilePath(queued)).length());
        assertTrue(cache.isCached(queued) && cache.isCached(started));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        Audio73171 activity = Host.startScreen().get();
        // Running the screen's own starts first leaves only the starts caused by the selection
        // below.
        Host.runStartedServices();
        String url = remote(activity, 0, "/slow.mp3");
        select(activity, 12, 0);
        // Started for the download, the cache service outlives the screen until it ends.
        assertEquals("com.garvevik.wildboar.AudioCache.action.START", shadowOf(app).getNextStartedService().getAction());
        // Handled on its own thread because the server holds the body half way and onHandleIntent
        // would block the test thread.
        Intent download = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        AudioCacheService cache = cache();
        NotificationManager manager = (NotificationManager) cache.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(R.id.audio_download_notification);
        // Polls for up to 500 tries of 10 ms, idling the main looper each time so that posted
        // progress reaches the notification.
        for (int i = 0; i < 500 && shown.extras.getInt(Notification.EXTRA_PROGRESS) == 0; i++) {
            Thread.sleep(10);
            Host.idle();
            shown = shadowOf(manager).getNotification(R.id.audio_download_notification);
        }
        // The maximum is the length the server declared.
        assertEquals(2000, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(CacheStatus.DOWNLOADING, cache.getItem(url).status);
        select(activity, 13, 0);
        // As on a device: the cancel reaches the service while its worker runs the download.
        Robolectric.buildIntentService(FileDownloader.class).create().get()
                .onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // Sending the held half lets the worker's read return, so the join below does not wait on
        // a blocked read.
        release.countDown();
        worker.join();
        Host.runStartedServices();
        assertEquals(CacheStatus.CANCELLED, cache.getItem(url).status);
        // Neither the finished file nor its ".part" file is left after the cancel.
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertFalse(new File(cache.getFilePath(url) + ".part").exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertTrue(shadowOf(cache).isStoppedBySelf());
    }

    @Test
    public void deleteRemovesTheFileOrClearsAMissingOne() throws Exception {
        ActivityController<Audio73171> screen = Host.startScreen();
        Audio73171 activity = screen.get();
        String first = remote(activity, 0, "/grunt.mp3");
        String second = remote(activity, 1, "/snort.mp3");
        String third = remote(activity, 2, "/squeal.mp3");
        select(activity, 12, 0);
        select(activity, 12, 1);
        select(activity, 12, 2);
        Host.runStartedServices();
        AudioCacheService cache = cache();
        File file = new File(cache.getFilePath(first));
        assertTrue(file.exists());
        // Deletes the first row's cached file, which returns its item to READY.
        select(activity, 19, 0);
        Host.runStartedServices();
        assertFalse(file.exists());
        assertFalse(cache.isCached(first));
        assertEquals(CacheStatus.READY, cache.getItem(first).status);
        // The file is removed outside the service before the DELETE action, and the item is still
        // cleared.
        assertTrue(new File(cache.getFilePath(second)).delete());
        app.startService(cacheAction("DELETE", "FROM_URI", second));
        Host.runStartedServices();
        assertFalse(cache.isCached(second));
        assertEquals(CacheStatus.READY, cache.getItem(second).status);
        // Offline: the cached file is still deleted, even when the screen leaves and its cache
        // service ends before the delete is done.
        File thirdFile = new File(cache.getFilePath(third));
        assertTrue(thirdFile.exists());
        offline();
        // Deletes are collected instead of run, so they can run after the screen stops and the
        // cache service is destroyed.
        List<Runnable> deletes = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(deletes::add);
        select(activity, 19, 2);
        screen.stop();
        cache.onDestroy();
        deletes.forEach(Runnable::run);
        Host.idle();
        assertFalse(thirdFile.exists());
        // The registered map is read rather than the service, which has been destroyed by now.
        assertFalse(AudioCacheService.getMap("audio_cache.dat").isCached(third));
    }

    @Test
    public void aDownloadThatDoesNotStartLeavesTheForeground() throws Exception {
        Audio73171 activity = Host.startScreen().get();
        remote(activity, 0, "/grunt.mp3");
        remote(activity, 1, "/snort.mp3");
        select(activity, 12, 0);
        Host.runStartedServices();
        AudioCacheService cache = cache();
        assertTrue(shadowOf(cache).isForegroundStopped());
        select(activity, 12, 0); // already cached
        assertTrue(shadowOf(cache).isForegroundStopped());
        // With no network the second row's download does not start, yet the foreground still ends
        // and the only hit stays the first download's.
        offline();
        select(activity, 12, 1);
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertEquals(1, hits.get());
    }

    @Test
    public void screenCacheMergesSavesAndALoadAfterASwitchIsIgnored() throws Exception {
        write("audio_cache.dat", "http://a/kept.mp3");
        write("Audio73171_cache.dat", "http://a/merged.mp3");
        Host.startScreen();
        Host.runStartedServices();
        AudioCacheService cache = cache();
        // Both seeded urls are cached after the screen starts, and the screen's own file is gone
        // once its entry is merged.
        assertTrue(cache.isCached("http://a/kept.mp3") && cache.isCached("http://a/merged.mp3"));
        assertFalse(app.getFileStreamPath("Audio73171_cache.dat").exists());
        // Writes the merged map, which now holds both urls, to the shared file.
        app.startService(cacheAction("SAVE_CACHE", "FILENAME", "audio_cache.dat"));
        Host.runStartedServices();
        AudioCacheService.registerMap("audio_cache.dat", null);
        // The load's result is posted on the main looper, so it is still pending when the switch
        // below runs.
        cache.onStartCommand(cacheAction("LOAD_CACHE", "FILENAME", "audio_cache.dat"), 0, 1);
        cache.switchCache("a.dat", false);
        Host.runStartedServices();
        // The load that finished after the switch left the service on a.dat and out of its
        // entries.
        assertEquals("a.dat", cache.currentFilename);
        assertFalse(cache.isCached("http://a/merged.mp3"));
        // The result went to the registered map of the loaded file instead.
        assertTrue(AudioCacheService.getMap("audio_cache.dat").isCached("http://a/merged.mp3"));
    }

    @Test
    public void cachePassFollowsStorageAndPlayStateAndStopClearsTheSize() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<Audio73171> screen = Host.startScreen();
        String[] urls = {row(screen.get(), 0).url, row(screen.get(), 1).url, row(screen.get(), 2).url};
        AudioCacheService cache = cache();
        // Three states go into the pass: a DOWNLOADED item with a real empty file, a flagged item
        // with no file, and a PLAYING item.
        cache.setItemStatus(urls[0], CacheStatus.DOWNLOADED);
        File file = new File(cache.getFilePath(urls[0]));
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        cache.setItemFlag(urls[1], true);
        cache.setItemStatus(urls[2], CacheStatus.PLAYING);
        // Stopping and starting the screen runs the cache pass over these items.
        screen.stop().start();
        Host.idle();
        // A file on storage keeps its item cached, a flag without a file is dropped, and PLAYING
        // becomes STOPPED.
        assertTrue(cache.isCached(urls[0]));
        assertFalse(cache.isCached(urls[1]));
        assertEquals(CacheStatus.STOPPED, cache.getItem(urls[2]).status);
        cache.setItemSize(urls[0], 2000);
        // The size of 2000 set just above is cleared to 0 by this selection.
        select(screen.get(), 18, 0);
        assertEquals(0, cache.getItem(urls[0]).size);
    }
}
