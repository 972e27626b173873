/*
 * The stored string must be the exact name of a PlaybackPreference constant, since valueOf throws
 * IllegalArgumentException for any other text.
 */
package com.Wellano.newsongs;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Playback settings, read from the app's default preferences.
 */
final class PodcastPreferences
{
    /**
     * STREAM when nothing is stored.
     */
    static PlaybackPreference getPlaybackPreference(Context context)
    {
        return PlaybackPreference.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
            .getString("playback_preference", PlaybackPreference.STREAM.name()));
    }
}
