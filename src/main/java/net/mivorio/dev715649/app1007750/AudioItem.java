/*
 * Describes a playlist track by title, description, uri, optional artist, album and year, and a
 * track type, and passes it between components as a Parcelable. TrackType.of turns a playlist's
 * type string and file name into a type, and the identity helpers compare tracks by uri and type.
 * One shared empty instance stands for no track.
 */
package net.mivorio.dev715649.app1007750;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. An asset track's uri is a file name inside the playlist's assets
 * folder; every other kind has an http URL.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds named by the *_track_types arrays ("asset", "remote", "stream", "m3u", "feed").
     * M3U and FEED name a remote list of tracks that PlaylistExpander replaces by its tracks.
     */
    public enum TrackType {
        ASSET, REMOTE, STREAM, M3U, FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        boolean isExpandable() {
            return (this == M3U) || (this == FEED);
        }

        /**
         * Reads a type string and its file name. An unknown or empty type counts as REMOTE for an
         * http URL and ASSET otherwise; a remote file whose name ends in .m3u/.m3u8 or .rss is a
         * list to expand. Example: ("remote", "http://h/list.m3u") gives M3U.
         */
        static TrackType of(String type, String file) {
            TrackType trackType = null;
            // The type string is trimmed and compared without regard to case, so " Remote "
            // selects REMOTE. A null type is compared as empty and matches nothing.
            for (TrackType t : values()) {
                if (t.name().equalsIgnoreCase((type != null) ? type.trim() : "")) {
                    trackType = t;
                }
            }
            // Lower-casing lets .M3U and .RSS suffixes match as well.
            String name = (file != null) ? file.trim().toLowerCase(Locale.US) : "";
            if (trackType == null) {
                trackType = name.contains("://") ? REMOTE : ASSET;
            }
            if (trackType == REMOTE) {
                int query = name.indexOf('?');
                String path = (query >= 0) ? name.substring(0, query) : name;
                if (path.endsWith(".m3u") || path.endsWith(".m3u8")) {
                    trackType = M3U;
                } else if (path.endsWith(".rss")) {
                    trackType = FEED;
                }
            }
            return trackType;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        // A null type defaults to ASSET, so the constructor never leaves type null.
        this.type = (type != null) ? type : TrackType.ASSET;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them, and the type arrives as its
     * enum name.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        type = TrackType.valueOf(in.readString());
    }

    /**
     * The one shared item that stands for "no track". Its uri is empty, so it matches nothing.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Puts the shared empty item back to blank, in case a caller wrote to its public fields.
     */
    static void resetEmpty() {
        EMPTY.title = "";
        EMPTY.description = "";
        EMPTY.uri = "";
        // artist, album and year go back to null, as in a newly constructed item, not to empty
        // strings.
        EMPTY.artist = null;
        EMPTY.album = null;
        EMPTY.year = null;
        EMPTY.type = TrackType.ASSET;
    }

    public boolean hasUri() {
        return (uri != null) && (uri.length() > 0);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * True for every track fetched over the network, live streams included.
     */
    public boolean isRemote() {
        return type != TrackType.ASSET;
    }

    /**
     * Same track: both have a uri, the uris are equal and so are the types.
     */
    public boolean matches(AudioItem other) {
        // Requiring this item's own uri means two empty items never match; a null uri on other
        // simply fails equals.
        return (other != null) && hasUri() && uri.equals(other.uri) && (type == other.type);
    }

    /**
     * Same track with the same title and description. Two nulls are the same; a null and an item
     * are not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if ((a == null) || (b == null)) {
            return a == b;
        }
        // The same object is always equal to itself. Otherwise uri and type must match, and title
        // and description are compared in a null-safe way.
        return (a == b) || (a.matches(b) && equal(a.title, b.title) && equal(a.description, b.description));
    }

    private static boolean equal(String a, String b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are needed.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    /**
     * Parcelable needs this to rebuild items; newArray creates typed arrays.
     */
    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
