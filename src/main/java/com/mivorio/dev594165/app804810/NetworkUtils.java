package com.mivorio.dev594165.app804810;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state from ConnectivityManager. It keeps the application context, set by init when a
 * screen or service starts; before that every check answers false.
 */
public final class NetworkUtils {
  private static Context appContext;

  private NetworkUtils() {
  }

  public static void init(Context context) {
    appContext = context.getApplicationContext();
  }

  private static NetworkInfo activeNetwork() {
    Context context = appContext;
    ConnectivityManager manager = context == null ? null
        : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    return manager == null ? null : manager.getActiveNetworkInfo();
  }

  public static boolean isNetworkAvailable() {
    NetworkInfo info = activeNetwork();
    return info != null && info.isAvailable();
  }

  public static boolean isOnline() {
    NetworkInfo info = activeNetwork();
    return info != null && info.isConnected();
  }

  public static boolean isWifi() {
    NetworkInfo info = activeNetwork();
    return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
  }
}
