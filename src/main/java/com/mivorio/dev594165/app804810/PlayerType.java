package com.mivorio.dev594165.app804810;

/**
 * How podcast tracks are played; stored by name in the preferences.
 */
public enum PlayerType {
  STREAM
}
