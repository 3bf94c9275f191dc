/*
 * Receives a TrackInfo result, closes dialog 3 and calls finishTrackInfoRequest. It fills the
 * owner's track fields from the stored AudioItem and the result, then calls prepareTrackInfoDialog
 * and shows dialog 2.
 */
package com.mivorio.dev594165.app804810;

final class Audio323289TrackInfoCallback implements TrackInfoCallback {
	final Audio323290 owner;
	final AudioItem track;

	Audio323289TrackInfoCallback(Audio323290 audio, AudioItem ai) {
		owner = audio;
		track = ai;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		owner.removeDialog(3);
		Audio323290.finishTrackInfoRequest(owner);
		owner.trackTitle = track.title;
		// A null result blanks artist, album and year rather than failing.
		if (ti != null) {
			owner.trackArtist = ti.artist;
			owner.trackAlbum = ti.album;
			owner.trackYear = ti.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = track.description;
		Audio323290.applyTrackInfo(owner);
		owner.showingTrackInfo = true;
		Audio323290.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
	}
}
