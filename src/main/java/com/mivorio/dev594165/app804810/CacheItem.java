package com.mivorio.dev594165.app804810;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: whether the file is cached, where it is, its state and its
 * playback progress.
 */
public class CacheItem implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * The names travel in broadcasts, so renaming a constant changes what receivers see.
   */
  public enum CacheItemState {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
  }

  public boolean cached;
  public String path = "";
  public CacheItemState state = CacheItemState.NONE;
  public int progress;

  /**
   * A new item each call: not cached, no path, state NONE.
   */
  public static CacheItem empty() {
    return new CacheItem();
  }

  CacheItem copy() {
    CacheItem item = new CacheItem();
    item.cached = cached;
    item.path = path;
    item.state = state;
    item.progress = progress;
    return item;
  }
}
