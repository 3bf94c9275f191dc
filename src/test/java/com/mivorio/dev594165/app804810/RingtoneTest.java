/*
 * Drives the Audio323290 and Audio323292 screens through setting a track as ringtone, notification
 * or alarm sound, and checks the results from outside the app. It watches the local broadcasts
 * SetRingtoneService sends back, the rows and files that the fake Media provider records, the
 * default sound URIs, toasts and permission prompts. The @Before method mounts external storage,
 * registers Media under the "media" authority and collects every set or error broadcast into
 * replies, so each test relies on it having run. Helpers open a screen and wait for its list. They
 * choose context-menu entries by long press or pass a menu item in directly, and they answer
 * storage prompts.
 */
package com.mivorio.dev594165.app804810;

import static android.app.AppOpsManager.MODE_ALLOWED;
import static android.app.AppOpsManager.MODE_ERRORED;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore.MediaColumns;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
  /** The device's media store: a row per insert, whose file it places under RELATIVE_PATH. */
  public static class Media extends ContentProvider {
    /**
     * Static, so it is shared by the provider instance and the tests; device() clears it before
     * each test so that row ids restart at 1.
     */
    static final List<ContentValues> rows = new ArrayList<>();
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri u) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    @Override public Uri insert(Uri u, ContentValues v) {
      rows.add(v);
      // The id is the 1-based list position: the first insert returns .../1, which openFile maps
      // back to index 0.
      return ContentUris.withAppendedId(u, rows.size());
    }
    @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws java.io.FileNotFoundException {
      // Subtracting 1 undoes the 1-based id from insert; an id with no stored row throws
      // IndexOutOfBoundsException instead of FileNotFoundException.
      File f = file(rows.get((int) ContentUris.parseId(u) - 1));
      // Creates the RELATIVE_PATH folders first so that opening the file for writing does not fail
      // on a missing directory.
      f.getParentFile().mkdirs();
      return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
    }
    /**
     * Joins RELATIVE_PATH and DISPLAY_NAME with no separator, so RELATIVE_PATH must end in a
     * slash: "Ringtones/" plus "a.wav" gives <storage>/Ringtones/a.wav.
     */
    static File file(ContentValues v) {
      return new File(Environment.getExternalStorageDirectory(),
          v.getAsString(MediaColumns.RELATIVE_PATH) + v.getAsString(MediaColumns.DISPLAY_NAME));
    }
  }

  private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
  /**
   * Broadcasts in arrival order; reply(n) reads them 1-based, and a new list comes with each test
   * instance.
   */
  private final List<Intent> replies = new ArrayList<>();
  private Application app;

  @Before
  public void device() {
    app = RuntimeEnvironment.getApplication();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    Media.rows.clear();
    // Registers under the media store's own authority, so the app's inserts and file opens reach
    // Media instead of a real provider.
    Robolectric.setupContentProvider(Media.class, "media");
    IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
    filter.addAction(SetRingtoneService.BROADCAST_ERROR);
    // An intent matches a filter only if the filter holds every category the intent carries, so
    // broadcasts that carry the default category still arrive.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context c, Intent i) {
        replies.add(i);
      }
    }, filter);
  }

  /**
   * MODE_ERRORED makes this app appear to lack write-settings access; MODE_ALLOWED grants it.
   */
  private void writeSettings(int mode) {
    shadowOf(app.getSystemService(AppOpsManager.class))
        .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
  }

  private static android.app.Activity open(Class<? extends android.app.Activity> type) {
    Host.start();
    android.app.Activity a = Robolectric.buildActivity(type).setup().get();
    RecyclerView list = a.findViewById(R.id.recycler);
    // Waits until the list has at least one row, because the tests then long-press or read row 0.
    Host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
    return a;
  }

  /** Long-presses the row and picks the context-menu entry; false when the menu lacks it. */
  private static boolean choose(android.app.Activity a, int row, int label) {
    ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
    // The long press opens the context menu as the newest dialog, and its list view holds the
    // entry labels.
    AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
    for (int i = 0; i < menu.getListView().getCount(); i++) {
      // Matches by visible text: each adapter item is turned into a string and compared with the
      // label resource.
      if (a.getString(label).equals(String.valueOf(menu.getListView().getAdapter().getItem(i)))) {
        shadowOf(menu).clickOnItem(i);
        return true;
      }
    }
    // Closes the unmatched menu so that it does not stay open under later dialogs.
    menu.dismiss();
    return false;
  }

  /**
   * Calls onContextItemSelected directly, without a long press, so rows that do not exist (99) can
   * be tried. Judging by the toasts the tests expect, group 1 is ringtone, 2 is notification and 3
   * is alarm, and the storage prompt reuses the group as its request code.
   */
  private static void pick(android.app.Activity a, int group, int row) {
    RoboMenuItem item = new RoboMenuItem(row);
    item.setGroupId(group);
    a.onContextItemSelected(item);
  }

  private static AudioItem track(android.app.Activity a, int row) {
    return ((PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).getItem(row);
  }

  private static void button(int which) {
    ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
    // Lets the work queued by the click run before the caller checks the result.
    Host.step();
  }

  /** Answers the storage prompt that the screen started under code, as the system hands it back. */
  private static void answer(ShadowActivity screen, int code, int result) {
    ShadowActivity.IntentForResult prompt = screen.getNextStartedActivityForResult();
    // The code must match the group of the sound that was picked, for example 2 for a notification
    // sound.
    assertEquals(code, prompt.requestCode);
    assertArrayEquals(STORAGE, prompt.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
    // Copies the request's extras and adds the results array, the shape in which the system's
    // permission screen returns its answer.
    screen.receiveResult(prompt.intent, android.app.Activity.RESULT_OK, new Intent().putExtras(prompt.intent)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
  }

  private Intent reply(int count) {
    // Waits until at least count broadcasts have arrived; callers pass replies.size() + 1 to wait
    // for the next one.
    Host.until(() -> replies.size() >= count);
    return replies.get(count - 1);
  }

  @Test
  public void eachSoundIsCopiedAddedAndMadeTheDefault() throws Exception {
    // labels, types and flags are parallel arrays: index k names the same sound kind in each.
    int[] labels = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
        R.string.audio_context_menu_alarm_sound};
    int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
    String[] flags = {"is_ringtone", "is_notification", "is_alarm"};
    // Storage is granted up front, so every pick goes straight to the service without a prompt.
    shadowOf(app).grantPermissions(STORAGE);
    for (Class<? extends android.app.Activity> type : List.of(Audio323290.class, Audio323292.class)) {
      android.app.Activity a = open(type);
      AudioItem item = track(a, 0);
      byte[] asset;
      // Reads the bundled asset so it can be compared byte for byte with the file the app copies
      // into the media store.
      try (InputStream in = a.getAssets().open(item.url)) {
        asset = in.readAllBytes();
      }
      for (int k = 0; k < 3; k++) {
        assertTrue(choose(a, 0, labels[k]));
        Intent reply = reply(replies.size() + 1);
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, reply.getAction());
        assertEquals(types[k], reply.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
        // The newest row belongs to this pick, because each pick inserts exactly one row.
        ContentValues row = Media.rows.get(Media.rows.size() - 1);
        for (int f = 0; f < 3; f++) {
          // Only the flag for the chosen kind is true; for k = 1, for example, is_notification is
          // true and is_ringtone and is_alarm are false.
          assertEquals(f == k, row.getAsBoolean(flags[f]));
        }
        assertEquals(item.title, row.getAsString(MediaColumns.TITLE));
        assertArrayEquals(asset, Files.readAllBytes(Media.file(row).toPath()));
        // The default for this kind must point at the row just inserted; after the fourth insert
        // that is the external audio URI ending in /4.
        assertEquals(ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            Media.rows.size()), RingtoneManager.getActualDefaultRingtoneUri(a, types[k]));
      }
    }
  }

  @Test
  public void permissionStepsLeadToTheSoundOrClearTheRequest() {
    for (Class<? extends android.app.Activity> type : List.of(Audio323290.class, Audio323292.class)) {
      // Both storage and write-settings access start refused for each screen, so the first pick
      // must go through both steps.
      shadowOf(app).denyPermissions(STORAGE);
      writeSettings(MODE_ERRORED);
      android.app.Activity a = open(type);
      ShadowActivity screen = shadowOf(a);
      int sets = replies.size();
      // No write-settings access: the rationale opens the system screen; coming back granted goes on
      // to the storage permission, requested under the sound's code, and its grant sets the sound.
      assertTrue(choose(a, 0, R.string.audio_context_menu_notification_sound));
      assertEquals(a.getString(R.string.write_settings_permission_request),
          String.valueOf(((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText()));
      button(DialogInterface.BUTTON_POSITIVE);
      ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
      // The settings screen is started under request code 50; the later loop replays that code to
      // check that nothing is still pending.
      assertEquals(50, settings.requestCode);
      assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
      assertEquals("package:" + a.getPackageName(), settings.intent.getDataString());
      // Access is switched on before the result comes back, because the screen checks it again
      // when it resumes.
      writeSettings(MODE_ALLOWED);
      screen.receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
      shadowOf(app).grantPermissions(STORAGE);
      answer(screen, 2, PackageManager.PERMISSION_GRANTED);
      assertEquals(TYPE_NOTIFICATION, reply(sets + 1).getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
      // A refused storage request, a cancelled or a declined rationale leaves nothing pending: coming
      // back from the settings screen then goes nowhere.
      shadowOf(app).denyPermissions(STORAGE);
      // Group 3 is alarm; with write settings now allowed, it goes straight to the storage prompt,
      // which is refused under code 3.
      pick(a, 3, 0);
      answer(screen, 3, PackageManager.PERMISSION_DENIED);
      // Step 0 follows the refused request, step 1 cancels the rationale dialog and step 2
      // declines it; after each one, a returning result 50 must start nothing.
      for (int step = 0; step < 3; step++) {
        if (step > 0) {
          writeSettings(MODE_ERRORED);
          pick(a, step, 0);
          if (step == 1) {
            ShadowDialog.getLatestDialog().cancel();
            Host.step();
          } else {
            button(DialogInterface.BUTTON_NEGATIVE);
          }
          writeSettings(MODE_ALLOWED);
        }
        screen.callOnActivityResult(50, android.app.Activity.RESULT_OK, null);
        Host.step();
        assertNull(screen.getNextStartedActivityForResult());
      }
      // Only the one notification sound from the granted path was set; none of the refused paths
      // produced a broadcast.
      assertEquals(sets + 1, replies.size());
    }
  }

  @Test
  public void eachCheckShowsItsToast() {
    for (Class<? extends android.app.Activity> type : List.of(Audio323290.class, Audio323292.class)) {
      shadowOf(app).grantPermissions(STORAGE);
      android.app.Activity a;
      // Picked before the list has loaded, so Audio323292 has no playlist yet and shows
      // error_no_playlist.
      if (type == Audio323292.class) { // 290's bundled list is there at once; 292 loads its own
        Host.start();
        a = Robolectric.buildActivity(type).setup().get();
        pick(a, 2, 0);
        assertEquals(a.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
      }
      a = open(type);
      // Row 99 is past the end of the list, which gives the could-not-get-item toast.
      pick(a, 2, 99);
      assertEquals(a.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
      // Marking the track as a stream makes the alarm pick (group 3) refuse with the live-stream
      // message.
      track(a, 0).type = AudioItem.Type.STREAM;
      pick(a, 3, 0);
      assertEquals(a.getString(R.string.unable_to_set_live_stream, a.getString(R.string.alarm_sound)),
          ShadowToast.getTextOfLatestToast());
      // With no phone type, the ringtone entry is left out of the menu, and picking it directly
      // shows the wifi toast.
      shadowOf(a.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
      assertTrue(!choose(a, 1, R.string.audio_context_menu_ringtone));
      pick(a, 1, 1);
      assertEquals(a.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
      pick(a, 2, 1);
      assertEquals(a.getString(R.string.unable_to_set_no_external_storage, a.getString(R.string.notification_sound)),
          ShadowToast.getTextOfLatestToast());
      // Storage is mounted again so the next screen starts from the state set in device().
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      // None of these refused checks may start the service.
      assertNull(shadowOf(app).peekNextStartedService());
    }
  }

  @Test
  public void aTrackThatCannotBeCopiedEndsInError() {
    shadowOf(app).grantPermissions(STORAGE);
    for (Class<? extends android.app.Activity> type : List.of(Audio323290.class, Audio323292.class)) {
      android.app.Activity a = open(type);
      // Pointing the track at an asset that does not exist makes the copy fail; the error
      // broadcast names the file and the alarm default stays unset.
      track(a, 0).url = "missing.wav";
      pick(a, 3, 0);
      Intent reply = reply(replies.size() + 1);
      assertEquals(SetRingtoneService.BROADCAST_ERROR, reply.getAction());
      assertTrue(reply.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE).contains("missing.wav"));
      assertNull(RingtoneManager.getActualDefaultRingtoneUri(a, TYPE_ALARM));
    }
  }
}
