/*
 * Counts up from 1 on an atomic counter, so calls from any thread get distinct values until the
 * int wraps.
 */
package com.Wellano.newsongs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a fresh int on each call, such as a request code that no earlier PendingIntent holds.
 */
final class IdGenerator
{
    private static final AtomicInteger lastId = new AtomicInteger();

    static int next()
    {
        return lastId.incrementAndGet();
    }
}
