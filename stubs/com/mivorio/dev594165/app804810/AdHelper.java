// Stand-in for the ad service, which is not rebuilt here: no ad is requested or shown, so the ad
// layout stays empty.
package com.mivorio.dev594165.app804810;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {
  private AdHelper() {
  }

  public static void loadAd(Activity activity, LinearLayout layout) {
  }

  public static void refresh() {
  }
}
