/*
 * RemoteLoader.readTags builds it from the retriever's metadata; since no field is null,
 * SongTagsListener copies them without checks.
 */
package com.Wellano.newsongs;

/**
 * A song's tags. A missing tag is "".
 */
final class TrackInfoResult
{
    final String artist;
    final String album;
    final String year;

    TrackInfoResult(String artist, String album, String year)
    {
        this.artist = (artist != null)? artist: "";
        this.album = (album != null)? album: "";
        this.year = (year != null)? year: "";
    }
}
