/*
 * Runs ConnectivityUtil.init with the application at startup, before any component can query the
 * network state.
 */
package com.Wellano.newsongs;

import android.app.Application;

/**
 * Hands the application context to the static helpers once, when the app starts.
 */
public class NewSongsApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        ConnectivityUtil.init(this);
    }
}
