/*
 * Forwards a stream's statistics, paired with the item they were asked for, to the owner's
 * showTrackInfo. An error shows nothing from here and only stores the html for two codes.
 */
package com.Wellano.newsongs;

final class StreamInfoCallback implements MetadataLoader.Callback
{
	final Audio541217 owner;
	final AudioItem item;
	
	StreamInfoCallback(final Audio541217 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
    @Override
    public final void onTrackInfo(final TrackInfo info)
    {
        owner.showTrackInfo(item, info);
    }
    
    @Override
    public final void onError(final String html, final int errorCode)
    {
        // Only codes -3 and -1 store the html on the owner. Every other code is ignored.
        switch(errorCode)
        {
            case -3:
            case -1:
                owner.lastBadHtml = html;
        }
    }
}
