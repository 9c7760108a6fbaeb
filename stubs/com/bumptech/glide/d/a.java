// Stand-in for Glide's GlideModule interface (obfuscated com.bumptech.glide.module.GlideModule).
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
    /** applyOptions */
    void a(f_2 builder);
}
