package com.mivorio.dev594165.app804810;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the app-private cache file FILENAME into a new AudioCacheMap, registers it with
 * AudioCacheService under that name and replies LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME
 * and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  /** The map in the app-private file name; FileNotFoundException when there is none. */
  static AudioCacheMap read(Context context, String name) throws IOException, ClassNotFoundException {
    ObjectInputStream in = new ObjectInputStream(context.openFileInput(name));
    try {
      AudioCacheMap map = new AudioCacheMap(null);
      map.readFrom(in);
      return map;
    } finally {
      in.close();
    }
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String name = intent.getStringExtra("com.mivorio.dev594165.app804810.extra.FILENAME");
    String result = "LOADED";
    try {
      AudioCacheService.registerCache(name, read(this, name));
    } catch (FileNotFoundException e) {
      result = "FILE_NOT_FOUND";
    } catch (Exception e) {
      e.printStackTrace();
      result = "ERROR";
    }
    Intent reply = new Intent("com.mivorio.dev594165.app804810.AudioCacheLoader.broadcast." + result);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtra("com.mivorio.dev594165.app804810.extra.FILENAME", name);
    reply.putExtra("com.mivorio.dev594165.app804810.extra.MERGE_AND_DELETE",
        intent.getBooleanExtra("com.mivorio.dev594165.app804810.extra.MERGE_AND_DELETE", false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }
}
