// Stand-in for Glide's GlideBuilder (obfuscated): holds the decode format a module sets.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
    public DecodeFormat g;
}
