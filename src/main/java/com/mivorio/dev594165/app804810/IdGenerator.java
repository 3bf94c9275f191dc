package com.mivorio.dev594165.app804810;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new int on each call, used as PendingIntent request codes. It starts from the clock
 * so codes of an earlier process are unlikely to come back.
 */
public final class IdGenerator {
  private static final AtomicInteger nextId = new AtomicInteger((int) System.currentTimeMillis());

  private IdGenerator() {
  }

  public static int next() {
    return nextId.incrementAndGet();
  }
}
