package com.mivorio.dev594165.app804810;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the device's part for the app under Robolectric, which records service starts and binds but
 * runs none: each started service gets its start command, the screens' binds connect to the real
 * service, and the media player knows every data source as a short track.
 */
final class Host {
  static final int TRACK_MS = 3000;
  private static final Map<Class<?>, Service> services = new HashMap<>();
  private static final java.util.List<Intent> bindOnly = new java.util.ArrayList<>();
  private static final Map<Service, Integer> lastStartIds = new HashMap<>();
  private static int startId;

  private Host() {
  }

  /**
   * The support library's broadcast manager is process-wide: drops the one that earlier tests'
   * screens and services are still registered with.
   */
  static void freshBroadcasts() {
    org.robolectric.util.ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
  }

  /** Call before the first screen starts. */
  static void start() {
    services.clear();
    bindOnly.clear();
    lastStartIds.clear();
    Application app = RuntimeEnvironment.getApplication();
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
    bindOnly.add(bindable(new Intent("com.mivorio.dev594165.app804810.audio.action.START", null, app, AudioService.class)));
    bindOnly.add(bindable(new Intent(app, AudioCacheService.class)));
    // A screen that plays before it is bound binds with its play intent.
    bindable(new Intent("com.mivorio.dev594165.app804810.audio.action.PLAY", null, app, AudioService.class));
  }

  /** Tags a device would read from the track at that data source. */
  static void tags(DataSource source, String artist, String album, String year) {
    ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
    ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
    ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_YEAR, year);
  }

  private static Intent bindable(Intent intent) {
    Service service = service(intent.getComponent());
    ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    app.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    return intent;
  }

  @SuppressWarnings("unchecked")
  static <T extends Service> T service(Class<T> type) {
    return (T) service(new ComponentName(RuntimeEnvironment.getApplication(), type));
  }

  private static Service service(ComponentName name) {
    try {
      Class<?> type = Class.forName(name.getClassName());
      Service service = services.get(type);
      // A service that stopped itself is created anew, unless a screen is bound to it.
      if (service == null || isStopped(service) && !isBound(type)) {
        service = (Service) Robolectric.buildService((Class<? extends Service>) type).create().get();
        services.put(type, service);
      }
      return service;
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
  }

  /** Runs what is due on the main thread and hands every started service its intent. */
  static void step() {
    ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    shadowOf(Looper.getMainLooper()).idle();
    Intent intent;
    while ((intent = app.getNextStartedService()) != null) {
      if (isBindOnly(intent)) {
        continue; // Robolectric records a bind as a start too
      }
      Service service = service(intent.getComponent());
      // As on a device, stopSelf(id) for an older start no longer stops it.
      ReflectionHelpers.setField(shadowOf(service), "selfStopped", false);
      ReflectionHelpers.setField(shadowOf(service), "stopSelfId", 0);
      service.onStartCommand(intent, 0, ++startId);
      lastStartIds.put(service, startId);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private static boolean isStopped(Service service) {
    int id = shadowOf(service).getStopSelfId();
    return shadowOf(service).isStoppedBySelf() && (id == 0 || id == lastStartIds.getOrDefault(service, 0));
  }

  private static boolean isBound(Class<?> type) {
    return type == AudioService.class || type == AudioCacheService.class;
  }

  private static boolean isBindOnly(Intent intent) {
    for (Intent bind : bindOnly) {
      if (bind.filterEquals(intent)) {
        return true;
      }
    }
    return false;
  }

  /** Steps until done holds; background work (services' threads, AsyncTasks) runs meanwhile. */
  static void until(BooleanSupplier done) {
    long end = System.currentTimeMillis() + 15000;
    while (true) {
      step();
      if (done.getAsBoolean()) {
        return;
      }
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** The row at that position of a screen's list, once the list has laid it out. */
  static android.view.View row(android.support.v7.widget.RecyclerView list, int position) {
    until(() -> {
      list.scrollToPosition(position);
      return list.findViewHolderForAdapterPosition(position) != null;
    });
    return list.findViewHolderForAdapterPosition(position).itemView;
  }

  /** Lets the simulated clock run on, as time passes on a device. */
  static void advance(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    step();
  }
}
