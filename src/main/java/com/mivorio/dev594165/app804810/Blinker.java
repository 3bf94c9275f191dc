/*
 * Repeats a runnable on the main looper: start() posts a task that reposts itself every
 * INTERVAL_MS while running is set.
 */
package com.mivorio.dev594165.app804810;

import android.os.Handler;
import android.os.Looper;

/** Runs a runnable on the main thread every half second between start() and stop(). */
public class Blinker {
  private static final long INTERVAL_MS = 500;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable blink;
  private boolean running;

  public Blinker(final Runnable runnable) {
    blink = new Runnable() {
      public void run() {
        runnable.run();
        // Checked after the runnable, so a stop() called from inside it ends the loop without a
        // further post.
        if (running) {
          handler.postDelayed(this, INTERVAL_MS);
        }
      }
    };
  }

  public void start() {
    if (!running) {
      running = true;
      handler.post(blink);
    }
  }

  public void stop() {
    running = false;
    handler.removeCallbacks(blink);
  }
}
