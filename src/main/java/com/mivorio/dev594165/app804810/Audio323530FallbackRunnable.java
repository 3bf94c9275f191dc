package com.mivorio.dev594165.app804810;

final class Audio323530FallbackRunnable implements Runnable {
	final Audio323292 owner;
	final AudioItem item;
	
	Audio323530FallbackRunnable(Audio323292 activity, AudioItem audioItem) {
		this.owner = activity;
		this.item = audioItem;
	}

	/**
	 * Gives the same result as a null TrackInfo: only title and description are filled and the
	 * rest are blanked. The progress dialog is removed first, then the info dialog is shown.
	 */
	@Override
	public final void run() {
		this.owner.removeDialog(Audio323292.DIALOG_GETTING_TRACK_INFO);
		Audio323292.finishTrackInfoRequest(this.owner);
		Audio323292.prepareTrackInfoDialog(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio323292.applyTrackInfo(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(Audio323292.DIALOG_TRACK_INFO);
	}
}
