package com.garvevik.wildboar;

/**
 * Shows a live stream's info with the status read. A status page that could not be read is
 * remembered in the screen's lastBadHtml, so that stream's info is then shown without it.
 */
class RemoteInfoCallback implements TrackInfoLoader.Callback {
    private final Audio73171 activity;
    private final AudioItem item;

    RemoteInfoCallback(Audio73171 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onResult(TrackMetadata metadata) {
        // A null result records this url as unreadable, and the info is still shown, with the
        // empty status in place of the missing one.
        if (metadata == null) {
            activity.lastBadHtml = item.url;
            metadata = TrackMetadata.empty();
        }
        activity.showTrackInfo(item, metadata);
    }
}
