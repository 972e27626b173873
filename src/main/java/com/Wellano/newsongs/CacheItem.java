/*
 * Records one cache entry: its status in the download and playback cycle, where its file lives,
 * and its progress. empty() always returns the same shared instance, which starts with status NONE
 * and empty names.
 */
package com.Wellano.newsongs;

/**
 * The audio cache's entry for one address.
 */
public class CacheItem
{
    enum Status
    {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    Status status = Status.NONE;
    /**
     * Set while the downloaded file is on external storage.
     */
    boolean onExternalStorage;
    /**
     * The file's name in the cache folder, and its whole path.
     */
    String fileName = "";
    String path = "";
    int progress;

    static CacheItem empty()
    {
        return EMPTY;
    }
}
