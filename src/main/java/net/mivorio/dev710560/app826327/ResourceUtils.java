package net.mivorio.dev710560.app826327;

import android.app.Activity;

public final class ResourceUtils {
    private ResourceUtils() {
    }

    /** The id of the task the screen runs in, or -1 when it has none. */
    public static int resolveSessionId(Activity activity) {
        return activity.getTaskId();
    }
}
