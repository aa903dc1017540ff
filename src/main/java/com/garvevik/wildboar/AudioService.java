package com.garvevik.wildboar;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// TODO(issue 3): playback with MediaPlayer
public class AudioService extends Service {
    int sourceMode;
    private Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    Playlist getPlaylist() { return playlist; }
    void setPlaylist(Playlist playlist) { this.playlist = playlist; }
    void prepareStart(boolean foreground) { }
    AudioItem getCurrentItem() { return playlist != null ? playlist.currentItem() : null; }
    boolean isPlaying() { return false; }
    boolean isStreaming() { return false; }
    boolean isPaused() { return false; }
    boolean isStopped() { return true; }
    boolean hasTrack() { return false; }
    String getTrackTitle() { return ""; }
    int getPosition() { return -1; }
    int getSeekPosition() { return 0; }
    Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
    void setRepeatMode(Playlist.RepeatMode mode) { }
    Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
    String playAction() { return "com.garvevik.wildboar.audio.action.PLAY"; }
    String pauseAction() { return "com.garvevik.wildboar.audio.action.PAUSE"; }
    String stopAction() { return "com.garvevik.wildboar.audio.action.STOP"; }
    String prevAction() { return "com.garvevik.wildboar.audio.action.PREV"; }
    String nextAction() { return "com.garvevik.wildboar.audio.action.NEXT"; }
    void stopPlayback() { }
}
