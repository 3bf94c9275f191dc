package com.mivorio.dev594165.app804810;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URL. The callback gets null when the track cannot be
 * read.
 */
final class ShoutcastInfoTask extends InfoTask<String, TrackInfo> {
  private final TrackInfoCallback callback;

  ShoutcastInfoTask(TrackInfoCallback callback) {
    this.callback = callback;
  }

  @Override
  protected TrackInfo doInBackground(String... urls) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(urls[0], new HashMap<String, String>());
      return new TrackInfo(retriever);
    } catch (RuntimeException e) {
      e.printStackTrace();
      return null;
    } finally {
      TrackInfo.release(retriever);
    }
  }

  @Override
  protected void onPostExecute(TrackInfo info) {
    callback.onTrackInfo(info);
  }
}
