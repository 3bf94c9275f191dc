package com.mivorio.dev594165.app804810;

import android.content.Context;

/** The app's name and colour as the screens show them. */
public final class AppIdentity {
  private AppIdentity() {
  }

  /** The theme's accent colour. */
  public static int defaultAccent(Context context) {
    return ThemeUtils.getColorAttr(context, R.attr.colorAccent);
  }

  /** The app's label; one label serves every accent. */
  public static String displayName(Context context, int accent) {
    return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
  }
}
