/*
 * Gives screens the ad calls they make; both return at once and leave the given ad layout empty.
 */
package com.Wellano.newsongs;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which can't be had here: no ads are loaded and the ad area stays
 * empty.
 */
final class AdHelper
{
    static void loadAds(Activity activity, LinearLayout adLayout)
    {
    }

    static void refreshAds()
    {
    }
}
