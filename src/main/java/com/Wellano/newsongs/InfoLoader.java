/*
 * Serves as the base for background lookups: a subclass supplies load, which runs on the worker
 * thread with the first execute argument.
 */
package com.Wellano.newsongs;

import android.os.AsyncTask;

/**
 * Reads a track's info in the background and hands it to its listener on the main thread: the
 * result of load, or onError when load fails or gives nothing.
 */
abstract class InfoLoader extends AsyncTask<Object, Void, Object>
{
    interface Listener
    {
        void onInfoReceived(Object result);

        void onError();
    }

    private final Listener listener;

    InfoLoader(Listener listener)
    {
        this.listener = listener;
    }

    protected abstract Object load(Object source) throws Exception;

    @Override
    protected final Object doInBackground(Object... params)
    {
        try
        {
            // Any exception from load becomes null, which onPostExecute reports as onError. A load
            // that returns null and one that throws therefore look the same to the listener.
            return load(params[0]);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    @Override
    protected final void onPostExecute(Object result)
    {
        if (result != null)
            listener.onInfoReceived(result);
        else
            listener.onError();
    }
}
