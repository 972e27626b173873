/*
 * Saves the in-memory cache map for one file name on the IntentService worker thread. It looks up
 * the map AudioCacheService holds under the FILENAME extra, writes it with AudioCacheMap.save, and
 * broadcasts SAVED or ERROR with the name. A notification keeps the service in the foreground for
 * the whole write and is removed afterwards.
 */
package com.Wellano.newsongs;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService holds under a file name to that file, and broadcasts SAVED or
 * ERROR with the name. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The service goes into the foreground before any file work, and stays there until the end
        // of this method.
        startForeground(this);

        String filename = intent.getStringExtra("com.Wellano.newsongs.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // ERROR is the default, so both a name with no registered map and a failed write report
        // ERROR.
        String result = "ERROR";

        try
        {
            if (map != null)
            {
                map.save(this, filename);
                result = "SAVED";
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        Intent broadcast = new Intent("com.Wellano.newsongs.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Wellano.newsongs.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);

        // Passing true also removes the notification shown above.
        stopForeground(true);
    }

    /**
     * Shows the cache's notification, on the channel AudioCacheService makes, while service works.
     */
    static void startForeground(Service service)
    {
        // Each call takes a new id from IdGenerator, so services running at the same time show
        // separate notifications on the audio_cache channel.
        service.startForeground(IdGenerator.next(), new NotificationCompat.Builder(service, "audio_cache")
            .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .build());
    }
}
