package com.mivorio.dev594165.app804810;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    /**
     * Only the decode format changes; other builder settings keep their defaults.
     */
    @Override
    public final void a(final GlideBuilder builder) {
        // Decode images as ARGB_8888
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
