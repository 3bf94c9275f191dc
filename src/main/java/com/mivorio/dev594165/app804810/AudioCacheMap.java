package com.mivorio.dev594165.app804810;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * The cache entries by source URI. Every method is thread-safe; listeners are called outside the
 * lock. The entries are persisted as a serialized HashMap by AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater.
 */
public class AudioCacheMap {

  public interface DeleteListener {
    void onDelete(String fromUri, String toPath, boolean success);
  }

  public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  private final HashMap<String, CacheItem> items = new HashMap<>();

  volatile StatusListener statusListener;

  volatile DeleteListener deleteListener;

  public AudioCacheMap(DeleteListener deleteListener) {
    this.deleteListener = deleteListener;
  }

  // Caller holds the lock.
  private CacheItem entry(String fromUri) {
    CacheItem item = items.get(fromUri);
    if (item == null) {
      item = new CacheItem();
      items.put(fromUri, item);
    }
    return item;
  }

  public void setState(String fromUri, CacheItem.CacheItemState state) {
    synchronized (this) {
      entry(fromUri).state = state;
    }
    StatusListener listener = statusListener;
    if (listener != null) {
      listener.onStatusChanged(fromUri, state);
    }
  }

  public synchronized CacheItem.CacheItemState getState(String fromUri) {
    CacheItem item = items.get(fromUri);
    return item != null ? item.state : CacheItem.CacheItemState.NONE;
  }

  public synchronized void setCached(String fromUri, boolean cached) {
    entry(fromUri).cached = cached;
  }

  /**
   * Only an existing entry is changed.
   */
  public synchronized void setProgress(String fromUri, int progress) {
    CacheItem item = items.get(fromUri);
    if (item != null) {
      item.progress = progress;
    }
  }

  public synchronized void setPath(String fromUri, String path) {
    entry(fromUri).path = path;
  }

  public synchronized String getPath(String fromUri) {
    CacheItem item = items.get(fromUri);
    return item != null && item.path != null ? item.path : "";
  }

  /**
   * The app's own folder on external storage, e.g.
   * /sdcard/Android/data/com.mivorio.dev594165.app804810/files/audio_cache.
   */
  public String getDirectory() {
    return new File(Environment.getExternalStorageDirectory(), "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getAbsolutePath();
  }

  /**
   * A file in getDirectory() named after the URI, prefixed with the URI's hash so that two URIs
   * with the same file name do not share a file.
   */
  public String createPath(String fromUri) {
    return new File(getDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" + URLUtil.guessFileName(fromUri, null, null)).getAbsolutePath();
  }

  public synchronized boolean isInCache(String fromUri) {
    CacheItem item = items.get(fromUri);
    return item != null && item.cached;
  }

  public synchronized boolean isDownloaded(String fromUri) {
    return items.containsKey(fromUri);
  }

  /**
   * A copy of the entry, or CacheItem.empty() when there is none.
   */
  public synchronized CacheItem getItem(String fromUri) {
    CacheItem item = items.get(fromUri);
    return item != null ? item.copy() : CacheItem.empty();
  }

  /**
   * Copies every entry of other into this map; other's entries win.
   */
  public void mergeFrom(AudioCacheMap other) {
    HashMap<String, CacheItem> copy = new HashMap<>();
    synchronized (other) {
      for (String key : other.items.keySet()) {
        copy.put(key, other.items.get(key).copy());
      }
    }
    synchronized (this) {
      items.putAll(copy);
    }
  }

  synchronized void writeTo(ObjectOutputStream out) throws IOException {
    out.writeObject(items);
  }

  @SuppressWarnings("unchecked")
  synchronized void readFrom(ObjectInputStream in) throws IOException, ClassNotFoundException {
    items.putAll((HashMap<String, CacheItem>) in.readObject());
  }
}
