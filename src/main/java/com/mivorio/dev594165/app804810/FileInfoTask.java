package com.mivorio.dev594165.app804810;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled asset, then closes its descriptor. The callback gets null when the file
 * cannot be read.
 */
final class FileInfoTask extends InfoTask<AssetFileDescriptor, TrackInfo> {
  private final TrackInfoCallback callback;

  FileInfoTask(TrackInfoCallback callback) {
    this.callback = callback;
  }

  @Override
  protected TrackInfo doInBackground(AssetFileDescriptor... files) {
    AssetFileDescriptor file = files[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
      return new TrackInfo(retriever);
    } catch (RuntimeException e) {
      e.printStackTrace();
      return null;
    } finally {
      TrackInfo.release(retriever);
      try {
        file.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  protected void onPostExecute(TrackInfo info) {
    callback.onTrackInfo(info);
  }
}
