package com.mivorio.dev594165.app804810;

import android.widget.Toast;

final class Audio323292ErrorRunnable implements Runnable {
    final Audio323292 activity;

    Audio323292ErrorRunnable(Audio323292 audio323292) {
        this.activity = audio323292;
    }

    @Override
    public final void run() {
        // Closes the progress dialog and shows a long toast instead of the track details.
        this.activity.removeDialog(Audio323292.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
