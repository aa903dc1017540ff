/*
 * Drives playback on the soundboard screen through row taps, transport buttons, the repeat
 * indicator, context menu items and lifecycle changes, then checks the SoundboardService instance
 * that Host binds to the screen. Each helper performs the action and then runs the recorded
 * service starts, so the service has handled the resulting intents before any assertion. The end
 * of a clip comes from advancing the main looper by Host.CLIP_MS, the length of each clip's media
 * info. setUp clears the current playlist before the screen starts, so no list set by an earlier
 * test is carried over.
 */
package com.garvevik.wildboar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Surface;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private ActivityController<Audio73171> controller;
    private Audio73171 activity;
    private SoundboardService service;

    @Before
    public void setUp() {
        Audio73171_PlaylistManager.setCurrentPlaylist(null);
        controller = Host.startScreen();
        activity = controller.get();
        service = Host.service(SoundboardService.class);
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private void tapRow(int row) throws Exception {
        list().getChildAt(row).performClick();
        Host.runStartedServices();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        Host.runStartedServices();
    }

    private void contextItem(int group, int row) throws Exception {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        Host.runStartedServices();
    }

    private void finishClip() {
        // Advancing by exactly the clip length lets the player's completion run, as if the clip
        // had played to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.CLIP_MS));
    }

    private void assertPlaying(String title) {
        assertTrue(service.isPlaying());
        assertEquals(title, service.getTrackTitle());
    }

    @Test
    public void tappingARowPlaysItsClipAndRedrawsTheList() throws Exception {
        // Held in an array so the anonymous observer can increment it.
        final int[] redraws = {0};
        list().getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                redraws[0]++;
            }
        });
        tapRow(1);
        assertPlaying("Snort");
        assertEquals(2, redraws[0]); // preparing, playing
    }

    @Test
    public void transportButtons() throws Exception {
        click(R.id.play); // nothing selected: the first clip
        assertPlaying("Grunt");
        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.play);
        assertPlaying("Grunt");
        click(R.id.next);
        assertPlaying("Snort");
        click(R.id.prev);
        assertPlaying("Grunt");
        click(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void stopMenuItem() throws Exception {
        tapRow(2);
        shadowOf(activity).clickMenuItem(R.id.stop);
        Host.runStartedServices();
        assertTrue(service.isStopped());
    }

    @Test
    public void repeatIndicatorCyclesKeepsAndChecksTheMode() throws Exception {
        String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = Playlist.RepeatMode.values();
        int[] checked = {R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all};
        // Each click moves to the next mode in values() order: the first click (i = 1) gives
        // modes[1] with "Repeating current song", and the third wraps to modes[0] with "Repeat is
        // off".
        for (int i = 1; i <= 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i - 1], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i % 3], service.getRepeatMode());
            // The chosen mode is also saved by name under REPEAT_MODE.
            assertEquals(modes[i % 3].name(), activity.getSharedPreferences(
                    "com.garvevik.wildboar.SoundBoardActivity", 0).getString("REPEAT_MODE", null));
            // A new menu is created and prepared so that its checked item reflects the mode now
            // set.
            MenuBuilder menu = new MenuBuilder(activity);
            activity.onCreateOptionsMenu(menu);
            activity.onPrepareOptionsMenu(menu);
            assertTrue(menu.findItem(checked[i % 3]).isChecked());
        }
    }

    @Test
    public void leavingTheScreenStopsButRotatingDoesNot() throws Exception {
        tapRow(0);
        // Pausing the screen stops playback, as does the user leaving it, while a rotation below
        // keeps the clip playing and destroying the screen stops it.
        controller.pause();
        Host.runStartedServices();
        assertTrue(service.isStopped());
        // Resumed before the next tap so the row click reaches a running screen.
        controller.resume();
        tapRow(0);
        controller.userLeaving();
        Host.runStartedServices();
        assertTrue(service.isStopped());
        tapRow(0);
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        Host.runStartedServices();
        assertPlaying("Grunt");
        controller.destroy();
        Host.runStartedServices();
        assertTrue(service.isStopped());
    }

    @Test
    public void contextMenuPlayPauseStop() throws Exception {
        // Group 14 and 15 items start the row's clip, 16 pauses and 17 stops, as the assertion
        // after each one shows.
        contextItem(14, 1);
        assertPlaying("Snort");
        contextItem(16, 1);
        assertTrue(service.isPaused());
        contextItem(15, 2);
        assertPlaying("Squeal");
        contextItem(17, 2);
        assertTrue(service.isStopped());
    }

    @Test
    public void endOfTheListFollowsTheRepeatMode() throws Exception {
        tapRow(1);
        // When row 1 ends, row 2 plays; at the last row with repeat off, the service stops.
        finishClip();
        assertPlaying("Squeal");
        finishClip();
        assertTrue(service.isStopped()); // OFF
        click(R.id.indicator_repeat);
        tapRow(2);
        finishClip();
        assertPlaying("Squeal"); // ONE_TRACK
        click(R.id.indicator_repeat);
        finishClip();
        assertPlaying("Grunt"); // ALL_TRACKS
    }

    @Test
    public void prevAndNextWrapOnlyWhenAllTracksRepeat() throws Exception {
        tapRow(0);
        // At the first row with repeat off, prev stays on the same clip; after two clicks reach
        // all-tracks, prev wraps to the last row and next wraps back to the first.
        click(R.id.prev);
        assertPlaying("Grunt");
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        click(R.id.prev);
        assertPlaying("Squeal");
        click(R.id.next);
        assertPlaying("Grunt");
    }

    @Test
    public void trackIndexOffTheListKeepsTheCurrentTrack() throws Exception {
        tapRow(2);
        click(R.id.stop);
        // Index 99 lies past the three rows, so the service keeps Squeal as the current track and
        // plays it.
        activity.startService(new Intent(service.playAction(), null, activity, SoundboardService.class)
                .putExtra("com.garvevik.wildboar.extra.TRACK_INDEX", 99));
        Host.runStartedServices();
        assertPlaying("Squeal");
    }

    @Test
    public void failingSourceReportsAnError() throws Exception {
        // Makes the snort clip's source throw when it is loaded, so the tap ends stopped and the
        // title shows the failure.
        ShadowMediaPlayer.addException(Host.clip("snort.wav"), new IOException("unreadable"));
        tapRow(1);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Snort", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void reloadedListGoesToTheServiceOnlyWhenItHoldsTheTrack() throws Exception {
        tapRow(1);
        Playlist playing = service.getPlaylist();
        // An expanded list with the same id but no tracks does not replace the playing list.
        AudioService.onPlaylistExpanded(new Playlist.PlaylistBuilder(playing.playlistId, null).build());
        Host.idle();
        assertSame(playing, service.getPlaylist()); // an empty list
        android.content.res.Resources res = activity.getResources();
        Playlist reloaded = new Playlist.PlaylistBuilder(playing.playlistId, null)
                .addTracks(res.getStringArray(R.array.Audio73171_track_files),
                        res.getStringArray(R.array.Audio73171_track_titles), null, null).build();
        // A loaded list holding the tracks replaces it, and its current index follows the playing
        // row, 1.
        AudioService.onPlaylistLoaded(reloaded);
        Host.idle();
        assertSame(reloaded, service.getPlaylist());
        assertEquals(1, reloaded.currentIndex());
    }
}
