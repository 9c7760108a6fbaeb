package net.mivorio.dev710560.app826327;

import android.app.Activity;
import android.content.Context;

public final class ResourceUtils {
    private ResourceUtils() {
    }

    /** The id of the task the screen runs in, or -1 when it has none. */
    public static int resolveSessionId(Activity activity) {
        return activity.getTaskId();
    }

    /**
     * The label a share text falls back on: the string resId names, or the app's name when resId
     * is -1.
     */
    public static String getAppName(Context context, int resId) {
        return context.getString(resId != -1 ? resId : R.string.app_name);
    }
}
