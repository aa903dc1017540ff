package com.garvevik.wildboar;

import android.os.AsyncTask;

/**
 * Reads a track's metadata off the main thread and hands it to its callback there, unless the
 * task was cancelled first (the progress dialog's cancel). The callback posts to the screen.
 */
abstract class TrackInfoLoader<P> extends AsyncTask<P, Void, TrackMetadata> {

    interface Callback {
        /** The metadata read, or null when it could not be read. */
        void onResult(TrackMetadata metadata);
    }

    private final Callback callback;

    TrackInfoLoader(Callback callback) {
        this.callback = callback;
    }

    /** The metadata of the source, or null when it cannot be read. */
    abstract TrackMetadata read(P source);

    @Override
    @SafeVarargs
    protected final TrackMetadata doInBackground(P... sources) {
        // Only the first source is read. Calling with no source throws
        // ArrayIndexOutOfBoundsException.
        TrackMetadata metadata = read(sources[0]);
        // The callback runs here on the worker thread. A cancel that arrives during the read drops
        // the result.
        if (!isCancelled()) {
            callback.onResult(metadata);
        }
        return metadata;
    }
}
