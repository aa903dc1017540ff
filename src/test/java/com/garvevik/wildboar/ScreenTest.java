/*
 * Checks that the screen opens with one row per bundled clip, titled in order, that the title and
 * file arrays match in length, and that the action bar shows "Wild Boar Sounds".
 */
package com.garvevik.wildboar;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void screenOpensWithARowForEachClip() {
        Audio73171 activity = Host.startScreen().get();
        String[] titles = activity.getResources().getStringArray(R.array.Audio73171_track_titles);
        assertEquals(activity.getResources().getStringArray(R.array.Audio73171_track_files).length, titles.length);
        assertEquals(Arrays.asList(titles), Host.rows(activity));
        assertEquals("Wild Boar Sounds", activity.getSupportActionBar().getTitle().toString());
    }
}
