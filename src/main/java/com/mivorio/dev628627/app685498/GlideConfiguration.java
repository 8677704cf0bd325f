package com.mivorio.dev628627.app685498;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Decodes images as 32-bit ARGB, which uses more memory but keeps full color and alpha.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
