/*
 * An ImageView that sizes itself so the drawable keeps its intrinsic aspect ratio. The aspectBase
 * attribute picks whether the width, the height, or both bound the size. onMeasure derives the
 * other dimension from the drawable's proportions and passes exact specs to ImageView. The
 * available space can first be capped to a fraction of a named ancestor's size.
 */
package com.mivorio.dev594165.app804810;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	/**
	 * Set from the aspectBase attribute; when neither flag is set, onMeasure keeps ImageView's
	 * default sizing.
	 */
	private final boolean widthBased;
	private final boolean heightBased;
	private final int relativeToId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// Bit 1 of aspectBase selects width-based sizing and bit 2 selects height-based.
		// A value of 3 sets both, which fits the drawable inside both bounds.
		widthBased = ((a.getInt(R.styleable.AspectRatioImageView_aspectBase, 0) & 1) == 1);
		heightBased = ((a.getInt(R.styleable.AspectRatioImageView_aspectBase, 0) & 2) == 2);
		// NO_ID means no ancestor is set, so the ancestor limit below is skipped.
		relativeToId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, View.NO_ID);
		// Both ratios default to 1.0, and while both stay 1.0 the ancestor search in onMeasure is
		// skipped even if relativeTo is set.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		// The TypedArray must be recycled only after every attribute has been read.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();
		// Space for the drawable itself after padding; padding is added back when the exact specs
		// are built.
		double maxAvailableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double maxAvailableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		// Limit the available space to a fraction of the ancestor with the configured id.
		if (relativeToId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			double maxImageWidth, maxImageHeight;
			// Walks up the parent chain, uses only the nearest ancestor whose id matches, then
			// stops.
			for (View parent = (View)getParent(); parent != null; parent = (View)parent.getParent()) {
				if (parent.getId() == relativeToId) {
					ViewGroup.LayoutParams params = parent.getLayoutParams();
					if (params != null) {
						// An explicit layout size is preferred; MATCH_PARENT and WRAP_CONTENT are
						// negative, so those fall back to the ancestor's measured size. Example:
						// width 400, widthRatio 0.5 and padding 20 give a limit of 180.
						int parentWidth = params.width > 0 ? params.width : parent.getMeasuredWidth();
						int parentHeight;
						maxImageWidth = parentWidth * widthRatio - paddingWidth;
						if (params.height > 0) {
							parentHeight = params.height;
							maxImageHeight = parentHeight * heightRatio - paddingHeight;
						} else {
							parentHeight = parent.getMeasuredHeight();
							maxImageHeight = parentHeight * heightRatio - paddingHeight;
						}

						// The ancestor limit can only shrink the available space, and a
						// non-positive limit is ignored.
						if (maxImageWidth > 0 && maxAvailableWidth > maxImageWidth) {
							maxAvailableWidth = maxImageWidth;
						}
						if (maxImageHeight > 0 && maxAvailableHeight > maxImageHeight) {
							maxAvailableHeight = maxImageHeight;
						}
					}
					break;
				}
			}
		}

		Drawable d = getDrawable();

		if (d != null) {
			// With both bounds, the smaller scale wins so the drawable fits inside both. Example:
			// a 200x100 drawable with 300x300 available gives scales 1.5 and 3, so 1.5 yields
			// 300x150 plus padding.
			if (widthBased && heightBased) {
				double w = d.getIntrinsicWidth();
				double h = d.getIntrinsicHeight();
				if (w > 0 && h > 0) {
					double s = Math.min(Math.abs(maxAvailableWidth / w), Math.abs(maxAvailableHeight / h));
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int)(w * s + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int)(h * s + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
				} else {
					// A drawable without a positive intrinsic size (Drawable reports -1 when it
					// has none) falls back to ImageView's own measuring, as do the other else
					// branches.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (widthBased) {
				double w = d.getIntrinsicWidth();
				if (w > 0) {
					double h = d.getIntrinsicHeight();
					// Height follows the available width. Example: a 200x100 drawable with 300
					// available width gives height 150, rounded by adding 0.5 before truncation.
					h = maxAvailableWidth * h / w;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(h + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (heightBased) {
				double h = d.getIntrinsicHeight();
				if (h > 0) {
					double w = d.getIntrinsicWidth();
					w = maxAvailableHeight * w / h;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(w + 0.5) + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
