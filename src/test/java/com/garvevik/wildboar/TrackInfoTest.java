/*
 * Tests the track info dialog opened from a row's context menu. A progress dialog shows while an
 * AsyncTask gathers the info, then an info dialog shows the title, stream status and description.
 * AsyncTask work is queued in a list instead of being run, so each test picks when the background
 * step happens through runTasks and can rotate or cancel in between. A local HTTP server answers
 * status page requests from the page field and records their paths, and loadStreamList gives the
 * screen a list whose first item is a live stream on that server.
 */
package com.garvevik.wildboar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /** Tasks handed to AsyncTask's executor, run by the test when it chooses. */
    private final List<Runnable> tasks = new ArrayList<Runnable>();
    /**
     * Paths requested from the server, which are added from the server's own thread, hence the
     * synchronized list.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** The status page that the server answers; null answers 404. */
    private volatile String page;
    private HttpServer server;
    private String streamUrl;
    private ActivityController<Audio73171> controller;

    @Before
    public void setUp() throws Exception {
        Audio73171_PlaylistManager.setCurrentPlaylist(null);
        // AsyncTask executions are added to tasks instead of being run.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // Port 0 picks a free port, which is read back when streamUrl is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            byte[] body = (page == null ? "" : page).getBytes("UTF-8");
            // A length of -1 sends no body. A null page gives an empty 404 response.
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        controller = Host.startScreen();
        runTasks(); // the screen's cache sync pass
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** The row menu's track info item (context group 6) on a row. */
    private void openInfo(int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        controller.get().onContextItemSelected(item);
        Host.idle();
    }

    private void runTasks() {
        // Runs tasks in order. Tasks queued by a running task are run in the same loop.
        while (!tasks.isEmpty()) {
            tasks.remove(0).run();
        }
        Host.idle();
    }

    /** A list of a live stream and a clip missing from the assets, as the manager hands one over. */
    private void loadStreamList() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(controller.get());
        // The arrays pair each item with its url, title, description and type. "Boar Radio" and
        // "Live boars" reappear in the info dialog.
        builder.addTracks(new String[]{streamUrl, "missing.wav"}, new String[]{"Boar Radio", "Missing"},
                new String[]{"Live boars", ""}, new String[]{"live", "file"});
        Audio73171_PlaylistManager.setCurrentPlaylist(builder.build());
        LocalBroadcastManager.getInstance(controller.get()).sendBroadcast(
                new Intent("com.garvevik.wildboar.Audio73171.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        Host.idle();
    }

    /**
     * Turns the screen. Robolectric's ShadowActivity keeps the dialogs that showDialog makes in a
     * map of its own that the instance state does not hold, so the dialogs showing are shown again
     * on the new screen as the framework's restoreManagedDialogs does (create, prepare, show).
     */
    private void rotate() {
        List<Integer> showing = new ArrayList<Integer>();
        // Dialog ids 2 and 3 are checked, and 3 is the progress dialog.
        for (int id = 2; id <= 3; id++) {
            Dialog dialog = shadowOf(controller.get()).getDialogById(id);
            if (dialog != null && dialog.isShowing()) {
                showing.add(id);
            }
        }
        controller.recreate();
        for (int id : showing) {
            // Shows each dialog again on the recreated screen, in id order.
            controller.get().showDialog(id);
        }
    }

    /** The progress dialog (3) has ended. */
    private void assertNoProgress() {
        // getDialogById gives null only once the managed dialog is removed, not merely dismissed.
        assertNull(shadowOf(controller.get()).getDialogById(3));
    }

    /** The info dialog's texts: title, stream section, description (null when hidden). */
    private List<String> info() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        List<String> texts = new ArrayList<String>();
        for (int id : new int[]{R.id.title_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView text = (TextView) dialog.findViewById(id);
            // Hidden views read as null, so a hidden stream section shows up as null in the list.
            texts.add(text.getVisibility() == View.VISIBLE ? text.getText().toString() : null);
        }
        return texts;
    }

    @Test
    public void clipInfoShowsItsTitleAndDescription() {
        openInfo(0);
        // Opening the info shows the progress dialog before any task runs.
        assertTrue(shadowOf(controller.get()).getDialogById(3).isShowing());
        runTasks();
        assertNoProgress();
        assertEquals(Arrays.asList("Grunt", null, "A low boar grunt"), info());
    }

    @Test
    public void streamInfoShowsItsStatusPage() {
        // Traced through the expected texts: 12 listeners, 1 for online, 40 peak, 100 max, 30 as
        // the "of" figure and 128 kbps. The rest, "Boar Song, part 2", keeps its own comma as the
        // song title.
        page = "<html><body>12,1,40,100,30,128,Boar Song, part 2</body></html>";
        loadStreamList();
        openInfo(0);
        runTasks();
        assertEquals(Arrays.asList("Boar Radio\n\nBoar Song, part 2",
                "Stream is online\nListeners: 12 of 30\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
                "Live boars"), info());
        // A single request is made, and it goes to /7.html, not to the stream's /stream path.
        assertEquals(Arrays.asList("/7.html"), requests);
    }

    @Test
    public void unreadableStatusPageIsRememberedAndNotAskedAgain() {
        // Two bad pages are tried: a body without the numbers, and null, which gives a 404.
        for (String badPage : new String[]{"<html><body>Server busy</body></html>", null}) {
            page = badPage;
            requests.clear();
            // A fresh screen each round, so the remembered bad URL starts cleared.
            controller = Host.startScreen();
            loadStreamList();
            openInfo(0);
            runTasks();
            assertEquals(Arrays.asList("Boar Radio", null, "Live boars"), info());
            assertEquals(streamUrl, controller.get().lastBadHtml);
            openInfo(0);
            // The second open queues no task, shows no progress dialog and sends no request.
            assertTrue(tasks.isEmpty());
            assertNoProgress();
            assertEquals(Arrays.asList("Boar Radio", null, "Live boars"), info());
            assertEquals(1, requests.size());
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() {
        openInfo(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        Host.idle();
        runTasks();
        assertNoProgress();
        // Cancelling leaves no newer dialog behind and clears trackInfoTask.
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertNull(controller.get().trackInfoTask);
    }

    @Test
    public void unreadableClipEndsTheDialogWithAMessage() {
        loadStreamList();
        openInfo(1);
        // The progress dialog ends without any task being run, and a toast names the item's title.
        assertNoProgress();
        assertEquals("Unable to read Missing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void progressDialogWithNoItemEndsWithAMessage() {
        openInfo(0);
        // The info arrives (its dialog is posted) and the screen turns before it is shown.
        tasks.remove(0).run();
        rotate();
        Host.idle();
        // On the new screen the progress dialog has no item to show, so it ends with a toast.
        assertNoProgress();
        assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dialogsSurviveARotation() {
        openInfo(0);
        // Rotating while the progress dialog shows: the task's result still reaches the new
        // screen.
        rotate();
        runTasks();
        assertNoProgress();
        assertEquals(Arrays.asList("Grunt", null, "A low boar grunt"), info());
        // Rotating again with the info dialog showing brings it back with the same texts.
        rotate();
        Host.idle();
        assertEquals(Arrays.asList("Grunt", null, "A low boar grunt"), info());
    }
}
