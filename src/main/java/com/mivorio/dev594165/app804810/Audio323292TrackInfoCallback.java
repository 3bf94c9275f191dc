package com.mivorio.dev594165.app804810;

final class Audio323292TrackInfoCallback implements TrackInfoCallback {
    final Audio323292 activity;
    final AudioItem item;

    Audio323292TrackInfoCallback(Audio323292 audio323292, AudioItem audioItem) {
        this.activity = audio323292;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog is removed before the track fields are filled and the info dialog is
        // shown.
        this.activity.removeDialog(Audio323292.DIALOG_GETTING_TRACK_INFO);
        Audio323292.finishTrackInfoRequest(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // rather than null.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio323292.applyTrackInfo(this.activity);
        // The flag is set before showDialog so it is already true while the info dialog is being
        // shown.
        this.activity.showingTrackInfo = true;
        Audio323292.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(Audio323292.DIALOG_TRACK_INFO);
    }
}
