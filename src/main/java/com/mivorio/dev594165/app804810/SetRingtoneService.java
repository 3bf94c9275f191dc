/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * folder and type extras and derives the target folder and media-store flags from the type. It
 * then opens the source stream, inserts a media-store row, copies the bytes into it and makes that
 * row the default. Any IOException or RuntimeException along the way turns the reply into an ERROR
 * broadcast with the message. Each non-null intent gets exactly one reply.
 */
package com.mivorio.dev594165.app804810;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track (a bundled asset, or a download of a remote file) to the public ringtone,
 * notification or alarm folder, adds it to the media store with the matching flag, makes it the
 * default sound of that type and answers with a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
  /**
   * Shared prefix of all extra keys and actions, keeping the names specific to this service.
   */
  static final String PREFIX = "com.mivorio.dev594165.app804810.SetRingtoneService.";
  public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
  public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
  public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
  public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
  public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
  public static final String BROADCAST_ERROR = PREFIX + "ERROR";

  public SetRingtoneService() {
    // The name labels the worker thread.
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // There is no work to do and nobody to reply to.
    if (intent == null) {
      return;
    }
    AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
    String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
    // The ringtone type is used when the extra is missing.
    int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
    // Starts as the success reply; the catch block only changes its action and adds the message,
    // so both outcomes carry the type extra.
    Intent reply = new Intent(BROADCAST_RINGTONE_SET);
    // Receivers filtering on the DEFAULT category still match.
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtra(EXTRA_RINGTONE_TYPE, type);
    try {
      // A missing track or URL goes through the same catch as real failures, so the caller gets an
      // ERROR reply.
      if (item == null || item.url == null || item.url.length() == 0) {
        throw new IOException("No track");
      }
      // Any value other than alarm or notification, including unknown ones, uses the ringtones
      // folder.
      String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
          : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
          : Environment.DIRECTORY_RINGTONES;
      // For example, ".../sounds/bell.mp3" gives "bell.mp3"; a URL with no usable last segment
      // falls back to "track".
      String name = Uri.parse(item.url).getLastPathSegment();
      name = name != null && name.length() > 0 ? name : "track";
      String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
      values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/*");
      // For the three known types exactly one of these flags is true; any other type value sets
      // none of them.
      values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
      values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
      values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
      values.put(MediaStore.Audio.Media.IS_MUSIC, false);
      InputStream in;
      // With a folder extra the asset path is relative to it, e.g. folder "tones" and url
      // "bell.mp3" open "tones/bell.mp3".
      if (item.isLocalAsset()) {
        in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
      } else {
        HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
        // Integer division keeps only the class: 204 / 100 is 2 and passes, 404 / 100 is 4 and
        // fails.
        if (connection.getResponseCode() / 100 != 2) {
          throw new IOException("HTTP " + connection.getResponseCode() + " " + item.url);
        }
        in = connection.getInputStream();
      }
      // From API 29 the media store places the file itself (RELATIVE_PATH) and refuses DATA.
      File file = new File(Environment.getExternalStoragePublicDirectory(dirName), name);
      // From Q the location comes from DISPLAY_NAME and RELATIVE_PATH, and the File object is used
      // only on older versions.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName + "/");
      } else {
        // Creates the public folder before it is written to; the result is not checked.
        file.getParentFile().mkdirs();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
      }
      // Wrapping the already opened stream closes it on every path, including a refused insert.
      try (InputStream source = in) {
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
          throw new IOException("Media store refused " + name);
        }
        // On Q and later the bytes go through the resolver to the new row; earlier, straight to
        // the path stored in DATA.
        try (OutputStream out = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            ? getContentResolver().openOutputStream(uri) : new FileOutputStream(file)) {
          byte[] buffer = new byte[8192];
          for (int n; (n = source.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
          }
        }
        // Only reached after the whole copy has finished; a SecurityException here is a
        // RuntimeException and becomes the ERROR reply.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
      }
    } catch (IOException | RuntimeException e) {
      reply.setAction(BROADCAST_ERROR);
      // String.valueOf turns a null message into the text "null" rather than a null extra.
      reply.putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
    }
    // LocalBroadcastManager delivers only to receivers in this process.
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }
}
