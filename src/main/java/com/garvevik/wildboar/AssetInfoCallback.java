package com.garvevik.wildboar;

// TODO(issue 7)
class AssetInfoCallback {
    AssetInfoCallback(Audio73171 activity, AudioItem item) { }
}
