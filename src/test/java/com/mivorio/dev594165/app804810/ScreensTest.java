/*
 * Opens Audio323290 and Audio323292 as their notification does and checks what each screen shows
 * before playback. It also checks how the shuffle and repeat indicators and menu entries change
 * and store the modes, and that Glide decodes a JPEG in ARGB_8888. open waits for the list to
 * reach an exact row count before any check. The mode test clears the shared preferences before
 * each screen and recreates the activity to confirm that the stored choice comes back.
 */
package com.mivorio.dev594165.app804810;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

/** Both screens open and show their list, controls and menu; the mode indicators; Glide's module. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /** Opens the screen as its notification does (no auto-play) and waits for its list. */
  private ActivityController<? extends AppCompatActivity> open(Class<? extends AppCompatActivity> type, int rows) {
    Host.start();
    Intent intent = new Intent(app, type).putExtra("fromNotification", true);
    ActivityController<? extends AppCompatActivity> screen = Robolectric.buildActivity(type, intent).setup();
    RecyclerView list = screen.get().findViewById(R.id.recycler);
    // Waits for the exact count rather than any rows, because Audio323292 first shows its podcast
    // entry and only later the expanded episodes.
    Host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows);
    return screen;
  }

  private static String text(AppCompatActivity screen, int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  private static Menu menu(AppCompatActivity screen) {
    return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
  }

  @Test
  public void eachScreenShowsTitleTracksIdleControlsAndMenu() {
    List<String> bundled = Arrays.asList(app.getResources().getStringArray(R.array.Audio323290_track_titles));
    // 292's podcast entry expands into the bundled feed's episodes.
    List<String> expanded = Arrays.asList("Intro", "Episode 1", "Episode 2", "Episode 3", "Outro");
    // Each case holds the screen class, its title resource, the expected row titles and whether
    // the toolbar has a refresh entry.
    Object[][] cases = {
        {Audio323290.class, R.string.Audio323290_activity_title, bundled, false},
        {Audio323292.class, R.string.Audio323292_activity_title, expanded, true}};
    for (Object[] c : cases) {
      @SuppressWarnings("unchecked")
      List<String> titles = (List<String>) c[2];
      AppCompatActivity screen = open((Class<? extends AppCompatActivity>) c[0], titles.size()).get();
      Host.advance(1000);
      assertEquals(app.getString((Integer) c[1]), ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
      RecyclerView list = screen.findViewById(R.id.recycler);
      List<String> rows = new ArrayList<>();
      for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
        // Binds each position into a new holder instead of reading laid-out children, so every row
        // is read even if the list has not laid them all out.
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(row, i);
        rows.add(((TextView) row.itemView.findViewById(R.id.row_title)).getText().toString());
      }
      assertEquals(titles, rows);
      // With nothing played yet, the screen shows the no-track text and a zero time.
      assertEquals(app.getString(R.string.no_track), text(screen, R.id.track_title));
      assertEquals("0:00", text(screen, R.id.time_current));
      Menu menu = menu(screen);
      for (int id : new int[] {R.id.share, R.id.stop, R.id.shuffle_mode, R.id.repeat_mode}) {
        assertNotNull(menu.findItem(id));
      }
      // Only Audio323292, which loads its own list, offers refresh.
      assertEquals(c[3], menu.findItem(R.id.refresh) != null);
    }
  }

  @Test
  public void indicatorsToggleShuffleCycleRepeatAndKeepTheChoice() {
    // Both screens store their modes in this preferences file under PLAYLIST_MODE and REPEAT_MODE.
    SharedPreferences prefs = app.getSharedPreferences("com.mivorio.dev594165.app804810.AudioActivity", 0);
    for (Class<? extends AppCompatActivity> type : Arrays.asList(Audio323290.class, Audio323292.class)) {
      prefs.edit().clear().commit();
      // The counts match the first test: 3 bundled titles for Audio323290 and 5 expanded entries
      // for Audio323292.
      int rows = type == Audio323290.class ? 3 : 5;
      ActivityController<? extends AppCompatActivity> controller = open(type, rows);
      AppCompatActivity screen = controller.get();
      // Pairs of stored value and toast for each click in turn: on, off, then on again.
      String[] shuffle = {"SHUFFLE", "Shuffle is on", "SEQUENTIAL", "Shuffle is off", "SHUFFLE", "Shuffle is on"};
      for (int i = 0; i < shuffle.length; i += 2) {
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(shuffle[i + 1], ShadowToast.getTextOfLatestToast());
        assertEquals(shuffle[i], prefs.getString("PLAYLIST_MODE", null));
      }
      // Starting from cleared preferences, repeat cycles ONE_TRACK, ALL_TRACKS, OFF and back to
      // ONE_TRACK.
      String[] repeat = {"ONE_TRACK", "Repeating the current song", "ALL_TRACKS", "Repeating all songs",
          "OFF", "Repeat is off", "ONE_TRACK", "Repeating the current song"};
      for (int i = 0; i < repeat.length; i += 2) {
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(repeat[i + 1], ShadowToast.getTextOfLatestToast());
        assertEquals(repeat[i], prefs.getString("REPEAT_MODE", null));
      }
      // The last clicks left SHUFFLE and ONE_TRACK stored, so the recreated screen must show the
      // repeat-one icon and the matching checked menu items.
      screen = controller.recreate().get();
      RecyclerView list = screen.findViewById(R.id.recycler);
      Host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows);
      ImageView indicator = screen.findViewById(R.id.indicator_repeat);
      assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(indicator.getDrawable()).getCreatedFromResId());
      Menu menu = menu(screen);
      assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
      assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
      // The submenus set the modes too, without a toast.
      int toasts = ShadowToast.shownToastCount();
      menu.performIdentifierAction(R.id.repeat_mode_all, 0);
      menu.performIdentifierAction(R.id.shuffle_mode_off, 0);
      assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
      assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
      // An unchanged toast count shows that the menu path sets the modes silently.
      assertEquals(toasts, ShadowToast.shownToastCount());
      // The menu is rebuilt so that its check marks are read again from the new modes.
      screen.invalidateOptionsMenu();
      Host.step();
      assertTrue(menu(screen).findItem(R.id.repeat_mode_all).isChecked());
      assertTrue(menu(screen).findItem(R.id.shuffle_mode_off).isChecked());
      // Destroys the screen before the next class reuses the same preferences.
      controller.pause().stop().destroy();
    }
  }

  @Test
  public void glideDecodesWithTheManifestModulesFormat() throws Exception {
    // A JPEG has no alpha: Glide's default format would decode it as RGB_565.
    File jpeg = new File(app.getCacheDir(), "cover.jpg");
    ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
    FutureTarget<Bitmap> image = Glide.with(app).load(jpeg).asBitmap().into(8, 8);
    Host.until(image::isDone);
    // The blocking get runs on a separate thread because Glide's future target does not allow a
    // blocking get on the main thread.
    Future<Bitmap> bitmap = Executors.newSingleThreadExecutor().submit(() -> image.get());
    assertEquals(Bitmap.Config.ARGB_8888, bitmap.get().getConfig());
  }
}
