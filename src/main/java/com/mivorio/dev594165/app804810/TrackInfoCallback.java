package com.mivorio.dev594165.app804810;

/**
 * Receives the tags read by FileInfoTask or ShoutcastInfoTask, on the main thread; null when the
 * source could not be read.
 */
interface TrackInfoCallback {
  void onTrackInfo(TrackInfo info);
}
