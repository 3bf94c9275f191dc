package com.mivorio.dev594165.app804810;

/**
 * A stream server's status as its SHOUTCAST "/7.html" page gives it. empty() is the one shared
 * "no stream info" instance, which the screens compare by reference.
 */
final class ShoutcastInfo {
  private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

  final int listeners;
  final int status;
  final int peakListeners;
  final int maxListeners;
  final int uniqueListeners;
  final int bitrate;
  private final String nowPlaying;

  ShoutcastInfo(int listeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
      int bitrate, String nowPlaying) {
    this.listeners = listeners;
    this.status = status;
    this.peakListeners = peakListeners;
    this.maxListeners = maxListeners;
    this.uniqueListeners = uniqueListeners;
    this.bitrate = bitrate;
    this.nowPlaying = nowPlaying;
  }

  static ShoutcastInfo empty() {
    return EMPTY;
  }

  /**
   * Parses the page's text "currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,
   * bitrate,songtitle" (tags removed, entities decoded; the song title may hold commas); null when
   * it is not that.
   */
  static ShoutcastInfo parse(String text) {
    String[] parts = text.trim().split(",", 7);
    if (parts.length < 7) {
      return null;
    }
    int[] numbers = new int[6];
    try {
      for (int i = 0; i < 6; i++) {
        numbers[i] = Integer.parseInt(parts[i].trim());
      }
    } catch (NumberFormatException e) {
      return null;
    }
    return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
        parts[6].trim());
  }

  /**
   * The song title; "" when none.
   */
  String getNowPlaying() {
    return nowPlaying;
  }
}
