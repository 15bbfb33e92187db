/*
 * Glide module that changes only the decode format and leaves the rest of Glide's defaults in
 * place.
 */
package com.allarel.tahsin.audio;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    // Decode images as ARGB_8888 for higher quality
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    // Nothing to register.
    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
