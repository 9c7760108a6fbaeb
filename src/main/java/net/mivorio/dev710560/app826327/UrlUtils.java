package net.mivorio.dev710560.app826327;

import android.net.Uri;

/**
 * Builds the links the web screen hands to other apps. The int each method takes is the kind of app the screen
 * hands the link to (5432 dialer, messages and store; 5418 mail and maps; 5383 video); the link does not depend on it.
 */
public final class UrlUtils {
    private UrlUtils() {
    }

    /** The dial link for a number, the number encoded so that '#' and '*' codes reach the dialer whole. */
    public static Uri buildUri(String number, int kind) {
        return Uri.fromParts("tel", number, null);
    }

    /** The page's link, its scheme in lower case as intent filters match it. */
    public static Uri buildUri(Uri uri, int kind) {
        return uri.normalizeScheme();
    }

    /** The web address to open a link at in the browser; throws IllegalArgumentException when it has none. */
    public static Uri toFallbackUri(Uri uri) {
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return uri;
        }
        throw new IllegalArgumentException("no web address: " + uri);
    }
}
