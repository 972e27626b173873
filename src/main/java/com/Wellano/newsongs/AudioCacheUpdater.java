/*
 * Records one finished download in a cache file without replacing the map AudioCacheService works
 * with. For SET_DOWNLOADED it takes the map registered under AUDIO_CACHE_FILENAME, or else reads
 * it from the file, or else starts an empty map when there is no file. It then sets the path, the
 * external-storage flag and the DOWNLOADED status for KEY, and saves. The result broadcast repeats
 * the key, the path, the autoplay flag and the autoplay intent so the receiver has them.
 */
package com.Wellano.newsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the one AudioCacheService has open:
 * SET_DOWNLOADED marks the key downloaded at the path in that file's map, read from the file when
 * it is not in memory, and saves it. SAVED or ERROR is broadcast with the key, the path and the
 * autoplay extras. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Foreground status covers every intent, including one with another action, which is
        // otherwise ignored.
        AudioCacheSaver.startForeground(this);

        if ("com.Wellano.newsongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
        {
            String filename = intent.getStringExtra("com.Wellano.newsongs.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.Wellano.newsongs.extra.KEY");
            String path = intent.getStringExtra("com.Wellano.newsongs.extra.PATH");
            String result = "SAVED";

            try
            {
                // A map already held in memory is changed in place, so whoever holds it sees the
                // new entry at once.
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null)
                {
                    try
                    {
                        map = AudioCacheMap.load(this, filename);
                    }
                    catch (FileNotFoundException e)
                    {
                        // With no file yet, a fresh map is used, and the save below creates the
                        // file.
                        map = new AudioCacheMap(null);
                    }
                }

                // The path and flag are set before the status, so isCached already holds when the
                // status turns DOWNLOADED and any statusListener is told.
                map.setPath(key, path);
                map.setFlag(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.save(this, filename);
            }
            catch (IOException | RuntimeException e)
            {
                e.printStackTrace();
                result = "ERROR";
            }

            Intent broadcast = new Intent("com.Wellano.newsongs.AudioCacheUpdater.broadcast." + result);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.Wellano.newsongs.extra.KEY", key);
            broadcast.putExtra("com.Wellano.newsongs.extra.PATH", path);
            broadcast.putExtra("com.Wellano.newsongs.extra.AUTOPLAY",
                intent.getBooleanExtra("com.Wellano.newsongs.extra.AUTOPLAY", false));
            broadcast.putExtra("com.Wellano.newsongs.extra.AUTOPLAY_INTENT",
                (android.app.PendingIntent) intent.getParcelableExtra("com.Wellano.newsongs.extra.AUTOPLAY_INTENT"));
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }

        // Runs for every action, matching the startForeground call at the top.
        stopForeground(true);
    }
}
