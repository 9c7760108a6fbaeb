package net.mivorio.dev710560.app826327;

public final class AppResources {
    private AppResources() {
    }

    public static final class StyleableAttrs {
        private StyleableAttrs() {
        }

        /** fit, heightRatio, parentId, widthRatio: the indexes AspectRatioImageView reads. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
