// Stand-in for the app's ad code (an ad network SDK behind it): the ad placements the screens name.
package net.mivorio.dev710560.app826327;

public final class AdFormats {
    private AdFormats() {
    }

    public enum AdPlacement {
        ACTIVITY_WEBVIEW
    }
}
