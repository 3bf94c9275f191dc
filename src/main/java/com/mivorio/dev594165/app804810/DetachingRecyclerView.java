package com.mivorio.dev594165.app804810;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * This custom RecyclerView ensures that an attached
 * adapter is detached when the RecyclerView is detached
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Runs after the superclass detach; a null adapter drops this view's link to the old adapter,
     * and true also removes and recycles the current item views.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Detach the adapter
        swapAdapter(null, true);
    }
}
