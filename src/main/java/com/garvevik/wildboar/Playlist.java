package com.garvevik.wildboar;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** An ordered list of audio items with the current position and the play modes. */
public class Playlist {

    /**
     * Enum constants are saved to JSON by name, so renaming one makes saved playlists fail to
     * load.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { MANUAL }

    public enum ExpandReason { MANUAL }

    /**
     * Never null. The builder and the loader fill it with addAll.
     */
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
    /**
     * A loaded value is kept as saved, with no range check; itemAt gives null for any index off
     * the list.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /** The list that the loader read. */
    Playlist(PlaylistLoader loader, Context context) {
        // The loader must have finished a load or been given a list; otherwise its playlist is
        // null.
        Playlist loaded = loader.playlist;
        // The new list can gain or lose items independently of the loader's, but both hold the
        // same AudioItem objects.
        items.addAll(loaded.items);
        source = loaded.source;
        playlistId = loaded.playlistId;
        cacheKey = loaded.cacheKey;
        folder = loaded.folder;
        owner = loaded.owner;
        expandable = loaded.expandable;
        name = loaded.name;
        repeatMode = loaded.repeatMode;
        shuffleMode = loaded.shuffleMode;
        seekPosition = loaded.seekPosition;
        locale = loaded.locale;
        server = loaded.server;
        disposition = loaded.disposition;
        serverDisposition = loaded.serverDisposition;
        language = loaded.language;
        currentIndex = loaded.currentIndex;
    }

    /** Whether the screen of this context has saved its playlist (its "_playlist.json" file). */
    static boolean hasSavedPlaylist(Context context) {
        // The name uses the context's runtime class, so each screen class has its own file:
        // Audio73171 uses Audio73171_playlist.json.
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
        // Only the id is compared, not the items or the position. Two lists that both have a null
        // id match.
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
        // An item with a null or empty url cannot be played.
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
        // A one-item list never wraps: with ALL_TRACKS it stays at 0 and reports no move.
        if (repeatMode == RepeatMode.ALL_TRACKS && items.size() > 1) {
            currentIndex = items.size() - 1;
            return true;
        }
        // Also reached from -1 (no current item), which becomes 0 here while the method still
        // reports no move.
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
        // From -1 this moves to 0. With 3 items at index 2, ALL_TRACKS wraps to 0; otherwise
        // nothing moves.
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
        /**
         * Volatile, so other threads see the latest mode.
         */
        volatile BuilderMode builderMode = BuilderMode.ARRAYS;
        String server;
        String disposition;
        String serverDisposition;
        String language;
        private final String playlistId;
        private final String locale;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Volatile, so a requestStop from another thread is seen by a running addTracks.
         */
        private volatile boolean stopRequested;

        /** A new list in the context's locale; its id is its cache key. */
        public PlaylistBuilder(Context context) {
            // With a null id, build falls back to the cache key.
            this(null, context.getResources().getConfiguration().locale.toString());
        }

        /** A new version of the list with this id and locale. */
        public PlaylistBuilder(String playlistId, String locale) {
            this.playlistId = playlistId;
            // A null locale falls back to the JVM's default, in the form "en_US".
            this.locale = locale != null ? locale : Locale.getDefault().toString();
        }

        /**
         * Adds one item per entry of the files array, with the title, description and track type
         * at the same index (missing entries are left empty). Stops early on a stop request.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // The earlier mode comes back afterwards, so BUILDING lasts only while tracks are
            // being added.
            BuilderMode previousMode = builderMode;
            builderMode = BuilderMode.BUILDING;
            // Checked before each item, so items already added stay. A null files array adds
            // nothing.
            for (int i = 0; files != null && i < files.length && !stopRequested; i++) {
                AudioItem item = new AudioItem(files[i], entry(titles, i), entry(descriptions, i));
                item.streamType = AudioItem.StreamType.fromTrackType(entry(types, i));
                tracks.add(item);
            }
            builderMode = previousMode;
            return this;
        }

        private static String entry(String[] array, int index) {
            // A null or short array gives "" at that index: 3 files with 2 titles leave the third
            // title empty.
            return array != null && index < array.length ? array[index] : "";
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            // When no id was given, cacheKey must be set before build, or the id is null.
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
            // Copies the tracks, so a second build gives another list that shares the same
            // AudioItems.
            playlist.items.addAll(tracks);
            builderMode = BuilderMode.DONE;
            return playlist;
        }

        /** Asks a running addTracks to stop. */
        public void requestStop() {
            // Never cleared, so every later addTracks on this builder adds nothing.
            stopRequested = true;
        }

        public boolean isCancelled() {
            return stopRequested;
        }
    }

    /**
     * Saves a playlist to, and loads it from, the app's private file of the given name, as JSON:
     * the playlist's fields, its items and the time of saving.
     */
    public static class PlaylistLoader {

