/*
 * Serves download requests one after another on the IntentService worker thread. Each request
 * reads a URL into a .part file, which is renamed into place when complete, and every step is
 * reported through LocalBroadcastManager. Cancelling works through a set shared by two threads:
 * the main thread records the address, and the worker checks the set before starting and after
 * each read.
 */
package com.Wellano.newsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one file at a time, and broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR. Each broadcast carries FROM_URI, TO_PATH,
 * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT back. CANCEL is acted on in onStartCommand on
 * the main thread, so it reaches a download that is queued or already running.
 */
public class FileDownloader extends IntentService
{
    private static final String PREFIX = "com.Wellano.newsongs.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";

    /**
     * Addresses whose download is cancelled; written on the main thread, read by the worker.
     */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread while the worker may be busy with the running download. The
        // cancel intent still goes on to the queue, where onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancelledUris.add(intent.getStringExtra(PREFIX + "extra.FROM_URI"));

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;

        String from = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        String to = intent.getStringExtra(PREFIX + "extra.TO_PATH");
        // Consumes a cancel that arrived while this request waited in the queue. remove also
        // clears the mark, so a later request for the same address runs.
        if (cancelledUris.remove(from))
        {
            broadcast(intent, "CANCELLED", null);
            return;
        }

        File target = new File(to);
        // An existing file counts as done unless OVERWRITE is set, so a repeated request for a
        // cached song gets DOWNLOADED with no network traffic.
        if (target.exists() && !intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false))
        {
            broadcast(intent, "DOWNLOADED", null);
            return;
        }

        broadcast(intent, "DOWNLOADING", null);

        // The file is written under another name and renamed when complete, so a file at TO_PATH
        // is always whole.
        File part = new File(to + ".part");
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + from);

            String type = connection.getContentType();
            // Only the media type is compared, so "Audio/MPEG; charset=x" becomes "audio/mpeg". A
            // response without a Content-Type gives "".
            String mimeType = (type != null)? type.split(";")[0].trim().toLowerCase(Locale.US): "";
            ArrayList<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(mimeType))
                throw new IOException("Unacceptable type " + mimeType + " for " + from);

            // getContentLength is -1 when the server sends no length, and TOTAL_BYTES then carries
            // -1.
            long total = connection.getContentLength();
            long done = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try
            {
                byte[] buffer = new byte[16384];
                for (int count; (count = in.read(buffer)) != -1; )
                {
                    // The check runs once per read of up to 16384 bytes. On cancel, the partial
                    // file is removed and nothing ever reaches TO_PATH.
                    if (cancelledUris.remove(from))
                    {
                        out.close();
                        part.delete();
                        broadcast(intent, "CANCELLED", null);
                        return;
                    }

                    out.write(buffer, 0, count);
                    done += count;

                    // One PROGRESS broadcast goes out per read and carries the running total:
                    // after reads of 16384 and 900 bytes, PROGRESS_BYTES is 17284.
                    Intent progress = broadcastIntent(intent, "PROGRESS");
                    progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
                    progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            }
            finally
            {
                out.close();
                in.close();
            }

            // renameTo reports failure by returning false, so the failure is turned into an
            // IOException to reach the ERROR path.
            if (!part.renameTo(target))
                throw new IOException("Unable to write " + to);
            broadcast(intent, "DOWNLOADED", null);
        }
        catch (IOException e)
        {
            // Removes any partial file, so a failed download leaves no .part behind.
            part.delete();
            broadcast(intent, "ERROR", e.getMessage());
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }

    private void broadcast(Intent request, String name, String errorMessage)
    {
        Intent intent = broadcastIntent(request, name);
        if (errorMessage != null)
            intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Copies the request's identifying extras into an intent whose action ends in the event name.
     * Receivers can then match each broadcast to its request, and with AUTOPLAY to the
     * PendingIntent it carries.
     */
    private Intent broadcastIntent(Intent request, String name)
    {
        Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        for (String extra : new String[] {"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"})
            intent.putExtra(PREFIX + "extra." + extra, request.getStringExtra(PREFIX + "extra." + extra));
        intent.putExtra(PREFIX + "extra.AUTOPLAY", request.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
        intent.putExtra(PREFIX + "extra.AUTOPLAY_INTENT",
            (android.app.PendingIntent) request.getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT"));
        return intent;
    }
}
