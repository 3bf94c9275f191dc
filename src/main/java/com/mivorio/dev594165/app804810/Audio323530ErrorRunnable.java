/*
 * Closes the progress dialog and shows a long toast about the failure, leaving every track-info
 * field as it was.
 */
package com.mivorio.dev594165.app804810;

import android.widget.Toast;

final class Audio323530ErrorRunnable implements Runnable {
	final Audio323292 owner;
	
	Audio323530ErrorRunnable(Audio323292 activity) {
		this.owner = activity;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(Audio323292.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
