// Stand-in for the app's ad code (an ad network SDK behind it): shows no ad.
package net.mivorio.dev710560.app826327;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {
    private AdLoader() {
    }

    /** Would load an ad for the placement into the layout; there is no ad network, so the layout stays empty. */
    public static void loadAd(Activity activity, LinearLayout layout, AdFormats.AdPlacement placement) {
    }

    /** Would load a content ad into the screen's layout; the layout stays empty. */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    /** Would start a new ad session when the screen is shown again; there is none. */
    public static void refresh() {
    }
}
