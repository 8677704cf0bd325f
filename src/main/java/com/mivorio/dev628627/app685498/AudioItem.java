/*
 * Plain data for one track, with predicates that sort its uri into asset, local file or remote;
 * AudioService picks its data source from these. A track's identity is its uri alone. The parcel
 * form writes every field in a fixed order, and CREATOR reads them back in that order.
 */
package com.mivorio.dev628627.app685498;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: a podcast episode, a bundled asset or a live stream. It travels in
 * intents and saved state as a Parcelable. The uri is also the key of the audio cache.
 */
public class AudioItem implements Parcelable {

    /** The values of R.array.Podcast2691N_track_types, upper-cased. */
    public enum TrackType {
        FEED, AUDIO, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String title;
    public String artist;
    public String album;
    public String description;
    public String uri;
    /** The publication date as the feed writes it. */
    public String date;
    /** In seconds; 0 when unknown. */
    public int duration;
    /**
     * Defaults to AUDIO, so an item built by empty() and given a bare file name counts as an
     * asset.
     */
    public TrackType type = TrackType.AUDIO;

    /** The "no current item" value. */
    public static AudioItem empty() {
        return new AudioItem();
    }

    /** A file name in the playlist's asset folder. */
    public boolean isAsset() {
        return type == TrackType.AUDIO && uri != null && !uri.contains(":") && !uri.startsWith("/");
    }

    /** An episode on the web that can be streamed or downloaded; a live stream is not one. */
    public boolean isRemote() {
        return !type.isLiveStream() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isLocalFile() {
        // A local file may be an absolute path or a file: URI; these and assets are the items that
        // AudioService does not mark as streaming.
        return uri != null && (uri.startsWith("/") || uri.startsWith("file:"));
    }

    /** The same track: the same uri. */
    public boolean matches(AudioItem other) {
        // Two items whose uris are both null match each other.
        return other != null && TextUtils.equals(uri, other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and a non-null never do.
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(date);
        out.writeInt(duration);
        // Written by name so that createFromParcel can use valueOf; the order of these writes must
        // match the reads below.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.description = in.readString();
            item.uri = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
