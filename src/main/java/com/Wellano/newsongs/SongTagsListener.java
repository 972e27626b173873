/*
 * Applies a finished tag lookup to the owner: it closes dialog 3, ends the lookup, and fills the
 * owner's track info fields from the item and the tags. It then shows the result in dialog 2. The
 * title and description always come from the item, never from the tags, and the Shoutcast field is
 * always blanked.
 */
package com.Wellano.newsongs;

final class SongTagsListener implements TrackInfoListener
{
	final Audio541217 owner;
	final AudioItem item;

	SongTagsListener(final Audio541217 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

    @Override
    public final void onResult(final TrackInfoResult trackInfo)
    {
		owner.removeDialog(3);
		owner.stopTrackInfoLookup();

		owner.trackInfoTitle = item.title;

		// A null result blanks artist, album and year, so values from an earlier lookup never
		// carry over.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// The text is rebuilt before it is shown and before dialog 2 opens.
		owner.updateTrackInfoText();
		owner.showingTrackInfo = true;
		owner.showTrackInfoText();

		owner.showDialog(2);
    }
}
