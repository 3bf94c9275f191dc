package com.mivorio.dev594165.app804810;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track; a field is null when the track has no such tag.
 */
final class TrackInfo {
  final String artist;
  final String album;
  final String year;

  /**
   * Reads the tags of the retriever's data source, which must be set.
   */
  TrackInfo(MediaMetadataRetriever retriever) {
    artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
    album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
    year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
  }

  static void release(MediaMetadataRetriever retriever) {
    try {
      retriever.release();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
