package net.mivorio.dev710560.app826327;

import android.net.Uri;

/**
 * Tells the kinds of links a page holds apart, and writes them for messages.
 */
public final class UriChecks {
    /** The app's own scheme. */
    private static final String APP_SCHEME = "mivorio";

    private UriChecks() {
    }

    /** Whether the link starts an app rather than loading a page: the app's own scheme or an intent: link. */
    public static boolean isCustomScheme(Uri uri) {
        return APP_SCHEME.equals(uri.getScheme()) || isIntentScheme(uri);
    }

    public static boolean isIntentScheme(Uri uri) {
        return "intent".equals(uri.getScheme());
    }

    /** The link as a reader sees it: decoded. */
    public static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** What follows the scheme in an opaque link (tel:+1 555#12 gives "+1 555#12"), decoded, without a leading "//". */
    public static String getOpaquePart(Uri uri) {
        String part = uri.getSchemeSpecificPart();
        if (uri.getFragment() != null) {
            part += "#" + uri.getFragment();
        }
        return part.startsWith("//") ? part.substring(2) : part;
    }

    public static String quoteForDisplay(String text) {
        return "\"" + text + "\"";
    }
}
