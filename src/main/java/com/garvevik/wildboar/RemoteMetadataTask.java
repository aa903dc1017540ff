package com.garvevik.wildboar;

// TODO(issue 7)
class RemoteMetadataTask extends TrackInfoLoader<String> {
    RemoteMetadataTask(RemoteInfoCallback callback) { }
    @Override
    protected TrackMetadata doInBackground(String... urls) { return null; }
}
