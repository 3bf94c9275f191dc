package com.mivorio.dev594165.app804810;

final class Audio323530TrackInfoCallback implements TrackInfoCallback {
	final Audio323292 owner;
	final AudioItem item;
	
	Audio323530TrackInfoCallback(Audio323292 activity, AudioItem audioItem) {
		this.owner = activity;
		this.item = audioItem;
	}

	/**
	 * With no track info, artist, album and year are blanked rather than left from the previous
	 * track. Shoutcast is always blank on this path. The progress dialog is removed before the info
	 * dialog is shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(Audio323292.DIALOG_GETTING_TRACK_INFO);
		Audio323292.finishTrackInfoRequest(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		if(trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}

		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio323292.applyTrackInfo(this.owner);
		this.owner.showingTrackInfo = true;
		Audio323292.prepareTrackInfoDialog(this.owner);
		this.owner.showDialog(Audio323292.DIALOG_TRACK_INFO);
	}
}
