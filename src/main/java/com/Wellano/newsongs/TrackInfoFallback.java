/*
 * A Runnable for one owner and item. It calls stopTrackInfoLookup and then sets the owner's track
 * info fields as SongTagsListener does for a null tag result.
 */
package com.Wellano.newsongs;

final class TrackInfoFallback implements Runnable {

	final Audio541217 owner;
	final AudioItem item;
	TrackInfoFallback(final Audio541217 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Fallback with no lookup result: only the title and description are kept, and the other
	 * fields are blanked before dialog 2 opens.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopTrackInfoLookup();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoText();
		owner.showTrackInfoText();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
