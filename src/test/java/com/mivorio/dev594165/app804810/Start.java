/*
 * Finds every activity that the app's own package declares for MAIN/LAUNCHER, builds and sets up
 * each one in Robolectric, and prints a text snapshot of it to standard output. For each screen,
 * Host.start comes before the build and Host.step after teardown. In between, Host.until gets the
 * condition "adapter set and non-empty", then Host.advance(1000) runs, and then describe formats
 * the screen's title, laid-out rows, now-playing fields and visible control buttons.
 */
package com.mivorio.dev594165.app804810;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * The app's start in its host: launches each launcher screen in Robolectric and prints what it
 * shows (run by the README's start command, not by the test suite).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void launchEachScreen() throws Exception {
    // setPackage limits the query to this app's own launcher activities, so activities from other
    // packages are never built.
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
    for (ResolveInfo info : launchers) {
      Host.start();
      // The activity is loaded by its class name; asSubclass throws ClassCastException if the
      // resolved class is not an Activity.
      Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
      ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
      // The cast assumes AppCompatActivity, because describe reads getSupportActionBar.
      AppCompatActivity screen = (AppCompatActivity) controller.get();
      RecyclerView list = screen.findViewById(R.id.recycler);
      // Both parts of the condition matter: describe dereferences the adapter and expects rows to
      // list.
      Host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
      Host.advance(1000);
      System.out.println(describe(screen));
      // Each screen is taken through pause, stop and destroy before the next one is built.
      controller.pause().stop().destroy();
      Host.step();
    }
  }

  static String describe(AppCompatActivity screen) {
    StringBuilder out = new StringBuilder();
    out.append("== ").append(screen.getClass().getSimpleName()).append(": ")
        .append(screen.getSupportActionBar().getTitle()).append('\n');
    RecyclerView list = screen.findViewById(R.id.recycler);
    int rows = list.getAdapter().getItemCount();
    // Only rows the RecyclerView has laid out as children are listed, and these can be fewer than
    // the adapter's count. For example, 12 items with 8 children prints 8 rows and then "(4 more
    // rows)".
    for (int i = 0; i < list.getChildCount(); i++) {
      View row = list.getChildAt(i);
      // An activated or selected row is marked " > ", and other rows get three spaces so the text
      // stays aligned.
      out.append(row.isActivated() || row.isSelected() ? " > " : "   ")
          .append(text(row.findViewById(R.id.row_title))).append(" - ")
          .append(text(row.findViewById(R.id.row_description))).append('\n');
    }
    if (list.getChildCount() < rows) {
      out.append("   (").append(rows - list.getChildCount()).append(" more rows)\n");
    }
    out.append("   now: ").append(text(screen.findViewById(R.id.track_title)))
        .append("  ").append(text(screen.findViewById(R.id.time_current)))
        .append(" / ").append(text(screen.findViewById(R.id.time_total))).append('\n');
    out.append("   controls:");
    // A control is named by its resource entry name only if it is found and VISIBLE, so a screen
    // that hides pause while stopped lists "play" but not "pause".
    for (int id : new int[] {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat}) {
      View button = screen.findViewById(id);
      if (button != null && button.getVisibility() == View.VISIBLE) {
        out.append(' ').append(screen.getResources().getResourceEntryName(id));
      }
    }
    return out.toString();
  }

  private static String text(View view) {
    // A null view or a view that is not a TextView yields "", so an id the layout lacks prints
    // blank instead of throwing.
    return view instanceof TextView ? String.valueOf(((TextView) view).getText()) : "";
  }
}
