package com.garvevik.wildboar;

/**
 * A live stream's status as its server's status page (7.html) tells it. empty() stands for no
 * status: the info dialog then shows only the item.
 */
class TrackMetadata {
    /**
     * One instance is shared by every empty() caller, so its fields must not be changed.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();
    /** The stream status: 1 when the server has a source, 0 when not. */
    int online;
    int currentListeners;
    /** The unique listeners, shown beside the current ones. */
    int totalListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private String songTitle = "";

    static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * Reads the body of a 7.html page: "currentlisteners,streamstatus,peaklisteners,maxlisteners,
     * uniquelisteners,bitrate,songtitle" inside the page's tags. The song title may itself hold
     * commas. Throws IllegalArgumentException (NumberFormatException) on any other body.
     */
    static TrackMetadata fromStatusPage(String page) {
        // Tags are stripped first, so "<body>3,1,5,100,9,128,A, B</body>" gives seven values with
        // "A, B" as the title. The limit of 7 keeps the title's commas.
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // With exactly six values the page is accepted and the title stays "".
        if (values.length < 6) {
            throw new IllegalArgumentException("Not a status page: " + page);
        }
        TrackMetadata metadata = new TrackMetadata();
        metadata.currentListeners = Integer.parseInt(values[0].trim());
        metadata.online = Integer.parseInt(values[1].trim());
        metadata.peakListeners = Integer.parseInt(values[2].trim());
        metadata.maxListeners = Integer.parseInt(values[3].trim());
        metadata.totalListeners = Integer.parseInt(values[4].trim());
        metadata.bitrate = Integer.parseInt(values[5].trim());
        if (values.length > 6) {
            metadata.songTitle = values[6].trim();
        }
        return metadata;
    }

    /** The song title that the stream plays, "" when none. */
    String description() {
        return songTitle;
    }
}
