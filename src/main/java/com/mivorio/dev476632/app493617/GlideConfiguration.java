package com.mivorio.dev476632.app493617;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Prefer full 32-bit ARGB bitmaps, four bytes per pixel.
        final DecodeFormat decodeFormat = DecodeFormat.PREFER_ARGB_8888;

        builder.g = decodeFormat;
    }
}
