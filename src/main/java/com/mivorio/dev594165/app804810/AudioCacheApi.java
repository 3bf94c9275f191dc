package com.mivorio.dev594165.app804810;

/**
 * The audio cache as a type of its own: AudioCacheService implements it.
 */
public interface AudioCacheApi {
}
