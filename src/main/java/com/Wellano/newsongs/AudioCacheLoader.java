/*
 * Loads a saved cache map on the IntentService worker thread and reports the outcome as a local
 * broadcast. The FILENAME extra names the private file and also becomes the key under which
 * AudioCacheService holds the map. The MERGE_AND_DELETE flag isn't acted on here, only passed back
 * in the broadcast for the receiver.
 */
package com.Wellano.newsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a map, registers it with AudioCacheService under the file's name and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with the file name and the MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.Wellano.newsongs.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.Wellano.newsongs.extra.MERGE_AND_DELETE", false);
        String result;

        try
        {
            // The map is registered only when the whole file has been read without error.
            AudioCacheService.putCache(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        }
        catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException | RuntimeException e)
        {
            e.printStackTrace();
            result = "ERROR";
        }

        // The outcome is part of the action, such as ...AudioCacheLoader.broadcast.LOADED, so
        // receivers choose outcomes by action.
        Intent broadcast = new Intent("com.Wellano.newsongs.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Wellano.newsongs.extra.FILENAME", filename);
        broadcast.putExtra("com.Wellano.newsongs.extra.MERGE_AND_DELETE", merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
