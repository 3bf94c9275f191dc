package com.mivorio.dev594165.app804810;

final class Audio323289TrackListener implements StreamInfoTask.TrackListener {
	final Audio323290 owner;
	final AudioItem track;

	Audio323289TrackListener(Audio323290 audio, AudioItem ai) {
		owner = audio;
		track = ai;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo sci) {
		Audio323290.handleShoutcastInfo(owner, track, sci);
	}

	@Override
	public final void onResponse(String html, int httpResponse) {
		// Only codes -3 and -1 store the stream URL in lastBadHtml. Other codes leave the previous value
		// in place.
		switch (httpResponse) {
			case -3:
			case -1:
				owner.lastBadHtml = html;
				break;
		}
	}
}
