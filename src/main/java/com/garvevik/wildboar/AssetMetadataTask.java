package com.garvevik.wildboar;

import android.content.res.AssetFileDescriptor;

// TODO(issue 7)
class AssetMetadataTask extends TrackInfoLoader<AssetFileDescriptor> {
    AssetMetadataTask(AssetInfoCallback callback) { }
    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... descriptors) { return null; }
}
