/*
 * Answers whether any network is connected, and whether that network is Wi-Fi, by reading the
 * active network info through the context that init stored.
 */
package com.Wellano.newsongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state from the system's ConnectivityManager. The application context is handed over once
 * when the app starts.
 */
final class ConnectivityUtil
{
    private static Context context;

    static void init(Context applicationContext)
    {
        context = applicationContext;
    }

    static boolean isOnline()
    {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    static boolean isWifiConnected()
    {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo()
    {
        // Before init has stored a context, and whenever the system reports no active network, the
        // lookup gives null, so isOnline and isWifiConnected both answer false.
        ConnectivityManager manager = (context != null)?
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE):
            null;
        return (manager != null)? manager.getActiveNetworkInfo(): null;
    }
}
