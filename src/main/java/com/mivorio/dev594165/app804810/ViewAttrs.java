package com.mivorio.dev594165.app804810;

/** Attribute sets read by the app's custom views. */
public final class ViewAttrs {
  private ViewAttrs() {
  }

  public static final class Styleable {
    private Styleable() {
    }

    /** Indices: 0 aspectBase, 1 heightRatio, 2 relativeTo, 3 widthRatio (aapt sorts them by name). */
    public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
  }
}
