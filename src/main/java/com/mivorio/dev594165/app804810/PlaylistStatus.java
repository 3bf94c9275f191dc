package com.mivorio.dev594165.app804810;

/**
 * Progress of the playlist managers' load, expand and save work; stored by name in preferences
 * and sent by name in their broadcasts.
 */
public enum PlaylistStatus {
  UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
  EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
