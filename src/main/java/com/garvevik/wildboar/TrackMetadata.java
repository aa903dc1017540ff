package com.garvevik.wildboar;

// TODO(issue 7)
class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();
    int online;
    int currentListeners;
    int totalListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    static TrackMetadata empty() { return EMPTY; }
    String description() { return ""; }
}