        public enum LoaderState { STARTED, RUNNING, CANCEL_REQUESTED, STOPPED }

        /**
         * Another thread sets CANCEL_REQUESTED to stop load. Volatile, so load sees the change.
         */
        volatile LoaderState state = LoaderState.STARTED;
        /** When the saved list was written (System.currentTimeMillis()). */
        long timestamp;
        /**
         * Null until a load completes or a list is passed in; save needs it set.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the saved list and its timestamp. A cancel request stops the reading between
         * items, with no list kept. FileNotFoundException when there is no such file, IOException
         * when it cannot be read or is not a saved list.
         */
        void load(Context context, String filename) throws IOException {
            // A cancel made before the call means no file is opened.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                // The whole file is read into memory before parsing.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            try {
                // Decoded as UTF-8, matching save.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist();
                // An unknown constant name throws IllegalArgumentException, which is turned into
                // an IOException below.
                loaded.source = value(json, "source", PlaylistSource.class);
                loaded.playlistId = text(json, "playlistId");
                loaded.cacheKey = text(json, "cacheKey");
                loaded.folder = text(json, "folder");
                loaded.owner = text(json, "owner");
                // getBoolean and getInt throw when the name is missing, so these fields must be
                // present. The text and enum fields may be absent.
                loaded.expandable = json.getBoolean("expandable");
                loaded.name = text(json, "name");
                loaded.repeatMode = value(json, "repeatMode", RepeatMode.class);
                loaded.shuffleMode = value(json, "shuffleMode", ShuffleMode.class);
                loaded.seekPosition = json.getInt("seekPosition");
                loaded.locale = text(json, "locale");
                loaded.server = text(json, "server");
                loaded.disposition = text(json, "disposition");
                loaded.serverDisposition = text(json, "serverDisposition");
                loaded.language = text(json, "language");
                loaded.currentIndex = json.getInt("currentIndex");
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    // A cancel returns with playlist and timestamp still as any earlier load left
                    // them.
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject entry = array.getJSONObject(i);
                    AudioItem item = new AudioItem(text(entry, "url"), text(entry, "title"),
                            text(entry, "description"));
                    item.artist = text(entry, "artist");
                    item.album = text(entry, "album");
                    item.year = text(entry, "year");
                    item.streamType = value(entry, "streamType", AudioItem.StreamType.class);
                    loaded.items.add(item);
                }
                // Set only after every item is read, so a failed or cancelled load changes neither
                // field.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
            } catch (JSONException | IllegalArgumentException e) {
                // Keeps the cause and puts the file name first, as in "x.json: <message>".
                throw new IOException(filename + ": " + e.getMessage(), e);
            }
        }

        /** Writes the list and the time of saving over the file. */
        void save(Context context, String filename) throws IOException {
            // The timestamp changes even when the save then fails.
            timestamp = System.currentTimeMillis();
            String text;
            try {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // Enum values are written through toString, which must stay the constant's
                    // name for load's valueOf to read them.
                    array.put(new JSONObject()
                            .put("url", item.url)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year)
                            .put("streamType", item.streamType));
                }
                // A null value leaves its name out; load reads a missing name as null.
                text = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("source", playlist.source)
                        .put("playlistId", playlist.playlistId)
                        .put("cacheKey", playlist.cacheKey)
                        .put("folder", playlist.folder)
                        .put("owner", playlist.owner)
                        .put("expandable", playlist.expandable)
                        .put("name", playlist.name)
                        .put("repeatMode", playlist.repeatMode)
                        .put("shuffleMode", playlist.shuffleMode)
                        .put("seekPosition", playlist.seekPosition)
                        .put("locale", playlist.locale)
                        .put("server", playlist.server)
                        .put("disposition", playlist.disposition)
                        .put("serverDisposition", playlist.serverDisposition)
                        .put("language", playlist.language)
                        .put("currentIndex", playlist.currentIndex)
                        .put("items", array)
                        .toString();
            } catch (JSONException e) {
                throw new IOException(filename + ": " + e.getMessage(), e);
            }
            // The text is built first, so a JSON failure leaves the old file untouched.
            // MODE_PRIVATE replaces the file's contents.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }

        boolean isCancelled() {
            return state == LoaderState.CANCEL_REQUESTED;
        }

        private static String text(JSONObject json, String name) throws JSONException {
            // isNull is true for a missing name as well as for a JSON null.
            return json.isNull(name) ? null : json.getString(name);
        }

        private static <E extends Enum<E>> E value(JSONObject json, String name, Class<E> type)
                throws JSONException {
            // Enum.valueOf throws IllegalArgumentException for a name that no constant has.
            return json.isNull(name) ? null : Enum.valueOf(type, json.getString(name));
        }
    }
}
