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
}
