package com.mivorio.dev594165.app804810;

final class Audio323292$16 implements TrackInfoFetcher.Callback {
    final Audio323292 activity;
    final AudioItem item;

    Audio323292$16(Audio323292 audio323292, AudioItem audioItem) {
        this.activity = audio323292;
        this.item = audioItem;
    }

    @Override
    public final void onResult(FetchedTrackInfo fetchedTrackInfo) {
        Audio323292.access$3300(this.activity, this.item, fetchedTrackInfo);
    }

    @Override
    public final void onError(String html, int code) {
        // Only error codes -3 and -1 keep the returned HTML on the activity; other codes are
        // ignored.
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = html;
        }
    }
}
