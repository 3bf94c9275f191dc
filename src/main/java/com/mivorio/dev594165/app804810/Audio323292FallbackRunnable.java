/*
 * Closes the progress dialog, ends the track-info request and shows the info dialog with only the
 * item's title and description, blanking the other fields.
 */
package com.mivorio.dev594165.app804810;

final class Audio323292FallbackRunnable implements Runnable {
    final Audio323292 activity;
    final AudioItem item;

    Audio323292FallbackRunnable(Audio323292 audio323292, AudioItem audioItem) {
        this.activity = audio323292;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio323292.DIALOG_GETTING_TRACK_INFO);
        Audio323292.finishTrackInfoRequest(this.activity);
        Audio323292.prepareTrackInfoDialog(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // Empty strings rather than null, the same blank values as when no track info arrives.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio323292.applyTrackInfo(this.activity);
        // Set before showDialog, so it is already true while the info dialog is shown.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio323292.DIALOG_TRACK_INFO);
    }
}
