/*
 * Tests the playlist manager service as the screen drives it through its lifecycle and as it is
 * sent intents directly, covering load, expand, save and cancel. Every test shares the playlist
 * file under the app's files directory and the manager's status, read through getStatus. The save
 * helper writes a list with PlaylistLoader and then rewrites its JSON timestamp, which is how
 * fresh, stale and future-dated lists are staged. Each status check comes after a
 * Host.runStartedServices call, so the manager's work for the intents started so far has been done
 * before the status is read.
 */
package com.garvevik.wildboar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Name of the playlist file the screen loads. It is resolved under the app's private files
     * directory by file().
     */
    private static final String FILE = "Audio73171_playlist.json";
    /**
     * Prefix of the manager's intent actions, which manager() extends with ".action.", and also
     * the name of its SharedPreferences, which hold the "STATUS" key.
     */
    private static final String MANAGER = "com.garvevik.wildboar.Audio73171.PlaylistManager";
    /**
     * Prefix of the manager's intent extras, extended with "FILENAME" and "MAX_AGE_MILLISECS".
     */
    private static final String EXTRA = "com.garvevik.wildboar.PlaylistManager.extra.";
    /**
     * One day in milliseconds (24 * 60 * 60 * 1000). It is both the maximum age passed to LOAD and
     * the base of the backdating offsets.
     */
    private static final long DAY = 86400000L;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Titles of the bundled tracks, which are the rows a rebuilt or expanded list shows.
     */
    private List<String> arrays;

    @Before
    public void setUp() throws Exception {
        // The manager keeps the current playlist statically, so it outlives a test within the same
        // process. Clearing it makes each test start with no list.
        Audio73171_PlaylistManager.setCurrentPlaylist(null);
        arrays = Arrays.asList(app.getResources().getStringArray(R.array.Audio73171_track_titles));
    }

    @Test
    public void savedListIsLoadedOnOpenAndReloadedOrExpandedAgainOnRestart() throws Exception {
        // Every field of the list and of its item set, so that each must come back.
        Playlist saved = fill(list("Saved grunt"));
        // The first item is filled as well and marked LIVE, so a non-default enum value must also
        // survive the round trip.
        fill(saved.items.get(0)).streamType = AudioItem.StreamType.LIVE;
        saved.source = Playlist.PlaylistSource.MANUAL;
        saved.expandable = true;
        saved.seekPosition = 5;
        saved.setCurrentIndex(0);
        // An age of 0 dates the file now, so it loads as fresh and is shown as saved rather than
        // rebuilt.
        save(saved, 0);
        ActivityController<Audio73171> screen = Host.startScreen();
        Host.runStartedServices();
        // fill set the item's title field to "title", so a single row reading "title" proves that
        // the saved item is shown and not "Saved grunt".
        assertEquals(Arrays.asList("title"), Host.rows(screen.get()));
        Playlist shown = Audio73171_PlaylistManager.getCurrentPlaylist();
        // Compares each instance field by reflection, so any field that does not survive the save
        // and load fails with its name as the message.
        for (Field field : Playlist.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                assertEquals(field.getName(), field.get(saved), field.get(shown));
            }
        }

        // The user's repeat mode carries over; a saved list is not saved again on stop.
        assertTrue(menu(screen.get()).performIdentifierAction(R.id.repeat_mode_all, 0));
        screen.pause().stop();
        // No service was started on stop, so a list that was only loaded is not written back.
        assertNull(shadowOf(app).peekNextStartedService());
        // Replaces the file while the screen is stopped. The restart then shows "Newer grunt", yet
        // the repeat mode chosen before the stop is kept.
        save(list("Newer grunt"), 0);
        screen.restart().resume();
        Host.runStartedServices();
        assertEquals(Arrays.asList("Newer grunt"), Host.rows(screen.get()));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Audio73171_PlaylistManager.getCurrentPlaylist().repeatMode);

        // Stopped between expanding and saving: the restart expands again.
        screen.pause().stop();
        // Writes the status straight into the manager's preferences, as if the screen had stopped
        // after expanding but before saving.
        app.getSharedPreferences(MANAGER, 0).edit().putString("STATUS", "EXPANDED").commit();
        screen.restart().resume();
        Host.runStartedServices();
        assertEquals(arrays, Host.rows(screen.get()));
        screen.pause().stop().destroy();
    }

    @Test
    public void staleUnreadableOrMissingListIsRebuiltShownAndSaved() throws Exception {
        // 0: older than a day; 1: unreadable; 2: gone by the time the manager loads it.
        for (int setup = 0; setup < 3; setup++) {
            // Setup 0 backdates the file by a day and a minute, past the one-day limit, so it is
            // stale.
            save(list("Old grunt"), setup == 0 ? DAY + 60000 : 0);
            if (setup == 1) {
                // Setup 1 overwrites the file with JSON that is cut off mid-object and cannot be
                // parsed.
                Files.write(file().toPath(), "{\"items\":".getBytes("UTF-8"));
            }
            ActivityController<Audio73171> screen = Host.startScreen();
            // Setup 2 deletes the file after the screen starts but before its started services
            // run, so the file is gone when the load runs.
            if (setup == 2) {
                file().delete();
            }
            Host.runStartedServices();
            // In all three cases the bundled tracks are shown and the status ends as SAVED.
            assertEquals(arrays, Host.rows(screen.get()));
            assertEquals(PlaylistStatus.SAVED, status());
            // Reads the file back through a new loader to prove the rebuilt list was written to
            // disk.
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.load(app, FILE);
            assertEquals(arrays, new Playlist(loader, app).items.stream().map(item -> item.title).collect(Collectors.toList()));
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void refreshExpandsWithItsSpinnerUntilExpandedOrErrorAndStopSavesTheList() throws Exception {
        ActivityController<Audio73171> screen = Host.startScreen();
        // Right after start, with no service run yet, the toolbar menu has no refresh item.
        assertNull(menu(screen.get()).findItem(R.id.refresh));
        screen.pause().stop().destroy();

        save(list("Old grunt"), 0);
        screen = Host.startScreen();
        Host.runStartedServices();
        Menu menu = menu(screen.get());
        MenuItem refresh = menu.findItem(R.id.refresh);
        // Refreshing expands the item's action view, which is its spinner. The view collapses once
        // the queued expand has run.
        assertTrue(menu.performIdentifierAction(R.id.refresh, 0));
        assertTrue(refresh.isActionViewExpanded());
        Host.runStartedServices();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(arrays, Host.rows(screen.get()));

        // No base list reaches the manager: ERROR_EXPANDING, which stops the spinner too.
        menu.performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        // Clearing the current list before the expand runs leaves the manager with no base list to
        // expand.
        Audio73171_PlaylistManager.setCurrentPlaylist(null);
        Host.runStartedServices();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());

        // The list is not saved now: stopping the screen saves it.
        screen.pause().stop();
        // The stop started a save, which runs here and turns ERROR_EXPANDING into SAVED.
        Host.runStartedServices();
        assertEquals(PlaylistStatus.SAVED, status());
        screen.destroy();
    }

    @Test
    public void loadWithoutFilenameOrUnwritableSaveIsAnError() throws Exception {
        // A LOAD intent without the FILENAME extra ends in ERROR_LOADING.
        app.startService(manager("LOAD"));
        Host.runStartedServices();
        assertEquals(PlaylistStatus.ERROR_LOADING, status());

        // A directory at the file's path makes the save unable to open the file for writing.
        file().mkdirs();
        Audio73171_PlaylistManager.setCurrentPlaylist(list("Grunt"));
        app.startService(manager("SAVE").putExtra(EXTRA + "FILENAME", FILE));
        Host.runStartedServices();
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void cancelStopsARunningLoadOrExpand() throws Exception {
        // The load runs on the manager's worker thread and waits on the file (a pipe) while the
        // cancel comes in on the main thread.
        new Playlist.PlaylistLoader(list("Grunt")).save(app, "other.json");
        // The bytes of a valid saved list, later written into the pipe.
        byte[] content = Files.readAllBytes(app.getFileStreamPath("other.json").toPath());
        // mkfifo puts a named pipe at the playlist path. Reading from it blocks until a writer
        // opens it and writes, which holds the load on its worker thread. The command must exist
        // on the host and exit with 0.
        assertEquals(0, new ProcessBuilder("mkfifo", file().getPath()).start().waitFor());
        IntentServiceController<Audio73171_PlaylistManager> loading =
                Robolectric.buildIntentService(Audio73171_PlaylistManager.class).create();
        // onStartCommand is called directly, with start ids 1 and 2, on a service built without a
        // host.
        loading.get().onStartCommand(Audio73171_PlaylistManager.createLoadIntent(app, FILE), 0, 1);
        // Opening the pipe for writing lets the reader proceed. The cancel is sent first, and
        // closing the stream at the end of the try block gives the reader its end of file.
        try (OutputStream out = new FileOutputStream(file())) {
            loading.get().onStartCommand(manager("CANCEL"), 0, 2);
            out.write(content);
        }
        // Polls up to 500 times at 10 ms each, about five seconds in all, for the worker to leave
        // the loading state.
        for (int i = 0; i < 500 && Audio73171_PlaylistManager.isLoading(app); i++) {
            Thread.sleep(10);
        }
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertNull(Audio73171_PlaylistManager.getCurrentPlaylist());
        loading.destroy();

        // The cancel comes in as the expand starts: on its status change, seen on the main thread
        // where the host runs the manager.
        Audio73171_PlaylistManager expanding =
                Robolectric.buildIntentService(Audio73171_PlaylistManager.class).create().get();
        // Runs on every change to the manager's preferences. When the status has turned to
        // expanding, it sends the cancel, so the cancel lands just as the expand starts.
        SharedPreferences.OnSharedPreferenceChangeListener cancel = (prefs, key) -> {
            if (Audio73171_PlaylistManager.isExpanding(app)) {
                expanding.onStartCommand(manager("CANCEL"), 0, 2);
            }
        };
        app.getSharedPreferences(MANAGER, 0).registerOnSharedPreferenceChangeListener(cancel);
        // An empty list is set as the base, so the expand has a list to start from.
        Audio73171_PlaylistManager.setCurrentPlaylist(list());
        // onHandleIntent runs on the test thread, so the expand, the listener and the cancel all
        // happen inside this call.
        expanding.onHandleIntent(manager("EXPAND"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());

        // At builder level, requestStop before addTracks makes addTracks add nothing and marks the
        // builder as cancelled.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", null);
        builder.requestStop();
        assertEquals(0, builder.addTracks(new String[] {"grunt.wav"}, null, null, null).build().size());
        assertTrue(builder.isCancelled());
    }

    @Test
    public void savedListIsFreshUpToADayOldUnlessAgeIsNotChecked() throws Exception {
        // A minute under a day is FRESH, a minute over is STALE, and a minute in the future
        // (timestamp ahead of now) is STALE as well.
        long[] ages = {DAY - 60000, DAY + 60000, -60000};
        PlaylistStatus[] statuses = {PlaylistStatus.FRESH, PlaylistStatus.STALE, PlaylistStatus.STALE};
        for (int i = 0; i < ages.length; i++) {
            save(list("Grunt"), ages[i]);
            app.startService(manager("LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY));
            Host.runStartedServices();
            assertEquals(statuses[i], status());
        }
        // The file still holds the list dated a minute ahead. Loaded through createLoadIntent it
        // counts as FRESH, so that intent skips the age check.
        app.startService(Audio73171_PlaylistManager.createLoadIntent(app, FILE));
        Host.runStartedServices();
        assertEquals(PlaylistStatus.FRESH, status());
    }

    /** Sets each String field of the object to the field's name. */
    private static <T> T fill(T object) throws Exception {
        // Only fields declared on the object's own class are set. Each String field gets its own
        // name (for example "title"), so every value is distinct and can be checked.
        for (Field field : object.getClass().getDeclaredFields()) {
            if (field.getType() == String.class) {
                field.set(object, field.getName());
            }
        }
        return object;
    }

    private static Playlist list(String... titles) {
        // Builds a list with one item per title, passing the titles as both of the first two
        // arrays and null for the last two.
        return new Playlist.PlaylistBuilder("Audio73171/playlist_0", null).addTracks(titles, titles, null, null).build();
    }

    private File file() {
        return app.getFileStreamPath(FILE);
    }

    /** Saves the list as the screen's playlist, dated age ms ago. */
    private void save(Playlist list, long age) throws Exception {
        // Saves the list, then replaces its timestamp with now minus age. An age of 0 is fresh,
        // and a negative age dates the file into the future.
        new Playlist.PlaylistLoader(list).save(app, FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file().toPath()), "UTF-8"));
        json.put("timestamp", System.currentTimeMillis() - age);
        Files.write(file().toPath(), json.toString().getBytes("UTF-8"));
    }

    private PlaylistStatus status() {
        return Audio73171_PlaylistManager.getStatus(app);
    }

    private Intent manager(String action) {
        // An explicit intent to the manager class whose action is, for example, MANAGER +
        // ".action.LOAD".
        return new Intent(MANAGER + ".action." + action, null, app, Audio73171_PlaylistManager.class);
    }

    private static Menu menu(Audio73171 activity) {
        // The screen's toolbar is found under appcompat's action_bar id, and its menu holds the
        // refresh and repeat items.
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }
}
