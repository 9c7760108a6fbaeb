package net.mivorio.dev710560.app826327;

import android.content.Context;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    public static boolean useDynamicColumns(Context context) {
        return context.getResources().getBoolean(R.bool.use_dynamic_columns);
    }

    /** The width of one column, in pixels. */
    public static int getLayoutWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.layout_width);
    }
}
