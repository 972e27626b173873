package com.Wellano.newsongs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a playlist: a song in the assets, a remote song, a live stream or a remote playlist.
 */
public class AudioItem implements Parcelable
{
    /**
     * The names are those the track types array holds.
     */
    enum Type
    {
        /** A song file, in the assets or remote. */
        FILE,
        /** A live stream. */
        LIVE_STREAM,
        /** A remote playlist, replaced by its entries when the playlist is expanded. */
        PLAYLIST;

        boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }
    }

    /**
     * One instance serves every call to empty(), so any change to its fields is seen by all
     * callers.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    String title;
    String uri;
    String description;
    Type type;
    String album;
    String artist;
    String year;

    AudioItem(String title, String uri, String description, Type type)
    {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty()
    {
        return EMPTY;
    }

    /**
     * Both null, or two items for the same address.
     */
    static boolean isSameItem(AudioItem a, AudioItem b)
    {
        // Two nulls match, and a single null matches nothing.
        if (a == null || b == null)
            return a == b;
        return a.uri != null && b.uri != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /**
     * Drops surrounding blanks and trailing slashes, so "http://host/a/" and " http://host/a" match.
     */
    static String normalizeUri(String uri)
    {
        String normalized = uri.trim();
        // Every trailing slash is removed, so "a//" becomes "a" and "/" becomes "".
        while (normalized.endsWith("/"))
            normalized = normalized.substring(0, normalized.length() - 1);
        return normalized;
    }

    /**
     * An http or https address.
     */
    boolean isRemote()
    {
        // Locale.US keeps lower-casing the same in every device locale. A null uri counts as not
        // remote.
        String lower = (uri != null)? uri.trim().toLowerCase(java.util.Locale.US): "";
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * A file in the assets, under the playlist's folder.
     */
    boolean isAsset()
    {
        // Anything that is not remote, a null uri included, counts as an asset.
        return !isRemote();
    }

    /**
     * A remote song that can be saved in the audio cache.
     */
    boolean isDownloadable()
    {
        // Live streams and playlists may be remote but are never downloadable.
        return isRemote() && type == Type.FILE;
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof AudioItem))
            return false;

        AudioItem item = (AudioItem) other;
        // Every field counts here, while hashCode uses only uri; equal items have equal uris, so
        // the two stay consistent.
        return ObjectUtils.equal(title, item.title) && ObjectUtils.equal(uri, item.uri) &&
            ObjectUtils.equal(description, item.description) && type == item.type &&
            ObjectUtils.equal(album, item.album) && ObjectUtils.equal(artist, item.artist) &&
            ObjectUtils.equal(year, item.year);
    }

    @Override
    public int hashCode()
    {
        // Not trimmed or case-folded, so it agrees with equals, not with isSameItem.
        return (uri != null)? uri.hashCode(): 0;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // CREATOR must read the fields back in this same order.
        out.writeString(title);
        out.writeString(uri);
        out.writeString(description);
        // The type is written by name. A null type throws here, and a name Type doesn't know makes
        // valueOf throw when the parcel is read.
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                Type.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
