/*
 * Exercises the playlist layer: the track rows on both screens, the expandable screen's load,
 * expand and save cycle, the four playlist manager services driven by start intents, and
 * Playlist's shuffle, repeat, comparison and file and parcel rules. Manager results arrive as
 * local broadcasts that listen collects into got; next and until read them in order while
 * Host.until keeps stepping the main looper and lets background threads work. A local HTTP server
 * answers feed requests with 500 or holds them open, and feedAt swaps a manager's resources so its
 * next job fetches from that server. The @Before drops the process-wide broadcast manager, so
 * receivers from earlier tests are not registered with the one these tests use.
 */
package com.mivorio.dev594165.app804810;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.*;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.*;
import android.widget.*;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.lang.reflect.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Function;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The track list, the expandable list's load/expand/save, the four managers, the list's rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
  /**
   * Extra prefix shared by all four managers; the action and broadcast prefixes instead carry each
   * manager's own name.
   */
  private static final String X = "com.mivorio.dev594165.app804810.PlaylistManager.extra.";
  /**
   * Row titles of the expandable screen's list once its podcast entry has been expanded.
   */
  private static final List<String> EXPANDED = Arrays.asList("Intro", "Episode 1", "Episode 2", "Episode 3", "Outro");
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Every manager broadcast in arrival order; next removes from the front.
   */
  private final List<Intent> got = new ArrayList<>();

  @Before
  public void freshBroadcasts() {
    Host.freshBroadcasts();
  }

  private void listen(String prefix) {
    // Each call adds a receiver; the filter matches only that prefix, so managers listened to in
    // turn do not mix.
    IntentFilter filter = new IntentFilter();
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
      filter.addAction(prefix + "broadcast." + b);
    }
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context c, Intent i) { got.add(i); }
    }, filter);
  }

  /** The next manager broadcast as "NAME STATUS". */
  private String next() {
    Host.until(() -> !got.isEmpty());
    Intent i = got.remove(0);
    // The action's last dot-separated part, with the STATUS extra appended after a space when
    // present, such as PLAYLIST_NOT_LOADED NOT_FOUND.
    String name = i.getAction().substring(i.getAction().lastIndexOf('.') + 1);
    return i.hasExtra(X + "STATUS") ? name + " " + i.getStringExtra(X + "STATUS") : name;
  }

  /** The broadcasts up to that one. */
  private List<String> until(String last) {
    List<String> seen = new ArrayList<>();
    // Reads at least one broadcast and stops at the first equal to last; if it never comes, next
    // fails with a timeout.
    while (seen.isEmpty() || !seen.get(seen.size() - 1).equals(last)) {
      seen.add(next());
    }
    return seen;
  }

  private static List<String> rows(Activity a, int id) {
    RecyclerView list = a.findViewById(R.id.recycler);
    List<String> texts = new ArrayList<>();
    for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
      // Binds each position into a new holder of view type 0 rather than reading laid-out rows, so
      // rows off screen are read too.
      RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
      list.getAdapter().bindViewHolder(row, i);
      texts.add(((TextView) row.itemView.findViewById(id)).getText().toString());
    }
    return texts;
  }

  private ActivityController<? extends Activity> open(Class<? extends Activity> type, int rows) {
    // fromNotification keeps the screen from auto-playing; the wait needs exactly that many rows.
    ActivityController<? extends Activity> c = Robolectric.buildActivity(type, new Intent(app, type).putExtra("fromNotification", true)).setup();
    RecyclerView list = c.get().findViewById(R.id.recycler);
    Host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows);
    return c;
  }

  /** Once the last job's instance stopped, the next one reads 292's podcast entry as url. */
  private static void feedAt(Class<? extends Service> type, String url) {
    // Host.service builds a new instance after one stopped itself; waiting for status UNKNOWN puts
    // the swap on the instance that will run the next job.
    Host.until(() -> ReflectionHelpers.getField(Host.service(type), "status") == PlaylistStatus.UNKNOWN);
    Service s = Host.service(type);
    Context base = s.getBaseContext();
    Resources r = base.getResources();
    Resources feed = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
      @Override public String[] getStringArray(int id) {
        String[] a = r.getStringArray(id);
        // Only entry 1 of the expandable screen's files array is replaced; every other array
        // passes through unchanged.
        a[1] = id == R.array.Audio323292_track_files ? url : a[1];
        return a;
      }
    };
    // Replacing mBase makes the service's getResources go through the wrapper, and so through the
    // changed array.
    ReflectionHelpers.setField(ContextWrapper.class, s, "mBase", new ContextWrapper(base) {
      @Override public Resources getResources() { return feed; }
    });
  }

  @Test
  public void rowsShowTracksMarkTheCurrentOneAndOpenPlayOrTheContextMenu() {
    for (Class<? extends Activity> type : Arrays.asList(Audio323290.class, Audio323292.class)) {
      Host.start();
      // The plain screen shows three tracks; the expandable one five after expansion.
      Activity a = open(type, type == Audio323290.class ? 3 : 5).get();
      RecyclerView list = a.findViewById(R.id.recycler);
      assertTrue(list instanceof DetachingRecyclerView);
      boolean plain = type == Audio323290.class;
      assertEquals(plain ? Arrays.asList("Chime", "Bell", "Beep") : EXPANDED, rows(a, R.id.row_title));
      assertEquals(plain ? "Three rising notes" : "The first episode.", rows(a, R.id.row_description).get(1));
      View row = Host.row(list, 0);
      assertTrue(row.findViewById(R.id.row_image) instanceof AspectRatioImageView);
      row.performClick();
      Host.step();
      assertEquals(plain ? "Chime" : "Intro", Host.service(AudioService.class).getCurrentItem().title);
      for (int i = 0; i < 2; i++) {
        View r = Host.row(list, i);
        Typeface face = ((TextView) r.findViewById(R.id.row_title)).getTypeface();
        // Row 0, just clicked, is activated with a bold title; row 1 is neither.
        assertEquals(i == 0, r.isActivated());
        assertEquals(i == 0, face != null && face.getStyle() == Typeface.BOLD);
      }
      Host.row(list, 2).performLongClick();
      AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
      List<String> items = new ArrayList<>();
      for (int i = 0; i < menu.getListView().getCount(); i++) {
        items.add(String.valueOf(menu.getListView().getItemAtPosition(i)));
      }
      // The long-click menu holds these five items in this order.
      assertEquals(Arrays.asList(a.getString(R.string.audio_context_menu_track_info), a.getString(R.string.audio_context_menu_ringtone),
          a.getString(R.string.audio_context_menu_notification_sound), a.getString(R.string.audio_context_menu_alarm_sound),
          a.getString(R.string.audio_context_menu_share)), items);
    }
  }

  @Test
  public void expandableScreenLoadsElseExpandsSavesThenReloadsAndRefreshes() throws Exception {
    Host.start();
    // Registered before the launch so the first manager broadcasts are not missed.
    listen(Audio323292_PlaylistManager.getActionPrefix());
    ActivityController<? extends Activity> c = Robolectric.buildActivity(Audio323292.class,
        new Intent(app, Audio323292.class).putExtra("fromNotification", true)).setup();
    long maxAge = 0;
    // Keeps the MAX_AGE extra of the last LOAD intent among all started services; 24 * 3600 * 1000
    // is 86,400,000 ms, one day.
    for (Intent i : shadowOf(app).getAllStartedServices()) {
      maxAge = (Audio323292_PlaylistManager.getActionPrefix() + "action.LOAD").equals(i.getAction()) ? i.getLongExtra(X + "MAX_AGE_MILLISECS", 0) : maxAge;
    }
    assertEquals(24 * 3600 * 1000L, maxAge);
    // No saved file yet: NOT_FOUND, then the screen expands the list and saves it.
    assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), until("PLAYLIST_SAVED"));
    assertEquals(EXPANDED, rows(c.get(), R.id.row_title));
    // Destroying the screen saves once more.
    c.pause().stop().destroy();
    until("PLAYLIST_SAVED");
    c = open(Audio323292.class, 5);
    // The second launch finds the saved file within its age and loads it, then saves.
    assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), until("PLAYLIST_SAVED"));
    assertEquals(EXPANDED, rows(c.get(), R.id.row_title));

    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Every request gets status 500 with no body.
    server.createContext("/", x -> { x.sendResponseHeaders(500, -1); x.close(); });
    server.start();
    try {
      MenuItem refresh = ((Toolbar) c.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
      // The first refresh expands from the usual source; the second, pointed at the failing
      // server, ends in ERROR_EXPANDING. Each time the refresh item shows a progress bar only
      // while the job runs and the rows stay.
      for (String end : new String[] {"PLAYLIST_EXPANDED", "ERROR ERROR_EXPANDING"}) {
        if (end.startsWith("ERROR")) {
          feedAt(Audio323292_PlaylistManager.class, "http://127.0.0.1:" + server.getAddress().getPort() + "/feed");
        }
        c.get().onOptionsItemSelected(refresh);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        assertEquals(end, next());
        assertNull(refresh.getActionView());
        assertEquals(EXPANDED, rows(c.get(), R.id.row_title));
        // Only a successful expand is followed by a save.
        if (!end.startsWith("ERROR")) {
          assertEquals("PLAYLIST_SAVED", next());
        }
      }
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void eachManagerLoadsExpandsSavesCancelsAndReportsItsStatus() throws Exception {
    // held[0] opens once a request reaches the server; held[1] lets the handler answer. Both are
    // made anew for the cancel step.
    CountDownLatch[] held = new CountDownLatch[2];
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", x -> {
      held[0].countDown();
      try {
        held[1].await(10, TimeUnit.SECONDS);
        x.sendResponseHeaders(500, -1);
      } catch (Exception e) { // the cancel closed the connection
      }
      x.close();
    });
    // A thread pool lets the handler block on held[1] without stopping the server from taking
    // other requests.
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    // A list built from the plain screen's arrays is each manager's current list and what a later
    // load must match.
    Playlist list = new Playlist.PlaylistExpander(app).withResources(app, R.array.Audio323290_track_files,
        R.array.Audio323290_track_titles, R.array.Audio323290_track_descriptions, R.array.Audio323290_track_types).build();
    list.id = "list";
    List<Class<? extends Service>> types = Arrays.asList(Audio323289_PlaylistManager.class, Audio323290_PlaylistManager.class,
        Audio323292_PlaylistManager.class, Audio323530_PlaylistManager.class);
    // Per manager, the status method and the list accessor suffix, called by reflection below.
    String[][] calls = {{"getStatus", "CurrentPlaylist"}, {"readStatus", "CurrentPlaylist"}, {"readStatus", "CurrentPlaylist"},
        {"getStatus", "LastPlaylist"}};
    try {
      for (int m = 0; m < 4; m++) {
        Class<? extends Service> type = types.get(m);
        // The first 11 characters of the simple name, Audio plus six digits, name each manager's
        // own prefix.
        String prefix = "com.mivorio.dev594165.app804810." + type.getSimpleName().substring(0, 11) + ".PlaylistManager.";
        String file = type.getSimpleName() + ".json";
        Host.start();
        got.clear();
        listen(prefix);
        Function<String, Intent> action = a -> new Intent(prefix + "action." + a, null, app, type).putExtra(X + "FILENAME", file);
        ReflectionHelpers.callStaticMethod(type, "set" + calls[m][1], ClassParameter.from(Playlist.class, list));
        // Uses the expandable screen's arrays, whose podcast entry expands, and asks for a save
        // afterwards.
        Intent expand = action.apply("EXPAND").putExtra(X + "FILES_RES_ID", R.array.Audio323292_track_files)
            .putExtra(X + "TITLES_RES_ID", R.array.Audio323292_track_titles)
            .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio323292_track_descriptions)
            .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio323292_track_types).putExtra(X + "SAVE_AFTER_EXPANDING", true);
        // The player asks for the list that it lacks and plays a track of the list handed to it.
        Intent play = new Intent("com.mivorio.dev594165.app804810.audio.action.PLAY", null, app, AudioService.class)
            .putExtra("com.mivorio.dev594165.app804810.extra.TRACK_INDEX", 3).putExtra("com.mivorio.dev594165.app804810.extra.PLAYLIST_ID", list.id)
            .putExtra("com.mivorio.dev594165.app804810.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, IdGenerator.next(), expand, 0));
        // Each step is an intent or keyword, the broadcast expected and the status expected: load
        // with no file, save without a file name, save, fresh load, a file dated 25 hours back, a
        // cut-off file, a play that needs the list, and a cancel.
        Object[][] steps = {
            {action.apply("LOAD"), "PLAYLIST_NOT_LOADED NOT_FOUND", PlaylistStatus.NOT_FOUND},
            {new Intent(prefix + "action.SAVE", null, app, type), "ERROR ERROR_SAVING", PlaylistStatus.ERROR_SAVING},
            {action.apply("SAVE"), "PLAYLIST_SAVED", PlaylistStatus.SAVED},
            {action.apply("LOAD"), "PLAYLIST_LOADED", PlaylistStatus.FRESH},
            {"old", "PLAYLIST_NOT_LOADED STALE", PlaylistStatus.STALE},
            {"bad", "PLAYLIST_NOT_LOADED ERROR_LOADING", PlaylistStatus.ERROR_LOADING},
            {play, "PLAYLIST_EXPANDED", PlaylistStatus.SAVED},
            {"cancel", "ERROR CANCELLED_EXPANDING", PlaylistStatus.CANCELLED_EXPANDING}};
        for (Object[] s : steps) {
          if ("cancel".equals(s[0])) {
            held[0] = new CountDownLatch(1);
            held[1] = new CountDownLatch(1);
            feedAt(type, "http://127.0.0.1:" + server.getAddress().getPort() + "/feed");
            // The first expand blocks inside the server until held[1] opens.
            app.startService(expand);
            Host.until(() -> held[0].getCount() == 0);
            Service manager = Host.service(type);
            app.startService(expand); // waits behind the first, and is handled after the cancel
            app.startService(action.apply("CANCEL"));
            // Hands the queued expand and the cancel to the service; the cancel ends the blocked
            // request.
            Host.step();
            held[1].countDown();
            CountDownLatch idle = new CountDownLatch(1);
            ((Handler) ReflectionHelpers.getField(manager, "mServiceHandler")).post(idle::countDown);
            assertTrue(idle.await(10, TimeUnit.SECONDS));
            assertEquals(s[1], next());
            // Each expand replies once; the second reply is left for the shared check below, which
            // also expects CANCELLED_EXPANDING.
            assertEquals(1, got.size()); // one reply for each expand
          } else if (s[0] instanceof String) {
            java.nio.file.Path f = new File(app.getFilesDir(), file).toPath();
            JSONObject json = new JSONObject(new String(Files.readAllBytes(f), "UTF-8"));
            // old keeps the JSON but moves its timestamp 25 hours back; bad writes JSON that stops
            // after an open array.
            Files.write(f, ("old".equals(s[0]) ? json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L).toString()
                : "{\"tracks\": [").getBytes("UTF-8"));
            app.startService(action.apply("LOAD"));
          } else {
            app.startService((Intent) s[0]);
          }
          assertEquals(s[1], next());
          Playlist current = ReflectionHelpers.callStaticMethod(type, "get" + calls[m][1]);
          if (s[1].equals("PLAYLIST_LOADED")) {
            // A loaded list must match the saved one track for track.
            assertTrue(current.isIdenticalTo(list));
          } else if (s[1].equals("PLAYLIST_EXPANDED")) {
            // The player sent the expand intent because it lacked the list, then plays track 3 of
            // the expanded list; a save follows.
            assertEquals("Episode 3", current.itemAt(3).title);
            assertEquals("Episode 3", Host.service(AudioService.class).getTitle());
            assertEquals("PLAYLIST_SAVED", next());
          }
          // The status getter takes a ContextWrapper, so the parameter type is given explicitly
          // for reflection.
          assertEquals(s[2], ReflectionHelpers.callStaticMethod(type, calls[m][0], ClassParameter.from(ContextWrapper.class, app)));
        }
      }
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void aListSurvivesItsFileWithTracksOrderCurrentIndexModesAndMetadata() throws Exception {
    Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(app);
    // Builder fields that the file must keep alongside the tracks.
    b.storageKeyPrefix = "Audio323292/list";
    b.owner = Audio323292.class.getName();
    b.genre = "Talk";
    b.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    b.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    Playlist p = b.withResources(app, R.array.Audio323292_track_files, R.array.Audio323292_track_titles,
        R.array.Audio323292_track_descriptions, R.array.Audio323292_track_types).build();
    p.folder = "sounds";
    p.setCurrentIndex(3);
    // Shuffles after setting index 3; both the order and the index must survive the file round
    // trip.
    p.shuffle();
    new Playlist.PlaylistLoader(p).save(app, "list.json");
    Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    loader.load(app, "list.json");
    Playlist q = loader.toPlaylist(app);
    assertTrue(q.hasSameShuffle(p));
    assertEquals(3, q.getCurrentIndex());
    assertEquals("2025", p.itemAt(2).year);
    sameFields(p, q);
    for (int i = 0; i < p.size(); i++) {
      sameFields(p.itemAt(i), q.itemAt(i));
    }
  }

  private static void sameFields(Object a, Object b) throws Exception {
    // getFields returns only public fields, inherited ones included; static fields are skipped.
    for (Field f : a.getClass().getFields()) {
      if (!Modifier.isStatic(f.getModifiers())) {
        assertEquals(f.getName(), f.get(a), f.get(b));
      }
    }
  }

  private static Playlist list(String id, int n) {
    List<AudioItem> items = new ArrayList<>();
    for (int i = 0; i < n; i++) {
      // Tracks u0, u1… with titles T0, T1…, an empty description and REMOTE type.
      items.add(new AudioItem("u" + i, "T" + i, "", AudioItem.Type.REMOTE));
    }
    return new Playlist(id, id, items);
  }

  @Test
  public void shuffleVisitsEveryTrackOnceFromTheCurrentOneAndHasSameShuffleComparesTheOrder() {
    Playlist p = list("a", 20);
    p.setCurrentIndex(7);
    p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    p.shuffle();
    List<Integer> played = new ArrayList<>(Collections.singletonList(7));
    // Starting at 7, manual advances visit the rest until -1; 20 distinct entries out of 20 means
    // every track once and no repeats.
    for (int i; (i = p.advance(Playlist.AdvanceReason.MANUAL)) != -1; ) {
      played.add(i);
    }
    assertEquals(20, new HashSet<>(played).size());
    assertEquals(20, played.size());
    // Lists that are never shuffled compare equal even with different ids, so only the order
    // counts.
    assertTrue(list("a", 20).hasSameShuffle(list("b", 20)));
    assertFalse(p.hasSameShuffle(list("a", 20)));
    Playlist q = list("a", 20);
    q.shuffle();
    assertFalse(p.hasSameShuffle(q));
    p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    p.setCurrentIndex(7);
    // Sequential mode from 7 moves to 8.
    assertEquals(8, p.advance(Playlist.AdvanceReason.MANUAL));
  }

  @Test
  public void advanceAndPreviousAtTheEndsFollowTheRepeatMode() {
    Playlist p = list("a", 3);
    // From a fresh list advance gives 0; from index -1 previous gives the last track, 2.
    assertEquals(0, p.advance(Playlist.AdvanceReason.MANUAL));
    p.setCurrentIndex(-1);
    assertEquals(2, p.previous());
    // per mode: track ended at the last, next at the last, previous at the first
    int[][] wanted = {{-1, 2, 0}, {-1, -1, 0}, {0, 0, 2}};
    Playlist.RepeatMode[] modes = Playlist.RepeatMode.values();
    for (int m = 0; m < modes.length; m++) {
      p.repeatMode = modes[m];
      p.setCurrentIndex(2);
      assertEquals(wanted[0][m], p.advance(Playlist.AdvanceReason.TRACK_ENDED));
      // A -1 result leaves the current index at 2.
      assertEquals(wanted[0][m] == -1 ? 2 : wanted[0][m], p.getCurrentIndex());
      p.setCurrentIndex(2);
      assertEquals(wanted[1][m], p.advance(Playlist.AdvanceReason.MANUAL));
      p.setCurrentIndex(0);
      assertEquals(wanted[2][m], p.previous());
    }
  }

  @Test
  public void isSameAsComparesIdsAndIsIdenticalToTheTracksInOrder() {
    Playlist p = list("a", 3);
    Playlist reordered = new Playlist("a", "a", Arrays.asList(p.itemAt(1), p.itemAt(0), p.itemAt(2)));
    // isSameAs compares only ids, and isIdenticalTo only tracks in order, so reordering breaks
    // identity but not sameness.
    assertTrue(p.isSameAs(reordered));
    assertFalse(p.isIdenticalTo(reordered));
    assertFalse(p.isSameAs(list("b", 3)));
    assertTrue(p.isIdenticalTo(list("b", 3)));
    assertFalse(p.isSameAs(null));
    // Something that is not a Playlist, or a shorter list, is never identical.
    assertFalse(p.isIdenticalTo("a"));
    assertFalse(p.isIdenticalTo(list("a", 2)));
  }

  @Test
  public void indexOfFindsAMatchingItemOrAUrl() {
    Playlist p = list("a", 3);
    // Matching an item needs the same url, title and type; the description does not count.
    assertEquals(1, p.indexOf(new AudioItem("u1", "T1", "other", AudioItem.Type.REMOTE)));
    assertEquals(-1, p.indexOf(new AudioItem("u1", "Other", "", AudioItem.Type.REMOTE)));
    assertEquals(-1, p.indexOf(new AudioItem("u1", "T1", "", AudioItem.Type.STREAM)));
    assertEquals(2, p.indexOf("u2"));
    assertEquals(-1, p.indexOf("u3"));
  }

  @Test
  public void onlyArraysWithAPodcastFeedAreExpandable() {
    // Only the expandable screen's arrays hold a podcast entry.
    assertTrue(Playlist.isExpandable(app, R.array.Audio323292_track_types, R.array.Audio323292_track_files));
    assertFalse(Playlist.isExpandable(app, R.array.Audio323290_track_types, R.array.Audio323290_track_files));
  }

  @Test
  public void anAudioItemKeepsEveryFieldThroughAParcel() throws Exception {
    AudioItem item = new AudioItem("ue.mp3", "Title", "Text", AudioItem.Type.PODCAST);
    item.artist = "Artist";
    item.album = "Album";
    item.year = "2025";
    Parcel parcel = Parcel.obtain();
    item.writeToParcel(parcel, 0);
    // Rewound to the start so createFromParcel reads what was just written.
    parcel.setDataPosition(0);
    sameFields(item, AudioItem.CREATOR.createFromParcel(parcel));
  }
}
