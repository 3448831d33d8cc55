/*
 * Describes one playlist track with immutable fields and a TrackType. The TrackType decides
 * whether the track is bundled, downloadable, shareable or live. Identity is by URI alone, and the
 * item crosses intents as a Parcel whose field order createFromParcel mirrors.
 */
package com.zalnevio.psms.medanmp3;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

// One track of a playlist: a bundled asset, a remote file, a live stream or a feed still to be expanded.
public class AudioItem implements Parcelable {

    // The kinds of track; the strings in the AudioNNN_track_types arrays are these names in lower case.
    public enum TrackType {
        ASSET, REMOTE, STREAM, FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        public static TrackType fromString(String type) {
            // Trims and upper-cases with Locale.US, so " remote " gives REMOTE in any device
            // locale; an unknown name makes valueOf throw IllegalArgumentException.
            return valueOf(type.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * One shared placeholder returned by empty(): blank uri, title and description, and a REMOTE
     * type.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", null, null, null, TrackType.REMOTE);

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final TrackType trackType;

    public AudioItem(String uri, String title, String description, String artist, String album, String year, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.trackType = trackType;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isDownloadable() {
        return trackType == TrackType.REMOTE;
    }

    public boolean hasShareableUri() {
        return trackType != TrackType.ASSET;
    }

    /**
     * Compares URIs only, so titles may differ; an item with a null uri matches nothing, not even
     * itself.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean areEqual(AudioItem a, AudioItem b) {
        // Also true when both are null or are the same reference, even if the uri is null.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The six strings go in the order createFromParcel reads them, then the type goes by name,
        // which is read back with valueOf.
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
