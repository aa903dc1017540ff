package com.garvevik.wildboar;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the metadata of a clip that is not an asset: a file path or a URL. As for an asset, a
 * readable clip gives TrackMetadata.empty() and an unreadable one null.
 */
class LocalMetadataTask extends TrackInfoLoader<String> {

    LocalMetadataTask(AssetInfoCallback callback) {
        super(callback);
    }

    @Override
    TrackMetadata read(String url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A URL goes to the overload that takes headers, and a plain path to the path
            // overload.
            if (url.contains("://")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            // Only readability is tested; no metadata fields are filled.
            return TrackMetadata.empty();
        } catch (RuntimeException e) {
            // setDataSource reports an unreadable source with a RuntimeException.
            return null;
        } finally {
            // Runs on both success and failure, so no retriever is left open.
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to free.
        }
    }
}
