package com.garvevik.wildboar;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the current item of its playlist with a MediaPlayer: an asset of the app (under the
 * playlist's folder when one is set), the downloaded copy of a remote item when the audio cache
 * holds one, or else the URL itself, streamed. Screens bind it to read its state, send it start
 * intents (play, pause, stop, prev, next) and hear from it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    enum State { STOPPED, PREPARING, PLAYING, PAUSED }

    private static final String EXTRA = "com.garvevik.wildboar.extra.";
    private static final String BROADCAST = "com.garvevik.wildboar.broadcast.";

    /** The services created and not yet destroyed: reloaded lists are handed to them. */
    private static final List<AudioService> running = new ArrayList<AudioService>();

    /** Who handed over the playlist: 1 is a screen. */
    int sourceMode;
    private Playlist playlist;
    private MediaPlayer player;
    private State state = State.STOPPED;
    /** The item in the player; null when stopped. */
    private AudioItem track;
    private boolean streaming;
    private int playerType;
    /** The id of a list asked of its manager, whose track at awaitedIndex plays when it comes. */
    private String awaitedPlaylistId;
    private int awaitedIndex;

    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Hands a reloaded list to each running service that awaits it, which then plays its track,
     * or that has a track of a version of the same list when the new list holds that track, which
     * keeps its place there (a list without it is not handed over). The manager calls from its
     * worker thread, and playlists are handed over on the main thread.
     */
    private static void handOver(final Playlist reloaded) {
        // The manager calls from its worker thread. Posting to the main looper keeps the service
        // fields and the running list on one thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AudioService service : running) {
                    // An awaited list is handled first: its pending index plays even when the
                    // service already has a track.
                    if (service.awaitedPlaylistId != null && service.awaitedPlaylistId.equals(reloaded.playlistId)) {
                        service.awaitedPlaylistId = null;
                        service.setPlaylist(reloaded);
                        service.play(service.awaitedIndex);
                    } else if (service.hasTrack() && reloaded.matches(service.playlist)) {
                        for (int i = 0; i < reloaded.size(); i++) {
                            if (AudioItem.isSameItem(reloaded.itemAt(i), service.track)) {
                                // The reloaded list's index moves to the playing track so prev and
                                // next go on from it; the player itself is left alone.
                                reloaded.setCurrentIndex(i);
                                service.setPlaylist(reloaded);
                                break;
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running.add(this);
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        // The service is removed only after its player is released, so handOver never reaches a
        // destroyed service.
        running.remove(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind intent without the extra keeps the last player type.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY keeps the system from restarting the service with a null intent, which
        // getAction here relies on.
        String action = intent.getAction();
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        if (playAction().equals(action)) {
            // -1 means no index was given: play keeps the current track, or else starts at the
            // first.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            if (loadIntent != null && playlistId != null
                    && (playlist == null || !playlistId.equals(playlist.playlistId))) {
                // A track of a list this service does not hold (a download's auto-play): the
                // list's manager loads it, and handOver plays the track when it comes.
                awaitedPlaylistId = playlistId;
                awaitedIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled PendingIntent means no list will come, so nothing stays awaited
                    // and nothing plays.
                    awaitedPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (pauseAction().equals(action)) {
            // Pause acts only from PLAYING. A preparing or stopped player is left as it is.
            if (state == State.PLAYING) {
                player.pause();
                setState(State.PAUSED);
            }
        } else if (stopAction().equals(action)) {
            stopPlayback();
            stopSelf();
        } else if (prevAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                playCurrent();
            }
        } else if (nextAction().equals(action)) {
            // Next uses the same expand call as completion; false means there is no further track,
            // and playback goes on.
            if (playlist != null && playlist.expand(Playlist.ExpandReason.MANUAL)) {
                playCurrent();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at the index; an index off the list keeps the current one, and with none
     * selected play starts at the first. The track already in the player goes on (or resumes when
     * paused).
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // When nothing is selected after that, play starts at the first item.
        if (playlist.currentIndex() == -1) {
            playlist.setCurrentIndex(0);
        }
        if (state == State.STOPPED || !AudioItem.isSameItem(playlist.currentItem(), track)) {
            playCurrent();
        } else if (state == State.PAUSED) {
            // A paused player resumes where it was, without being prepared again.
            player.start();
            setState(State.PLAYING);
        }
    }

    /** Loads the playlist's current item into the player and starts it once prepared. */
    private void playCurrent() {
        AudioItem item = playlist.currentItem();
        if (item == null) {
            stopPlayback();
            return;
        }
        // This creates the player on the first play or after stopPlayback freed it. reset then
        // returns it to the idle state that setDataSource requires.
        prepareStart(false);
        player.reset();
        try {
            streaming = setSource(item);
        } catch (IOException e) {
            // stopPlayback frees a player left with a rejected source and clears the track.
            stopPlayback();
            sendError(item);
            return;
        }
        // The track is set only once the source is accepted.
        setTrack(item);
        // Preparing asynchronously keeps a slow stream from blocking the main thread; onPrepared
        // starts playback.
        player.prepareAsync();
        setState(State.PREPARING);
    }

    /** Gives the player the item's source; returns whether it streams from the network. */
    private boolean setSource(AudioItem item) throws IOException {
        if (item.isLocal()) {
            String path = item.url;
            if (playlist.folder != null && playlist.folder.length() > 0) {
                // For example, folder "music" and url "a.mp3" give "music/a.mp3".
                path = playlist.folder + '/' + path;
            }
            AssetFileDescriptor descriptor = getAssets().openFd(path);
            try {
                // setDataSource(AssetFileDescriptor) needs API 24. Older versions pass the
                // descriptor with its offset and length, since an asset is a region inside the
                // APK.
                if (Build.VERSION.SDK_INT >= 24) {
                    player.setDataSource(descriptor);
                } else {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                            descriptor.getLength());
                }
            } finally {
                // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                // returns.
                descriptor.close();
            }
            return false;
        }
        // Only the map registered as "audio_cache.dat" is asked. When it is not loaded yet, the
        // URL is streamed.
        AudioCacheMap cache = AudioCacheService.getMap("audio_cache.dat");
        if (cache != null && cache.isCached(item.url)) {
            player.setDataSource(cache.getFilePath(item.url));
            return false;
        }
        player.setDataSource(item.url);
        // A file path or any other URL that is not http(s) does not count as streaming.
        return item.isRemote();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(State.PLAYING);
    }

    /**
     * Follows the repeat mode: ONE_TRACK plays the clip again, ALL_TRACKS goes on to the next and
     * wraps after the last (a list of one plays it again), OFF goes on and stops after the last.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist.RepeatMode mode = getRepeatMode();
        // ONE_TRACK never asks for the next track; the other modes try it first.
        if (mode != Playlist.RepeatMode.ONE_TRACK && playlist.expand(Playlist.ExpandReason.MANUAL)) {
            playCurrent();
        } else if (mode != Playlist.RepeatMode.OFF) {
            // start() on a completed player plays from the beginning. This covers ONE_TRACK, and
            // ALL_TRACKS when expand gives nothing.
            mp.start();
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The item is kept because stopPlayback clears the track.
        AudioItem item = track;
        stopPlayback();
        sendError(item);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void sendError(AudioItem item) {
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.error_playing, item.title)));
    }

    private void setTrack(AudioItem item) {
        track = item;
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "TITLE", getTrackTitle()));
    }

    private void setState(State newState) {
        state = newState;
        // The player type goes along so screens can tell which player changed.
        send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
        // Every state change also sends the position: 0 while stopped or preparing.
        send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", getSeekPosition()));
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Readies the player for a start intent that follows. Every caller starts the service in the
     * background (foreground false).
     */
    void prepareStart(boolean foreground) {
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        }
    }

    /** The item in the player, or null when stopped. */
    AudioItem getCurrentItem() {
        return track;
    }

    /** Playing, or getting ready to play. */
    boolean isPlaying() {
        return state == State.PLAYING || state == State.PREPARING;
    }

    boolean isStreaming() {
        return track != null && streaming;
    }

    boolean isPaused() {
        return state == State.PAUSED;
    }

    boolean isStopped() {
        return state == State.STOPPED;
    }

    boolean hasTrack() {
        return track != null;
    }

    String getTrackTitle() {
        return track != null ? track.title : getString(R.string.no_track);
    }

    /** The position in the track in ms, or -1 when none is playing or paused. */
    int getPosition() {
        // getCurrentPosition is asked only while playing or paused. In other states the player may
        // be null or unprepared.
        return state == State.PLAYING || state == State.PAUSED ? player.getCurrentPosition() : -1;
    }

    /** Where the track would go on from: the position, or 0 with none. */
    int getSeekPosition() {
        // For example, -1 with no track gives 0.
        return Math.max(getPosition(), 0);
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Without a playlist, the mode is dropped and getRepeatMode keeps giving OFF.
            playlist.repeatMode = mode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** The prefix of this service's start actions. */
    String actionPrefix() {
        return "com.garvevik.wildboar.audio.action.";
    }

    String playAction() {
        return actionPrefix() + "PLAY";
    }

    String pauseAction() {
        return actionPrefix() + "PAUSE";
    }

    String stopAction() {
        return actionPrefix() + "STOP";
    }

    String prevAction() {
        return actionPrefix() + "PREV";
    }

    String nextAction() {
        return actionPrefix() + "NEXT";
    }

    /** Stops and frees the player. */
    void stopPlayback() {
        if (player != null) {
            player.release();
            // The field is nulled so the next playCurrent builds a fresh player through
            // prepareStart.
            player = null;
        }
        streaming = false;
        // The track is cleared before the state is set, so STATE_CHANGED receivers already see no
        // track and the title reads no_track.
        setTrack(null);
        setState(State.STOPPED);
    }
}
