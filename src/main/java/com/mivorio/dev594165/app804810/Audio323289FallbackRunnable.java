/*
 * Runnable that closes dialog 3 and calls finishTrackInfoRequest and prepareTrackInfoDialog. It
 * fills the owner's track fields from the stored AudioItem's title and description only, blanks
 * the rest, and shows dialog 2.
 */
package com.mivorio.dev594165.app804810;

final class Audio323289FallbackRunnable implements Runnable {
	final Audio323290 owner;
	final AudioItem track;

	Audio323289FallbackRunnable(Audio323290 audio, AudioItem ai) {
		owner = audio;
		track = ai;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio323290.finishTrackInfoRequest(owner);
		Audio323290.prepareTrackInfoDialog(owner);
		owner.trackTitle = track.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = track.description;
		Audio323290.applyTrackInfo(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
