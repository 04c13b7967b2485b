/*
 * Describes one playlist entry: a fixed location, title, description and kind, plus mutable tag
 * fields. It travels between components as a Parcelable. Track identity is decided by isSameItem,
 * with a shared EMPTY instance standing for no item, and the kind decides how the player sources
 * the audio.
 */
package com.SoldeDex.andapps16;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One entry of a playlist: an episode, a bundled asset, a local file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of entry, named by the words of the R.array.PodcastNNNN_track_types arrays.
     */
    public enum TrackType {
        /** A podcast RSS feed, expanded into one entry per episode. */
        FEED("feed"),
        /** An audio file on a server, which can be streamed or downloaded. */
        REMOTE_FILE("remote"),
        /** An audio file bundled in the app's assets, under the playlist's folder. */
        ASSET("asset"),
        /** An audio file on the device. */
        LOCAL_FILE("file"),
        /** A live stream: played, never downloaded. */
        LIVE_STREAM("live"),
        /**
         * The catch-all kind that fromWord returns when no word matches, including for a null or
         * blank word.
         */
        UNSUPPORTED("");

        public final String word;

        TrackType(String word) {
            this.word = word;
        }

        public static TrackType fromWord(String word) {
            for (TrackType type : values()) {
                // Case and surrounding spaces are ignored; for example, " Remote " gives
                // REMOTE_FILE.
                if (type.word.equalsIgnoreCase(word == null ? "" : word.trim())) {
                    return type;
                }
            }
            return UNSUPPORTED;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Recognised by identity in isSameItem and AudioService, so a separate item with the same
     * fields is not the placeholder.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.UNSUPPORTED);

    public final String uri;
    public final String title;
    public final String description;
    public final TrackType type;
    public String artist = "";
    public String album = "";
    /** Publication date as the feed gives it (RFC 822). */
    public String date = "";
    /** Length in seconds, 0 when unknown. */
    public int duration;

    public AudioItem(String uri, String title, String description, TrackType type) {
        // Nulls become empty strings, so the equals calls in isSameItem never meet null.
        this.uri = uri == null ? "" : uri;
        this.title = title == null ? "" : title;
        this.description = description == null ? "" : description;
        this.type = type;
    }

    /** The "no item" placeholder; it is never the same track as a real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Null-safe: true when both are null or both are the same track. */
    public static boolean areEqual(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameItem(b);
    }

    /** Same track: same location, title and kind. Stricter than comparing the location only. */
    public boolean isSameItem(AudioItem other) {
        // The EMPTY checks make the placeholder unequal even to itself, so areEqual(empty(),
        // empty()) is false.
        return other != null && this != EMPTY && other != EMPTY && uri.equals(other.uri)
                && title.equals(other.title) && type == other.type;
    }

    /** An audio file on a server: it can be downloaded into the cache. */
    public boolean isRemote() {
        return type == TrackType.REMOTE_FILE;
    }

    public boolean isDownloadDisabled() {
        // Only remote files can be downloaded; feeds, assets, local files, live streams and
        // unsupported entries cannot.
        return !isRemote();
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isLocalFile() {
        return type == TrackType.LOCAL_FILE;
    }

    public boolean isLiveStream() {
        return type.isLiveStream();
    }

    public boolean isUnsupported() {
        return type == TrackType.UNSUPPORTED || type == TrackType.FEED;
    }

    @Override
    public String toString() {
        // Falls back to the URI when the title is empty; AudioService uses this text for its
        // now-playing title and error message.
        return TextUtils.isEmpty(title) ? uri : title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match the reads in CREATOR exactly; the enum travels by its
        // name.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(date);
        out.writeInt(duration);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads receive uri, title and
            // description in the order they were written.
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
