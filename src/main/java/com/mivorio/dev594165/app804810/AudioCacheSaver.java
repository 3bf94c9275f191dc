package com.mivorio.dev594165.app804810;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the map registered as FILENAME (AudioCacheService.getCache) to the app-private file of
 * that name and replies SAVED or ERROR with FILENAME. Started with startForegroundService, so it
 * is a foreground service while it runs.
 */
public class AudioCacheSaver extends IntentService {

  /** Not the download notification's id, so that stopping this one leaves that one. */
  static final int NOTIFICATION_ID = 0x5a7e;

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /**
   * The "audio_cache" channel AudioCacheService uses, created here too on API 26 and later.
   */
  static Notification buildNotification(Context context) {
    String title = context.getString(R.string.audio_manager_notification_channel);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("audio_cache", title, NotificationManager.IMPORTANCE_LOW);
      ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }
    return new NotificationCompat.Builder(context, "audio_cache").setContentTitle(title)
        .setSmallIcon(android.R.drawable.stat_notify_sync).setOnlyAlertOnce(true).setShowWhen(false).build();
  }

  static void write(Context context, String name, AudioCacheMap map) throws IOException {
    ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE));
    try {
      map.writeTo(out);
    } finally {
      out.close();
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    startForeground(NOTIFICATION_ID, buildNotification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String name = intent.getStringExtra("com.mivorio.dev594165.app804810.extra.FILENAME");
    AudioCacheMap map = AudioCacheService.getCache(name);
    String result = "SAVED";
    try {
      if (map == null) {
        throw new IOException("No cache registered as " + name);
      }
      write(this, name, map);
    } catch (IOException e) {
      e.printStackTrace();
      result = "ERROR";
    }
    Intent reply = new Intent("com.mivorio.dev594165.app804810.AudioCacheSaver.broadcast." + result);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtra("com.mivorio.dev594165.app804810.extra.FILENAME", name);
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }

  @Override
  public void onDestroy() {
    stopForeground(true);
    super.onDestroy();
  }
}
