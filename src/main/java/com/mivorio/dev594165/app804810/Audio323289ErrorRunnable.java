/*
 * Runnable that closes dialog 3 on its Audio323290 owner and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev594165.app804810;

import android.widget.Toast;

final class Audio323289ErrorRunnable implements Runnable {
	final Audio323290 owner;

	Audio323289ErrorRunnable(Audio323290 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
