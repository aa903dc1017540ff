package com.garvevik.wildboar;

/**
 * The soundboard screen's playback service (bound with action
 * com.garvevik.wildboar.soundboard.action.START): an AudioService whose start actions carry the
 * soundboard prefix.
 */
public class SoundboardService extends AudioService {

    @Override
    String actionPrefix() {
        // Ends with a dot: each start action is this prefix plus a name, as in the START action
        // the screen binds with.
        return "com.garvevik.wildboar.soundboard.action.";
    }
}
