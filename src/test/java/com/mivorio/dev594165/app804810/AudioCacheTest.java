/*
 * Robolectric tests for the download and cache services and the playlist screens, run against a
 * local HttpServer. The server sends a 20000-byte body filled with 7s. "/slow" paths send 5000
 * bytes, then block on the release latch, so a test can act in mid-download and then let it
 * finish. "/missing" answers 404, and "/page" is typed text/html. Tests collect local broadcasts
 * with listen, reduce them with names, and wait on conditions through Host.until and Host.step
 * before asserting.
 */
package com.mivorio.dev594165.app804810;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Robolectric runs the Android framework on the JVM, while the HTTP server is a real JDK server on
 * loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
  /**
   * Prefix of the services' extras and actions; FD and AC add the broadcast namespaces of the
   * downloader and of the cache.
   */
  private static final String P = "com.mivorio.dev594165.app804810.";
  private static final String FD = P + "FileDownloader.broadcast.";
  private static final String AC = P + "AudioCache.broadcast.";
  /**
   * The cache file the tests switch to and read back.
   */
  private static final String CUR = "audio_cache.dat";
  /**
   * Filled with 7s in setUp; the handler sends it in two writes split at byte 5000.
   */
  private static final byte[] BODY = new byte[20000];
  /**
   * Holds every /slow response after its first 5000 bytes; JUnit makes a new instance per test, so
   * each test starts with a closed latch.
   */
  private final CountDownLatch release = new CountDownLatch(1);
  private final Application app = RuntimeEnvironment.getApplication();
  private HttpServer server;

  @Before
  public void setUp() throws Exception {
    Host.freshBroadcasts();
    // Registers null under every cache name a test touches, so getCache starts null for each of
    // them.
    for (String name : new String[] {CUR, "Audio323290_cache.dat", "Audio323292_cache.dat", "other.dat"}) {
      AudioCacheService.registerCache(name, null);
    }
    Arrays.fill(BODY, (byte) 7);
    // Port 0 lets the system pick a free port, which url reads back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      // The type decides MIME rejection: /page is text/html, which fileDownload lists as
      // unacceptable.
      exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html" : "audio/mpeg");
      if (path.startsWith("/missing")) {
        // A length of -1 sends no body.
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
        return;
      }
      // The full length is declared up front, so the client expects all 20000 bytes even when they
      // arrive in two parts.
      exchange.sendResponseHeaders(200, BODY.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(BODY, 0, 5000);
        // Pushes the first part out, so the client can write it to disk before the handler blocks;
        // tests wait on a non-empty file for this.
        out.flush();
        if (path.startsWith("/slow")) {
          // Blocks only this request's thread.
          release.await();
        }
        out.write(BODY, 5000, BODY.length - 5000);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    });
    // A cached pool keeps other requests served while a /slow handler waits.
    server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
    server.start();
    Host.start();
  }

  @After
  public void tearDown() {
    // Frees any handler still waiting, so stopping the server leaves no thread blocked.
    release.countDown();
    server.stop(0);
  }

  private String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  /**
   * The filter adds the DEFAULT category because every category an intent carries must be in the
   * filter for it to match.
   */
  private List<Intent> listen(String... actions) {
    List<Intent> got = new CopyOnWriteArrayList<>();
    IntentFilter filter = new IntentFilter();
    for (String action : actions) {
      filter.addAction(action);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        got.add(intent);
      }
    }, filter);
    return got;
  }

  /** The broadcasts' last action segments but STATUS_CHANGE, or the states broadcast for statusOf. */
  private static List<String> names(List<Intent> got, String statusOf) {
    // For example, FD + "DOWNLOADED" gives "DOWNLOADED"; with statusOf, it returns the STATUS
    // extras of intents whose FILE extra equals that URL.
    List<String> names = new ArrayList<>();
    for (Intent intent : got) {
      String action = intent.getAction();
      if (statusOf == null && !action.endsWith("STATUS_CHANGE")) {
        names.add(action.substring(action.lastIndexOf('.') + 1));
      } else if (statusOf != null && statusOf.equals(intent.getStringExtra(P + "extra.FILE"))) {
        names.add(intent.getStringExtra(P + "extra.STATUS"));
      }
    }
    return names;
  }

  private Intent fileDownload(String path, File to) {
    Intent intent = new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", url(path))
        .putExtra(P + "extra.TO_PATH", to.getPath());
    return intent.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
  }

  @Test
  public void fileDownloaderDownloadsCancelsAndReportsErrors() throws Exception {
    List<Intent> got = listen(FD + "DOWNLOADING", FD + "PROGRESS", FD + "DOWNLOADED", FD + "CANCELLED", FD + "ERROR");
    File to = new File(app.getCacheDir(), "a.mp3");
    app.startService(fileDownload("/a.mp3", to));
    // A single PROGRESS broadcast is expected for this 20000-byte body.
    Host.until(() -> names(got, null).contains("DOWNLOADED"));
    assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), names(got, null));
    assertArrayEquals(BODY, Files.readAllBytes(to.toPath()));

    got.clear();
    File slow = new File(app.getCacheDir(), "slow.mp3");
    app.startService(fileDownload("/slow.mp3", slow));
    // A non-empty file means the first 5000 bytes are written and the handler is waiting on the
    // latch.
    Host.until(() -> slow.length() > 0);
    app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
        .putExtra(P + "extra.FROM_URI", url("/slow.mp3")));
    // The cancel is handled before the rest of the body is released.
    Host.step();
    release.countDown();
    // A cancelled download must remove its partial file.
    Host.until(() -> names(got, null).contains("CANCELLED") && !slow.exists());

    // "/missing" must report the 404 and "/page" the rejected text/html type; neither may leave a
    // file.
    for (String path : new String[] {"/missing.mp3", "/page.mp3"}) {
      File file = new File(app.getCacheDir(), path);
      app.startService(fileDownload(path, file));
      Host.until(() -> names(got, null).contains("ERROR"));
      Intent error = got.stream().filter(i -> i.getAction().endsWith("ERROR")).findFirst().get();
      String message = error.getStringExtra(P + "extra.ERROR_MESSAGE");
      assertTrue(message, message.contains(path.equals("/page.mp3") ? "text/html" : "404"));
      assertFalse(file.exists());
      // Removed, so the next pass waits for a new ERROR.
      got.remove(error);
    }
    assertFalse(names(got, null).contains("DOWNLOADED"));
  }

  @Test
  public void cacheServiceDownloadsReusesCancelsAndDeletes() throws Exception {
    AudioCacheService service = Host.service(AudioCacheService.class);
    List<Intent> got = listen(AC + "STATUS_CHANGE", AC + "DOWNLOADING", AC + "DOWNLOADED", AC + "ALREADY_IN_CACHE", AC + "DELETED");
    String a = url("/a.mp3");
    // The autoplay intent must be fired once the download ends, as checked after the download.
    PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), 0);
    app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
        .putExtra(P + "extra.FROM_URI", a).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
    Host.until(() -> names(got, null).contains("DOWNLOADED"));
    // Per-URL states arrive in order: QUEUED, DOWNLOADING, DOWNLOADED.
    assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), names(got, a));
    assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), names(got, null));
    assertTrue(service.isInCache(a));
    assertArrayEquals(BODY, Files.readAllBytes(new File(service.getCachePath(a)).toPath()));
    assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.AUTOPLAY".equals(i.getAction())));

    got.clear();
    // A cached URL is accepted again but only reports READY and ALREADY_IN_CACHE, with no new
    // download.
    assertTrue(service.queueDownload(a));
    Host.step();
    assertEquals(Arrays.asList("READY"), names(got, a));
    assertEquals(Arrays.asList("ALREADY_IN_CACHE"), names(got, null));
    assertTrue(shadowOf(service).isForegroundStopped()); // no download notification left behind

    String slow = url("/slow.mp3");
    service.queueDownload(slow);
    Host.until(() -> new File(service.getCachePath(slow)).length() > 0);
    service.cancelDownload(slow);
    Host.step();
    release.countDown();
    Host.until(() -> !new File(service.getCachePath(slow)).exists()
        && service.getItem(slow).state == CacheItem.CacheItemState.CANCELLED);

    // Read before the delete, which drops the item from the cache.
    String path = service.getCachePath(a);
    // Deleting a cached file needs no network.
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    app.startService(new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", a));
    Host.until(() -> names(got, null).contains("DELETED"));
    assertFalse(new File(path).exists());
    assertFalse(service.isInCache(a));
  }

  @Test
  public void cancellingOneDownloadLeavesTheOthers() throws Exception {
    AudioCacheService service = Host.service(AudioCacheService.class);
    List<Intent> cancelled = listen(FD + "CANCELLED");
    String slow = url("/slow.mp3");
    String a = url("/a.mp3");
    String b = url("/b.mp3");
    // The waiting one is cancelled while another runs: it ends at once, the other goes on.
    service.queueDownload(slow);
    Host.until(() -> new File(service.getCachePath(slow)).length() > 0);
    // Queued behind the blocked slow download, so it is still waiting when cancelled.
    service.queueDownload(a);
    Host.step();
    service.cancelDownload(a);
    Host.step();
    assertEquals(CacheItem.CacheItemState.CANCELLED, service.getItem(a).state);
    // The slow download still runs, so the service stays in the foreground.
    assertFalse(shadowOf(service).isForegroundStopped());

    // The running one is cancelled while another waits: it alone ends, with one reply.
    service.queueDownload(b);
    Host.step();
    service.cancelDownload(slow);
    Host.step();
    release.countDown();
    // Waits until neither download is pending.
    Host.until(() -> !service.isPending(slow) && !service.isPending(b));
    assertEquals(CacheItem.CacheItemState.CANCELLED, service.getItem(slow).state);
    assertFalse(new File(service.getCachePath(slow)).exists());
    // Cancelling the running download while another waits must still give exactly one CANCELLED
    // reply for it.
    assertEquals(1, cancelled.stream().filter(i -> slow.equals(i.getStringExtra(P + "extra.FROM_URI"))).count());
    assertEquals(CacheItem.CacheItemState.DOWNLOADED, service.getItem(b).state);
    assertArrayEquals(BODY, Files.readAllBytes(new File(service.getCachePath(b)).toPath()));
    assertFalse(service.isInCache(a) || new File(service.getCachePath(a)).exists());
    // The foreground state ends once the queue is empty.
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void cacheFilesAreSavedMergedLoadedAndUpdated() throws Exception {
    List<Intent> got = listen(AC + "SAVED", AC + "LOADED", AC + "DOWNLOADED");
    String old = "Audio323290_cache.dat";
    String a = url("/a.mp3");
    AudioCacheService service = Host.service(AudioCacheService.class);
    service.switchFile(old);
    // Marks the item downloaded and cached in the old file, then saves it through the SAVE_CACHE
    // action.
    service.setItemState(a, CacheItem.CacheItemState.DOWNLOADED);
    service.setItemCached(a, true);
    app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
    Host.until(() -> names(got, null).contains("SAVED"));
    assertTrue(app.getFileStreamPath(old).exists());

    // A new process: the service and the registry start empty; a screen connects.
    service.onDestroy();
    AudioCacheService.registerCache(old, null);
    Host.start();
    AudioCacheService fresh = Host.service(AudioCacheService.class);
    fresh.switchFile(CUR);
    // After this, the old file's entry must appear in the current cache, and the old file must be
    // deleted.
    fresh.mergeAndDelete(old);
    Host.until(() -> names(got, null).contains("LOADED") && !app.getFileStreamPath(old).exists());
    assertTrue(fresh.isInCache(a));

    // A download that ends after the screen switched files is recorded in its own file.
    got.clear();
    String slow = url("/slow.mp3");
    fresh.queueDownload(slow);
    Host.until(() -> new File(fresh.getCachePath(slow)).length() > 0);
    String path = fresh.getCachePath(slow);
    // Switching files while the slow download is held must save first, which the SAVED broadcast
    // shows.
    fresh.switchFile("other.dat");
    Host.until(() -> names(got, null).contains("SAVED"));
    release.countDown();
    Host.until(() -> names(got, null).contains("DOWNLOADED"));

    // Drops the in-memory map, so LOAD_CACHE has to read CUR back from disk.
    AudioCacheService.registerCache(CUR, null);
    app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class).putExtra(P + "extra.FILENAME", CUR));
    Host.until(() -> AudioCacheService.getCache(CUR) != null);
    AudioCacheMap saved = AudioCacheService.getCache(CUR);
    assertTrue(saved.isInCache(a));
    assertTrue(saved.isInCache(slow));
    // The late download is recorded in CUR with the path it had before the switch.
    assertEquals(path, saved.getPath(slow));
    assertTrue(new File(path).exists());
  }

  @Test
  public void screensSyncCacheFlagsAndPlayingTrack() throws Exception {
    // The screens keep a cached flag only on Wi-Fi (Robolectric's default network is mobile).
    ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    File kept = new File(app.getCacheDir(), "kept.mp3");
    Files.write(kept.toPath(), BODY);
    // Both screens run the same checks in turn, each with a reset registry and a new Host start.
    for (Class<? extends Activity> type : Arrays.asList(Audio323292.class, Audio323290.class)) {
      AudioCacheService.registerCache(CUR, null);
      Host.start();
      ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
      RecyclerView list = controller.get().findViewById(R.id.recycler);
      // Waits for the playlist to be bound with more than two rows.
      Host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 2);
      PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
      String first = adapter.getItem(0).url;
      String second = adapter.getItem(1).url;
      AudioCacheService service = Host.service(AudioCacheService.class);
      Host.until(() -> AudioCacheService.getCache(CUR) != null);
      AudioCacheMap map = AudioCacheService.getCache(CUR);
      // The first track points at an existing file, the second at one that does not exist.
      map.setPath(first, kept.getPath());
      map.setPath(second, new File(app.getCacheDir(), "gone.mp3").getPath());
      for (String url : new String[] {first, second}) {
        map.setCached(url, true);
        map.setState(url, CacheItem.CacheItemState.DOWNLOADED);
      }

      // Play the first track, then stop and start the screen: it binds the cache again and syncs.
      Host.row(list, 0).performClick();
      Host.until(() -> Host.service(AudioService.class).isPlaying());
      controller.pause().stop().restart().resume();
      // After the restart the sync must mark the first track PLAYING and drop the second, whose
      // file is missing.
      Host.until(() -> service.getItem(first).state == CacheItem.CacheItemState.PLAYING
          && !service.isInCache(second));
      // The screen's name is the assertion message, so a failure shows which screen broke.
      assertTrue(type.getSimpleName(), service.isInCache(first));
      controller.pause().stop().destroy();
      Host.step();
      // Ends this service so the next screen binds a new one.
      service.onDestroy();
    }
  }
}
