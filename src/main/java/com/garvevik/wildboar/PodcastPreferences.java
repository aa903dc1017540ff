package com.garvevik.wildboar;

import android.content.Context;

final class PodcastPreferences {
    private static final String PREFS_NAME = "com.garvevik.wildboar.PodcastPreferences";
    private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /** The player type kept in the preferences; STREAM when none is kept. */
    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // Throws IllegalArgumentException when the stored name matches no PlayerType constant.
        return PlayerType.valueOf(name);
    }
}
