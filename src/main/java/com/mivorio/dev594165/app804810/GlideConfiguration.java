/*
 * Configures Glide through its GlideModule hooks: applyOptions asks for ARGB_8888 image decoding,
 * and registerComponents adds nothing, so Glide keeps its default components.
 */
package com.mivorio.dev594165.app804810;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    /**
     * ARGB_8888 takes four bytes per pixel, twice RGB_565, for full colour and alpha.
     */
    @Override
    public final void applyOptions(final Context context, final GlideBuilder builder) {
        // Decode images as ARGB_8888
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        // Glide's own components suffice.
    }
}
