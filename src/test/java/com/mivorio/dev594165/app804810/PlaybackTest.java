/*
 * Drives both player screens against a real AudioService through Host, which runs service starts
 * and binds and gives every data source a 3000 ms track. Each test loops over the two screens.
 * open tears down the earlier screens and service, starts a fresh host and records the service's
 * local broadcasts into events, then launches the screen. Assertions compare the service's state,
 * playlist and position with what the screen shows. Host.advance moves the simulated clock to pass
 * a track's end or to watch the seek bar move.
 */
package com.mivorio.dev594165.app804810;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Playback through both screens' controls and the AudioService they bind to. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
  /**
   * Prefix shared by the service's action, extra and broadcast names that the tests build.
   */
  private static final String X = "com.mivorio.dev594165.app804810.";
  /**
   * Every playback test runs once per entry; other() assumes the list holds exactly these two
   * screens.
   */
  private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio323290.class, Audio323292.class);
  /**
   * Broadcasts in arrival order, each as a state name, an error message or TRACK_CHANGED; open and
   * end clear it.
   */
  private final List<String> events = new ArrayList<>();
  /**
   * Controllers of every screen launched since the last open, so the next open can pause, stop and
   * destroy all of them.
   */
  private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
  private Activity screen;
  private AudioService svc;
  private final BroadcastReceiver recorder = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String state = intent.getStringExtra(X + "extra.STATE");
      String error = intent.getStringExtra(X + "extra.ERROR_MESSAGE");
      // The STATE extra wins over ERROR_MESSAGE; a broadcast carrying neither is counted as
      // TRACK_CHANGED.
      events.add(state != null ? state : error != null ? error : "TRACK_CHANGED");
    }
  };

  /** A fresh host (the process starts anew) and the screen launched in it. */
  private Activity open(Class<? extends Activity> type, Intent launch) {
    // Skipped on the first open, when there is no service yet; later the old screens are destroyed
    // and the main looper stepped before the old service's onDestroy runs.
    if (svc != null) {
      for (ActivityController<? extends Activity> open : screens) {
        open.pause().stop().destroy();
      }
      screens.clear();
      Host.step();
      svc.onDestroy();
    }
    // Host.start forgets every service, so the Host.service call below builds a new AudioService.
    Host.start();
    svc = Host.service(AudioService.class);
    events.clear();
    IntentFilter filter = new IntentFilter();
    for (String name : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "ERROR"}) {
      filter.addAction(X + "broadcast." + name);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
    // Dropping the receiver first keeps it registered once with the process-wide manager, so no
    // broadcast is recorded twice.
    broadcasts.unregisterReceiver(recorder);
    broadcasts.registerReceiver(recorder, filter);
    return launch(type, launch);
  }

  /** The screen launched in the running host. */
  private Activity launch(Class<? extends Activity> type, Intent launch) {
    ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, launch).setup();
    screens.add(controller);
    RecyclerView list = controller.get().findViewById(R.id.recycler);
    // Waits for at least three rows, since the tests click row 2.
    Host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 2);
    return screen = controller.get();
  }

  private List<String> states() {
    // A copy of events without the TRACK_CHANGED entries, so tests compare only states and errors.
    List<String> states = new ArrayList<>(events);
    states.removeIf("TRACK_CHANGED"::equals);
    return states;
  }

  private static Intent extra(String name, boolean value) {
    return new Intent().putExtra(name, value);
  }

  private String track(int index) {
    // The title at that index of the playlist the service holds, which the screen's title view
    // should match.
    return svc.getPlaylist().itemAt(index).title;
  }

  private String text(int id) {
    return String.valueOf(((TextView) screen.findViewById(id)).getText());
  }

  private boolean shown(int id) {
    return screen.findViewById(id).getVisibility() == View.VISIBLE;
  }

  private void click(int id) {
    screen.findViewById(id).performClick();
    Host.step();
  }

  private void menu(int id) {
    shadowOf(screen).clickMenuItem(id);
    Host.step();
  }

  private View row(int index) {
    return Host.row(screen.findViewById(R.id.recycler), index);
  }

  /** The service plays that track and the screen shows it: title, length, pause, a moving seek bar. */
  private void assertPlaying(int index) {
    assertEquals(AudioService.PlaybackState.Playing, svc.getPlaybackState());
    assertEquals(index, svc.getPlaylist().getCurrentIndex());
    assertEquals(track(index), text(R.id.track_title));
    // Host gives every track 3000 ms, shown as 0:03.
    assertEquals("0:03", text(R.id.time_total));
    assertTrue(shown(R.id.pause) && !shown(R.id.play));
    int before = ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress();
    // One simulated second later the bar must have moved by at least 1000, so progress is in
    // milliseconds and the screen keeps updating it.
    Host.advance(1000);
    assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= before + 1000);
  }

  @Test
  public void playStartsFromARowThePlayButtonTheLaunchExtraAndTheDefaultAutoPlay() {
    for (Class<? extends Activity> type : SCREENS) {
      open(type, null);
      // With no launch intent the screen plays on its own: Preparing, then Playing on track 0.
      assertEquals(Arrays.asList("Preparing", "Playing"), states());
      assertTrue(events.contains("TRACK_CHANGED"));
      assertPlaying(0);
      // assertPlaying's one-second advance leaves the current time at 0:01.
      assertEquals("0:01", text(R.id.time_current));
      row(2).performClick();
      Host.step();
      assertPlaying(2);
      // Stop, then play, resumes index 2 instead of going back to the first track.
      menu(R.id.stop);
      click(R.id.play);
      assertPlaying(2);
      // A new host launched with AutoPlayTrack 1 starts on track 1.
      open(type, new Intent().putExtra("AutoPlayTrack", 1));
      assertPlaying(1);
      // A fromNotification launch in a new host does not auto-play, so the service stays Stopped
      // and the title shows the no-track text.
      open(type, extra("fromNotification", true));
      assertEquals(AudioService.PlaybackState.Stopped, svc.getPlaybackState());
      assertTrue(shown(R.id.play) && !shown(R.id.pause));
      assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }
  }

  /** Lets the clock run just past the current track's end. */
  private void end() {
    // Cleared first so callers see only what the track's end causes.
    events.clear();
    // At position 1000 this advances 3000 - 1000 + 10 = 2010 ms, landing 10 ms past the end.
    Host.advance(Host.TRACK_MS - svc.getPosition() + 10);
  }

  private static Class<? extends Activity> other(Class<? extends Activity> type) {
    return type == Audio323290.class ? Audio323292.class : Audio323290.class;
  }

  private void touch(View view, int action, float x) {
    long now = SystemClock.uptimeMillis();
    // One pointer at x, vertically centred, with down and event times both now.
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0));
  }

  private Intent shared() {
    Intent sent = shadowOf(screen).getNextStartedActivity();
    // A share may come wrapped in a chooser; the inner intent is returned so callers read its
    // EXTRA_TEXT.
    return Intent.ACTION_CHOOSER.equals(sent.getAction()) ? sent.getParcelableExtra(Intent.EXTRA_INTENT) : sent;
  }

  @Test
  public void pausePlayStopNextPreviousAndSeek() {
    for (Class<? extends Activity> type : SCREENS) {
      open(type, null);
      click(R.id.pause);
      assertEquals(AudioService.PlaybackState.Paused, svc.getPlaybackState());
      assertTrue(shown(R.id.play) && !shown(R.id.pause));
      java.util.Set<Integer> seen = new java.util.HashSet<>();
      // While paused the current-time view changes visibility; four 300 ms steps must see two
      // different values.
      for (int i = 0; i < 4; i++) {
        Host.advance(300);
        seen.add(screen.findViewById(R.id.time_current).getVisibility());
      }
      assertEquals(2, seen.size());
      click(R.id.play);
      assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states());
      assertTrue(shown(R.id.time_current));
      assertPlaying(0);
      click(R.id.next);
      assertPlaying(1);
      click(R.id.prev);
      assertPlaying(0);
      SeekBar bar = screen.findViewById(R.id.seekbar);
      // x sits 80% across the track between the paddings; on a 3000 ms track that is about 2400
      // ms, checked within 100 ms below.
      float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.8f;
      touch(bar, MotionEvent.ACTION_DOWN, x);
      touch(bar, MotionEvent.ACTION_UP, x);
      Host.step();
      assertTrue(Math.abs(svc.getPosition() - 2400) < 100);
      assertEquals("0:02", text(R.id.time_current));
      // Stop puts the position text and the seek bar back to zero.
      menu(R.id.stop);
      assertEquals(AudioService.PlaybackState.Stopped, svc.getPlaybackState());
      assertEquals("0:00", text(R.id.time_current));
      assertEquals(0, bar.getProgress());
      assertTrue(shown(R.id.play) && !shown(R.id.pause));
      // A screen whose list the service does not play moves only its own list.
      click(R.id.play);
      // The other screen is launched fromNotification so it does not start its own list, and the
      // id held here must be unchanged afterwards.
      String id = svc.getPlaylist().id;
      launch(other(type), extra("fromNotification", true));
      // Cleared so the empty-states check covers only the next and previous clicks.
      events.clear();
      click(R.id.next);
      click(R.id.next);
      click(R.id.prev);
      Host.advance(20);
      // After next, next, prev the other screen marks its own row 0, while the service keeps its
      // list at index 0 and broadcasts no state.
      assertTrue(row(0).isActivated() && !row(1).isActivated());
      assertEquals(id, svc.getPlaylist().id);
      assertEquals(0, svc.getPlaylist().getCurrentIndex());
      assertEquals(Arrays.asList(), states());
    }
  }

  @Test
  public void atATracksEndTheServiceMovesOnByRepeatAndShuffle() {
    for (Class<? extends Activity> type : SCREENS) {
      open(type, null);
      // With the default repeat mode a track's end moves on to track 1 and keeps playing.
      end();
      assertTrue(events.contains("TRACK_CHANGED"));
      assertPlaying(1);
      // Repeat-single replays the same track: a fresh Preparing and Playing with the index
      // unchanged.
      menu(R.id.repeat_mode_single);
      end();
      assertEquals(Arrays.asList("Preparing", "Playing"), states());
      assertPlaying(1);
      menu(R.id.repeat_mode_all);
      // Under repeat-all two prev clicks from track 1 go 1, 0, then wrap to the last track.
      click(R.id.prev);
      click(R.id.prev);
      int last = svc.getPlaylist().size() - 1;
      assertPlaying(last);
      end();
      assertPlaying(0);
      // prev from track 0 wraps to the last; with repeat off, that track's end yields a single
      // Stopped.
      click(R.id.prev);
      menu(R.id.repeat_mode_off);
      end();
      assertEquals(Arrays.asList("Stopped"), states());
      assertTrue(shown(R.id.play) && !shown(R.id.pause));
      assertEquals("0:00", text(R.id.time_current));
      Playlist list = svc.getPlaylist();
      int next;
      int tries = 0;
      // Shuffle order is random, so this re-enables shuffle and peeks at the next index, resetting
      // the current index to last, until the next one is not 0 (at most 40 tries); then the later
      // check cannot pass through a plain wrap to 0.
      do {
        menu(R.id.shuffle_mode_on);
        next = list.advance(Playlist.AdvanceReason.MANUAL);
        // The peek moved the index; it goes back to last so play starts there.
        list.setCurrentIndex(last);
      } while (next == 0 && ++tries < 40);
      menu(R.id.repeat_mode_all);
      click(R.id.play);
      assertPlaying(last);
      end();
      // The track's end follows the shuffle order the peek saw.
      assertPlaying(next);
    }
  }

  @Test
  public void whilePlayingTheServiceIsInTheForegroundWithANotificationThatReopensTheScreen() {
    for (Class<? extends Activity> type : SCREENS) {
      open(type, null);
      ShadowService shadow = shadowOf(svc);
      // Playing puts the service in the foreground.
      assertTrue(!shadow.isForegroundStopped());
      // The foreground notification's content intent relaunches the same screen with
      // fromNotification set.
      Intent reopen = shadowOf(shadow.getLastForegroundNotification().contentIntent).getSavedIntent();
      assertEquals(type.getName(), reopen.getComponent().getClassName());
      assertTrue(reopen.getBooleanExtra("fromNotification", false));
      click(R.id.pause);
      assertTrue(shadow.isForegroundStopped());
      // Reopening from the notification in the same host keeps the pause and the paused track and
      // broadcasts no new state.
      launch(type, reopen);
      assertEquals(AudioService.PlaybackState.Paused, svc.getPlaybackState());
      assertEquals(track(0), text(R.id.track_title));
      assertEquals(Arrays.asList("Preparing", "Playing", "Paused"), states());
    }
  }

  @Test
  public void aPlayIntentWithItsListIdPlaysThatTrackLoadingTheListWhenTheServiceLacksIt() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    open(Audio323292.class, null);
    // Kept from the first host; the second open starts a new host holding the other screen's list.
    Playlist saved = svc.getPlaylist();
    open(Audio323290.class, null);
    Playlist held = svc.getPlaylist();
    String file = "Audio323292_playlist.json";
    Intent load = Audio323292_PlaylistManager.createLoadIntent(app, file);
    for (Playlist list : new Playlist[] {held, saved}) {
      // For held the service already has the list; for saved it must first send the
      // PLAYLIST_LOAD_INTENT, which loads the saved file, and then play track 2.
      Intent play = new Intent(X + "audio.action.PLAY", null, app, AudioService.class)
          .putExtra(X + "extra.TRACK_INDEX", 2).putExtra(X + "extra.PLAYLIST_ID", list.id)
          .putExtra(X + "extra.TITLE", list.itemAt(2).title)
          .putExtra(X + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, IdGenerator.next(), load, 0));
      PendingIntent.getService(app, IdGenerator.next(), play, 0).send();
      // Polls while the load runs in the background, until that list's id is playing.
      Host.until(() -> svc.isPlaying() && list.id.equals(svc.getPlaylist().id));
      assertEquals(list.itemAt(2).title, svc.getTitle());
    }
    // The list played in the second round is a newly loaded object, not the one from the first
    // host.
    assertTrue(svc.getPlaylist() != saved);
  }

  @Test
  public void shareSendsTheCurrentTrackOrTheAppsNameAndARowsTrack() {
    for (Class<? extends Activity> type : SCREENS) {
      open(type, extra("fromNotification", true));
      menu(R.id.share);
      // With nothing playing, the share text names the app.
      assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)),
          shared().getStringExtra(Intent.EXTRA_TEXT));
      row(1).performClick();
      Host.step();
      AudioItem item = svc.getCurrentItem();
      // A remote track's share text also carries its URL; the next assertion ties remoteness to
      // the second screen.
      String text = screen.getString(R.string.listening_to, item.title) + (item.isRemote() ? " " + item.url : "");
      assertEquals(type == Audio323292.class, item.isRemote());
      menu(R.id.share);
      assertEquals(text, shared().getStringExtra(Intent.EXTRA_TEXT));
      // Long-click opens the row's menu; its share item shares row 0's title even though another
      // track plays.
      row(0).performLongClick();
      AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
      String share = screen.getString(R.string.audio_context_menu_share);
      for (int i = 0; i < menu.getListView().getCount(); i++) {
        if (share.equals(String.valueOf(menu.getListView().getAdapter().getItem(i)))) {
          shadowOf(menu).clickOnItem(i);
        }
      }
      assertEquals(screen.getString(R.string.listening_to, track(0)), shared().getStringExtra(Intent.EXTRA_TEXT));
    }
  }

  @Test
  public void aTrackThatCannotBePreparedEndsStoppedWithItsErrorAsTheTitle() {
    for (Class<? extends Activity> type : SCREENS) {
      // The create listener is set after the launch, so players.get(0) is the first player made by
      // the row click.
      open(type, extra("fromNotification", true));
      List<ShadowMediaPlayer> players = new ArrayList<>();
      ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
      // A preparation delay of -1 keeps prepare from finishing on its own, so the state stays
      // Preparing until the error is injected.
      ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Host.TRACK_MS, -1));
      row(0).performClick();
      Host.step();
      assertEquals(AudioService.PlaybackState.Preparing, svc.getPlaybackState());
      players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
      Host.step();
      String error = screen.getString(R.string.error_unable_to_play, track(0));
      // Order expected: Preparing, Stopped, then the error message broadcast.
      assertEquals(Arrays.asList("Preparing", "Stopped", error), states());
      assertEquals(AudioService.PlaybackState.Stopped, svc.getPlaybackState());
      assertEquals(error, text(R.id.track_title));
      assertTrue(shown(R.id.play) && !shown(R.id.pause));
      ShadowMediaPlayer.setMediaInfoProvider(source -> null); // setDataSource throws
      // The failing setDataSource still leaves the service Stopped with the error text for track 1
      // as the title.
      row(1).performClick();
      Host.step();
      assertEquals(AudioService.PlaybackState.Stopped, svc.getPlaybackState());
      assertEquals(screen.getString(R.string.error_unable_to_play, track(1)), text(R.id.track_title));
    }
  }
}
