/*
 * Returns an activity's title from the titles array by index, falling back to the app name.
 */
package com.Wellano.newsongs;

import android.content.Context;

/**
 * The titles of the app's activities, in the order of the activity class array.
 */
final class ActivityTitles
{
    /**
     * The app name stands for index -1 and for any index outside the titles.
     */
    static String getTitle(Context context, int index)
    {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // With three titles, index 2 gives the third title, while index 3 or -1 gives the app
        // name.
        if (index >= 0 && index < titles.length)
            return titles[index];
        return context.getString(R.string.app_name);
    }
}
