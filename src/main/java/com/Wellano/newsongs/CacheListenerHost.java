/*
 * Declares the callback through which a cache reports a key's new status.
 */
package com.Wellano.newsongs;

/**
 * A component that keeps an audio cache and is told of its entries' status.
 */
public interface CacheListenerHost
{
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
