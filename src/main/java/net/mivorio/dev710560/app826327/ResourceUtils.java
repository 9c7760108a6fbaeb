package net.mivorio.dev710560.app826327;

import android.content.Context;

public final class ResourceUtils {
    private ResourceUtils() {
    }

    /**
     * The label a share text falls back on: the string resId names, or the app's name when resId
     * is -1.
     */
    public static String getAppName(Context context, int resId) {
        return context.getString(resId != -1 ? resId : R.string.app_name);
    }
}
