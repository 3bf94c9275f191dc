package com.mivorio.dev594165.app804810;

final class Audio323292TrackListener implements StreamInfoTask.TrackListener {
    final Audio323292 activity;
    final AudioItem item;

    Audio323292TrackListener(Audio323292 audio323292, AudioItem audioItem) {
        this.activity = audio323292;
        this.item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        Audio323292.handleShoutcastInfo(this.activity, this.item, info);
    }

    @Override
    public final void onResponse(String html, int code) {
        // Only error codes -3 and -1 keep the stream URL on the activity; other codes are
        // ignored.
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = html;
        }
    }
}
