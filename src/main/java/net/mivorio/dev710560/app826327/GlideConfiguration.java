/*
 * Requests ARGB_8888 decoding by writing DecodeFormat.PREFER_ARGB_8888 into the options object
 * passed to a.
 */
package net.mivorio.dev710560.app826327;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 options) {
        options.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
