package net.mivorio.dev710560.app826327;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * A track of a playlist: an asset of the app, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {
    /**
     * The kind of a track, named in the screens' track_types arrays
     * ("asset", "file", "stream").
     */
    public enum TrackType {
        ASSET, FILE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static TrackType of(String name) {
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String title;
    public String description;
    // the asset's file name (within the playlist's folder) or the remote URL
    public String uri;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    // the item that stands for no track
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        return first == second || (first != null && first.isSameAs(second));
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && TextUtils.equals(uri, other.uri);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    // a remote file, which can be downloaded for offline play
    public boolean isDownloadable() {
        return type == TrackType.FILE;
    }

    // the track has a URL (a remote file or a live stream)
    public boolean isRemote() {
        return type != TrackType.ASSET;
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
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
