package com.mivorio.dev594165.app804810;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Reads values from the current theme. */
public final class ThemeUtils {
  private ThemeUtils() {
  }

  /** The colour the theme gives attr, 0 when unset. */
  public static int getColorAttr(Context context, int attr) {
    TypedArray a = context.obtainStyledAttributes(new int[] {attr});
    try {
      return a.getColor(0, 0);
    } finally {
      a.recycle();
    }
  }

  /** The resource id the theme gives attr, 0 when unset. */
  public static int getResourceAttr(Context context, int attr) {
    TypedValue value = new TypedValue();
    return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
  }

  /** The context with the theme themeRes applied over its own. */
  public static Context wrapTheme(Context context, int themeRes) {
    return new ContextThemeWrapper(context, themeRes);
  }

  public static int getTextColor(Context context) {
    return getColorAttr(context, android.R.attr.textColorPrimary);
  }

  public static int getSecondaryTextColor(Context context, int fallback) {
    TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
    try {
      return a.getColor(0, fallback);
    } finally {
      a.recycle();
    }
  }
}
