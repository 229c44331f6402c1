package com.mivorio.dev413647.app964188;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

// Decode images as full-quality ARGB_8888 bitmaps.
public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // ARGB_8888 uses four bytes per pixel, trading memory for quality.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
