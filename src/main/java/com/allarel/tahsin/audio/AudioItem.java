/*
 * Describes one playlist track and carries it between components as a Parcelable. Identity is the
 * source plus the uri only, so isSameTrack treats two items as equal even when their titles and
 * tags differ.
 */
package com.allarel.tahsin.audio;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. An asset opens as the playlist's folder + "/" + uri; remote files and
 * streams are http(s) uris.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from; the track type strings "asset", "remote", "stream" name these. */
    public enum Source {
        ASSET, REMOTE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** An item that is the same track as no real track. */
    public static AudioItem none() {
        return new AudioItem("", "", "", Source.ASSET);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and a non-null never do, whichever side is null.
        return (a == null) ? (b == null) : a.isSameTrack(b);
    }

    public boolean isSameTrack(AudioItem other) {
        return other != null && source == other.source && TextUtils.equals(uri, other.uri);
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** True for tracks at an http(s) uri: remote files and live streams. */
    public boolean isRemote() {
        return source != Source.ASSET;
    }

    /** Only remote files can be downloaded to the cache. */
    public boolean isCacheable() {
        return source == Source.REMOTE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Fields are written in exactly the order createFromParcel reads them: the three
        // constructor strings, then artist, album and year, and the source by enum name last.
        // Changing one side means changing the other.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The source is passed as null here and set from the parcel after the tags, matching
            // the write order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf accepts only a name written by this same enum.
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
