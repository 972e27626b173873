/*
 * SongTagsListener implements it, and its onResult handles a null result.
 */
package com.Wellano.newsongs;

/**
 * Takes a song's tags once they are read.
 */
interface TrackInfoListener
{
    void onResult(TrackInfoResult trackInfo);
}
