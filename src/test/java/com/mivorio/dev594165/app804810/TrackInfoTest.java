/*
 * Checks, on both Audio323290 and Audio323292, that choosing "Track info" from a row's long-press
 * menu shows a ProgressDialog and then an AlertDialog with the track's title, tag, stream-status
 * and description sections. Each test calls open to seed a playlist and launch the screen, and
 * trackInfo to choose the menu item. It then uses progressShown and infoDialog to catch the two
 * dialogs, and fields to flatten the result into one comparable string. A loopback HttpServer
 * answers status requests; its statusHits counter and gate latch are shared with the tests, which
 * use them to count requests and to hold a response back. ManagedDialogs routes showDialog and
 * removeDialog to Activity's own code, so managed dialogs behave as on a device across recreation.
 */
package com.mivorio.dev594165.app804810;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The context menu's "track info" in both screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class)
public class TrackInfoTest {
  /**
   * Host part: a device's Activity keeps its managed dialogs itself (removeDialog dismisses, each
   * showDialog prepares, and they are saved and restored with the screen); Robolectric's shadow
   * does none of that, so the real code runs here.
   */
  @Implements(Activity.class)
  public static class ManagedDialogs extends ShadowActivity {
    @ForType(Activity.class)
    interface Real {
      @Direct
      boolean showDialog(int id, Bundle args);

      @Direct
      void removeDialog(int id);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
      // realActivity is the activity this shadow wraps; forwarding to it lets Activity's real
      // managed-dialog bookkeeping run.
      return reflector(Real.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
      reflector(Real.class, realActivity).removeDialog(id);
    }
  }

  /**
   * Expected multi-line fields are built with this separator.
   */
  private static final String LS = System.getProperty("line.separator");
  private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio323290.class, Audio323292.class);
  private HttpServer server;
  /**
   * Counts requests that reach /7.html; streamWithoutStatusPageShowsNoDetailsAndIsNotAskedAgain
   * resets it for each screen.
   */
  private final AtomicInteger statusHits = new AtomicInteger();
  /**
   * Count 0 lets the handler's await return at once. failurePaths swaps in a latch of 1 to hold
   * the response until countDown, and volatile makes the swap visible to the server's handler
   * thread.
   */
  private volatile CountDownLatch gate = new CountDownLatch(0);

  @After
  public void stopServer() {
    if (server != null) {
      // A delay of 0 stops the server without waiting for open exchanges.
      server.stop(0);
    }
  }

