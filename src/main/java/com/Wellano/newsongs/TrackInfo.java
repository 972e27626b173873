/*
 * Plain package-private counters plus a song title that setSongTitle keeps non-null, so
 * getSongTitle never returns null. empty() hands out the same object on every call.
 */
package com.Wellano.newsongs;

/**
 * A live stream's Shoutcast statistics.
 */
final class TrackInfo
{
    private static final TrackInfo EMPTY = new TrackInfo();

    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private String songTitle = "";

    /**
     * The one shared instance that stands for "no statistics".
     */
    static TrackInfo empty()
    {
        return EMPTY;
    }

    String getSongTitle()
    {
        return songTitle;
    }

    void setSongTitle(String songTitle)
    {
        this.songTitle = (songTitle != null)? songTitle: "";
    }
}
