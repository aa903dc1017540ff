package com.garvevik.wildboar;

// TODO(issue 7)
class RemoteInfoCallback {
    RemoteInfoCallback(Audio73171 activity, AudioItem item) { }
}
