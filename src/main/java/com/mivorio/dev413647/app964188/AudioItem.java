package com.mivorio.dev413647.app964188;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset of the app, a live stream or a remote file, located by uri
 * (for an asset, its name inside the playlist's asset folder).
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of track, named as in the screens' *_track_types arrays.
     */
    public enum Type {
        ASSET, STREAM, REMOTE;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String genre;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The one item that stands for "no track"; it matches no track of a playlist.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True when both are null or both are the same track.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return (a == null) ? (b == null) : a.matches(b);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Live streams and remote files: the track is reached over the network.
     */
    public boolean isRemote() {
        return type != Type.ASSET;
    }

    /**
     * A remote file, which can be downloaded into the cache.
     */
    public boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    /**
     * Same track: same kind and same uri.
     */
    public boolean matches(AudioItem other) {
        return (other != null) && (type == other.type)
                && ((uri == null) ? (other.uri == null) : uri.equals(other.uri));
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
        out.writeString(genre);
        out.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.genre = in.readString();
            String typeName = in.readString();
            item.type = (typeName != null) ? Type.valueOf(typeName) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
