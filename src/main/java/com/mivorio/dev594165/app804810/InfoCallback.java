package com.mivorio.dev594165.app804810;

/**
 * A callback that takes one result.
 */
interface InfoCallback<T> {
  void execute(T result);
}
