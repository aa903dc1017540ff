package com.garvevik.wildboar;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One clip or stream of a playlist. The url is an asset path (relative, no scheme), a file path,
 * or a remote URL.
 */
public class AudioItem implements Parcelable {

    public enum StreamType {
        ON_DEMAND, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /** "live" in a track types array names a live stream; any other type a clip. */
        static StreamType fromTrackType(String type) {
            // Case is ignored, so "LIVE" and "Live" count too. A null type gives ON_DEMAND.
            return "live".equalsIgnoreCase(type) ? LIVE : ON_DEMAND;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "");

    String url;
    String title;
    String description;
    String artist;
    String album;
    String year;
    StreamType streamType = StreamType.ON_DEMAND;

    public AudioItem(String url, String title, String description) {
        this.url = url;
        this.title = title;
        this.description = description;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isRemote() {
        return url != null && (url.regionMatches(true, 0, "http://", 0, 7)
                || url.regionMatches(true, 0, "https://", 0, 8));
    }

    /** An asset of the app: a path with no scheme that is not absolute. */
    boolean isLocal() {
        return url != null && url.length() > 0 && !url.startsWith("/") && !url.contains("://");
    }

    boolean isDownloadable() {
        // Only remote on-demand items qualify; live streams and local items do not.
        return isRemote() && !streamType.isLive();
    }

    /** The last part of a path or URL: "http://host/a/b.mp3" gives "b.mp3". */
    static String fileNameOf(String url) {
        if (url == null) {
            return "";
        }
        // With no '/', lastIndexOf gives -1 and the whole string is returned. A trailing '/' gives
        // "".
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /** Two items are the same track when both are there and their URLs are equal. */
    static boolean isSameItem(AudioItem a, AudioItem b) {
        // Only the URL counts here, unlike equals, which compares every field.
        return a != null && b != null && a.url != null && a.url.equals(b.url);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return EqualityUtil.areEqual(url, other.url)
                && EqualityUtil.areEqual(title, other.title)
                && EqualityUtil.areEqual(description, other.description)
                && EqualityUtil.areEqual(artist, other.artist)
                && EqualityUtil.areEqual(album, other.album)
                && EqualityUtil.areEqual(year, other.year)
                && streamType == other.streamType;
    }

    @Override
    public int hashCode() {
        // Only the URL is hashed. Since equals also compares it, equal items hash alike.
        return url == null ? 0 : url.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // createFromParcel reads in this same order, so the two must change together.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(streamType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.streamType = StreamType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
