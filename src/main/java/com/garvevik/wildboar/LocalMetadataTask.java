package com.garvevik.wildboar;

// TODO(issue 7)
class LocalMetadataTask extends TrackInfoLoader<String> {
    LocalMetadataTask(AssetInfoCallback callback) { }
    @Override
    protected TrackMetadata doInBackground(String... urls) { return null; }
}
