/*
 * Reads a song's tags from the assets. The source passed to load is an AssetFileDescriptor, whose
 * offset and length place the song inside the packed assets, and the tags come from RemoteLoader's
 * shared reader.
 */
package com.Wellano.newsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a song in the assets.
 */
final class AssetLoader extends InfoLoader
{
    AssetLoader(InfoLoader.Listener listener)
    {
        super(listener);
    }

    @Override
    protected Object load(Object source) throws Exception
    {
        AssetFileDescriptor file = (AssetFileDescriptor) source;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return RemoteLoader.readTags(retriever);
        }
        finally
        {
            // Both run whether reading succeeds or fails, so the retriever and the descriptor
            // handed in are always freed.
            retriever.release();
            file.close();
        }
    }
}
