package net.mivorio.dev715649.app1007750;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 context) {
        // Decode images with 4 bytes per pixel for full color quality
        context.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
