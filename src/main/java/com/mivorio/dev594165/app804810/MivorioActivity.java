package com.mivorio.dev594165.app804810;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens: the subclass supplies its layout through setContentView(), and the layout's
 * Toolbar becomes the action bar. Up goes to the first parent class that exists.
 */
public abstract class MivorioActivity extends AppCompatActivity {
  private boolean delayedAdLoaded;

  /** Sets the subclass's layout; called first thing in onCreate. */
  protected abstract void setContentView();

  protected abstract boolean isToolbarEnabled();

  /** When true, the status bar takes the toolbar's background colour. */
  protected abstract boolean getHandleCustomWindowColor();

  /** A detail screen always shows Up, which closes it when no parent is reachable. */
  protected abstract boolean isDetailActivity();

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  public abstract String[] getParentClassNamesArray();

  protected abstract boolean isParentReachable();

  /** Called once the toolbar's colours are known; -1 means no colour. */
  protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
  }

  /** Called once, after the first layout. */
  public void onDelayedAdLoad() {
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView();
    if (isToolbarEnabled()) {
      Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
      if (toolbar != null) {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
          getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity()
              || (isParentReachable() && getParentClassNamesArray().length > 0));
        }
      }
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
    Drawable background = toolbar != null ? toolbar.getBackground() : null;
    int color = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
    if (color != -1 && getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      getWindow().setStatusBarColor(color);
    }
    onToolbarSwatchReady(color, -1);
    getWindow().getDecorView().post(new Runnable() {
      public void run() {
        if (!delayedAdLoaded && !isFinishing()) {
          delayedAdLoaded = true;
          onDelayedAdLoad();
        }
      }
    });
  }

  protected void setToolbarTitle(int titleRes) {
    setTitle(titleRes);
  }

  /** The base part of the menu; noMenu hides the menu when the subclass added nothing. */
  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean noMenu) {
    return !noMenu && super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() != android.R.id.home) {
      return super.onOptionsItemSelected(item);
    }
    String[] parents = isParentReachable() ? getParentClassNamesArray() : null;
    for (int i = 0; parents != null && i < parents.length; i++) {
      try {
        Class<?> parent = Class.forName(parents[i]);
        if (parent != getClass()) {
          startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
          finish();
          return true;
        }
      } catch (ClassNotFoundException e) {
        // Not part of this build: try the next parent.
      }
    }
    finish();
    return true;
  }

  static class AppHelper {
    /** True when the context's theme belongs to the family; "material" is Theme.AppCompat or Material. */
    boolean hasTheme(Context context, String family) {
      TypedValue value = new TypedValue();
      return "material".equals(family) && context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
    }
  }
}