  /** A stream server on 127.0.0.1 whose /7.html answers with this code and body; returns its base url. */
  private String server(int code, String body) throws Exception {
    // Port 0 lets the system pick a free port, which is read back for the returned url.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/7.html", exchange -> {
      statusHits.incrementAndGet();
      try {
        // The await's result is ignored, so after the 10-second timeout the response is sent
        // anyway.
        gate.await(10, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        // The interruption is wrapped because IOException is the only checked exception the
        // handler may throw.
        throw new IOException(e);
      }
      byte[] bytes = body.getBytes("UTF-8");
      // The length is the UTF-8 byte count; in this library a length of 0, as the empty body
      // gives, means chunked encoding, which closing the exchange ends.
      exchange.sendResponseHeaders(code, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
    // Callers append their own path; paths outside /7.html match no context and get the server's
    // 404.
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /**
   * Opens the screen. Given tracks, it shows a list of them the way the app gets one: Audio323290
   * adopts the player service's list of the same id, Audio323292 loads its manager's saved file.
   */
  private static ActivityController<? extends Activity> open(Class<? extends Activity> type, AudioItem... tracks)
      throws Exception {
    // ShadowDialog.reset clears the record of earlier dialogs, so getLatestDialog only sees this
    // screen's dialogs.
    Host.start();
    ShadowDialog.reset();
    // Assets all lie in one package file: a device reads one asset's tags wherever it starts.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    if (tracks.length > 0) {
      List<AudioItem> items = new ArrayList<>();
      // The chime is always row 0, so the tracks passed in start at row 1.
      items.add(new AudioItem("chime.wav", "Chime", "Two falling notes", AudioItem.Type.ASSET));
      items.addAll(Arrays.asList(tracks));
      String name = type.getSimpleName();
      // substring(5) drops the first five characters of the simple name, so "Audio323290" gives
      // "Audio323290/playlist_804810_594165_323290".
      Playlist list = new Playlist(name + "/playlist_804810_594165_" + name.substring(5), name, items);
      // The list is seeded where each screen reads it: the service's playlist for Audio323290, and
      // a saved file such as "Audio323292_playlist.json" for the other screen.
      if (type == Audio323290.class) {
        Host.service(AudioService.class).setPlaylist(list);
      } else {
        new Playlist.PlaylistLoader(list).save(RuntimeEnvironment.getApplication(), name + "_playlist.json");
      }
    }
    ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
    RecyclerView rows = controller.get().findViewById(R.id.recycler);
    // With tracks, the wait needs exactly tracks.length + 1 rows, so a list of another size, such
    // as one the screen bundles, does not end it early; without tracks, any non-empty list ends
    // it.
    Host.until(() -> rows.getAdapter() != null && (tracks.length > 0 ? rows.getAdapter().getItemCount() == tracks.length + 1
        : rows.getAdapter().getItemCount() > 0));
    return controller;
  }

  /** Long-presses the row and picks "Track info" from its context menu. */
  private static void trackInfo(Activity screen, int row) {
    RecyclerView rows = screen.findViewById(R.id.recycler);
    Host.row(rows, row).performLongClick();
    // The context menu is a framework AlertDialog, while the info dialog that follows is the
    // support AlertDialog.
    android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
    ListView items = menu.getListView();
    for (int i = 0; i < items.getCount(); i++) {
      // Items are matched by their label text against the "track info" string.
      if (screen.getString(R.string.audio_context_menu_track_info).equals(String.valueOf(items.getItemAtPosition(i)))) {
        shadowOf(menu).clickOnItem(i);
        return;
      }
    }
    throw new AssertionError("no track info item");
  }

  private static Dialog progressShown() {
    Dialog progress = ShadowDialog.getLatestDialog();
    // The latest dialog must be a showing ProgressDialog, and it is returned for infoDialog.
    assertTrue(progress instanceof ProgressDialog && progress.isShowing());
    return progress;
  }

  private static Dialog infoDialog(Dialog progress) {
    // After a showing support AlertDialog appears, the progress dialog must already be closed.
    Host.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
    assertFalse(progress.isShowing());
    return ShadowDialog.getLatestDialog();
  }

  /** The dialog's fields as "title|artist|album|year|stream|description", a hidden section as "-". */
  private static String fields(Dialog dialog) {
    StringBuilder out = new StringBuilder(((TextView) dialog.findViewById(R.id.title_text)).getText());
    int[][] sections = {{R.id.artist_heading, R.id.artist_line, R.id.artist_text}, {R.id.album_heading, R.id.album_line, R.id.album_text},
        {R.id.year_heading, R.id.year_line, R.id.year_text}, {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
        {R.id.description_heading, R.id.description_line, R.id.description_text}};
    for (int[] ids : sections) {
      // Each section's heading, line and text must share one visibility, which is asserted here.
      int shown = dialog.findViewById(ids[2]).getVisibility();
      assertEquals(shown, dialog.findViewById(ids[0]).getVisibility());
      assertEquals(shown, dialog.findViewById(ids[1]).getVisibility());
      // A hidden section prints "-"; a track with no album, for example, gives
      // "Episode|Host|-|2024|-|An episode".
      out.append('|').append(shown == View.VISIBLE ? ((TextView) dialog.findViewById(ids[2])).getText() : "-");
    }
    return out.toString();
  }

  private static void assetTags(String file, String artist, String album, String year) throws Exception {
    AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(file);
    // The tags are registered on the asset's fd, offset and length, and with the transform from
    // open they are keyed by its offset.
    Host.tags(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()), artist, album, year);
    fd.close();
  }

  /** The screen's first bundled track's entry in its *_track_<what> array. */
  private static String first(Activity screen, String what) {
    String name = screen.getClass().getSimpleName() + "_track_" + what;
    // The array is looked up by name, such as "Audio323290_track_files"; if it is absent,
    // getIdentifier gives 0 and getStringArray throws.
    return screen.getResources().getStringArray(screen.getResources().getIdentifier(name, "array", screen.getPackageName()))[0];
  }

  @Test
  public void bundledAssetShowsItsTagsAndDescription() throws Exception {
    for (Class<? extends Activity> type : SCREENS) {
      Activity screen = open(type).get();
      assetTags(first(screen, "files"), "Some Artist", "Some Album", "1999");
      trackInfo(screen, 0);
      assertEquals(first(screen, "titles") + "|Some Artist|Some Album|1999|-|" + first(screen, "descriptions"),
          fields(infoDialog(progressShown())));
    }
  }

  @Test
  public void remoteFileShowsTagsReadFromItsUrl() throws Exception {
    // The server only gives the url a real host and port; the tags come from Host.tags keyed by
    // the url itself.
    String url = server(200, "") + "/episode.mp3";
    for (Class<? extends Activity> type : SCREENS) {
      Activity screen = open(type, new AudioItem(url, "Episode", "An episode", AudioItem.Type.REMOTE)).get();
      Host.tags(DataSource.toDataSource(url), "Host", null, "2024");
      trackInfo(screen, 1);
      assertEquals("Episode|Host|-|2024|-|An episode", fields(infoDialog(progressShown())));
    }
  }

  @Test
  public void liveStreamShowsTheServerStatus() throws Exception {
    // The expected text below maps this body: 12 and 9 are the current listeners, 30 the peak, 100
    // the maximum and 128 the bitrate. Everything after the sixth comma, "&amp;" decoded, is the
    // title, including its own comma.
    String url = server(200, "<html><body>12,1,30,100,9,128,Band &amp; Song, Live</body></html>") + "/stream";
    for (Class<? extends Activity> type : SCREENS) {
      Activity screen = open(type, new AudioItem(url, "Radio", "A live stream", AudioItem.Type.STREAM)).get();
      trackInfo(screen, 1);
      assertEquals("Radio" + LS + LS + "Band & Song, Live|-|-|-|" + String.join(LS, screen.getString(R.string.metadata_status_online),
          screen.getString(R.string.metadata_current_listeners, 12, 9), screen.getString(R.string.metadata_peak_listeners, 30),
          screen.getString(R.string.metadata_max_listeners, 100), screen.getString(R.string.metadata_bitrate, 128))
          + "|A live stream", fields(infoDialog(progressShown())));
    }
  }

  /** A server with no status page (-3), or none at all (-1): the stream's url is kept and not asked again. */
  @Test
  public void streamWithoutStatusPageShowsNoDetailsAndIsNotAskedAgain() throws Exception {
    String noPage = server(404, "no such page") + "/stream";
    // A free port is bound and then closed, so the noServer url has no listener behind it.
    ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    String noServer = "http://127.0.0.1:" + gone.getLocalPort() + "/stream";
    gone.close();
    for (Class<? extends Activity> type : SCREENS) {
      statusHits.set(0);
      Activity screen = open(type, new AudioItem(noPage, "Radio", "A live stream", AudioItem.Type.STREAM),
          new AudioItem(noServer, "Silent", "Gone", AudioItem.Type.STREAM)).get();
      // Rows 1 and 2 are each asked twice: once to fetch and once to check the remembered result.
      for (int row = 1; row <= 2; row++) {
        String expected = row == 1 ? "Radio|-|-|-|-|A live stream" : "Silent|-|-|-|-|Gone";
        trackInfo(screen, row);
        Dialog info = infoDialog(progressShown());
        // lastBadHtml holds the url of the stream just found to have no status page.
        assertEquals(row == 1 ? noPage : noServer, lastBadHtml(screen));
        assertEquals(expected, fields(info));
        info.dismiss();
        trackInfo(screen, row);
        // The second ask starts no InfoTask, yet it shows the same fields.
        assertNull(infoTask(screen));
        assertEquals(expected, fields(infoDialog(progressShown())));
        info.dismiss();
      }
      // Only the noPage server receives requests, and its single hit proves the second ask sent
      // nothing.
      assertEquals(1, statusHits.get());
    }
  }

  private static long showing(Class<? extends Dialog> type) {
    // Counts the dialogs of this type, among all those shown since the last reset, that are still
    // showing.
    return ShadowDialog.getShownDialogs().stream().filter(d -> type.isInstance(d) && d.isShowing()).count();
  }

  private static String lastBadHtml(Activity screen) {
    return screen instanceof Audio323290 ? ((Audio323290) screen).lastBadHtml : ((Audio323292) screen).lastBadHtml;
  }

  private static InfoTask infoTask(Activity screen) {
    return screen instanceof Audio323290 ? ((Audio323290) screen).infoTask : ((Audio323292) screen).infoTask;
  }

  @Test
  public void failurePaths() throws Exception {
    String url = server(200, "1,1,1,1,1,1,Song") + "/stream";
    for (Class<? extends Activity> type : SCREENS) {
      ActivityController<? extends Activity> controller = open(type, new AudioItem("missing.wav", "Missing", "Not bundled",
          AudioItem.Type.ASSET), new AudioItem(url, "Radio", "A live stream", AudioItem.Type.STREAM));
      Activity screen = controller.get();
      // An asset that cannot be opened: title and description only.
      trackInfo(screen, 1);
      assertEquals("Missing|-|-|-|-|Not bundled", fields(infoDialog(progressShown())));
      ShadowDialog.getLatestDialog().dismiss();
      // Cancelling the progress dialog cancels the task: no dialog follows.
      gate = new CountDownLatch(1);
      trackInfo(screen, 2);
      Dialog progress = progressShown();
      InfoTask task = infoTask(screen);
      progress.cancel();
      Host.step();
      assertTrue(task.isCancelled());
      // Releasing the handler lets the cancelled task run to FINISHED, so any dialog it might post
      // would show up in the check below.
      gate.countDown();
      Host.until(() -> task.getStatus() == AsyncTask.Status.FINISHED);
      Host.advance(1000);
      assertEquals(0, showing(ProgressDialog.class) + showing(AlertDialog.class));
      // A progress dialog restored with no pending item closes with a toast.
      ShadowToast.reset();
      // Row 1's progress dialog is left up while the screen is recreated.
      trackInfo(screen, 1);
      Activity restored = controller.recreate().get();
      Host.step();
      assertEquals(0, showing(ProgressDialog.class));
      assertEquals(restored.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
  }

  @Test
  public void dialogSurvivesRecreation() throws Exception {
    for (Class<? extends Activity> type : SCREENS) {
      ActivityController<? extends Activity> controller = open(type,
          new AudioItem("bell.wav", "Bell", String.join(LS, Collections.nCopies(80, "A long description")), AudioItem.Type.ASSET));
      assetTags("bell.wav", "Artist", "Album", "2001");
      trackInfo(controller.get(), 1);
      progressShown();
      // Recreated while the info is fetched, and while the list is loaded again: the restored
      // progress dialog fetches it again.
      SharedPreferences manager = RuntimeEnvironment.getApplication().getSharedPreferences(
          "com.mivorio.dev594165.app804810." + type.getSimpleName() + ".PlaylistManager", 0);
      // "LOADING" is set only for the recreate, so the restored screen starts while its list
      // counts as still loading; removing it afterwards leaves no state for the next screen.
      manager.edit().putString("STATUS", "LOADING").commit();
      Activity restored = controller.recreate().get();
      manager.edit().remove("STATUS").commit();
      // The restored progress dialog must belong to the new activity, not the old one.
      assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.getOwnerActivity() == restored));
      Host.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
      Dialog info = ShadowDialog.getLatestDialog();
      String shown = fields(info);
      // startsWith is used because the description continues with 79 more copies.
      assertTrue(shown.startsWith("Bell|Artist|Album|2001|-|A long description"));
      ScrollView scroll = info.findViewById(R.id.scrollview);
      scroll.scrollTo(0, 200);
      assertEquals(200, scroll.getScrollY());
      // Recreated while shown: shown again with its fields and scroll.
      Activity again = controller.recreate().get();
      Host.step();
      Dialog shownAgain = ShadowDialog.getLatestDialog();
      // Recreation yields a new dialog instance, owned by the new activity.
      assertTrue(shownAgain != info && shownAgain.isShowing() && shownAgain.getOwnerActivity() == again);
      assertEquals(shown, fields(shownAgain));
      assertEquals(200, ((ScrollView) shownAgain.findViewById(R.id.scrollview)).getScrollY());
      // Asked again, the dialog starts at the top.
      ((AlertDialog) shownAgain).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      trackInfo(again, 1);
      // A fresh ask shows its dialog at scroll 0, not at the restored 200.
      assertEquals(0, ((ScrollView) infoDialog(progressShown()).findViewById(R.id.scrollview)).getScrollY());
    }
  }
}
