package com.mivorio.dev594165.app804810;

final class Audio323530TrackListener implements StreamInfoTask.TrackListener {
	final Audio323292 owner;
	final AudioItem item;

	Audio323530TrackListener(Audio323292 activity, AudioItem audioItem) {
		this.owner = activity;
		this.item = audioItem;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		Audio323292.handleShoutcastInfo(this.owner, this.item, info);
	}

	@Override
	public final void onResponse(String html, int errorType) {
		// The stream URL is kept on the owner only for error types -3 and -1; other errors are
		// ignored here.
		if(errorType == -3 || errorType == -1) {
			this.owner.lastBadHtml = html;
		}

	}
}
