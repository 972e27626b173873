/*
 * Runs when a track info lookup fails; the owner is both the host whose dialog is removed and the
 * toast's context.
 */
package com.Wellano.newsongs;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Audio541217 owner;
	TrackInfoErrorToast(final Audio541217 owner) {
		this.owner = owner;
	}

	/**
	 * Closes dialog 3 and shows a long toast. The track info fields are left untouched.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
