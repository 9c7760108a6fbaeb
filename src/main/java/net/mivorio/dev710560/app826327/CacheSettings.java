package net.mivorio.dev710560.app826327;

import android.preference.PreferenceManager;

/**
 * The user's settings for the offline audio cache.
 */
public class CacheSettings {
    /** Whether tracks may be downloaded to, and deleted from, the cache. */
    public static boolean isCacheEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(MivorioApplication.getAppContext())
                .getBoolean("cache_enabled", true);
    }

    /** Whether downloads still queued when the app last stopped are queued again. */
    public static boolean isAutoDownloadEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(MivorioApplication.getAppContext())
                .getBoolean("cache_auto_download", true);
    }
}
