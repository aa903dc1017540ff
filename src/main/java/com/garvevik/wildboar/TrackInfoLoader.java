package com.garvevik.wildboar;

import android.os.AsyncTask;

// TODO(issue 7)
abstract class TrackInfoLoader<P> extends AsyncTask<P, Void, TrackMetadata> {
}
