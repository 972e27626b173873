/*
 * Runs File.delete on the first given path on a worker thread, then hands the result to the
 * callback on the main thread. The result is false when the file was absent or could not be
 * removed.
 */
package com.Wellano.newsongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells whether it is gone.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    interface DeleteCallback
    {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        callback.onResult(deleted);
    }
}
