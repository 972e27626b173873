/*
 * Keeps the audio cache's entries by address and reads and writes them as a binary file in the
 * app's private storage. The file holds a record count and then, for each record, key, status
 * name, external-storage flag, file name, path and progress in that order, and load must read them
 * in exactly that order. Setters create an entry on first use through obtain. Only setStatus tells
 * statusListener, and only when the status really changes. Readers get an empty item instead of
 * null for an unknown address.
 */
package com.Wellano.newsongs;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's entries by address. A status change is told to statusListener. It is stored in
 * the app's private files under the name it is given.
 */
public class AudioCacheMap
{
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    interface OnFileDeleteListener
    {
        void onFileDelete(String key, String path, boolean deleted);
    }

    CacheListenerHost.StatusListener statusListener;
    OnFileDeleteListener deleteListener;
    /**
     * A ConcurrentHashMap, so the service and worker threads can read and change entries while
     * another thread iterates. It rejects null keys and values.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(OnFileDeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    /**
     * Reads a map from the app's private file.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     */
    static AudioCacheMap load(Context context, String filename) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try
        {
            // The leading count drives the loop: zero or less gives an empty map, and a file cut
            // short ends in EOFException, which is an IOException.
            for (int count = in.readInt(); count > 0; count--)
            {
                CacheItem item = new CacheItem();
                String key = in.readUTF();
                // valueOf throws IllegalArgumentException for a name that isn't a Status constant.
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.onExternalStorage = in.readBoolean();
                item.fileName = in.readUTF();
                item.path = in.readUTF();
                item.progress = in.readInt();
                map.items.put(key, item);
            }
        }
        finally
        {
            in.close();
        }
        return map;
    }

    void save(Context context, String filename) throws IOException
    {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
            context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try
        {
            // Field order here must match the read order in load. writeUTF throws
            // NullPointerException on a null string, so every entry's file name and path must be
            // set before saving.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.status.name());
                out.writeBoolean(item.onExternalStorage);
                out.writeUTF(item.fileName);
                out.writeUTF(item.path);
                out.writeInt(item.progress);
            }
        }
        finally
        {
            out.close();
        }
    }

    /**
     * The audio cache folder on external storage.
     */
    String getDirectory()
    {
        // For example, this gives <external
        // storage>/Android/data/com.Wellano.newsongs/files/audio_cache.
        return new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.Wellano.newsongs/files/audio_cache").getPath();
    }

    /**
     * A file in the cache folder for the address: its last path segment, made unique by the
     * address's hash.
     */
    String createPath(String url)
    {
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "_" + name).getPath();
    }

    boolean hasEntry(String url)
    {
        // A null url is answered here and never reaches the map, which would throw on a null key.
        return url != null && items.containsKey(url);
    }

    /**
     * The empty item for an address with no entry.
     */
    CacheItem getItem(String url)
    {
        CacheItem item = (url != null)? items.get(url): null;
        // Callers never get null, so getStatus, getPath and isCached need no check.
        return (item != null)? item: CacheItem.empty();
    }

    CacheItem.Status getStatus(String url)
    {
        return getItem(url).status;
    }

    /**
     * A file downloaded to external storage.
     */
    boolean isCached(String url)
    {
        CacheItem item = getItem(url);
        // Needs both the flag and a non-empty path, so an entry marked external but with no path
        // yet doesn't count as cached.
        return item.onExternalStorage && item.path.length() > 0;
    }

    String getPath(String url)
    {
        return getItem(url).path;
    }

    void setPath(String url, String path)
    {
        CacheItem item = obtain(url);
        item.path = path;
        // The file name is the path's last segment: /x/audio_cache/1a_b.mp3 gives 1a_b.mp3.
        item.fileName = new File(path).getName();
    }

    void setFlag(String url, boolean onExternalStorage)
    {
        obtain(url).onExternalStorage = onExternalStorage;
    }

    void setProgress(String url, int progress)
    {
        obtain(url).progress = progress;
    }

    void setStatus(String url, CacheItem.Status status)
    {
        CacheItem item = obtain(url);
        // Setting the same status twice tells the listener only once.
        if (item.status != status)
        {
            item.status = status;
            if (statusListener != null)
                statusListener.onStatusChanged(url, status);
        }
    }

    /**
     * Adds the other map's entries that this one lacks.
     */
    void merge(AudioCacheMap other)
    {
        // Entries already here win: for a key in both maps this map's item is kept. Added items
        // are shared, not copied, so a later change through either map shows in both.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
            if (!items.containsKey(entry.getKey()))
                items.put(entry.getKey(), entry.getValue());
    }

    /**
     * Every setter goes through here. A null url makes ConcurrentHashMap throw
     * NullPointerException.
     */
    private CacheItem obtain(String url)
    {
        CacheItem item = items.get(url);
        if (item == null)
        {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }
}
