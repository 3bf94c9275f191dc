package com.mivorio.dev594165.app804810;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Action SET_DOWNLOADED: records KEY as downloaded and cached at PATH in the cache file
 * AUDIO_CACHE_FILENAME (in its registered map when there is one, else in the file's entries) and
 * writes that file. Replies SAVED or ERROR with the start intent's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT); the autoplay itself is left to the receiver. Started with
 * startForegroundService, so it is a foreground service while it runs.
 */
public class AudioCacheUpdater extends IntentService {

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    startForeground(AudioCacheSaver.NOTIFICATION_ID + 1, AudioCacheSaver.buildNotification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (!"com.mivorio.dev594165.app804810.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
      return;
    }
    String name = intent.getStringExtra("com.mivorio.dev594165.app804810.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.mivorio.dev594165.app804810.extra.KEY");
    String result = "SAVED";
    try {
      AudioCacheMap map = AudioCacheService.getCache(name);
      if (map == null) {
        try {
          map = AudioCacheLoader.read(this, name);
        } catch (FileNotFoundException e) {
          // A first entry starts the file.
          map = new AudioCacheMap(null);
        }
      }
      map.setPath(key, intent.getStringExtra("com.mivorio.dev594165.app804810.extra.PATH"));
      map.setCached(key, true);
      map.setState(key, CacheItem.CacheItemState.DOWNLOADED);
      AudioCacheSaver.write(this, name, map);
    } catch (Exception e) {
      e.printStackTrace();
      result = "ERROR";
    }
    Intent reply = new Intent("com.mivorio.dev594165.app804810.AudioCacheUpdater.broadcast." + result);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtras(intent.getExtras());
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }

  @Override
  public void onDestroy() {
    stopForeground(true);
    super.onDestroy();
  }
}
