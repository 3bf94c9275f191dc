package com.mivorio.dev594165.app804810;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Podcast settings kept in the default shared preferences.
 */
public final class PodcastPreferences {
  private PodcastPreferences() {
  }

  /**
   * The stored "player_type" name; STREAM when none or an unknown one is stored.
   */
  public static PlayerType getPlayerType(Context context) {
    String name = PreferenceManager.getDefaultSharedPreferences(context)
        .getString("player_type", PlayerType.STREAM.name());
    for (PlayerType type : PlayerType.values()) {
      if (type.name().equals(name)) {
        return type;
      }
    }
    return PlayerType.STREAM;
  }
}
