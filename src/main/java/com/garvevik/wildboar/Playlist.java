package com.garvevik.wildboar;

import android.content.Context;
import android.os.Looper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** An ordered list of audio items with the current position and the play modes. */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { MANUAL }

    public enum ExpandReason { MANUAL }

    List<AudioItem> items = new ArrayList<AudioItem>();
    PlaylistSource source;
    String playlistId;
    String cacheKey;
    String folder;
    String owner;
    boolean expandable;
    String name;
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    int seekPosition;
    String locale;
    String server;
    String disposition;
    String serverDisposition;
    String language;
    private int currentIndex = -1;

    Playlist() {
    }

    /** The list that the loader read. */
    Playlist(PlaylistLoader loader, Context context) {
        // TODO(issue 5): copy the loaded list
    }

    /** Whether the screen of this context has saved its playlist (its "_playlist.json" file). */
    static boolean hasSavedPlaylist(Context context) {
        return context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json").exists();
    }

    /** Playlists are shared between the screen and the service on the main thread only. */
    static void checkState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are handed over on the main thread");
        }
    }

    /** Two playlists match when they are versions of the same list, that is have the same id. */
    boolean matches(Playlist other) {
        return other != null && EqualityUtil.areEqual(playlistId, other.playlistId);
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at the index, or null off the list. */
    AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String urlAt(int index) {
        AudioItem item = itemAt(index);
        return item != null ? item.url : null;
    }

    boolean canPlay(int index) {
        AudioItem item = itemAt(index);
        return item != null && item.url != null && item.url.length() > 0;
    }

    /** The index of the current item, or -1 when there is none. */
    int currentIndex() {
        return currentIndex;
    }

    /** Moves to the index; an index off the list leaves the position unchanged. */
    void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    AudioItem currentItem() {
        return itemAt(currentIndex);
    }

    /**
     * Steps back one item. At the first item it wraps to the last when all tracks repeat, and
     * otherwise stays. Returns whether the position moved.
     */
    boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS && items.size() > 1) {
            currentIndex = items.size() - 1;
            return true;
        }
        currentIndex = 0;
        return false;
    }

    /**
     * Steps on one item. After the last it wraps to the first when all tracks repeat, and
     * otherwise stays. Returns whether the position moved.
     */
    boolean expand(ExpandReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex < items.size() - 1) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS && items.size() > 1) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /** Builds a playlist from the track arrays of the resources. */
    public static class PlaylistBuilder {

        public enum BuilderMode { ARRAYS, BUILDING, WAITING, DONE }

        String cacheKey;
        PlaylistSource source;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String owner;
        volatile BuilderMode builderMode = BuilderMode.ARRAYS;
        String server;
        String disposition;
        String serverDisposition;
        String language;
        private final String playlistId;
        private final String locale;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile boolean stopRequested;

        /** A new list in the context's locale; its id is its cache key. */
        public PlaylistBuilder(Context context) {
            this(null, context.getResources().getConfiguration().locale.toString());
        }

        /** A new version of the list with this id and locale. */
        public PlaylistBuilder(String playlistId, String locale) {
            this.playlistId = playlistId;
            this.locale = locale != null ? locale : Locale.getDefault().toString();
        }

        /**
         * Adds one item per entry of the files array, with the title, description and track type
         * at the same index (missing entries are left empty). Stops early on a stop request.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            BuilderMode previousMode = builderMode;
            builderMode = BuilderMode.BUILDING;
            for (int i = 0; files != null && i < files.length && !stopRequested; i++) {
                AudioItem item = new AudioItem(files[i], entry(titles, i), entry(descriptions, i));
                item.streamType = AudioItem.StreamType.fromTrackType(entry(types, i));
                tracks.add(item);
            }
            builderMode = previousMode;
            return this;
        }

        private static String entry(String[] array, int index) {
            return array != null && index < array.length ? array[index] : "";
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.playlistId = playlistId != null ? playlistId : cacheKey;
            playlist.locale = locale;
            playlist.cacheKey = cacheKey;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.owner = owner;
            playlist.server = server;
            playlist.disposition = disposition;
            playlist.serverDisposition = serverDisposition;
            playlist.language = language;
            playlist.items.addAll(tracks);
            builderMode = BuilderMode.DONE;
            return playlist;
        }

        /** Asks a running addTracks to stop. */
        public void requestStop() {
            stopRequested = true;
        }

        public boolean isCancelled() {
            return stopRequested;
        }
    }

    /** Saves a playlist to, and loads it from, the app's private file of the given name. */
    public static class PlaylistLoader {

        public enum LoaderState { STARTED, RUNNING, CANCEL_REQUESTED, STOPPED }

        volatile LoaderState state = LoaderState.STARTED;
        long timestamp;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
        }

        // TODO(issue 5): read the file
        void load(Context context, String filename) throws IOException {
            throw new FileNotFoundException(filename);
        }

        // TODO(issue 5): write the file
        void save(Context context, String filename) throws IOException {
            throw new IOException(filename);
        }

        boolean isCancelled() {
            return state == LoaderState.CANCEL_REQUESTED;
        }
    }
}
