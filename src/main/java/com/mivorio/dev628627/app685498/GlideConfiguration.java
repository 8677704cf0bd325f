/*
 * Configures Glide through its GlideModule hook: applyOptions requests ARGB_8888 decoding, which
 * costs more memory but keeps full colour and alpha, and registerComponents adds nothing.
 */
package com.mivorio.dev628627.app685498;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
