package com.mivorio.dev594165.app804810;

/**
 * Told of each state change of a cache entry.
 */
public interface StatusListener {
  void onStatusChanged(String fromUri, CacheItem.CacheItemState state);
}
