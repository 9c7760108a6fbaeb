package net.mivorio.dev710560.app826327;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

public final class IntentUtils {
    private IntentUtils() {
    }

    /** Opens the URL in the browser; throws ActivityNotFoundException when there is none. */
    public static void openInBrowser(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** The intent for a messaging link: "smsto" writes to the number, "sms" views the conversation. */
    public static Intent buildIntent(Uri uri, String scheme) {
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /**
     * Starts the app that handles an intent: link (the intent it describes) or a link in the app's own scheme.
     * Returns false when the link is malformed or no app handles it.
     */
    public static boolean startIntentForUri(Activity activity, Uri uri) {
        Intent intent;
        if (UriChecks.isIntentScheme(uri)) {
            try {
                intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                intent.setComponent(null);
                intent.setSelector(null);
            } catch (URISyntaxException e) {
                return false;
            }
        } else {
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
