package com.garvevik.wildboar;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a clip's metadata from its asset. A clip has no stream status, so a readable clip gives
 * TrackMetadata.empty(); one that the retriever cannot read gives null.
 */
class AssetMetadataTask extends TrackInfoLoader<AssetFileDescriptor> {

    AssetMetadataTask(AssetInfoCallback callback) {
        super(callback);
    }

    @Override
    TrackMetadata read(AssetFileDescriptor descriptor) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            // Only whether the retriever can open the clip matters here; no field is read from it.
            return TrackMetadata.empty();
        } catch (RuntimeException e) {
            // On an unreadable clip, setDataSource throws a runtime exception such as
            // IllegalArgumentException, and null tells the callback.
            return null;
        } finally {
            // The retriever and the descriptor are released on every path, whether reading worked
            // or not.
            LocalMetadataTask.release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                // Closed or not, the descriptor is not used again.
            }
        }
    }
}
