package com.garvevik.wildboar;

/**
 * Shows a clip's info. A clip has no stream status, so its info is the item's own title and
 * description whatever the metadata read.
 */
class AssetInfoCallback implements TrackInfoLoader.Callback {
    private final Audio73171 activity;
    private final AudioItem item;

    AssetInfoCallback(Audio73171 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onResult(TrackMetadata metadata) {
        // The item goes along with the metadata so the screen can show the item's own title and
        // description.
        activity.showTrackInfo(item, metadata);
    }
}
