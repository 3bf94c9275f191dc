package com.mivorio.dev594165.app804810;

/**
 * Shows dialog 2 using only the item's title and description. All other track fields are emptied.
 */
final class Audio323289FallbackRunnable implements Runnable {
	final Audio323289 owner;
	final AudioItem track;

	Audio323289FallbackRunnable(Audio323289 audio, AudioItem ai) {
		owner = audio;
		track = ai;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio323289.finishTrackInfoRequest(owner);
		Audio323289.prepareTrackInfoDialog(owner);
		owner.trackTitle = track.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = track.description;
		Audio323289.applyTrackInfo(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
