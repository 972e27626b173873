/*
 * Negative input formats as 0:00, and partial seconds are dropped, so 59999 gives 0:59. Locale.US
 * keeps the digits ASCII whatever the device locale.
 */
package com.Wellano.newsongs;

import java.util.Locale;

/**
 * Formats a time in milliseconds as "m:ss", or "h:mm:ss" from one hour on. Example: 75000 gives
 * "1:15" and 3725000 gives "1:02:05".
 */
final class TimeFormatter
{
    static String format(int milliseconds)
    {
        int seconds = Math.max(milliseconds, 0) / 1000;
        int hours = seconds / 3600;

        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
