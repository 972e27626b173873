/*
 * load takes the song's URL as a String and passes an empty header map, and the tags come back as
 * a TrackInfoResult. The retriever is released in finally, also when setDataSource throws, and any
 * exception propagates out of load.
 */
package com.Wellano.newsongs;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote song.
 */
final class RemoteLoader extends InfoLoader
{
    RemoteLoader(InfoLoader.Listener listener)
    {
        super(listener);
    }

    @Override
    protected Object load(Object source) throws Exception
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource((String) source, new HashMap<String, String>());
            return readTags(retriever);
        }
        finally
        {
            retriever.release();
        }
    }

    static TrackInfoResult readTags(MediaMetadataRetriever retriever)
    {
        return new TrackInfoResult(
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }
}
