/*
 * Names the single way remote songs are played: streaming.
 */
package com.Wellano.newsongs;

/**
 * How remote songs are played: streamed from their address.
 */
enum PlaybackPreference
{
    STREAM
}
