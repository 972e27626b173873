/*
 * Fetches a stream server's statistics page in the background and parses it into a TrackInfo that
 * reaches the listener's onMetadataReceived. Any failure, from the connection through to parsing,
 * ends in onError. The constructor adapts this class's Listener to InfoLoader's listener.
 */
package com.Wellano.newsongs;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast statistics page, 7.html at the root of the stream's server. Its
 * body holds "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
 */
final class MetadataLoader extends InfoLoader
{
    interface Listener
    {
        void onMetadataReceived(Object result);

        void onError();
    }

    /**
     * Takes the statistics, or the page that could not be read with its error code.
     */
    interface Callback
    {
        void onTrackInfo(TrackInfo info);

        void onError(String html, int errorCode);
    }

    MetadataLoader(final Listener listener)
    {
        super(new InfoLoader.Listener()
        {
            @Override
            public void onInfoReceived(Object result)
            {
                listener.onMetadataReceived(result);
            }

            @Override
            public void onError()
            {
                listener.onError();
            }
        });
    }

    /**
     * A page that is not of that form fails.
     */
    @Override
    protected Object load(Object source) throws Exception
    {
        Uri stream = Uri.parse((String) source);
        URL page = new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html");

        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // Shoutcast servers answer a browser with this page, and a player with the stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try
        {
            // A status that is not a success makes getInputStream throw; disconnect still runs,
            // and the load ends in onError.
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            for (int count; (count = in.read(buffer)) != -1; )
                bytes.write(buffer, 0, count);
            in.close();
        }
        finally
        {
            connection.disconnect();
        }

        // Tags are stripped before splitting: "<html><body>3,1,9,500,4,128,Song</body></html>"
        // becomes "3,1,9,500,4,128,Song".
        String body = bytes.toString("UTF-8").replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps any commas in the song title inside the last field. A body with
        // fewer than seven fields makes fields[6] throw, and a field that is not a number makes
        // parseInt throw; both end in onError.
        String[] fields = body.split(",", 7);

        TrackInfo info = new TrackInfo();
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.status = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        info.setSongTitle(fields[6].trim());
        return info;
    }
}
