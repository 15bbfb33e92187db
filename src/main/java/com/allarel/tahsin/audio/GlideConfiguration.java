package com.allarel.tahsin.audio;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

/**
 * Glide module whose only setting is the preferred decode format below.
 */
public class GlideConfiguration implements GlideModule {

    // Decode images as ARGB_8888 for higher quality
    @Override
    public final void a(GlideBuilder builder) {
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
